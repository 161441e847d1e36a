// Stand-in for the ATCS server's own cycle type that Intersection.getCycle gives.
package cdac.cig.atcs.core.intersection;

import java.io.Serializable;
import java.util.Vector;

public class Cycle implements Serializable {

    /** The stage sequence numbers (Integer) of the cycle, filled by the server. */
    public Vector vCycleStageSequenceNos = new Vector();

    public Vector getCycleStageSequenceNos() {
        return vCycleStageSequenceNos;
    }
}
