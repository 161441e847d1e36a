package datalogger;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the tests share: the console, a settings folder on the tests' database, queries, waits. */
final class Fixture {

    static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    private Fixture() {
    }

    /** From now on System.out goes to console too. */
    static void captureConsole() {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public synchronized void write(int b) {
                out.write(b);
                console.write(b);
            }
        }, true));
    }

    static int occurrences(String text) {
        return occurrences(text, console.toString());
    }

    static int occurrences(String text, String in) {
        int n = 0;
        for (int at = in.indexOf(text); at >= 0; at = in.indexOf(text, at + 1)) {
            n++;
        }
        return n;
    }

    /** A settings folder for the tests' database and an ATCS server on port, read by XmlParsing. */
    static File settings(int port) throws Exception {
        File folder = Files.createTempDirectory("settings").toFile();
        String xml = new String(Files.readAllBytes(new File("config", XmlParsing.SETTINGS_FILE).toPath()));
        xml = xml.replace("<ATCS_PORT>1099<", "<ATCS_PORT>" + port + "<").replace(">atcs</ATCSDB_DBNAME>", ">atcs_test</ATCSDB_DBNAME>");
        Files.write(new File(folder, XmlParsing.SETTINGS_FILE).toPath(), xml.getBytes());
        Main.folderPath = folder.getPath();
        new XmlParsing().tXml.join();
        return folder;
    }

    static File data;

    /** Starts the stand-in server on a free port, serving data, which it keeps in the file data. */
    static int startServer(String text) throws Exception {
        data = File.createTempFile("atcs", ".txt");
        write(data, text);
        int port = freePort();
        standin.ATCSServer.main(new String[] {"" + port, data.getPath()});
        return port;
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Replaces a file at once, so that a reader never sees it half written. */
    static void write(File file, String text) throws Exception {
        File part = new File(file.getPath() + ".part");
        Files.write(part.toPath(), text.getBytes());
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    static void edit(String from, String to) throws Exception {
        write(data, new String(Files.readAllBytes(data.toPath())).replace(from, to));
    }

    static void append(String lines) throws Exception {
        write(data, new String(Files.readAllBytes(data.toPath())) + lines);
    }

    /** Each row of a query, given its values, as its columns' text. */
    static List<List<String>> rows(String sql, Object... values) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (Connection con = new ConnectionSource().getConnection(); ResultSet rs = prepare(con, sql, values).executeQuery()) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    row.add(rs.getString(c));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    static void sql(String sql, Object... values) throws Exception {
        try (Connection con = new ConnectionSource().getConnection()) {
            prepare(con, sql, values).execute();
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object... values) throws Exception {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }

    static void until(String what, Callable<Boolean> condition, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call(); Thread.sleep(100)) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
        }
    }

    static File output;

    /** Starts a JVM on the tests' classpath, its console going to the file output. */
    static Process java(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        output = File.createTempFile("console", ".txt");
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    }

    static String output() throws Exception {
        return new String(Files.readAllBytes(output.toPath()));
    }
}
