// Stand-in for the ATCS server's own Corridor type: only the members the datalogger reads.
package cdac.cig.atcs.core.corridor;

import java.io.Serializable;
import java.util.Hashtable;

public class Corridor implements Serializable {

    public String sCorridorName;
    /** 1 is the upstream route. */
    public int nDefaultRoute;
    public int nDefaultUpStreamSpeed;
    public int nDefaultDownStreamSpeed;
    /** Intersection name to its CJunction, filled by the server. */
    public Hashtable hCJunctions = new Hashtable();
    /** The corridor's average saturation, filled by the server. */
    public double dCorridorDOS;

    public double getCorridorDOS() {
        return dCorridorDOS;
    }

    public CJunction getCJunction(String intersectionName) {
        return (CJunction) hCJunctions.get(intersectionName);
    }
}
