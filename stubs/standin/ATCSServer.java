/*
 * Stand-in for the ATCS traffic-control server, which commands signal controllers and cannot be
 * had here. It is not that server: it serves, over RMI as "ATCSService", what a plain text data
 * file describes, read anew on every call, so an edit shows while the datalogger runs.
 *
 *   java -cp target/classes standin.ATCSServer <port> <data file> [host, default 127.0.0.1]
 *
 * The data file has one item a line; blank lines and lines starting with # are passed over.
 * Fields are named as the server's own types name them, written name=value with no spaces;
 * a Vector field takes numbers separated by commas. Lines:
 *
 *   mode <number> <name, spaces allowed>
 *   corridor <corridor> <Corridor fields>
 *   intersection <corridor> <intersection> <Intersection fields, vStageNos among them>
 *   cycle <intersection> <cycle number> <stage sequence numbers, separated by commas>
 *   junction <intersection> <CJunction fields>
 *   stage <intersection> <cycle number> <stage sequence> <CStage fields>
 *
 * Corridors and their intersections are served in the file's order. An intersection's
 * tSystemTime is the time of the call, and a corridor's saturation is the average dUtilCycleDOS
 * of its intersections. A stage the file lacks is served as null.
 */
package standin;

import cdac.cig.atcs.core.corridor.CJunction;
import cdac.cig.atcs.core.corridor.CStage;
import cdac.cig.atcs.core.corridor.Corridor;
import cdac.cig.atcs.core.interfaces.ATCSInterface;
import cdac.cig.atcs.core.intersection.Cycle;
import cdac.cig.atcs.core.intersection.Intersection;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class ATCSServer implements ATCSInterface {

    // Held here so that neither the registry nor the served object is collected.
    private static Registry registry;
    private static ATCSServer server;

    private final File dataFile;

    public ATCSServer(File dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.rmi.server.hostname", args.length > 2 ? args[2] : "127.0.0.1");
        server = new ATCSServer(new File(args[1]));
        registry = LocateRegistry.createRegistry(Integer.parseInt(args[0]));
        registry.rebind("ATCSService", UnicastRemoteObject.exportObject(server, 0));
        System.out.println("ATCS stand-in serving " + args[1] + " on port " + args[0]);
    }

    /** Stops serving, as a server that goes away. */
    public static void stop() throws Exception {
        UnicastRemoteObject.unexportObject(server, true);
        UnicastRemoteObject.unexportObject(registry, true);
    }

    /** What the data file says at the time of a call. */
    private static class Data {
        final Map<String, Corridor> corridors = new LinkedHashMap<>();
        final Map<String, Vector<Intersection>> intersections = new HashMap<>();
        final Map<String, Intersection> byName = new HashMap<>();
        final Map<String, CJunction> junctions = new HashMap<>();
        final Map<String, CStage> stages = new HashMap<>();
        final Map<Integer, String> modes = new HashMap<>();
    }

    private Data read() throws RemoteException {
        Data d = new Data();
        try {
            for (String line : Files.readAllLines(dataFile.toPath())) {
                String[] w = line.trim().split("\\s+");
                switch (w[0]) {
                    case "mode":
                        d.modes.put(Integer.valueOf(w[1]), line.trim().split("\\s+", 3)[2]);
                        break;
                    case "corridor":
                        Corridor c = set(new Corridor(), w, 2);
                        c.sCorridorName = w[1];
                        d.corridors.put(w[1], c);
                        d.intersections.put(w[1], new Vector<>());
                        break;
                    case "intersection":
                        Intersection i = set(new Intersection(), w, 3);
                        i.sIntersectionName = w[2];
                        i.tSystemTime = new Date();
                        d.intersections.get(w[1]).add(i);
                        d.byName.put(w[2], i);
                        break;
                    case "cycle":
                        Cycle cycle = new Cycle();
                        cycle.vCycleStageSequenceNos = numbers(w[3]);
                        d.byName.get(w[1]).hCycles.put(Integer.valueOf(w[2]), cycle);
                        break;
                    case "junction":
                        d.junctions.put(w[1], set(new CJunction(), w, 2));
                        break;
                    case "stage":
                        d.stages.put(w[1] + "/" + w[2] + "/" + w[3], set(new CStage(), w, 4));
                        break;
                    default:
                }
            }
        } catch (Exception e) {
            throw new RemoteException("Cannot read " + dataFile, e);
        }
        for (Map.Entry<String, Corridor> e : d.corridors.entrySet()) {
            double sum = 0;
            Vector<Intersection> members = d.intersections.get(e.getKey());
            for (Intersection i : members) {
                sum += i.dUtilCycleDOS;
                if (d.junctions.containsKey(i.sIntersectionName)) {
                    e.getValue().hCJunctions.put(i.sIntersectionName, d.junctions.get(i.sIntersectionName));
                }
            }
            e.getValue().dCorridorDOS = members.isEmpty() ? 0 : sum / members.size();
        }
        return d;
    }

    /** Sets the fields named in words[from..] on target. */
    private static <T> T set(T target, String[] words, int from) throws Exception {
        for (int k = from; k < words.length; k++) {
            String[] pair = words[k].split("=", 2);
            Field f = target.getClass().getField(pair[0]);
            Class<?> type = f.getType();
            f.set(target, type == int.class ? Integer.valueOf(pair[1])
                    : type == double.class ? Double.valueOf(pair[1])
                    : type == Vector.class ? numbers(pair[1]) : pair[1]);
        }
        return target;
    }

    private static Vector<Integer> numbers(String list) {
        Vector<Integer> v = new Vector<>();
        for (String n : list.split(",")) {
            v.add(Integer.valueOf(n));
        }
        return v;
    }

    public Vector getCorridorNames() throws RemoteException {
        return new Vector<>(read().corridors.keySet());
    }

    public Vector getIntersectionObj(String corridorName) throws RemoteException {
        return read().intersections.get(corridorName);
    }

    public Corridor getCorridor(String corridorName) throws RemoteException {
        return read().corridors.get(corridorName);
    }

    public String getModeOfOperation(int mode) throws RemoteException {
        return read().modes.get(mode);
    }

    public CStage getINTCycleCStage(String intersectionName, int cycleNo, int stageSequence) throws RemoteException {
        return read().stages.get(intersectionName + "/" + cycleNo + "/" + stageSequence);
    }
}
