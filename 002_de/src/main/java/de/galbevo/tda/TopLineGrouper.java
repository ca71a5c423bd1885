/*
 * Groups threads whose first N stack trace lines are equal.
 */
package de.galbevo.tda;

public class TopLineGrouper implements Grouper<Thread> {

    private final int _numberOfTopLines;

    public TopLineGrouper(int numberOfTopLines) {
        _numberOfTopLines = numberOfTopLines;
        // The assertion runs only when assertions are enabled; otherwise a count of zero or less
        // makes every pair match.
        assert (numberOfTopLines > 0);
    }

    @Override
    public String getFilteredThread(Thread dump) {
        return dump.getStackTrace().toString();
    }

    @Override
    public boolean sameGroup(Thread a, Thread b) {
        for (int i = 0; i < _numberOfTopLines; i++) {
            // A trace shorter than N lines never matches; e.g. with N=3, two identical two-line
            // traces are not grouped.
            if (a.getStackTrace().size() == i || b.getStackTrace().size() == i || !a.getStackTrace().get(i).equals(b.getStackTrace().get(i))) {
                return false;
            }
        }
        return true;
    }
}
