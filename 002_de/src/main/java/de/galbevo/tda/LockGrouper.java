/*
 * Groups threads by the lock addresses found in their stack traces.
 */
package de.galbevo.tda;

public class LockGrouper implements Grouper<Thread> {
    @Override
    public String getFilteredThread(Thread dump) {
        return dump.getStackTrace().toString();
    }

    @Override
    public boolean sameGroup(Thread a, Thread b) {
        for (String address : a.getWaiting()) {
            if (b.getLocked().contains(address)) {
                return true;
            }
        }
        for (String address : b.getWaiting()) {
            if (a.getLocked().contains(address)) {
                return true;
            }
        }
        for (String address : b.getWaiting()) {
            if (a.getWaiting().contains(address)) {
                return true;
            }
        }
        for (String address : a.getWaiting()) {
            if (b.getWaiting().contains(address)) {
                return true;
            }
        }
        if (a.getWaiting().isEmpty() && b.getWaiting().isEmpty() && a.getLocked().isEmpty() && b.getLocked().isEmpty()) {
            return true;
        }
        return false;
    }
}
