// Stand-in for the ATCS server's own remote interface: only the calls the datalogger makes.
package cdac.cig.atcs.core.interfaces;

import cdac.cig.atcs.core.corridor.CStage;
import cdac.cig.atcs.core.corridor.Corridor;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

public interface ATCSInterface extends Remote {

    /** The corridor names (String), in the server's order. */
    Vector getCorridorNames() throws RemoteException;

    /** The Intersection objects of one corridor, in the server's order. */
    Vector getIntersectionObj(String corridorName) throws RemoteException;

    Corridor getCorridor(String corridorName) throws RemoteException;

    /** The name of a mode of operation by its number. */
    String getModeOfOperation(int mode) throws RemoteException;

    /** The stage an intersection ran at a stage sequence of a cycle, or null when there is none. */
    CStage getINTCycleCStage(String intersectionName, int cycleNo, int stageSequence) throws RemoteException;
}
