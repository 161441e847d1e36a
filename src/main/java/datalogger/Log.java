/*
 * Sets up file logging in two modes chosen by the static LOG_RMI flag. With 0, run creates
 * /var/log/atcs and attaches appending, dated file handlers to the process-wide config and severe
 * loggers. The constructor runs this mode in the caller's thread by calling run instead of start.
 * With any other value, run loops forever and, whenever the day string changes, fetches all
 * intersections over RMI and gives each a new dated file. It publishes each logger in
 * LOG_HASHTABLE for the worker threads, while now and confignow supply the stamp for each line and
 * the date in file names.
 */
package datalogger;

import cdac.cig.atcs.core.intersection.Intersection;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Log implements Runnable {

    /**
     * The date in these logger names is taken once at class load, while the file names use the
     * date at the moment run executes.
     */
    public static Logger DATALOGGER_CONFIG = Logger.getLogger("DATALOGGER_CONFIG" + confignow() + ".log");
    public static Logger DATALOGGER_SEVERE = Logger.getLogger("DATALOGGER_SEVERE" + confignow() + ".log");
    public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_CONFIGNOW = "yyyy-MM-dd";
    public static int LOG_RMI = 0;
    /**
     * Intersection name to its Logger; the worker threads read it to write per-intersection lines.
     */
    public static Hashtable LOG_HASHTABLE = new Hashtable();
    public String storedDate;
    public String dateNow;
    Thread LG;
    Intersection objIntersection = null;
    String intersectionName;
    boolean append = true;

    public Log() {
        LOG_RMI = 0;
        LG = new Thread(this);
        // Calling run directly does the setup in the caller's thread and leaves LG unstarted, so
        // Main can join it at once and start it later.
        LG.run();
    }

    public void run() {

        Vector vcor = null;
        Vector vinter = null;

        if (LOG_RMI == 0) {
            try {

                new File("/var/log/atcs").mkdir();//creating  directory to store the log file
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {

                // Append mode keeps earlier lines when the process restarts on the same day.
                FileHandler DATALOGGER_CONFIGFH = new FileHandler("/var/log/atcs/DATALOGGER_CONFIG" + confignow() + ".log", this.append);//creating DATALOGGER_CONFIG log file
                FileHandler DATALOGGER_SEVEREFH = new FileHandler("/var/log/atcs/DATALOGGER_SEVERE" + confignow() + ".log", this.append);//creating DATALOGGER_SEVERE log file
                
                DATALOGGER_CONFIGFH.setFormatter(new Formatter() {
                    // Each line is the current time, the level and the message, as in <time>:-INFO
                    // :  message.
                    public String format(LogRecord record) {
                        String tme = now();
                        return (tme + ":-" + record.getLevel() + "  :  " + record.getMessage() + "\n");
                    }
                });

                DATALOGGER_SEVEREFH.setFormatter(new Formatter() {
                    public String format(LogRecord record) {
                        String tme = now();
                        return (tme + ":-" + record.getLevel() + "  :  " + record.getMessage() + "\n");
                    }
                });

                DATALOGGER_CONFIG.addHandler(DATALOGGER_CONFIGFH);
                DATALOGGER_SEVERE.addHandler(DATALOGGER_SEVEREFH);

                DATALOGGER_CONFIG.setLevel(Level.ALL);
                DATALOGGER_SEVERE.setLevel(Level.ALL);
            } catch (Exception edr) {
                edr.printStackTrace();
                DATALOGGER_SEVERE.log(Level.SEVERE, "Error In Creating the Log files......Datalogger shutting down");
                System.out.println("Cannot Creat the Log files Please run as sudo /ATCSDatalogger.sh Datalogger shutting down");
                // Without these files the process stops here, before any worker starts.
                System.exit(0);
            }
        } else {
            try {

                while (true) {  // creates new per-intersection log files whenever the system date changes

                    dateNow = confignow();

                    // storedDate starts null, so the first pass always builds the files.
                    if (!dateNow.equals(storedDate)) {

                        // The date is stored before the RMI fetch, so if the fetch fails the
                        // continue leaves today's files unbuilt until the date next changes.
                        storedDate = dateNow;

                        try {
                            vcor = RmiConnection.atcsKernel.getCorridorNames();
                        } catch (Exception ex) {

                            RmiConnection.atcsServerStatus = 0;
                            continue;
                        }

                        for (int m = 0; m < vcor.size(); m++) {

                            try {
                                vinter = RmiConnection.atcsKernel.getIntersectionObj((String) vcor.elementAt(m));
                            } catch (Exception ex) {

                                RmiConnection.atcsServerStatus = 0;
                                continue;
                            }

                            for (int n = 0; n < vinter.size(); n++) {

                                objIntersection = (Intersection) vinter.elementAt(n);
                                intersectionName = objIntersection.sIntersectionName;

                                // The same name yields the same Logger object each day, so entries
                                // already in LOG_HASHTABLE still point to the live logger after
                                // the daily change.
                                Logger DATALOGGER_GENERAL = Logger.getLogger("DATALOGGER_GENERAL_" + intersectionName);
                                // The file of the day before is closed, so lines go to the new
                                // file alone.
                                for (Handler old : DATALOGGER_GENERAL.getHandlers()) {
                                    DATALOGGER_GENERAL.removeHandler(old);
                                    old.close();
                                }
                                FileHandler DATALOGGER_GENERALFH = new FileHandler("/var/log/atcs/DL_" + intersectionName + "_" + confignow() + ".log", this.append);//creating  general log file for the current intersection
                                DATALOGGER_GENERALFH.setFormatter(new Formatter() {

                                    public String format(LogRecord record) {
                                        String tme = now();
                                        return (tme + ":-" + record.getLevel() + "  :  " + record.getMessage() + "\n");
                                    }
                                });

                                DATALOGGER_GENERAL.addHandler(DATALOGGER_GENERALFH);
                                DATALOGGER_GENERAL.setLevel(Level.ALL);
                                // Other threads look up loggers here by intersection name; for an
                                // intersection not registered yet they log on the console alone.
                                LOG_HASHTABLE.put(intersectionName, DATALOGGER_GENERAL);
                            }
                        }
                    }
                }
            } catch (Exception epn) {

                // Any failure while building a file handler ends the whole process.
                DATALOGGER_SEVERE.log(Level.SEVERE, "Error In Creating the Log files......Datalogger shutting down");

                System.out.println("Cannot Create the Log files......Datalogger shutting down");
                System.exit(0);
            }
        }
    }

    /**
     * Full stamp for log lines, zero-padded as yyyy-MM-dd HH:mm:ss in the default time zone.
     */
    public static String now() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(cal.getTime());
    }

    /**
     * Zero-padded day string used in file names; a change in it starts the daily file change in
     * run.
     */
    public static String confignow() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_CONFIGNOW);
        return sdf.format(cal.getTime());
    }
}
