/*
 * Groups threads whose stack traces are equal, ignoring case, after every bracketed hex address is
 * replaced by one fixed placeholder, so the same code path running on different objects still
 * matches.
 */
package de.galbevo.tda;

public class TraceGrouper implements Grouper<Thread> {
    private static final String PATTERN = "(&lt;|<)(0x)?([a-fA-F0-9]+)(&gt;|>)";
    private static final String REPLACEMENT = "<?x????????>";

    @Override
    public String getFilteredThread(Thread dump) {
        return dump.getStackTrace().toString().replaceAll(PATTERN, REPLACEMENT);
    }

    @Override
    public boolean sameGroup(Thread a, Thread b) {
        return getFilteredThread(a).equalsIgnoreCase(getFilteredThread(b));
    }
}
