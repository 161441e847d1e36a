/*
 * Records each intersection's mode of operation into the mode_history table, polling the remote
 * kernel once a second. The first pass stores a baseline mode for every intersection in a static
 * table and writes a row for each non-zero mode. Later passes write a row only when an
 * intersection's mode differs from that table, then update the table. The connection comes from
 * ConnectionSource and is reopened after any exception escapes the polling loop, while the
 * baseline table and flag survive, so a finished baseline pass is not repeated. Remote failures
 * clear RmiConnection.atcsServerStatus and skip the item.
 */
package datalogger;

import cdac.cig.atcs.core.intersection.Intersection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Mode_History extends Thread {

    private String intersectionName;
    private String currentTime;
    private String modeOfOperation;
    private int nMode;
    /**
     * Intersection name to the last recorded mode, as an Integer. Static, so all instances share
     * it, and each constructor call replaces it with an empty table.
     */
    private static Hashtable hash_modehistory;
    /**
     * Zero means a new connection must be opened before polling; the outer catch sets it back to
     * zero. Static, so shared by all instances.
     */
    private static int MODEHISTORY_CONST;
    private Logger MODEHISTORY_LOG;
    private Intersection objIntersection;
    private Connection con;
    /**
     * Zero until the baseline pass has walked every corridor, then one for the life of the thread,
     * including after reconnects.
     */
    private int flag;
    private Vector vcor;
    private Vector vinter;
    private Vector vcor1;
    private Vector vinter1;

    public Mode_History() {
        this.hash_modehistory = new Hashtable();
        this.objIntersection = null;
        this.con = null;
        this.MODEHISTORY_CONST = 0;
        this.nMode = 0;
        this.flag = 0;
        vcor = null;
        vinter = null;
        vcor1 = null;
        vinter1 = null;
    }

    public void run() {
        while (true) {
            try {
                if (this.MODEHISTORY_CONST == 0) {

                    // The connection given up is closed, and the retry waits one poll.
                    if (con != null) { con.close(); Thread.sleep(1000); }
                    ConnectionSource cs = new ConnectionSource();
                    con = cs.getConnection();
                    this.MODEHISTORY_CONST = 1;
                }
                while (true) {

                    Thread.sleep(1000);
                    // Taken on the first pass after start, or again if the baseline pass was cut
                    // short by an exception.
                    if (this.flag == 0) {

                        try {
                            vcor = RmiConnection.atcsKernel.getCorridorNames();
                        } catch (Exception ex) {
                            RmiConnection.atcsServerStatus = 0;
                        }
                        for (int m = 0; m < vcor.size(); m++) {
                            try {
                                vinter = (RmiConnection.atcsKernel.getIntersectionObj((String) vcor.elementAt(m)));
                            } catch (Exception ex) {
                                RmiConnection.atcsServerStatus = 0;
                                continue;
                            }
                            for (int n = 0; n < vinter.size(); n++) {
                                objIntersection = (Intersection) vinter.elementAt(n);
                                intersectionName = objIntersection.sIntersectionName;
                                nMode = objIntersection.nModeOfOperation;
                                // The baseline is stored before the mode name lookup, so an
                                // intersection whose lookup fails here gets no row now and gets
                                // one only once its mode later changes.
                                hash_modehistory.put(intersectionName, new Integer(nMode));
                                this.MODEHISTORY_LOG = (Logger) Log.LOG_HASHTABLE.get(intersectionName);

                                // Mode 0 is kept in the baseline but not written, so a later
                                // change from 0 to another mode produces that intersection's first
                                // row.
                                if (nMode != 0) {
                                    try {

                                        // The kernel turns the mode number into text, and that
                                        // text is what goes into the table and the log.
                                        modeOfOperation = RmiConnection.atcsKernel.getModeOfOperation(nMode);

                                    } catch (Exception ex) {
                                        RmiConnection.atcsServerStatus = 0;
                                        continue;
                                    }

                                    // The row time comes from the intersection's own clock through
                                    // java.util.Date getters, with the year offset by 1900 and the
                                    // month by one; fields are not zero-padded, so a minute of 5
                                    // prints as 5 rather than 05.
                                    currentTime = (objIntersection.tSystemTime.getYear() + 1900) + "-" + ((objIntersection.tSystemTime.getMonth() + 1)) + "-" + objIntersection.tSystemTime.getDate() + " " + objIntersection.tSystemTime.getHours() + ":" + objIntersection.tSystemTime.getMinutes() + ":" + objIntersection.tSystemTime.getSeconds();

                                    // A new statement is prepared per row and closed after
                                    // executing; an SQL failure skips the close and reaches the
                                    // outer catch, which forces a reconnect.
                                    PreparedStatement in_modehistory = con.prepareStatement("INSERT INTO mode_history (time,intersection_name,mode_of_operation)  VALUES (?,?,?)");
                                    in_modehistory.setString(1, currentTime);
                                    in_modehistory.setString(2, intersectionName);
                                    in_modehistory.setString(3, modeOfOperation);
                                    in_modehistory.executeUpdate();
                                    in_modehistory.close();

                                    // The per-intersection logger from Log.LOG_HASHTABLE may be
                                    // absent, in which case only the console line is written.
                                    if (this.MODEHISTORY_LOG != null) this.MODEHISTORY_LOG.log(Level.INFO, intersectionName + "is in " + modeOfOperation);
                                    System.out.println("Inserted into MODE_HISTORY Table  : " + intersectionName);

                                }
                            }
                        }
                        // Set only after all corridors are walked; an exception partway leaves it
                        // at zero, so the pass restarts from the first corridor after reconnecting
                        // and may write some rows again.
                        this.flag = 1;
                    } /** ********************************Checking of Change in Mode OF Operation************************ */
                    else {
                        try {
                            vcor1 = RmiConnection.atcsKernel.getCorridorNames();

                        } catch (Exception ex) {
                            RmiConnection.atcsServerStatus = 0;
                        }

                        for (int m = 0; m < vcor1.size(); m++) {
                            try {
                                vinter1 = (RmiConnection.atcsKernel.getIntersectionObj((String) vcor1.elementAt(m)));

                            } catch (Exception ex) {

                                RmiConnection.atcsServerStatus = 0;
                                continue;
                            }
                            for (int n = 0; n < vinter1.size(); n++) {

                                objIntersection = (Intersection) vinter1.elementAt(n);
                                intersectionName = objIntersection.sIntersectionName;
                                nMode = objIntersection.nModeOfOperation;
                                this.MODEHISTORY_LOG = (Logger) Log.LOG_HASHTABLE.get(intersectionName);
                                // An intersection missing from the baseline counts as mode 0, as
                                // in the baseline pass.
                                Integer modeIntegerValue = (Integer) hash_modehistory.getOrDefault(intersectionName, 0);
                                // Example: the table holds 2 and the kernel now reports 3, so a
                                // row with mode 3's name is written and 3 is stored; a repeat of 3
                                // on the next poll writes nothing.
                                if (nMode != modeIntegerValue.intValue()) {
                                    try {
                                        modeOfOperation = RmiConnection.atcsKernel.getModeOfOperation(nMode);

                                    } catch (Exception ex) {
                                        RmiConnection.atcsServerStatus = 0;
                                        // Skipping leaves the stored mode unchanged, so the same
                                        // change is tried again on the next poll.
                                        continue;
                                    }
                                    currentTime = (objIntersection.tSystemTime.getYear() + 1900) + "-" + ((objIntersection.tSystemTime.getMonth() + 1)) + "-" + objIntersection.tSystemTime.getDate() + " " + objIntersection.tSystemTime.getHours() + ":" + objIntersection.tSystemTime.getMinutes() + ":" + objIntersection.tSystemTime.getSeconds();
                                    PreparedStatement in_modehistory = con.prepareStatement("INSERT INTO mode_history(time,intersection_name,mode_of_operation)  VALUES (?,?,?)");
                                    in_modehistory.setString(1, currentTime);
                                    in_modehistory.setString(2, intersectionName);
                                    in_modehistory.setString(3, modeOfOperation);
                                    in_modehistory.executeUpdate();
                                    in_modehistory.close();
                                    if (this.MODEHISTORY_LOG != null) this.MODEHISTORY_LOG.log(Level.INFO, intersectionName + "is in " + modeOfOperation);
                                    System.out.println("Inserted into MODE_HISTORY Table  : " + intersectionName);
                                    // Updated only after the insert succeeds; if the insert
                                    // throws, the old mode remains and the change is written again
                                    // after reconnecting.
                                    hash_modehistory.put(intersectionName, new Integer(nMode));
                                }
                            }

                        }

                    }

                }

            } catch (Exception ex) {
                // Makes the next outer iteration close this connection and open a new one; the
                // inner loop then resumes in whichever pass flag selects.
                this.MODEHISTORY_CONST = 0;
                System.out.println("Exception in Mode History " + ex);
            }
        }

    }
}
