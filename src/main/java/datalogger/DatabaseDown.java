/*
 * Runs forever over the shared DBSTATUSDOWN map, changing each entry valued 0 to 2 so it is
 * handled only once. It prints a failure message for the first such entry after each count reset.
 */
package datalogger;

import java.util.Enumeration;
import java.util.Hashtable;

public class DatabaseDown extends Thread {

    public static Hashtable DBSTATUSDOWN = new Hashtable();
    public static int OFFCOUNT = 0;

    public void run() {

        System.out.println("Inside DatabaseDown");

        l1:
        while (true) {
            
            int count = 0;

            while (true) {
                
                Enumeration ENR = DBSTATUSDOWN.keys();
                while (ENR.hasMoreElements()) {
                    
                    String currentElement = (String) ENR.nextElement();
                    Integer status = (Integer) DBSTATUSDOWN.get(currentElement);
                    if (status.intValue() == 0) {
                        
                        DBSTATUSDOWN.put(currentElement, (new Integer(2)));
                        count = count + 1;
                        System.out.println("count" + count);
                        System.out.println("DBSTATUSDOWN" + DBSTATUSDOWN);

                        // count jumps from 1 to 2 here, so with the reset at 4 the message appears
                        // once per three marked entries: the first makes it 2, the second 3, the
                        // third 4, and the outer loop restarts at 0.
                        if (count == 1) {
                            
                            System.out.println("CONNECTION FAILES QQQQQ");
                            count = count + 1;
                        }
                    }
                    if (count == 4) {
                        
                        continue l1;
                    }
                }
            }
        }
    }
}
