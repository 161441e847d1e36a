/*
 * Starts the datalogger in a fixed order. Log setup, configuration parsing, table creation and the
 * RMI connection each finish before the next begins. Then the server-status watcher and the daily
 * log change start, and after a three-second pause the five recording threads start. An
 * interruption while waiting ends the process.
 */
package datalogger;

import java.util.logging.Level;

public class Main {
    
    public static String folderPath;
   
    public static void main(String[] args) {
        
        // The first argument is required; without it this line throws before anything starts.
        folderPath = args[0].trim();

        Log log = new Log();
        try {
            
            // LG has not been started, so join returns at once; setup already happened inside the
            // Log constructor.
            log.LG.join();
        } catch (Exception ex1) {
            
            System.out.println("ATCSDatalogger Shutting Down");
            Log.DATALOGGER_SEVERE.log(Level.SEVERE, "ATCSDatalogger Stopped");
            System.exit(0);
        }
        
        XmlParsing xp = new XmlParsing();
        try {
            
            xp.tXml.join();
        } catch (Exception sd) {
            
            System.out.println("ATCSDatalogger Shutting Down");
            Log.DATALOGGER_SEVERE.log(Level.SEVERE, "ATCSDatalogger Stopped");
            System.exit(0);
        }
        
        Createtable cr = new Createtable();
        cr.start();
        try {
            
            cr.join();
        } catch (Exception sd) {

            System.out.println("ATCSDatalogger Shutting Down");
            Log.DATALOGGER_SEVERE.log(Level.SEVERE, "ATCSDatalogger Stopped");
            System.exit(0);
        }
        
        RmiConnection rc = new RmiConnection();
        rc.start();
        try {

            rc.join();
        } catch (Exception ex1) {

            System.out.println("ATCSDatalogger Shutting Down");
            Log.DATALOGGER_SEVERE.log(Level.SEVERE, "ATCSDatalogger Stopped");
            System.exit(0);
        }
        
        AtcsServerStatus ass = new AtcsServerStatus();
        ass.start();
        // The same Log thread now runs the daily file branch only if LOG_RMI is no longer 0 by
        // this time.
        log.LG.start();

        try {
            // Workers log to the console alone for an intersection that Log has not registered;
            // this pause lets the daily file branch register them first.
            Thread.sleep(3000L);
        } catch (Exception ex1) {

            System.out.println("ATCSDatalogger Shutting Down");
            Log.DATALOGGER_SEVERE.log(Level.SEVERE, "ATCSDatalogger Stopped");
            System.exit(0);
        }

        // These threads read RmiConnection.atcsKernel and start only after rc has been joined.
        CurrentStatusHistory se = new CurrentStatusHistory();
        se.start();  
        CycleEngine ce = new CycleEngine();
        ce.start();
        CorridorPerformance cp = new CorridorPerformance();
        cp.start();
        StageHistory sh = new StageHistory();
        sh.start();
        Mode_History mh = new Mode_History();
        mh.start();
    }
}
