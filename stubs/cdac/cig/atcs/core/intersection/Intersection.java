// Stand-in for the ATCS server's own Intersection type: only the members the datalogger reads.
package cdac.cig.atcs.core.intersection;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class Intersection implements Serializable {

    public String sIntersectionName;
    /** The controller's clock when the server answered. */
    public Date tSystemTime;
    public int nCurrentStageNo;
    public int nCurrentStageSequence;
    public int nCurrentCycleNo;
    public int nCycleSequence;
    public int nPreviousCycleNo;
    public int nPreviousStageSequence;
    public int bStatus;
    public String Status;
    public int nModeOfOperation;
    public double dUtilCycleDOS;
    public int nSumOfAllocatedGreen;
    public int nMinimumCycleTime;
    public int nMaximumCycleTime;
    /** The stage numbers (Integer), filled by the server. */
    public Vector vStageNos = new Vector();
    /** Cycle number (Integer) to its Cycle, filled by the server. */
    public Hashtable hCycles = new Hashtable();

    public Vector getStageNos() {
        return vStageNos;
    }

    public Cycle getCycle(int cycleNo) {
        return (Cycle) hCycles.get(cycleNo);
    }
}
