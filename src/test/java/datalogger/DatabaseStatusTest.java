package datalogger;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseStatusTest {

    @BeforeClass
    public static void setUp() {
        Fixture.captureConsole();
    }

    @Test
    public void upReportsAnEntryOnceAndMarksIt() throws Exception {
        DatabaseUp up = new DatabaseUp();
        up.setDaemon(true);
        up.start();
        DatabaseUp.DBSTATUSUP.put("first", 1);
        Fixture.until("first handled", () -> DatabaseUp.DBSTATUSUP.get("first").equals(2), 10);
        DatabaseUp.DBSTATUSUP.put("second", 1);
        Fixture.until("second handled", () -> DatabaseUp.DBSTATUSUP.get("second").equals(2), 10);
        assertEquals(1, Fixture.occurrences("CONNECTION GOT WWWWWWW"));
    }

    @Test
    public void downReportsAnEntryOnceAndMarksIt() throws Exception {
        DatabaseDown down = new DatabaseDown();
        down.setDaemon(true);
        down.start();
        DatabaseDown.DBSTATUSDOWN.put("first", 0);
        Fixture.until("first handled", () -> DatabaseDown.DBSTATUSDOWN.get("first").equals(2), 10);
        DatabaseDown.DBSTATUSDOWN.put("second", 0);
        Fixture.until("second handled", () -> DatabaseDown.DBSTATUSDOWN.get("second").equals(2), 10);
        assertEquals(1, Fixture.occurrences("CONNECTION FAILES QQQQQ"));
    }
}
