/*
 * Looks up the remote kernel over RMI at startup and publishes it in the static atcsKernel that
 * the logging threads call. Success sets atcsServerStatus to 1, which those threads set to 0 when
 * a remote call fails. Any lookup failure ends the whole JVM with exit status 0.
 */
package datalogger;

import cdac.cig.atcs.core.interfaces.ATCSInterface;

import java.rmi.Naming;
import java.util.Hashtable;
import java.util.logging.Level;

public class RmiConnection extends Thread {

    public static ATCSInterface atcsKernel;
   
    public static Hashtable hash_stage = new Hashtable();
    /**
     * volatile, so a value written by one thread is seen by the other threads that read it.
     */
    public static volatile int atcsServerStatus;
    /**
     * **************************Variables to Establish connetion with ATCS SERVER************************
     */
    private String hostName;
    private String port;
    private String url;

    public RmiConnection() {
    }

    public void run() {
        //Establish RMI connection with ATCS SERVER using following mechanisim.

        System.out.println("Trying to establish RMI Connection with ATCS Server");

        hostName = XmlParsing.ATCS_HOSTIP;
        port = XmlParsing.ATCS_PORT;

        // Host and port come from the settings parsed into XmlParsing, and the service is bound
        // under the name ATCSService.
        url = "rmi://" + hostName + ":" + port + "/ATCSService";
       
        try {

            atcsKernel = (ATCSInterface) Naming.lookup(url);
            System.out.println("RMI CONNECTION ESTABLISHED.....");
              Log.DATALOGGER_CONFIG.log(Level.CONFIG, "RMI CONNECTION ESTABLISHED.....");
              Log.LOG_RMI =1;
            //ATCS SERVER STATUS is used to check active state of ATCS SERVER
            atcsServerStatus = 1;

        } catch (Exception e) {
            System.out.println("Cannot Establish Connection with " + hostName + " Datalogger Shutting down");
            Log.DATALOGGER_SEVERE.log(Level.SEVERE, "Cannot Establish Connection with " + hostName + " Datalogger Shutting down");
            System.exit(0);

        }
    }
}
