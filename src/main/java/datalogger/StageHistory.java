/*
 * Writes per-stage details of every intersection to the stage_history table, polling the remote
 * kernel every 100 ms. run first seeds two name-keyed tables with each intersection's last stage
 * and time and zeroes the sequence and green-time arrays, then loops forever. For each
 * intersection that has a previous cycle and stage sequence, it fetches that stage and writes a
 * row whenever the intersection's clock string differs from the stored time, drawing speed,
 * offsets, priority, green times and a switch flag from the corridor, junction and stage. An
 * exception reaching the outer catch reopens the connection, while the seeded state persists.
 */
package datalogger;

import cdac.cig.atcs.core.corridor.CJunction;
import cdac.cig.atcs.core.corridor.CStage;
import cdac.cig.atcs.core.corridor.Corridor;
import cdac.cig.atcs.core.intersection.Intersection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class <code>StageHistory</code> is used to store the Stage Details of all
 * intersections at regular intervals (stage switching)
 */
public class StageHistory extends Thread {

    private CStage oCStage;
    private Corridor oCorridor;
    private CJunction oCJunction;
    private Intersection objIntersection;
    private int nGroundSpeedOffsetValue;
    private int nOffsetDeviation;
    private int nPrioritySpeedOffsetValue;
    private int nSpeed;
    private int nPriorityFlag;//true=1 false=0//
    private Double dTempPSOValue;
    private Double dTempOffsetDeviation;
    private Double dTempStageDOS;
    private String sPriorityDirection;
    private String sOffsetDirection;
    private String sStageID;
    private int allocatedGreenTime;
    private int availableGreenTime;
    private int utilizedGreenTime;
    private double psoValue;
    private double stageSaturation;
    private String intersectionName;
    /**
     * Intersection name to the stage number of the last row written or seeded, as an Integer.
     */
    private Hashtable hash_priviousstage;
    /**
     * Intersection name to the time string of the last row written or seeded; a new row needs a
     * different string.
     */
    private Hashtable hash_priviousstagetime;
    private String currentTimeNow;
    private String currentTime;
    private String storedTime;
    /**
     * Zero means the polling loop must open a connection and prepare the insert first. Public and
     * static, so it is shared by every instance and by any class that sets it.
     */
    public static int STAGEHISTORY_CONST;
    private Connection con;
    private Vector vcor1;
    private Vector vinter1;
    private Vector vcor;
    private Vector vinter;
    /**
     * Indexed by corridor position m and intersection position n in the kernel's lists, so both
     * must stay below 25, and the lists must keep their order between polls for each slot to
     * follow the same intersection. Holds the current stage sequence for which stage_switch was
     * last computed.
     */
    private int nPreviousStageSequence[][];
    /**
     * Same m and n indexing, then by stage sequence number below 32; holds the allocated green
     * last seen for that sequence, which decides stage_switch.
     */
    private int nPreviousAllocatedGreen[][][];
    private int priviousStage;
    private int priviousStageStored;
    private Logger STAGEHISTORY_LOG ;
    private int vehicleCount;
    private int stageSequence;
    /**
     * Indexed as nPreviousStageSequence, so each intersection keeps its own last value whenever it
     * is not recomputed for a row.
     */
    private int stage_switch[][] = new int[25][25];   
    
    public StageHistory() {
        stageSequence=0;
        vehicleCount=0;
        this.priviousStage = 0;
        this.priviousStageStored = 0;
        this.objIntersection = null;
        this.nGroundSpeedOffsetValue = 0;
        this.nOffsetDeviation = 0;
        this.nPrioritySpeedOffsetValue = 0;
        this.sPriorityDirection = " ";
        this.sOffsetDirection = " ";
        this.sStageID = " ";
        this.allocatedGreenTime = 0;
        this.availableGreenTime = 0;
        this.utilizedGreenTime = 0;
        this.psoValue = 0;
        // Writing this static field here resets the connection state shared by every instance.
        this.STAGEHISTORY_CONST = 0;
        this.hash_priviousstage = new Hashtable();
        this.hash_priviousstagetime = new Hashtable();
        this.con = null;
        this.nPreviousStageSequence = new int[25][25];
        this.nPreviousAllocatedGreen = new int[25][25][32];
        this.vcor1 = null;
        this.vinter1 = null;
        this.vcor = null;
        this.vinter = null;

    }

