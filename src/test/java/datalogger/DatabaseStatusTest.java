/*
 * Checks DatabaseUp and DatabaseDown, each of which watches a shared Hashtable. Given two entries,
 * at status 1 for up or 0 for down, each watcher sets both entries to 2 but prints its message
 * only once.
 */
package datalogger;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseStatusTest {

    @BeforeClass
    public static void setUp() {
        Fixture.captureConsole();
    }

    /** Starts a watcher, hands it two entries at status, and sees it mark both but report once. */
    static void reportsOnce(Thread watcher, Hashtable entries, int status, String message) throws Exception {
        // Daemon, so a watcher still running after the test does not keep the JVM alive.
        watcher.setDaemon(true);
        watcher.start();
        for (String entry : new String[] {"first", "second"}) {
            entries.put(entry, status);
            Fixture.until(entry + " handled", () -> entries.get(entry).equals(2), 10);
        }
        assertEquals(1, Fixture.occurrences(message));
    }

    @Test
    public void upReportsAnEntryOnceAndMarksIt() throws Exception {
        reportsOnce(new DatabaseUp(), DatabaseUp.DBSTATUSUP, 1, "CONNECTION GOT WWWWWWW");
    }

    @Test
    public void downReportsAnEntryOnceAndMarksIt() throws Exception {
        reportsOnce(new DatabaseDown(), DatabaseDown.DBSTATUSDOWN, 0, "CONNECTION FAILES QQQQQ");
    }
}
