/*
 * Runs Main in its own JVM on freshly dropped tables and on data served from EnginesTest.DATA. It
 * waits until all ten tables exist and each history table has a row. It then adds an intersection
 * whose inserts all fail, checks that the failures stay bounded, and stops the server to see Main
 * exit.
 */
package datalogger;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MainTest {

    @Test
    public void recordsEveryHistoryAndStopsWhenTheServerGoesAway() throws Exception {
        File settings = Fixture.settings(Fixture.startServer(EnginesTest.DATA));
        for (String table : CreatetableTest.TABLES) {
            Fixture.sql("DROP TABLE IF EXISTS " + table);
        }
        // The child JVM gets the settings folder as its only argument.
        Process main = Fixture.java("datalogger.Main", settings.getPath());
        try {
            Fixture.until("the tables", () -> Fixture.rows("SELECT table_name FROM information_schema.tables"
                    + " WHERE table_schema = ?", "public").size() == CreatetableTest.TABLES.size(), 30);
            for (String table : List.of("currentstatus_history", "cycle_history", "corridorperformance_history", "stage_history", "mode_history")) {
                Fixture.until("rows in " + table, () -> !Fixture.rows("SELECT tid FROM " + table).isEmpty(), 30);
            }
            // A name longer than its column fails every insert: each engine retries on one
            // connection, once a poll.
            String name = "N".repeat(51);
            Fixture.append("corridor LONG\nintersection LONG " + name + " nCurrentStageSequence=1 nPreviousCycleNo=1"
                    + " nPreviousStageSequence=1 nModeOfOperation=2\nstage " + name + " 1 1 nStageNo=1\n");
            Thread.sleep(3000);
            // Counts the sessions on the test database, this query's own among them.
            assertTrue(Fixture.rows("SELECT pid FROM pg_stat_activity WHERE datname = current_database()").size() < 10);
            int failures = Fixture.occurrences("Exception in CURRENT STATUS history", Fixture.output());
            // Between one and four failure messages from the current status engine are expected
            // within the three seconds slept.
            assertTrue(Fixture.output(), failures >= 1 && failures <= 4);
            // Unexports both the registry and the served object, so Main's next remote call fails.
            standin.ATCSServer.stop();
            assertTrue(main.waitFor(30, TimeUnit.SECONDS));
            assertTrue(Fixture.output(), Fixture.output().contains("Connection with ATCSServer Lost ATCSDatalogger Shutting Down"));
        } finally {
            // Runs even after a failed assertion, so a Main still alive does not outlast the test.
            main.destroyForcibly();
        }
    }
}
