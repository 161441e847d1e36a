/*
 * Runs forever over the shared DBSTATUSUP map, changing each entry valued 1 to 2 and printing a
 * reconnect message for the first such entry after each count reset.
 */
package datalogger;

import java.util.Enumeration;
import java.util.Hashtable;

public class DatabaseUp extends Thread {

    public static Hashtable DBSTATUSUP = new Hashtable();

    public void run() {

        l1:
        while (true) { 
            
            int count = 0;
            while (true) {
                
                Enumeration ENR = DBSTATUSUP.keys();
                while (ENR.hasMoreElements()) {
                    
                    String currentElement = (String) ENR.nextElement();
                    Integer status = (Integer) DBSTATUSUP.get(currentElement);
                    if (status.intValue() == 1) {
                        
                        DBSTATUSUP.put(currentElement, (new Integer(2)));
                        count = count + 1;
                        if (count == 1) {
                            System.out.println("CONNECTION GOT WWWWWWW");
                        }
                    }

                    // Resetting at 6 prints the message once per six marked entries: for the 1st,
                    // 7th, 13th and so on.
                    if (count == 6) {
                        continue l1;
                    }
                }
            }
        }
    }
}
