/*
 * Checks that Createtable creates the ten tables in the test database's public schema, and that a
 * later start leaves those tables and their rows alone. It also checks that Createtable keeps
 * trying while the database host does not answer. Both tests count messages in the one captured
 * console, which they share.
 */
package datalogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class CreatetableTest {

    static final List<String> TABLES = Arrays.asList("corridorperformance_history", "current_status", "currentstatus_history",
            "cycle_history", "detectorerror_history", "lamperror_history", "mode_history", "powerdown_history", "stage_history",
            "systemerror_history");

    @BeforeClass
    public static void setUp() throws Exception {
        Fixture.captureConsole();
        // Only the database part of these settings is used here, so no ATCS server needs to listen
        // on the port.
        Fixture.settings(1099);
    }

    static String tables() throws Exception {
        // The list prints as [[name], [name], ...], so a caller's "[" + table + "]" matches a
        // whole table name and not part of one.
        return Fixture.rows("SELECT table_name FROM information_schema.tables WHERE table_schema = ? ORDER BY 1", "public").toString();
    }

    @Test
    public void createsTheTablesThenFindsThemOnALaterStart() throws Exception {
        for (String table : TABLES) {
            Fixture.sql("DROP TABLE IF EXISTS " + table);
        }
        Createtable first = new Createtable();
        first.start();
        first.join(30000);
        assertTrue(Fixture.console.toString().contains("Connected to DB"));
        assertTrue(Fixture.console.toString().contains("Table current_status Created"));
        String created = tables();
        for (String table : TABLES) {
            assertTrue(created, created.contains("[" + table + "]"));
        }

        // A row written between the two starts; finding it afterwards shows that the second start
        // neither dropped nor recreated mode_history.
        Fixture.sql("INSERT INTO mode_history (time, intersection_name, mode_of_operation) VALUES (?, ?, ?)", "2026-12-17 9:5:3", "kept", "FIXED");
        Createtable second = new Createtable();
        second.start();
        second.join(30000);
        assertTrue(Fixture.console.toString().contains("Table current_status already exist"));
        assertEquals(created, tables());
        assertEquals("[[kept]]", Fixture.rows("SELECT intersection_name FROM mode_history").toString());
    }

    @Test
    public void retriesADatabaseThatDoesNotAnswer() throws Exception {
        // Points the database at a host that does not answer; the host is restored below while the
        // same thread is still running.
        XmlParsing.ATCSDB_HOSTIP = "localhost:1";
        int connected = Fixture.occurrences("Connected to DB");
        Createtable cr = new Createtable();
        cr.start();
        Thread.sleep(1500);
        assertTrue(cr.isAlive());
        // This counts over the whole console, so it holds only if no earlier test in this JVM
        // reported a loss.
        assertEquals(1, Fixture.occurrences("Database Connectivity Lost"));
        XmlParsing.ATCSDB_HOSTIP = "localhost";
        cr.join(30000);
        // The same thread, not a new one, connects once the host is back.
        assertEquals(connected + 1, Fixture.occurrences("Connected to DB"));
    }
}
