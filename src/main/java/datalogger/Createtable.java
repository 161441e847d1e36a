/*
 * Creates the logger's ten database tables at startup and then ends. run connects through
 * ConnectionSource, retrying each second while the database is unreachable. It then sends one
 * CREATE TABLE per table, each in its own try so that one failure does not stop the others. A
 * PSQLException whose message holds the token ERROR: is taken to mean the table exists, and is
 * logged. Any other such exception clears CREATETABLE_CONST, and the whole pass repeats on a new
 * connection, where tables made already report as existing. When a pass ends with the flag at 1,
 * the connection is closed and the thread returns.
 */
package datalogger;

import java.sql.Connection;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.postgresql.util.PSQLException;

public class Createtable extends Thread {

    public static int CREATETABLE_CONST = 0; //set once the database connection is open
    private Connection con=null;
    private String staticErrorMessage;
    /**
     * Number of ERROR: tokens in the latest PSQLException message; 0 means the failure is not
     * treated as an existing table.
     */
    private int cont;
    /**
     * Set to 1 after a connect failure has been logged; the next attempt then waits one second,
     * and the loss message is not repeated until a connect succeeds.
     */
    private int OFFCOUNTCREATE=0;
    /**
     * Set to 1 after the first successful connect and never cleared by run.
     */
    public static int ONSTATUS = 0;

    /**
     * Resets both shared static flags, so a new instance starts with a fresh connect even if an
     * earlier one finished.
     */
    public Createtable() {
        CREATETABLE_CONST = 0;
        ONSTATUS = 0;
    }