    /**
     * Collects the stage details of all intersections and stores them
     * to the database whenever the stage switching state changes.
     */
    public void run() {
        // Initializing HashTable for storing the previous Stage 
        int m = 0;
        // Seeding pass. An exception escaping it is only printed below, the remaining
        // intersections stay unseeded, and polling starts anyway.
        try {
            try {
                vcor1 = RmiConnection.atcsKernel.getCorridorNames();

            } catch (Exception ex) {
                RmiConnection.atcsServerStatus = 0;
            }

            for (m = 0; m < vcor1.size(); m++) {
                try {
                    oCorridor = RmiConnection.atcsKernel.getCorridor((String) vcor1.elementAt(m));
                    vinter1 = (RmiConnection.atcsKernel.getIntersectionObj((String) vcor1.elementAt(m)));
                } catch (Exception ex) {
                    RmiConnection.atcsServerStatus = 0;
                }
                for (int n = 0; n < (vinter1.size()); n++) {
                    objIntersection = (Intersection) vinter1.elementAt(n);

                    // Zero means no switch has been evaluated yet, so the first poll with a
                    // non-zero bStatus and a non-zero current sequence computes one.
                    nPreviousStageSequence[m][n] = 0;
                    //resetting the stored allocated green for each stage of the intersection

                    Vector vStageNos = objIntersection.getStageNos();
                    for (int k = 0; k < vStageNos.size(); k++) {
                        nPreviousAllocatedGreen[m][n][k] = 0;
                    }
                    intersectionName = objIntersection.sIntersectionName;

                    if (objIntersection != null) {


                        // A zero previous cycle or stage sequence means there is no finished stage
                        // to look up, so the else branch seeds stage 0.
                        if (objIntersection.nPreviousCycleNo != 0 && objIntersection.nPreviousStageSequence != 0) {

                            oCJunction = oCorridor.getCJunction(objIntersection.sIntersectionName);
                            try {

                                oCStage = RmiConnection.atcsKernel.getINTCycleCStage(objIntersection.sIntersectionName, objIntersection.nPreviousCycleNo, objIntersection.nPreviousStageSequence);

                            } catch (Exception ex) {
                                RmiConnection.atcsServerStatus = 0;
                            }
                              // When no stage comes back, nothing is seeded for this intersection,
                              // and the polling loop counts its first stage as a new time.
                              if(oCStage !=null){
                            priviousStage = oCStage.nStageNo;
                            // Same format as the polling loop builds, so the later equals test
                            // compares second for second.
                            currentTimeNow = (objIntersection.tSystemTime.getYear() + 1900) + "-" + ((objIntersection.tSystemTime.getMonth() + 1)) + "-" + objIntersection.tSystemTime.getDate() + " " + objIntersection.tSystemTime.getHours() + ":" + objIntersection.tSystemTime.getMinutes() + ":" + objIntersection.tSystemTime.getSeconds();
                            hash_priviousstage.put(intersectionName, new Integer(priviousStage));
                            hash_priviousstagetime.put(intersectionName, currentTimeNow);
                              }

                        } else {
                            currentTimeNow = (objIntersection.tSystemTime.getYear() + 1900) + "-" + ((objIntersection.tSystemTime.getMonth() + 1)) + "-" + objIntersection.tSystemTime.getDate() + " " + objIntersection.tSystemTime.getHours() + ":" + objIntersection.tSystemTime.getMinutes() + ":" + objIntersection.tSystemTime.getSeconds();
                            // Seeding with the current time means this intersection's first
                            // polling row waits until its clock reaches a different second.
                            hash_priviousstage.put(intersectionName, new Integer(0));
                            hash_priviousstagetime.put(intersectionName, currentTimeNow);
                        }

                    }

                }
            }

        } catch (Exception eption) {
            System.out.println("Exception  " + eption);

        }
        // finish storing of previous stage in HashTable

        while (true) {

            try {
                if (STAGEHISTORY_CONST == 0) {

                    // The connection given up is closed, and the retry waits one poll.
                    if (con != null) { con.close(); Thread.sleep(100); }
                    ConnectionSource cs = new ConnectionSource();
                    con = cs.getConnection();
                    STAGEHISTORY_CONST = 1;
                }
                // Prepared once per connection and reused for every row; the 16 placeholders are
                // filled in order by the setters below.
                PreparedStatement in_state = con.prepareStatement("INSERT INTO stage_history (time,intersection_name,vehicle_count,vehicle_speed,pso_value,gso_value,offset_deviation,priority_flag,priority_direction,stage_switch,stage_sequence,previous_stageid,allocated_green,available_green,utilized_green,stage_saturation)  VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                while (true) {
                    // Although the poll runs every 100 ms, the time check below limits each
                    // intersection to one row per distinct clock second.
                    Thread.sleep(100);

                    try {
                        vcor = RmiConnection.atcsKernel.getCorridorNames();

                    } catch (Exception ex) {
                        RmiConnection.atcsServerStatus = 0;
                    }

                    for (m = 0; m < vcor.size(); m++) {
 
                        try {
                            oCorridor = RmiConnection.atcsKernel.getCorridor((String) vcor.elementAt(m));
                            vinter = (RmiConnection.atcsKernel.getIntersectionObj((String) vcor.elementAt(m)));
                        } catch (Exception ex) {
                            RmiConnection.atcsServerStatus = 0;
                            // A failed corridor lookup skips that corridor for this poll only.
                            continue;
                        }
                        for (int n = 0; n < (vinter.size()); n++) {

                            objIntersection = (Intersection) vinter.elementAt(n);
                            intersectionName = objIntersection.sIntersectionName;
                            // The logger may be absent, in which case only the console line is
                            // written.
                            this.STAGEHISTORY_LOG = (Logger) Log.LOG_HASHTABLE.get(intersectionName);

                            if (objIntersection != null) {


                                // Intersections with no previous cycle or stage sequence are
                                // passed over and get no row.
                                if (objIntersection.nPreviousCycleNo != 0 && objIntersection.nPreviousStageSequence != 0) {

                                    oCJunction = oCorridor.getCJunction(objIntersection.sIntersectionName);

                                    try {

                                        oCStage = RmiConnection.atcsKernel.getINTCycleCStage(objIntersection.sIntersectionName, objIntersection.nPreviousCycleNo, objIntersection.nPreviousStageSequence);

                                    } catch (Exception ex) {
                                        RmiConnection.atcsServerStatus = 0;
                                        // A failed stage fetch skips just this intersection for
                                        // this poll.
                                        continue;
                                    }
 
                                    if (oCStage != null) {
                                        // Null when the intersection was not seeded; equals(null)
                                        // is false, so such an intersection gets a row on its
                                        // first poll.
                                        storedTime = (String) hash_priviousstagetime.get(intersectionName);

                                        currentTime = (objIntersection.tSystemTime.getYear() + 1900) + "-" + ((objIntersection.tSystemTime.getMonth() + 1)) + "-" + objIntersection.tSystemTime.getDate() + " " + objIntersection.tSystemTime.getHours() + ":" + objIntersection.tSystemTime.getMinutes() + ":" + objIntersection.tSystemTime.getSeconds();
                                        priviousStage = oCStage.nStageNo;

                                        Integer storedStage = (Integer) hash_priviousstage.get(intersectionName);
                                        priviousStageStored = storedStage == null ? 0 : storedStage.intValue();
                                        // Both halves require the time to differ from the stored
                                        // one, and together they cover both stage outcomes, so the
                                        // test holds exactly when the clock string changed; a
                                        // repeated stage number in a new second still writes a
                                        // row.
                                        if ((priviousStageStored != priviousStage && !currentTime.equals(storedTime)) || (priviousStageStored == priviousStage && !currentTime.equals(storedTime))) {


                                            // A value of 1 picks the upstream default speed, and
                                            // any other value picks downstream.
                                            if (oCorridor.nDefaultRoute == 1)//UPSTREAM Route
                                            {
                                                nSpeed = oCorridor.nDefaultUpStreamSpeed;

                                            } else {
                                                nSpeed = oCorridor.nDefaultDownStreamSpeed;
                                            }
                                             
                                           vehicleCount = oCStage.nVehicleCount;

                                            dTempPSOValue = new Double(oCJunction.nPriorityStageOffset);
                                            
                                            // Passing through floatValue before storing in a
                                            // double rounds the offset to float precision.
                                            psoValue = dTempPSOValue.floatValue();


                                            // Upstream is tested first, so a junction naming one
                                            // stage as both upstream and downstream gets the
                                            // upstream offset. Example: stage 3 with
                                            // nUpStreamStage 3 gives sStageID "**3" and flag 1,
                                            // while stage 4 matching neither gives "4", flag 0 and
                                            // offset 0.
                                            if (oCStage.nStageNo == oCJunction.nUpStreamStage) {
                                                nGroundSpeedOffsetValue = oCJunction.nUpStreamOffset;
                                                sPriorityDirection = "UPSTREAM";
                                                nPriorityFlag = 1;
                                                sStageID = "**" + oCStage.nStageNo;

                                            } else if (oCStage.nStageNo == oCJunction.nDownStreamStage) {
                                                nGroundSpeedOffsetValue = oCJunction.nDownStreamOffset;
                                                sPriorityDirection = "DOWNSTREAM";
                                                nPriorityFlag = 1;
                                                sStageID = "**" + oCStage.nStageNo;
                                            } else {
                                                nGroundSpeedOffsetValue = 0;
                                                sPriorityDirection = "NO PRIORITY";
                                                nPriorityFlag = 0;
                                                sStageID = "" + oCStage.nStageNo;
                                            }
                                            nOffsetDeviation = (int) Math.round(oCJunction.nOffsetDeviation);
                                            allocatedGreenTime = oCStage.nAllocatedGreenTime;
                                            availableGreenTime = oCStage.nAvailableGreenTime;
                                            utilizedGreenTime = oCStage.nUtilizedGreenTime;
                                            dTempStageDOS = new Double(oCStage.StageDOSUtil);
                                            
                                            // The same float rounding as the priority stage
                                            // offset.
                                            stageSaturation = dTempStageDOS.floatValue();  
                                            stageSequence=oCStage.nStageSequence;

                                        // The sequence numbers come from the intersection's
                                        // current cycle, while oCStage belongs to the previous
                                        // cycle fetched above.
                                        Vector vStageSeqNos = objIntersection.getCycle(objIntersection.nCurrentCycleNo).getCycleStageSequenceNos();

                                        // The body never reads k. Once the first iteration stores
                                        // the current sequence, the condition fails for the rest,
                                        // so the switch is computed at most once per row, and an
                                        // empty vector leaves stage_switch unchanged.
                                        for (int k = 0; k < vStageSeqNos.size(); k++) {


                                            // Recomputed only when the sequence has moved on and
                                            // bStatus is non-zero. Otherwise the intersection's
                                            // stage_switch keeps its previous value.
                                            if (nPreviousStageSequence[m][n] != objIntersection.nCurrentStageSequence && objIntersection.bStatus != 0) {


                                            try {

                                                // Example: the slot holds 0 after seeding and the
                                                // stage allocates 30, so stage_switch becomes 1 and
                                                // 30 is stored; when the sequence next comes round
                                                // with 30 it becomes 0. A sequence number of 32 or
                                                // more throws here, and the catch leaves
                                                // stage_switch and nPreviousStageSequence as they
                                                // were.
                                                if (nPreviousAllocatedGreen[m][n][objIntersection.nCurrentStageSequence] != oCStage.nAllocatedGreenTime) {
                                                    stage_switch[m][n] = 1;
                                                    nPreviousAllocatedGreen[m][n][objIntersection.nCurrentStageSequence] = oCStage.nAllocatedGreenTime;
                                                } else {
                                                    stage_switch[m][n] = 0;
                                                }

                                                nPreviousStageSequence[m][n] = objIntersection.nCurrentStageSequence;

                                            } catch (Exception esxd) {
                                                System.out.println("Exception in Stage History" + esxd);
                                            }
                                        }
                                    }
                                            
                                            hash_priviousstage.put(intersectionName, new Integer(priviousStage));
                                            // The time goes in as text built from the intersection
                                            // clock, not as an SQL timestamp.
                                            in_state.setString(1, currentTime);
                                            in_state.setString(2, intersectionName);
                                            in_state.setInt(3, vehicleCount);
                                            in_state.setInt(4, nSpeed);
                                            in_state.setDouble(5, psoValue);
                                            in_state.setInt(6, nGroundSpeedOffsetValue);
                                            in_state.setInt(7, nOffsetDeviation);
                                            in_state.setInt(8, nPriorityFlag);
                                            in_state.setString(9, sPriorityDirection);
                                            in_state.setInt(10, stage_switch[m][n]);
                                            in_state.setInt(11, stageSequence);
                                            in_state.setString(12, sStageID);
                                            in_state.setInt(13, allocatedGreenTime);
                                            in_state.setInt(14, availableGreenTime);
                                            in_state.setInt(15, utilizedGreenTime);
                                            in_state.setDouble(16, stageSaturation);
                                            // If this throws, the time below is not stored and the
                                            // outer catch reconnects, so the row is attempted
                                            // again on a later poll.
                                            in_state.executeUpdate();
                                            if (this.STAGEHISTORY_LOG != null) this.STAGEHISTORY_LOG.log(Level.INFO, "Stage  " + sStageID + " Details Inserted to Database");
                                            System.out.println("Inserted into STAGE_HISTORY Table  : " + intersectionName);
                                            // Storing this time stops further rows for the
                                            // intersection until its clock string changes.
                                            hash_priviousstagetime.put(intersectionName, currentTime);
                                            hash_priviousstage.put(intersectionName, new Integer(priviousStage));


                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                // Makes the loop above close the connection, wait 100 ms, reconnect and prepare
                // the statement again; seeding is not repeated.
                this.STAGEHISTORY_CONST = 0;
                System.out.println("Exception in Stage History " + ex);
            }
        }
    }
        
}
