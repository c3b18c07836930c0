// Stand-in for the host platform: exclusive per-door claims among the flows of this process.
// A claim belongs to the thread that took it; that thread may claim again (nested), and each
// release undoes one claim. renew takes over a claim another flow took on the door's behalf
// (e.g. a pass that claims doors and hands each one to a task) under the renewing operation.
package z9.drivers.apisync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import z9.om.evt.EvtDevRef;

public class DriverManagedStateDistributor {
    private static class Claim {
        Thread owner;
        final List<String> operations = new ArrayList<>();
    }

    private final Map<Object, Claim> claims = new HashMap<>();

    private static Object key(EvtDevRef ref) {
        return ref.getUnid() != null ? ref.getUnid() : ref;
    }

    public synchronized boolean claim(EvtDevRef ref, String operation) {
        Claim claim = claims.get(key(ref));
        if (claim == null) {
            claim = new Claim();
            claim.owner = Thread.currentThread();
            claims.put(key(ref), claim);
        } else if (claim.owner != Thread.currentThread()) {
            return false;
        }
        claim.operations.add(operation);
        return true;
    }

    /** @return false when the door is not claimed */
    public synchronized boolean renew(EvtDevRef ref, String operation) {
        Claim claim = claims.get(key(ref));
        if (claim == null) {
            return false;
        }
        claim.owner = Thread.currentThread();
        if (!claim.operations.contains(operation)) {
            claim.operations.set(0, operation);
        }
        return true;
    }

    public synchronized void release(EvtDevRef ref, String operation) {
        Claim claim = claims.get(key(ref));
        if (claim == null || (claim.owner != Thread.currentThread() && !claim.operations.contains(operation))) {
            return;
        }
        if (!claim.operations.remove(operation)) {
            claim.operations.remove(claim.operations.size() - 1);
        }
        if (claim.operations.isEmpty()) {
            claims.remove(key(ref));
        }
    }
}