    /**
     * Counts whitespace-separated tokens exactly equal to ERROR:, giving 1 for a message of the
     * form ERROR: relation x already exists; ERROR inside a longer token, or in another case, is
     * not counted.
     */
    public int count(String str) //Used for checking Exception includes ERROR
    {
        int i = 0;
        String[] words = new String[1000];
        StringTokenizer st = new StringTokenizer(str);
        // countTokens is taken before any token is consumed, so it equals the number of tokens the
        // loop below stores.
        int numberwords = st.countTokens();
        int cnt = 0;
        while (st.hasMoreTokens()) {
            words[i] = st.nextToken();
            i++;
        }
        for (int b = 0; b < numberwords; b++) {
            if (words[b].equals("ERROR:")) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Loops until one full creation pass completes on a live connection; the outer while(true)
     * with its catch retries after connect or statement failures.
     */
    @Override
    public void run() {

        while (true) {
            try {
                // Re-entered whenever a CREATE failure below clears the flag, which runs every
                // CREATE again on a new connection.
                while (CREATETABLE_CONST == 0) {
                    // A failed connect waits a second before the next, and a connection given up
                    // is closed.
                    if (OFFCOUNTCREATE == 1) sleep(1000);
                    if (con != null) con.close();
                    ConnectionSource cs = new ConnectionSource();
                    con = cs.getConnection();
                    // A successful connect clears the failure mark, so a later loss is logged
                    // again and a retry after a CREATE failure does not wait.
                    OFFCOUNTCREATE = 0;
                    // Set before the CREATEs, so that they alone decide whether the pass repeats.
                    CREATETABLE_CONST = 1;
                    Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Connected to DB");
                    System.out.println("Connected to DB");
                    ONSTATUS =1;


                // These three statements are made before any CREATE; the other seven tables each
                // get their own statement inside their try.
                Statement create_corridor=con.createStatement();
                Statement create_stage=con.createStatement();
                Statement create_mode_history=con.createStatement();
                cont=0;

                try
                {
                Statement create_current_status=con.createStatement();
                // Every column but failure_type is NOT NULL, and tid bigserial lets the server
                // number the rows.
                String sql_create_current_status="CREATE TABLE current_status(tid bigserial NOT NULL,time timestamp without time zone NOT NULL,intersection_name character varying(50) NOT NULL,current_stage integer NOT NULL,status_flag_value integer NOT NULL,failure_type character varying(40),mode_of_operation character varying(40) NOT NULL,cycle_saturation double precision NOT NULL)";
                create_current_status.executeUpdate(sql_create_current_status);

                System.out.println("Table current_status Created");
                Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table current_status Created");
                }
                catch (PSQLException e1112) //resource already exist
                {

                    // The message text is all that separates an existing table from other SQL
                    // failures here.
                    staticErrorMessage = e1112.getMessage();
                    cont = count(staticErrorMessage);
                    // No ERROR: token means the failure is not counted as an existing table, so
                    // the pass will repeat; the remaining CREATEs in this pass still run first.
                    if (cont == 0) {
                        CREATETABLE_CONST = 0;
                    } else {
                    
                        System.out.println("Table current_status already exist");
                        Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table current_status already exist");
                    }
                }

                try
                {
                Statement create_currentstatus_history=con.createStatement();
                // Same columns as current_status; creation is logged but, unlike current_status,
                // not printed.
                String sql_create_currentstatus_history="CREATE TABLE currentstatus_history(tid bigserial NOT NULL,time timestamp without time zone NOT NULL,intersection_name character varying(50) NOT NULL,current_stage integer NOT NULL,status_flag_value integer NOT NULL,failure_type character varying(40),mode_of_operation character varying(40) NOT NULL,cycle_saturation double precision NOT NULL)";
                create_currentstatus_history.executeUpdate(sql_create_currentstatus_history);

                Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table currentstatus_history Created");
                }
                catch (PSQLException e1112) //resource already exist
                {

                    staticErrorMessage = e1112.getMessage();
                    cont = count(staticErrorMessage);
                    if (cont == 0) {
                        CREATETABLE_CONST = 0;
                    } else {
                        Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table currentstatus_history already exist");
                    }
                }

                try
                {
                // Columns match the INSERT that CorridorPerformance sends;
                // average_corridorsaturation is the only column allowed to be NULL, and route at
                // 15 characters holds the 10 of DOWNSTREAM.
                String sql_create_corridor="CREATE TABLE corridorperformance_history( tid bigserial NOT NULL,time timestamp without time zone NOT NULL,corridor_name character varying(50) NOT NULL,intersection_name character varying(50) NOT NULL,cycle_time integer NOT NULL,speed integer NOT NULL,route character varying(15) NOT NULL,intersection_saturation double precision NOT NULL,average_corridorsaturation double precision)" ;
                create_corridor.executeUpdate(sql_create_corridor);
                Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table corridorperformance_history Created");
                } catch (PSQLException e1234) {
                    staticErrorMessage = e1234.getMessage();
                    cont = count(staticErrorMessage);
                    if (cont == 0) {
                        CREATETABLE_CONST = 0;
                    } else {
                        Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table corridorperformance_history already exist");
                    }
                }

                try
                {
                // Every data column is NOT NULL, so an insert must give all sixteen data values;
                // previous_stageid is text, not a number.
                String sql_create_stage="CREATE TABLE stage_history(tid bigserial NOT NULL,time timestamp without time zone NOT NULL,intersection_name character varying(50)NOT NULL,vehicle_count integer NOT NULL,vehicle_speed integer NOT NULL,pso_value integer NOT NULL,gso_value integer NOT NULL,offset_deviation integer NOT NULL,priority_flag integer NOT NULL,priority_direction character varying(15) NOT NULL,stage_switch integer NOT NULL,stage_sequence integer NOT NULL, previous_stageid character varying(15) NOT NULL,allocated_green integer NOT NULL,available_green integer NOT NULL,utilized_green integer NOT NULL,stage_saturation double precision NOT NULL)";
                create_stage.executeUpdate(sql_create_stage);

                System.out.println("Table stage_history Created");
                Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table stage_history Created");
                }
                catch (PSQLException eds) {
                    staticErrorMessage = eds.getMessage();
                    cont = count(staticErrorMessage);
                    if (cont == 0) {
                        CREATETABLE_CONST = 0;
                    } else {
                        Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table stage_history already exist");
                    }
                }
                try
                {
                // Smallest table: one mode_of_operation text per intersection and time, capped at
                // 30 characters against 40 in current_status.
                String sql_create_mode_history="CREATE TABLE mode_history(tid bigserial NOT NULL,time timestamp without time zone NOT NULL,intersection_name character varying(50) NOT NULL,mode_of_operation character varying(30) NOT NULL)";
                create_mode_history.executeUpdate(sql_create_mode_history);

                System.out.println("Table mode_history created");
                Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table mode_history created");
                }
                catch (PSQLException exp) //resource already exist
                {

                    staticErrorMessage = exp.getMessage();
                    cont = count(staticErrorMessage);
                    if (cont == 0) {
                        CREATETABLE_CONST = 0;
                    } else {
                        Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table mode_history already exist");
                    }
                }


                try
                {
                Statement create_cycle=con.createStatement();
                // cycle_sequence, cycle_switch and cycle_time are integers and cycle_saturation is
                // a double, all NOT NULL.
                String sql_create_cycle="CREATE TABLE cycle_history(tid bigserial NOT NULL,time timestamp without time zone NOT NULL,intersection_name character varying(50) NOT NULL,cycle_sequence integer NOT NULL,cycle_switch integer NOT NULL,cycle_time integer NOT NULL,cycle_saturation double precision NOT NULL)";
                create_cycle.executeUpdate(sql_create_cycle);

                System.out.println("Table cycle_history Created");
                Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table cycle_history created");
                }
                catch (PSQLException e121) //resource already exist
                {
                    staticErrorMessage = e121.getMessage();
                    cont = count(staticErrorMessage);
                    if (cont == 0) {
                        CREATETABLE_CONST = 0;
                    } else {
                        Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table cycle_history already exist");
                    }
                }

                try
                {
                Statement create_system_error=con.createStatement();
                // system_downtime and system_uptime are stored as text of up to 50 characters, not
                // as timestamps, so the server does not check their format.
                String sql_create_system_error="CREATE TABLE systemerror_history(tid bigserial NOT NULL,time timestamp without time zone NOT NULL,intersection_name character varying(50) NOT NULL,statusflag_value integer NOT NULL,failure_type character varying(50) NOT NULL,system_downtime character varying(50) NOT NULL,system_uptime character varying(50) NOT NULL)";
                create_system_error.executeUpdate(sql_create_system_error);
                System.out.println("Table systemerror_history Created");
                Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table systemerror_history created");
                }
                catch (PSQLException e123) //resource already exist
                {
                    staticErrorMessage = e123.getMessage();
                    cont = count(staticErrorMessage);
                    if (cont == 0) {
                        CREATETABLE_CONST = 0;
                    } else {
                        Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table systemerror_history already exist");
                    }
                }

                try
                {
                Statement create_power_down=con.createStatement();
                // power_downtime and power_uptime use the same text form as the system error
                // times.
                String sql_create_power_down="CREATE TABLE powerdown_history(tid bigserial NOT NULL,time timestamp without time zone NOT NULL,intersection_name character varying(50) NOT NULL,power_downtime character varying(50) NOT NULL,power_uptime character varying(50) NOT NULL)";
                create_power_down.executeUpdate(sql_create_power_down);
                System.out.println("Table powerdown_history Created");
                Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table powerdown_history created");
                }
                catch (PSQLException e432) //resource already exist
                {
                    staticErrorMessage = e432.getMessage();
                    cont = count(staticErrorMessage);
                    if (cont == 0) {
                        CREATETABLE_CONST = 0;
                    } else {
                        Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table powerdown_history already exist");
                    }
                }


                try
                {
                Statement create_lamp_error=con.createStatement();
                // phase_integer and lamp_integer are integers; failure_type and lamp_status are
                // limited to 30 characters here, against 50 for failure_type in
                // systemerror_history.
                String sql_create_lamp_error="CREATE TABLE lamperror_history(tid bigserial NOT NULL,time timestamp without time zone NOT NULL,intersection_name character varying(50) NOT NULL,phase_integer integer NOT NULL,lamp_integer integer NOT NULL,failure_type character varying(30) NOT NULL,lamp_status character varying(30) NOT NULL)";
                create_lamp_error.executeUpdate(sql_create_lamp_error);
                System.out.println("Table lamperror_history Created");            
                Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table lamperror_history created");
                }  catch (PSQLException e321) //resource already exist
                {
                    staticErrorMessage = e321.getMessage();
                    cont = count(staticErrorMessage);
                    if (cont == 0) {
                        CREATETABLE_CONST = 0;
                    } else {
                        Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table lamperror_history already exist");
                    }
                }

                try
                {
                Statement create_detector_error=con.createStatement();
                // Last table of the pass; detector_id is an integer and both text columns are
                // limited to 30 characters.
                String sql_create_detector_error="CREATE TABLE detectorerror_history(tid bigserial NOT NULL,time timestamp without time zone NOT NULL,intersection_name character varying(50) NOT NULL,detector_id integer NOT NULL,failure_type character varying(30) NOT NULL,detector_status character varying(30) NOT NULL)";
                create_detector_error.executeUpdate(sql_create_detector_error);
                System.out.println("Table detectorerror_history Created");
                Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table detectorerror_history created");
                }
                catch (PSQLException e234) //resource already exist
                {
                    staticErrorMessage = e234.getMessage();
                    cont = count(staticErrorMessage);
                    if(cont==0)
                    {
                        CREATETABLE_CONST = 0;
                    }
                    else{
                        Log.DATALOGGER_CONFIG.log(Level.CONFIG,"Table detectorerror_history already exist");

                    }

                }
                }
                // Reached only once the loop ends with CREATETABLE_CONST at 1; closing and
                // returning ends the thread, so the tables are not checked again later.
                con.close();
                return;

        }
                catch (Exception ez) //unable to create connection
            {
                // This also catches failures of createStatement and of count.
                CREATETABLE_CONST = 0;
                // An exception after a successful connect, such as a failed createStatement, finds
                // OFFCOUNTCREATE at 0, so it is also logged as lost connectivity.
                if(OFFCOUNTCREATE==0){
                Log.DATALOGGER_SEVERE.log(Level.SEVERE,"Database Connectivity Lost");
                    System.out.println("Database Connectivity Lost");
                OFFCOUNTCREATE=1;
                }
            }
        }

    }

}
