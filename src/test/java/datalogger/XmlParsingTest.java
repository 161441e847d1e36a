/*
 * Checks that XmlParsing reads the eight values in config/ATCSDatalogger.xml. It also checks that
 * Main, run in its own JVM on a folder with no settings file, prints and logs a shutdown, exits
 * with status 0 and never connects to the database.
 */
package datalogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class XmlParsingTest {

    @Test
    public void readsTheShippedSettings() throws Exception {
        Main.folderPath = "config";
        // Joined, because the fields are written on that thread.
        new XmlParsing().tXml.join();
        assertEquals(Arrays.asList("localhost", "1099", "org.postgresql.Driver", "postgresql", "localhost", "atcs", "atcs", "atcs"),
                Arrays.asList(XmlParsing.ATCS_HOSTIP, XmlParsing.ATCS_PORT, XmlParsing.ATCSDB_DRIVERCLASS, XmlParsing.ATCSDB_TYPE,
                        XmlParsing.ATCSDB_HOSTIP, XmlParsing.ATCSDB_DBNAME, XmlParsing.ATCSDB_USERNAME, XmlParsing.ATCSDB_PASSWORD));
    }

    @Test
    public void mainStopsOnAFolderWithoutSettings() throws Exception {
        File empty = Files.createTempDirectory("nosettings").toFile();
        Process main = Fixture.java("datalogger.Main", empty.getPath());
        assertTrue(main.waitFor(30, TimeUnit.SECONDS));
        String out = Fixture.output();
        assertEquals(out, 0, main.exitValue());
        // The path is the folder, a separator and the file name, as File(folder, name) prints it.
        assertTrue(out, out.contains("Cannot Read the Settings File " + empty + File.separator + "ATCSDatalogger.xml Datalogger shutting down"));
        assertTrue(out, !out.contains("Connected to DB"));
        // The severe log is a file under /var/log/atcs named with Log.confignow(), and its lines
        // are prefixed "SEVERE  :  ".
        File severe = new File("/var/log/atcs/DATALOGGER_SEVERE" + Log.confignow() + ".log");
        assertTrue(new String(Files.readAllBytes(severe.toPath())).contains("SEVERE  :  Cannot Read the Settings File " + empty));
        assertTrue(new File("/var/log/atcs/DATALOGGER_CONFIG" + Log.confignow() + ".log").exists());
    }
}
