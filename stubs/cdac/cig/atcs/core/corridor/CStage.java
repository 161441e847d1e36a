// Stand-in for the ATCS server's own CStage type: one stage as an intersection ran it.
package cdac.cig.atcs.core.corridor;

import java.io.Serializable;

public class CStage implements Serializable {

    public int nStageNo;
    public int nStageSequence;
    public int nVehicleCount;
    public int nAllocatedGreenTime;
    public int nAvailableGreenTime;
    public int nUtilizedGreenTime;
    public double StageDOSUtil;
}
