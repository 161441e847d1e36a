/*
 * Runs each history engine against data that standin.ATCSServer serves over RMI from the file
 * Fixture.data, and reads the rows it writes to the test database. setUp reads settings, runs
 * Createtable, empties the tables, connects over RMI and starts the Log thread, in that order.
 * Each test starts one engine as a daemon thread and polls its table until rows appear. It then
 * edits or appends to the data file, which the server rereads on every call, so the engine sees a
 * change or a new intersection.
 */
package datalogger;

import static org.junit.Assert.assertEquals;

import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each engine on the stand-in server, joined as Main joins them, with the rows it writes. */
public class EnginesTest {

    /**
     * U2 sets no nModeOfOperation, so its mode is 0, and the file has no mode line for 0. Corridor
     * UP's saturation is served as the average of U1 and U2, (130 + 50) / 2 = 90.
     */
    static final String DATA = "mode 2 VEHICLE ACTUATED\nmode 3 ADAPTIVE\n"
            + "corridor UP nDefaultRoute=1 nDefaultUpStreamSpeed=40 nDefaultDownStreamSpeed=35\n"
            + "corridor DOWN nDefaultRoute=2 nDefaultUpStreamSpeed=30 nDefaultDownStreamSpeed=25\n"
            // U1: green below its minimum, saturation above 100, mode 3, previous stage upstream.
            + "intersection UP U1 nCurrentStageNo=1 nCurrentStageSequence=1 nCurrentCycleNo=8 nCycleSequence=8 nPreviousCycleNo=7"
            + " nPreviousStageSequence=3 bStatus=1 Status=NORMAL nModeOfOperation=3 dUtilCycleDOS=130 nSumOfAllocatedGreen=30"
            + " nMinimumCycleTime=40 nMaximumCycleTime=120\ncycle U1 8 1,2,3\n"
            + "junction U1 nPriorityStageOffset=5 nUpStreamStage=3 nDownStreamStage=2 nUpStreamOffset=12 nDownStreamOffset=8 nOffsetDeviation=2.5\n"
            + "stage U1 7 3 nStageNo=3 nStageSequence=3 nVehicleCount=14 nAllocatedGreenTime=20 nAvailableGreenTime=22"
            + " nUtilizedGreenTime=18 StageDOSUtil=81.5\n"
            // U2: in stage sequence 2, previous stage downstream.
            + "intersection UP U2 nCurrentStageNo=2 nCurrentStageSequence=2 nCurrentCycleNo=4 nCycleSequence=4 nPreviousCycleNo=3"
            + " nPreviousStageSequence=2 bStatus=0 Status=LAMP_FAILURE dUtilCycleDOS=50 nSumOfAllocatedGreen=80\ncycle U2 4 1,2\n"
            + "junction U2 nPriorityStageOffset=3 nUpStreamStage=1 nDownStreamStage=2 nUpStreamOffset=10 nDownStreamOffset=6 nOffsetDeviation=1\n"
            + "stage U2 3 2 nStageNo=2 nStageSequence=2 nVehicleCount=9 nAllocatedGreenTime=30 nAvailableGreenTime=32"
            + " nUtilizedGreenTime=25 StageDOSUtil=70\n"
            // D1: the first of another corridor, green above its maximum, previous stage without priority.
            + "intersection DOWN D1 nModeOfOperation=0 nCurrentStageNo=1 nCurrentStageSequence=1 nCurrentCycleNo=2 nCycleSequence=2"
            + " nPreviousCycleNo=1 nPreviousStageSequence=2 bStatus=1 Status=NORMAL dUtilCycleDOS=45 nSumOfAllocatedGreen=150"
            + " nMinimumCycleTime=40 nMaximumCycleTime=120\ncycle D1 2 1,2\n"
            + "junction D1 nUpStreamStage=1 nDownStreamStage=3 nUpStreamOffset=4 nDownStreamOffset=5\n"
            + "stage D1 1 2 nStageNo=2 nStageSequence=2 nVehicleCount=5 nAllocatedGreenTime=25 nAvailableGreenTime=25"
            + " nUtilizedGreenTime=20 StageDOSUtil=50\n";

