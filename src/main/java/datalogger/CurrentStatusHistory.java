/*
 * Polls the traffic-control kernel over RMI once a second and adds a row to currentstatus_history
 * for each intersection whose stage or time differs from the last one written. run opens a
 * database connection and loads two caches, last stage and last time per intersection name, from
 * the current_status table once. It then loops over every corridor and its intersections,
 * comparing each with the caches before inserting. The static flags STATUS_CONST1 and STATUS_FLAG
 * record whether a connection is open and whether the caches are loaded. Any exception clears only
 * the first flag, so the loop reconnects without reloading, while a lost RMI link ends the whole
 * process.
 */
package datalogger;

import cdac.cig.atcs.core.intersection.Intersection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CurrentStatusHistory extends Thread{
    
    String intersectionName,failureType,modeOfOperation;
    int currentStage,statusFlagValue;
    double cycleSaturation;
    Double dTempCycleDOS;
    String currentTime;
    /**
     * Last time string per intersection name, compared as plain text with the time built from the
     * kernel's data.
     */
    Hashtable hash_stagetime = new Hashtable();
    /**
     * Last stage per intersection name, held as Integer; loaded from current_status and updated
     * after each insert.
     */
    Hashtable hash_currentstatushistory = new Hashtable();
    String storedTime;
    
    /**
     * Public and static, so shared by every instance; 0 means the loop must open a connection
     * before preparing statements.
     */
    public static int STATUS_CONST1=0;
    /**
     * 0 until the caches are loaded from current_status; no error path resets it, so loading
     * succeeds at most once per run.
     */
    public static int STATUS_FLAG=0;
    
    Vector vcor = null;
    Vector vinter = null;

    private static final String INSERT_HISTORY_SQL = "INSERT INTO currentstatus_history (time,intersection_name,current_stage,status_flag_value,failure_type,mode_of_operation,cycle_saturation)  VALUES (?,?,?,?,?,?,?)";

    /**
     * Fills all seven placeholders from the fields set for the current intersection, so it must be
     * called only after the loop has assigned them.
     */
    private void bindHistoryValues(PreparedStatement ps) throws SQLException {
        ps.setString(1, currentTime);
        ps.setString(2, intersectionName);
        ps.setInt(3, currentStage);
        ps.setInt(4, statusFlagValue);
        ps.setString(5, failureType);
        ps.setString(6, modeOfOperation);
        ps.setDouble(7, cycleSaturation);
    }

    public void run(){

        Connection con = null;
        Intersection objIntersection = null;
        ResultSet rs=null;
        // Resetting both flags makes each run connect and load the caches before its first poll.
        STATUS_CONST1 = 0;
        STATUS_FLAG=0;
        while(true){
            
            try{

                if(STATUS_CONST1 == 0){
                     // The connection given up is closed, and the retry waits one poll.
                     if(con != null){ con.close(); Thread.sleep(1000); }
                     ConnectionSource cs = new ConnectionSource();
                  con = cs.getConnection();
                        STATUS_CONST1 = 1;
                }

                // All three statements carry the same INSERT, so each branch below adds a new row;
                // they are prepared again on each pass of the outer loop, that is, after every
                // reconnect.
                PreparedStatement inJunction = con.prepareStatement(INSERT_HISTORY_SQL);
                PreparedStatement upJunction = con.prepareStatement(INSERT_HISTORY_SQL);
                Statement selJunction = con.createStatement();
                PreparedStatement reInsertJunction = con.prepareStatement(INSERT_HISTORY_SQL);

                if(STATUS_FLAG == 0){

                    rs = selJunction.executeQuery("select * from current_status");
                    // Read metadata for the column
                    ResultSetMetaData rsmd = rs.getMetaData();

                    int c = rsmd.getColumnCount();

                    while(rs.next()){
                        for (int i=1;i<=c;i++){
                            // Column 3 is the intersection name, column 4 the stage and column 2
                            // the time; the put repeats once per column with the same key and
                            // value. A non-numeric stage throws here, the flag stays 0, and
                            // loading is tried again after the reconnect.
                            hash_currentstatushistory.put(rs.getString(3),new Integer(rs.getString(4)));
                        }
                        hash_stagetime.put(rs.getString(3), rs.getString(2));
                    }

                    STATUS_FLAG = 1;
                    rs.close();             
                }

                while(true){

                    try{
                        // A failure of either kernel call ends the process through System.exit
                        // rather than taking the reconnect path.
                        vcor = RmiConnection.atcsKernel.getCorridorNames();

                    } catch (Exception ex) {

                        System.out.println("Connection with ATCSServer Lost ATCSDatalogger Shutting Down");
                        Log.DATALOGGER_SEVERE.log(Level.SEVERE, "Connection with ATCSServer Lost ATCSDatalogger Shutting Down");
                        System.exit(0);

                    }
                    
                    for(int m=0; m<vcor.size(); m++){

                        try{
                            vinter = RmiConnection.atcsKernel.getIntersectionObj((String)vcor.elementAt(m));

                        }catch(Exception ex){

                            System.out.println("Connection with ATCSServer Lost ATCSDatalogger Shutting Down");
                            Log.DATALOGGER_SEVERE.log(Level.SEVERE, "Connection with ATCSServer Lost ATCSDatalogger Shutting Down");
                            System.exit(0);
                        }
                        
                        for (int n=0; n<vinter.size(); n++) {

                            objIntersection = (Intersection)vinter.elementAt(n);
                            intersectionName= objIntersection.sIntersectionName;
                            currentStage = objIntersection.nCurrentStageNo;
                            statusFlagValue = objIntersection.bStatus;
                            failureType = objIntersection.Status;

                            modeOfOperation = Integer.toString(objIntersection.nModeOfOperation);

                            // Null for an intersection that Log has not registered yet; its
                            // writes are then logged on the console alone.
                            Logger STATUSENGINE_LOG = (Logger)Log.LOG_HASHTABLE.get(intersectionName);
                            // Saturation is capped at 100 in the intersection object itself, then
                            // passed through floatValue, so the stored double has float precision;
                            // 130.5 becomes 100.0.
                            if(objIntersection.dUtilCycleDOS > 100) {
                                objIntersection.dUtilCycleDOS = 100;                                
                            }
                            dTempCycleDOS = new Double(objIntersection.dUtilCycleDOS);                            
                            cycleSaturation = dTempCycleDOS.floatValue();

                            // getYear()+1900 is added as numbers before the first string joins in,
                            // and no field is zero-padded, so March 7 at 9:05:02 gives year-3-7
                            // 9:5:2. A cached time from current_status matches only if it was
                            // stored in this exact form.
                            currentTime = objIntersection.tSystemTime.getYear()+ 1900 +"-"+(objIntersection.tSystemTime.getMonth()+ 1)+"-"+objIntersection.tSystemTime.getDate()+" "+objIntersection.tSystemTime.getHours()+":"+objIntersection.tSystemTime.getMinutes()+":"+objIntersection.tSystemTime.getSeconds();

                            if(hash_currentstatushistory.containsKey(intersectionName)){

                                Integer storedStage = (Integer)hash_currentstatushistory.get(intersectionName);
                                storedTime = (String)hash_stagetime.get(intersectionName);

                                // Nothing is written when both stage and time equal the cached
                                // values. Example with cached stage 3 at time T1: stage 3 at T1
                                // writes nothing, stage 3 at T2 takes the first branch, and stage
                                // 4 at any time takes the else branch.
                                if( !((storedStage.intValue()==currentStage) && currentTime.equals(storedTime)) ){ //storedstagevalue with currentstage value and time

                                    if((storedStage.intValue()==currentStage) && !(currentTime.equals(storedTime))){

                                        hash_currentstatushistory.put(intersectionName,currentStage);//storedstage update
                                        hash_stagetime.put(intersectionName,currentTime);//storedtime update

                                        bindHistoryValues(upJunction);
                                        upJunction.executeUpdate();

                                        if(STATUSENGINE_LOG != null) STATUSENGINE_LOG.log(Level.INFO, "Inserted into currentstatus_history Table : "+intersectionName+"  currentStage :"+currentStage+"  time     :"+currentTime);//stage logger time update
                                        System.out.println("Updated into currentstatus_history Table : "+intersectionName+"  currentStage :"+currentStage+"  time     :"+currentTime);

                                    }else {       

                                        int ss=0;

                                        hash_currentstatushistory.put(intersectionName,currentStage);//storedstage update
                                        hash_stagetime.put(intersectionName,currentTime);//storedtime

                                        bindHistoryValues(upJunction);
                                        // executeUpdate returns the number of rows inserted; only
                                        // when it reports 0 is the same row inserted again through
                                        // reInsertJunction.
                                        ss = upJunction.executeUpdate();

                                        if(STATUSENGINE_LOG != null) STATUSENGINE_LOG.log(Level.INFO, "Updated into currentstatus_history Table : "+intersectionName+"  currentStage :"+currentStage+"  time     :"+currentTime); //stage logger time update
                                        System.out.println("Updated into currentstatus_history Table : "+intersectionName+"  currentStage :"+currentStage+"  time     :"+currentTime);

                                        if(ss==0){

                                            bindHistoryValues(reInsertJunction);
                                            reInsertJunction.executeUpdate();

                                            if(STATUSENGINE_LOG != null) STATUSENGINE_LOG.log(Level.INFO, "Inserted into currentstatus_history Table : "+intersectionName+"  currentStage :"+currentStage+"time     :"+currentTime); //stage logger time update  
                                            System.out.println("Inserted into currentstatus_history Table : "+intersectionName+"  currentStage :"+currentStage+"time     :"+currentTime);

                                        }
                                    }
                                }
                            }else{  

                                // A name missing from the caches, such as an intersection not in
                                // current_status, always gets a row and then enters both caches.
                                bindHistoryValues(inJunction);
                                inJunction.executeUpdate();

                                if(STATUSENGINE_LOG != null) STATUSENGINE_LOG.log(Level.INFO, "Inserted into currentstatus_history Table  :"+intersectionName+" currentStage"+currentStage+"time     :"+currentTime);//stage logger time update
                                System.out.println("Inserted into currentstatus_history Table  :"+intersectionName+" currentStage"+currentStage+"time     :"+currentTime);

                                hash_currentstatushistory.put(intersectionName,currentStage);//storedstage update
                                hash_stagetime.put(intersectionName,currentTime);
                            } 
                        }
                    }
                    // One full pass over all corridors is made per second.
                    Thread.sleep(1000);
                }
            }catch(Exception ez){
                // Forces a reconnect and leaves the caches as they are.
                STATUS_CONST1 = 0;
                System.out.println("Exception in CURRENT STATUS history " + ez);
            }
        }
    }
}
