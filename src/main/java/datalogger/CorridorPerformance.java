/*
 * Records corridor performance by polling the ATCS kernel over RMI and inserting a
 * corridorperformance_history row for an intersection whenever it is at stage sequence 1 and its
 * controller time differs from the one last stored for it. run first seeds hash_stagesequencetime
 * with every intersection's current time. It then loops over all corridors and their
 * intersections, sleeping 100 ms between passes. A failed RMI call sets
 * RmiConnection.atcsServerStatus to 0, which AtcsServerStatus watches. A database failure clears
 * CORRIDOR_CONST, so the outer loop reconnects and resumes polling.
 */
package datalogger;

import cdac.cig.atcs.core.corridor.Corridor;
import cdac.cig.atcs.core.intersection.Intersection;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CorridorPerformance extends Thread{

    String currentTimeNow;//intersection time read at startup
    String currentTime;//current time in system
    String storedTime;//current time stored in hashtable
    String corridorName;
    private String intersectionName; 
    int speed;
    String route;
    private Hashtable hash_stagesequencetime = new Hashtable();
    /**
     * Static, so it is shared by every instance; the constructor and the catch in run reset it to
     * 0 to force a new connection.
     */
    private static int CORRIDOR_CONST = 0;//set once the database connection is open
    private Corridor oCorridor=null;
    private Connection con=null;
    private Intersection objIntersection=null;
    private Vector vcor1=null;
    private Vector vinter1=null;
    private Vector vcor=null;
    private Vector vinter=null;
    private Logger CORRIDOEPERFORMANCE_LOG;//  Logger used to Log Database related Information
    private String sRoute=" ";
    private int nSpeed ; // Variable to hold the value of Speed
    /**
     * Kept across intersections and passes; each insert sets it from the clamp below before use.
     */
    private int nCycleTime=0; // Variable to hold the value of Cycle Time
    private Double dTempCycleDOS ;
    private Double dTempCorrDOS ;
    private double intersection_saturation ;
    private double average_corridor_saturation ;


    
    public CorridorPerformance() {
        CORRIDOR_CONST = 0;
    }

    @Override
    public void run() {
      
        // If getCorridorNames fails, vcor1 stays null, so the size call throws and the catch below
        // ends the seeding with only the entries stored so far.
        try {
            try{
       vcor1=RmiConnection.atcsKernel.getCorridorNames();
            } catch(Exception ex)
            {
                RmiConnection.atcsServerStatus =0;

            }
   
       for (int m = 0; m < vcor1.size(); m++)
          {
         try{
         vinter1=RmiConnection.atcsKernel.getIntersectionObj((String)vcor1.elementAt(m));
         }catch(Exception ex)
         {
             RmiConnection.atcsServerStatus =0;
         }
         for(int n=0;n<vinter1.size();n++){
               objIntersection = (Intersection)vinter1.elementAt(n);
                
               intersectionName=objIntersection.sIntersectionName;
               // getYear counts from 1900 and getMonth from 0, hence the +1900 and +1; no field is
               // zero-padded, so this string must be built exactly as currentTime is below for the
               // equals test to match.
               currentTimeNow=objIntersection.tSystemTime.getYear()+1900+ "-" +(objIntersection.tSystemTime.getMonth()+1)+"-"+objIntersection.tSystemTime.getDate()+" "+objIntersection.tSystemTime.getHours()+":"+objIntersection.tSystemTime.getMinutes()+":"+objIntersection.tSystemTime.getSeconds();  
               // An intersection without an entry here counts as a new time in the polling loop.
               hash_stagesequencetime.put(intersectionName,currentTimeNow);//save the  current time as the initial time for checking the drop in stage sequence
           }
       }
        }catch (Exception ex){
            System.out.println("Exception in corridor performance");
        }
        while (true) {
            try {
                // Reconnects only when the flag is 0, which is the case at start and after any
                // exception.
                if(CORRIDOR_CONST==0){
                // The connection given up is closed, and the retry waits one poll.
                if(con!=null){ con.close(); sleep(100); }
                ConnectionSource cs = new ConnectionSource();
                con = cs.getConnection();
                CORRIDOR_CONST=1;
                }

                // One Statement serves every insert until an exception sends control back to
                // reconnect.
                Statement in_corridor = con.createStatement();

                // This loop has no exit; only an exception leaves it.
                while(true){
                    sleep(100);
                      try{
                   // On failure vcor keeps the previous pass's list; on the first pass it is still
                   // null, so the size call throws into the outer catch.
                   vcor=RmiConnection.atcsKernel.getCorridorNames();
                      }catch(Exception ex){
                    RmiConnection.atcsServerStatus =0;
                }
       
                    for (int m = 0; m < vcor.size(); m++)
                    {
                        try{
                    oCorridor=RmiConnection.atcsKernel.getCorridor((String)vcor.elementAt(m));
                     vinter=RmiConnection.atcsKernel.getIntersectionObj((String)vcor.elementAt(m));
                        }catch(Exception ex){
                    RmiConnection.atcsServerStatus =0;
                    // Skips the corridor so that a stale oCorridor or vinter from an earlier
                    // corridor is not paired with it.
                    continue;
                }
                    for(int n=0;n<vinter.size();n++){
                        objIntersection = (Intersection)vinter.elementAt(n);
                        
                        intersectionName=objIntersection.sIntersectionName;
                       

                    storedTime=(String) hash_stagesequencetime.get(intersectionName);//time stored during last insertion in to database
                    currentTime=objIntersection.tSystemTime.getYear()+1900+ "-" +(objIntersection.tSystemTime.getMonth()+1)+"-"+objIntersection.tSystemTime.getDate()+" "+objIntersection.tSystemTime.getHours()+":"+objIntersection.tSystemTime.getMinutes()+":"+objIntersection.tSystemTime.getSeconds();

                    // This is the per-intersection logger, used after the insert; null for an
                    // intersection that Log has not registered yet.
                    CORRIDOEPERFORMANCE_LOG=(Logger)Log.LOG_HASHTABLE.get(intersectionName);

                    // Writes a row only while the intersection is at stage sequence 1, and at most
                    // once per time string; because the string has one-second resolution, a
                    // sequence 1 that spans three seconds can give up to three rows.
                    if(objIntersection.nCurrentStageSequence==1 && (currentTime.equals(storedTime)==false))
                    {
                        
                        
                        corridorName = oCorridor.sCorridorName ;

                        // Any value other than 1 falls through to the downstream speed and route.
                        if (oCorridor.nDefaultRoute == 1)
                        {
                            nSpeed = oCorridor.nDefaultUpStreamSpeed ;
                            sRoute = "UPSTREAM" ;
                        }
                        else
                        {
                            nSpeed = oCorridor.nDefaultDownStreamSpeed ;
                            sRoute = "DOWNSTREAM" ;
                        }
                        // Caps cycle utilization at 100 in the Intersection object itself before
                        // it is recorded.
                        if(objIntersection.dUtilCycleDOS>100)
                            objIntersection.dUtilCycleDOS=100;

                        dTempCycleDOS = new Double(objIntersection.dUtilCycleDOS) ;
                        // floatValue narrows to float before the value widens back to double, so
                        // the stored value carries float rounding.
                        intersection_saturation = dTempCycleDOS.floatValue();
                            
                        dTempCorrDOS = new Double(oCorridor.getCorridorDOS()) ;
                        average_corridor_saturation = dTempCorrDOS.floatValue();

                        if(nCycleTime != objIntersection.nSumOfAllocatedGreen)
                        {
                           nCycleTime= objIntersection.nSumOfAllocatedGreen;
                        }
                        

                        // The recorded cycle time is the summed allocated green clamped to the
                        // intersection's minimum and maximum: with a minimum of 60 and a maximum
                        // of 120, a sum of 45 records 60, 150 records 120 and 90 records 90.
                        if(objIntersection.nSumOfAllocatedGreen < objIntersection.nMinimumCycleTime)
                        {
                            nCycleTime= objIntersection.nMinimumCycleTime ;
                        }
                        else if(objIntersection.nSumOfAllocatedGreen > objIntersection.nMaximumCycleTime)
                        {
                            nCycleTime= objIntersection.nMaximumCycleTime ;
                        }
                        else
                        {
                            nCycleTime= objIntersection.nSumOfAllocatedGreen  ;
                        }

                        // Single quotes in the names are doubled so they stay inside the SQL
                        // literals; String.valueOf writes a null corridor name as the text null.
                        in_corridor.executeUpdate("INSERT INTO corridorperformance_history (time,corridor_name,intersection_name,cycle_time,speed,route,intersection_saturation,average_corridorsaturation)  VALUES ('" + currentTime +"','" +String.valueOf(corridorName).replace("'", "''") + "','"+intersectionName.replace("'", "''")+"',"+nCycleTime+"," + nSpeed + ",'" + sRoute + "',"+intersection_saturation+"," + average_corridor_saturation + ")");
                        if(CORRIDOEPERFORMANCE_LOG!=null) CORRIDOEPERFORMANCE_LOG.log(Level.INFO,"Corridor Performance Details Inserted to Database");
                        System.out.println("Inserted into CORRIDOR PERFORMANCE Table  :"+intersectionName + " time :" +currentTime);
                        // Stored only after a successful insert, so a failed insert leaves the old
                        // time and the row is tried again after reconnecting.
                        hash_stagesequencetime.put(intersectionName,currentTime);
                    }
                }
             }
        }
            }
            catch (Exception e) {
                // Any failure in the polling loop, including a null list, lands here and restarts
                // polling on a fresh connection.
                CORRIDOR_CONST=0;
                System.out.println("Exception in corridor performance " + e);
            }
        }
    }
    
}