    @BeforeClass
    public static void setUp() throws Exception {
        Fixture.captureConsole();
        Log log = new Log();
        Fixture.settings(Fixture.startServer(DATA));
        Createtable cr = new Createtable();
        cr.start();
        cr.join();
        // Emptied so that rows from earlier runs, which Createtable keeps, do not count toward the
        // waits below.
        Fixture.sql("TRUNCATE current_status, currentstatus_history, cycle_history, corridorperformance_history, stage_history, mode_history");
        RmiConnection rc = new RmiConnection();
        rc.start();
        rc.join();
        log.LG.start();
        // Waits until Log has an entry for every served intersection before any test starts an
        // engine.
        Fixture.until("the loggers", () -> Log.LOG_HASHTABLE.keySet().containsAll(Set.of("U1", "U2", "D1")), 10);
    }

    static void start(Thread engine) {
        // Engines are never stopped, so each keeps polling for the rest of the class; as a daemon
        // it does not hold the JVM open.
        engine.setDaemon(true);
        engine.start();
    }

    /** The columns of the first rows of an intersection in a table. */
    static String rows(String columns, String table, String name, int limit) throws Exception {
        // Cut at limit, so the extra rows that an engine still running keeps writing do not change
        // what is compared.
        return Fixture.rows("SELECT " + columns + " FROM " + table + " WHERE intersection_name = ? ORDER BY tid LIMIT ?", name, limit).toString();
    }

    /** Adds an intersection, in a corridor of its own, while engines run; it gets rows, and none fails. */
    static void addLater(String name, String fields, String table, int count) throws Exception {
        int exceptions = Fixture.occurrences("Exception in");
        // The name serves as both corridor and intersection. The corridor line has no fields, so
        // its route, speeds and saturation are 0.
        Fixture.append("corridor " + name + "\nintersection " + name + " " + name + " " + fields + "\n");
        until(table, name, count);
        // Counted over the console of every engine still running, so none of them may log an
        // exception while it takes in the new intersection.
        assertEquals(exceptions, Fixture.occurrences("Exception in"));
    }

    static void until(String table, String name, int count) throws Exception {
        Fixture.until(count + " rows of " + name + " in " + table,
                () -> Fixture.rows("SELECT tid FROM " + table + " WHERE intersection_name = ?", name).size() >= count, 20);
    }

    @Test
    public void statusEngineRecordsFirstSightingsNewTimesAndStageChanges() throws Exception {
        // Only U1 has a current_status row before the engine starts; the row matches U1's served
        // values except for a cycle saturation of 50.
        Fixture.sql("INSERT INTO current_status (time, intersection_name, current_stage, status_flag_value, failure_type,"
                + " mode_of_operation, cycle_saturation) VALUES (?, ?, ?, ?, ?, ?, ?)", "2026-12-17 9:5:3", "U1", 1, 1, "NORMAL", "3", 50);
        start(new CurrentStatusHistory());
        until("currentstatus_history", "U1", 2);
        until("currentstatus_history", "D1", 1);
        String columns = "current_stage, status_flag_value, failure_type, mode_of_operation, cycle_saturation";
        // The served saturation of 130 is written as 100, and the mode is written as its number,
        // 3, not as its name.
        assertEquals("[[1, 1, NORMAL, 3, 100], [1, 1, NORMAL, 3, 100]]", rows(columns, "currentstatus_history", "U1", 2));
        assertEquals("[[2, 0, LAMP_FAILURE, 0, 50]]", rows(columns, "currentstatus_history", "U2", 1));

        // Moves U2 from stage 2 to stage 3 while the engine runs; the wait passes once a row with
        // stage 3 has been written.
        Fixture.edit("U2 nCurrentStageNo=2", "U2 nCurrentStageNo=3");
        Fixture.until("the stage change of U2", () -> !Fixture.rows("SELECT tid FROM currentstatus_history"
                + " WHERE intersection_name = ? AND current_stage = ?", "U2", 3).isEmpty(), 20);
    }

    @Test
    public void cycleEngineRecordsStageSequenceOneWithClampedTimeAndSwitch() throws Exception {
        start(new CycleEngine());
        until("cycle_history", "U1", 2);
        until("cycle_history", "D1", 2);
        String columns = "cycle_sequence, cycle_switch, cycle_time, cycle_saturation";
        // U1's green sum of 30 is raised to its minimum of 40, and its saturation of 130 is capped
        // at 100.
        assertEquals("[[8, 1, 40, 100], [8, 1, 40, 100]]", rows(columns, "cycle_history", "U1", 2));
        // D1's green sum of 150 is cut to its maximum of 120, and its saturation of 45 is kept.
        assertEquals("[[2, 1, 120, 45], [2, 1, 120, 45]]", rows(columns, "cycle_history", "D1", 2));
        // U2 is at stage sequence 2, and only sequence 1 is recorded.
        assertEquals("[]", rows(columns, "cycle_history", "U2", 1));

        // Unseen at start; its switch, never computed, is its own.
        addLater("LATE1", "nCurrentStageSequence=1", "cycle_history", 2);
        // LATE1 sends only its stage sequence, so every other value is 0.
        assertEquals("[[0, 0, 0, 0], [0, 0, 0, 0]]", rows(columns, "cycle_history", "LATE1", 2));
    }

