/*
 * Writes one cycle_history row per intersection each time a new cycle begins, using data read from
 * the kernel over RMI. run first records each intersection's current time, so nothing is written
 * for the time already showing at start. It then reconnects as needed and polls all corridors once
 * a second. A row is written when an intersection reports stage sequence 1 at a time not yet
 * written. The row carries the cycle sequence, a switch flag telling whether the allocated green
 * total changed since the previous cycle, the clamped cycle time and the capped saturation.
 * Per-intersection state is kept in 50 by 50 arrays indexed by position and in a map of
 * last-written times by name.
 */
package datalogger;

import cdac.cig.atcs.core.intersection.Intersection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CycleEngine extends Thread {

    private Connection con;
    private Intersection objIntersection;
    private String currentTimeNow;
    private String currentTime;
    private String storedTime;
    private String intersectionName;
    private int currentStage;
    private double cycleSaturation;
    /**
     * Last time written, or seen at startup, per intersection name, in the same unpadded form
     * built below.
     */
    private Hashtable hash_stagesequencetime;
    /**
     * Static, so shared by all instances; 0 makes the loop open a new connection, and the
     * constructor resets it.
     */
    private static int CYCLE_CONST;
    /**
     * Cycle sequence for which the switch flag was last computed, per corridor and intersection
     * position.
     */
    private int[][] nPreviousCycleSequence;
    /**
     * Allocated green total recorded when the switch was last set to 1.
     */
    private int[][] nPreviousCycleTime;
    private Logger CYCLEENGINE_LOG;
    
    private Vector vcor1;
    private Vector vinter1;
    private Vector vcor;
    private Vector vinter;
    private int cycle_sequence;
    /**
     * Switch flag written with each row; it keeps its value until the next new cycle sequence.
     */
    private int[][] nCycleSwitch;

    public CycleEngine() {
        
        CYCLE_CONST = 0;
        nCycleSwitch = new int[50][50];
        hash_stagesequencetime = new Hashtable();
        con = null;
        objIntersection = null;
        vcor1 = null;
        vinter1 = null;
        vcor = null;
        vinter = null;
        // Indexed by the corridor's position and the intersection's position within it, so at most
        // 50 corridors of 50 intersections each.
        nPreviousCycleSequence = new int[50][50];
        nPreviousCycleTime = new int[50][50];
    }

    @Override
    public void run() {

        try {
            try {

                // A failure here sets the server status to 0 and leaves vcor1 null, so the size
                // call throws into the catch below, which only prints; the polling loop starts
                // anyway.
                vcor1 = RmiConnection.atcsKernel.getCorridorNames();

            } catch (Exception ex) {
                
                RmiConnection.atcsServerStatus = 0;//Server Down
            }

            for (int m = 0; m < vcor1.size(); m++) {
                
                try {
                    
                    vinter1 = RmiConnection.atcsKernel.getIntersectionObj((String) vcor1.elementAt(m));

                } catch (Exception ex) {
                    
                    RmiConnection.atcsServerStatus = 0;//Server Down
                }

                for (int n = 0; n < vinter1.size(); n++) {
                    
                    objIntersection = (Intersection) vinter1.elementAt(n);
                    intersectionName = objIntersection.sIntersectionName;
                    // Zero here makes the first nonzero cycle sequence seen at this position
                    // recompute the switch.
                    nPreviousCycleSequence[m][n] = 0;
                    currentTimeNow = objIntersection.tSystemTime.getYear() + 1900 + "-" + (objIntersection.tSystemTime.getMonth() + 1) + "-" + objIntersection.tSystemTime.getDate() + " " + objIntersection.tSystemTime.getHours() + ":" + objIntersection.tSystemTime.getMinutes() + ":" + objIntersection.tSystemTime.getSeconds();
                    hash_stagesequencetime.put(intersectionName, currentTimeNow);//storedtime
                }
            }
        } catch (Exception esp) {
            
            System.out.println("Exception in cycle table");
        }

        while (true) {
            
            try {
                
                if (CYCLE_CONST == 0) {
                    
                    // The connection given up is closed, and the retry waits one poll.
                    if (con != null) { con.close(); Thread.sleep(1000); }
                    ConnectionSource cs = new ConnectionSource();
                    con = cs.getConnection();
                    CYCLE_CONST = 1;
                }

                // Prepared once per connection and reused for every row until an error forces a
                // reconnect.
                PreparedStatement in_junction = con.prepareStatement("INSERT INTO cycle_history (time,intersection_name,cycle_sequence,cycle_switch,cycle_time,cycle_saturation)  VALUES (?,?,?,?,?,?)");

                while (true) {
                    
                    try {    

                        // On failure the server status is set to 0 and the previous pass's
                        // corridor list is reused; on the first pass that list is null, which
                        // throws into the reconnect path.
                        vcor = RmiConnection.atcsKernel.getCorridorNames();
                    } catch (Exception ex) {
                        
                        RmiConnection.atcsServerStatus = 0;//Server Down
                    }

                    for (int m = 0; m < vcor.size(); m++) {
                       
                        try {

                            vinter = RmiConnection.atcsKernel.getIntersectionObj((String) vcor.elementAt(m));
                        } catch (Exception ex) {
                            
                            RmiConnection.atcsServerStatus = 0;//Server Down
                            // Skips only this corridor for this pass.
                            continue;
                        }

                        // m and n index the state arrays, so a corridor's place in the list and an
                        // intersection's place in its corridor must stay the same between polls;
                        // an index of 50 or more throws and leads to a reconnect.
                        for (int n = 0; n < vinter.size(); n++) {
                                                        
                            int nCycleTime = 0;
                            objIntersection = (Intersection) vinter.elementAt(n);                            
                            intersectionName = objIntersection.sIntersectionName;
                            currentStage = objIntersection.nCurrentStageNo;
                            // Null for an intersection the startup pass did not see, which then
                            // counts as a new time.
                            storedTime = (String) hash_stagesequencetime.get(intersectionName);

                            currentTime = objIntersection.tSystemTime.getYear() + 1900 + "-" + (objIntersection.tSystemTime.getMonth() + 1) + "-" + objIntersection.tSystemTime.getDate() + " " + objIntersection.tSystemTime.getHours() + ":" + objIntersection.tSystemTime.getMinutes() + ":" + objIntersection.tSystemTime.getSeconds();
                            CYCLEENGINE_LOG = (Logger) Log.LOG_HASHTABLE.get(intersectionName);

                            // Sequence 1 marks the start of a cycle; the time check keeps later
                            // polls that report the same time from writing it twice.
                            if ((objIntersection.nCurrentStageSequence == 1) && !(currentTime.equals(storedTime))) {

                                // Computed once per cycle sequence; the other rows of that cycle
                                // keep the intersection's own switch.
                                if (nPreviousCycleSequence[m][n] != objIntersection.nCycleSequence && objIntersection.bStatus != 0) {

                                    // Example: previous total 90, then a new cycle with total 100,
                                    // gives switch 1 and stores 100; the next cycle with 100 gives
                                    // switch 0. A status of 0 skips this and keeps the old switch
                                    // and sequence.
                                    if (nPreviousCycleTime[m][n] != objIntersection.nSumOfAllocatedGreen) {

                                        nCycleSwitch[m][n] = 1;
                                        nPreviousCycleTime[m][n] = objIntersection.nSumOfAllocatedGreen;

                                    } else {
                                        
                                        nCycleSwitch[m][n] = 0;
                                    }
                                    nPreviousCycleSequence[m][n] = objIntersection.nCycleSequence;
                                }

                                // The clamp below assigns nCycleTime in every case, so the row
                                // gets the allocated green total bounded by the minimum and
                                // maximum cycle time: with limits 60 and 120, a total of 45 gives
                                // 60, 150 gives 120 and 90 stays 90.
                                if (nCycleTime != objIntersection.nSumOfAllocatedGreen) {
                                    
                                    nCycleTime = objIntersection.nSumOfAllocatedGreen;
                                }
                               
                                if (objIntersection.nSumOfAllocatedGreen < objIntersection.nMinimumCycleTime) {
                                    
                                    nCycleTime = objIntersection.nMinimumCycleTime;
                                } else if (objIntersection.nSumOfAllocatedGreen > objIntersection.nMaximumCycleTime) {
                                    
                                    nCycleTime = objIntersection.nMaximumCycleTime;
                                } else {
                                    
                                    nCycleTime = objIntersection.nSumOfAllocatedGreen;
                                }
                                
                                cycle_sequence = objIntersection.nCycleSequence;
                                // Saturation is capped at 100 in the intersection object, then
                                // narrowed to float before binding.
                                if(objIntersection.dUtilCycleDOS > 100) {
                                    
                                    objIntersection.dUtilCycleDOS = 100;
                                }
                                Double dTempCycleDOS = new Double(objIntersection.dUtilCycleDOS);
                                cycleSaturation = dTempCycleDOS.floatValue();
                                             
                                in_junction.setString(1, currentTime);
                                in_junction.setString(2, intersectionName);
                                in_junction.setInt(3, cycle_sequence);
                                in_junction.setInt(4, nCycleSwitch[m][n]);
                                in_junction.setInt(5, nCycleTime);
                                in_junction.setDouble(6, cycleSaturation);
                                in_junction.executeUpdate();

                                if (CYCLEENGINE_LOG != null) CYCLEENGINE_LOG.log(Level.INFO, "Cycle Details Inserted to Database");
                                System.out.println("Inserted into CYCLE_HISTORY Table  :" + intersectionName + " time :" + currentTime);
                                // Recording the written time keeps the next poll from writing the
                                // same cycle start again.
                                hash_stagesequencetime.put(intersectionName, currentTime);
                            }
                        }
                    }

                    // One pass over all corridors per second.
                    Thread.sleep(1000);
                }
            } catch (Exception ex) {

                // Forces a reconnect.
                CYCLE_CONST = 0;
                System.out.println("Exception in cycle table " + ex);
            }
        }
    }
}
