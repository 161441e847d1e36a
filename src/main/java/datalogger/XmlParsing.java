/*
 * Loads the ATCS server address and the database connection settings from one XML file into public
 * static fields, parsing on a thread that the constructor starts. The fields are plain statics
 * filled on that thread, so a reader must join tXml before using them. Any failure to open the
 * file, parse it or find a value prints and logs one message, then ends the JVM.
 */
package datalogger;

import java.io.File;
import java.util.logging.Level;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads the settings file in Main.folderPath into the public fields below, on its thread tXml,
 * which Main joins before anything uses them.
 */
public class XmlParsing implements Runnable {

    public static final String SETTINGS_FILE = "ATCSDatalogger.xml";
    public static String ATCS_HOSTIP;
    public static String ATCS_PORT;
    public static String ATCSDB_DRIVERCLASS;
    public static String ATCSDB_TYPE;
    public static String ATCSDB_HOSTIP;
    public static String ATCSDB_DBNAME;
    public static String ATCSDB_USERNAME;
    public static String ATCSDB_PASSWORD;
    /**
     * Package-private so that callers in this package, the tests among them, can join it.
     */
    Thread tXml;

    public XmlParsing() {
        tXml = new Thread(this);
        tXml.start();
    }

    public void run() {
        File settings = new File(Main.folderPath, SETTINGS_FILE);
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(settings);
            ATCS_HOSTIP = read(doc, "ATCS_HOSTIP");
            ATCS_PORT = read(doc, "ATCS_PORT");
            ATCSDB_DRIVERCLASS = read(doc, "ATCSDB_DRIVERCLASS");
            ATCSDB_TYPE = read(doc, "ATCSDB_TYPE");
            ATCSDB_HOSTIP = read(doc, "ATCSDB_HOSTIP");
            ATCSDB_DBNAME = read(doc, "ATCSDB_DBNAME");
            ATCSDB_USERNAME = read(doc, "ATCSDB_USERNAME");
            ATCSDB_PASSWORD = read(doc, "ATCSDB_PASSWORD");
            Log.DATALOGGER_CONFIG.log(Level.CONFIG, "Settings read from " + settings);
        } catch (Exception ex) {
            // A missing file, a parse error and a missing setting all end the start here.
            System.out.println("Cannot Read the Settings File " + settings + " Datalogger shutting down");
            Log.DATALOGGER_SEVERE.log(Level.SEVERE, "Cannot Read the Settings File " + settings + " Datalogger shutting down");
            // The status is 0 even on this failure path, and XmlParsingTest asserts that value.
            System.exit(0);
        }
    }

    /**
     * Takes the first element with that tag anywhere in the document, so a duplicate is ignored.
     * When there is no such element, item(0) is null and the call throws NullPointerException,
     * which run catches; whitespace around the text is dropped.
     */
    private static String read(Document doc, String name) {
        return doc.getElementsByTagName(name).item(0).getTextContent().trim();
    }
}