    @Test
    public void corridorPerformanceRecordsRouteSpeedAndSaturations() throws Exception {
        start(new CorridorPerformance());
        until("corridorperformance_history", "U1", 1);
        until("corridorperformance_history", "D1", 1);
        String columns = "corridor_name, route, speed, cycle_time, intersection_saturation, average_corridorsaturation";
        // Route 1 of corridor UP gives UPSTREAM and that corridor's upstream speed of 40; the
        // average of 90 comes from U1 and U2.
        assertEquals("[[UP, UPSTREAM, 40, 40, 100, 90]]", rows(columns, "corridorperformance_history", "U1", 1));
        // Route 2 gives DOWNSTREAM and the downstream speed of 25; D1 alone makes the corridor
        // average 45.
        assertEquals("[[DOWN, DOWNSTREAM, 25, 120, 45, 45]]", rows(columns, "corridorperformance_history", "D1", 1));
        assertEquals("[]", rows(columns, "corridorperformance_history", "U2", 1));

        addLater("LATE2", "nCurrentStageSequence=1", "corridorperformance_history", 2);
    }

    @Test
    public void stageHistoryRecordsThePreviousStageWithItsPriority() throws Exception {
        // With the key U2/3/2 gone, the server answers null for U2's previous stage, cycle 3
        // sequence 2, when the engine starts.
        Fixture.edit("stage U2 3 2", "stage U2 3 9");
        start(new StageHistory());
        until("stage_history", "U1", 1);
        until("stage_history", "D1", 1);
        // U2's previous stage comes back only after the start.
        Fixture.edit("stage U2 3 9", "stage U2 3 2");
        until("stage_history", "U2", 1);
        String columns = "previous_stageid, priority_direction, priority_flag, vehicle_count, vehicle_speed, pso_value, gso_value,"
                + " offset_deviation, stage_sequence, allocated_green, available_green, utilized_green, stage_saturation, stage_switch";
        // Previous cycle 7, sequence 3 gives served stage 3, which is U1's upstream stage. So the
        // row has the ** marker, flag 1, gso from nUpStreamOffset 12 and pso 5, and the offset
        // deviation of 2.5 is stored as 3.
        assertEquals("[[**3, UPSTREAM, 1, 14, 40, 5, 12, 3, 3, 20, 22, 18, 81.5, 1]]", rows(columns, "stage_history", "U1", 1));
        // Stage 2 is U2's downstream stage, so gso is nDownStreamOffset 6. The speed is still 40,
        // the corridor's route speed, and not its downstream 35.
        assertEquals("[[**2, DOWNSTREAM, 1, 9, 40, 3, 6, 1, 2, 30, 32, 25, 70, 0]]", rows(columns, "stage_history", "U2", 1));
        // Stage 2 matches neither of D1's stages 1 and 3, so there is no marker and no priority,
        // and the offsets that D1 leaves out are 0.
        assertEquals("[[2, NO PRIORITY, 0, 5, 25, 0, 0, 0, 2, 25, 25, 20, 50, 1]]", rows(columns, "stage_history", "D1", 1));
    }

    @Test
    public void modeHistoryRecordsModesAtStartAndOnChange() throws Exception {
        start(new Mode_History());
        until("mode_history", "U1", 1);
        Fixture.edit("D1 nModeOfOperation=0", "D1 nModeOfOperation=2");
        until("mode_history", "D1", 1);
        // A limit of 2 shows a single row for each: none for D1's starting mode 0, and one for U1,
        // whose mode stays 3.
        assertEquals("[[ADAPTIVE]]", rows("mode_of_operation", "mode_history", "U1", 2));
        assertEquals("[[VEHICLE ACTUATED]]", rows("mode_of_operation", "mode_history", "D1", 2));
        assertEquals("[]", rows("mode_of_operation", "mode_history", "U2", 1));

        addLater("LATE3", "nModeOfOperation=2", "mode_history", 1);
        // First seen at mode 2, LATE3 gets one row carrying that mode's name.
        assertEquals("[[VEHICLE ACTUATED]]", rows("mode_of_operation", "mode_history", "LATE3", 2));
    }
}
