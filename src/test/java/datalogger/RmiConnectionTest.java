/*
 * Checks the RMI connection and Log's per-intersection log files against a server running in this
 * JVM. It then checks that Main, run in its own JVM, exits when no server listens on the port in
 * the settings.
 */
package datalogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

public class RmiConnectionTest {

    @BeforeClass
    public static void setUp() {
        Fixture.captureConsole();
    }

    @Test
    public void connectsAndKeepsALogFilePerIntersection() throws Exception {
        Log log = new Log();
        // Two corridors holding three intersections, with no other fields set.
        Fixture.settings(Fixture.startServer("corridor A nDefaultRoute=1\nintersection A A1\nintersection A A2\n"
                + "corridor B nDefaultRoute=2\nintersection B B1\n"));
        RmiConnection rc = new RmiConnection();
        rc.start();
        rc.join();
        assertTrue(Fixture.console.toString().contains("RMI CONNECTION ESTABLISHED....."));
        assertEquals(1, Log.LOG_RMI);
        assertEquals(1, RmiConnection.atcsServerStatus);

        log.LG.start();
        // An exact set: one logger for each served intersection, across both corridors.
        Fixture.until("a logger per intersection", () -> Log.LOG_HASHTABLE.keySet().equals(Set.of("A1", "A2", "B1")), 10);
        for (String name : new String[] {"A1", "A2", "B1"}) {
            // Each file is named from the intersection and Log.confignow(), so the test needs
            // /var/log/atcs to exist and be writable.
            assertTrue(new File("/var/log/atcs/DL_" + name + "_" + Log.confignow() + ".log").exists());
        }

        // On a new day the file of the day before is let go.
        Logger b1 = Logger.getLogger("DATALOGGER_GENERAL_B1");
        Handler first = b1.getHandlers()[0];
        // A value that cannot equal the current date.
        log.storedDate = "the day before";
        Fixture.until("a new file", () -> Arrays.stream(b1.getHandlers()).anyMatch(h -> h != first), 10);
        // The handler of the old file is removed rather than kept beside the new one.
        assertEquals(1, b1.getHandlers().length);
    }

    @Test
    public void mainStopsWhenNoServerAnswers() throws Exception {
        // freePort closes its socket before returning, so nothing listens on the port that the
        // settings name.
        Process main = Fixture.java("datalogger.Main", Fixture.settings(Fixture.freePort()).getPath());
        assertTrue(main.waitFor(60, TimeUnit.SECONDS));
        String out = Fixture.output();
        assertEquals(out, 0, main.exitValue());
        // The database is reached before the server is tried.
        assertTrue(out, out.contains("Connected to DB"));
        assertTrue(out, out.contains("Cannot Establish Connection with localhost Datalogger Shutting down"));
        assertTrue(out, !out.contains("RMI CONNECTION ESTABLISHED"));
    }
}
