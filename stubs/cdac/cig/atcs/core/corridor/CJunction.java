// Stand-in for the ATCS server's own CJunction type: an intersection's place in its corridor.
package cdac.cig.atcs.core.corridor;

import java.io.Serializable;

public class CJunction implements Serializable {

    public int nPriorityStageOffset;
    public int nUpStreamStage;
    public int nDownStreamStage;
    public int nUpStreamOffset;
    public int nDownStreamOffset;
    public double nOffsetDeviation;
}
