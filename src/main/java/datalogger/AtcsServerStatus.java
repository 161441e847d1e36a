/*
 * Spins without pause on RmiConnection.atcsServerStatus and, once another thread sets it to 0,
 * prints and logs a severe message and exits the JVM with status 0.
 */
package datalogger;

import java.util.logging.Level;

public class AtcsServerStatus extends Thread{



    @Override
    public void run()
    {
        while(true)
        {
           if(RmiConnection.atcsServerStatus == 0)
           {
               System.out.println("Connection with ATCSServer Lost ATCSDatalogger Shutting Down");
               Log.DATALOGGER_SEVERE.log(Level.SEVERE,"Connection with ATCSServer Lost ATCSDatalogger Shutting Down");
               System.exit(0);
           }
        }
    }
}
