/*
 * Opens JDBC connections to the logger database using settings copied from XmlParsing's static
 * fields when an instance is created, so a new instance picks up their current values.
 */
package datalogger;

import java.sql.Connection;
import java.sql.DriverManager;

public class ConnectionSource {

    private String driverClass = XmlParsing.ATCSDB_DRIVERCLASS;
    private String driverType = XmlParsing.ATCSDB_TYPE;
    private String hostIp = XmlParsing.ATCSDB_HOSTIP;
    private String dbName = XmlParsing.ATCSDB_DBNAME;
    // stringtype=unspecified lets the server type the time strings bound with setString.
    private String conUrl = "jdbc:" + driverType + "://" + hostIp + "/" + dbName + "?stringtype=unspecified";
    private String uId = XmlParsing.ATCSDB_USERNAME;
    private String pwd = XmlParsing.ATCSDB_PASSWORD;
     ConnectionSource() {

    }

    public Connection getConnection() throws Exception {
        Class.forName(driverClass).newInstance();
        // A null or blank user name connects with the URL alone, and pwd is not sent.
        if (uId != null && uId.trim().length() > 0) {
            return DriverManager.getConnection(conUrl, uId, pwd);
        } else {
            return DriverManager.getConnection(conUrl);
        }
    }
}
