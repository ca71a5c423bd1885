package de.galbevo.tda.parser;

import de.galbevo.tda.Deadlock;
import de.galbevo.tda.HeapInformation;
import de.galbevo.tda.Thread;

import java.util.LinkedList;
import java.util.List;

/**
 * The parser base class for a thread dump.
 */
public abstract class ThreadDumpParser {
    private final String _threadDump;

    /**
     * A separate flag is needed because null is a valid "no headline" result. Caching _headline
     * alone would search again on every call.
     */
    private boolean _headlineSearched;
    private String _headline;

    private LinkedList<Thread> _threads;

    /**
     * Same as _headlineSearched: a null heap result must also be cached.
     */
    private boolean _heapInformationSearched;
    private HeapInformation _heapInformation;

    private LinkedList<Deadlock> _deadlocks;

    abstract boolean matches();

    abstract String findHeadline();

    abstract LinkedList<Thread> findThreads();

    abstract LinkedList<Deadlock> findDeadlocks();

    abstract HeapInformation findHeapInformation();

    ThreadDumpParser(final String threadDump) {
        _threadDump = threadDump;
    }

    /**
     * Returns the thread-dump source text.
     *
     * @return the thread-dump source text
     */
    public String getThreadDump() {
        return _threadDump;
    }

    /**
     * Returns the headline of the thread-dump (if present).
     *
     * @return the headline of the thread-dump; <code>null</code> if no headline is present
     */
    public String getHeadline() {
        if (!_headlineSearched) {
            _headline = findHeadline();
            _headlineSearched = true;
        }
        return _headline;
    }

    /**
     * Returns the threads in this thread-dump (if present).
     *
     * @return the threads in this thread-dump; an empty list will be returned if no threads are present
     */
    public List<Thread> getThreads() {
        // Here null marks "not computed yet". find* implementations must return a non-null list,
        // or the search is repeated on every call.
        if (_threads == null) {
            _threads = findThreads();
        }
        // The cached mutable list itself is returned, so changes made by callers persist. The
        // deadlock search relies on this list staying stable across calls.
        return _threads;
    }

    /**
     * Returns the deadlocks in this thread-dump (if present).
     *
     * @return the deadlocks in this thread-dump; an empty list will be returned if no deadlocks are present
     */
    public List<Deadlock> getDeadlocks() {
        if (_deadlocks == null) {
            _deadlocks = findDeadlocks();
        }
        return _deadlocks;
    }

    /**
     * Returns the heap information (if present).
     *
     * @return the heap information; <code>null</code> if no heap information is present
     */
    public HeapInformation getHeapInformation() {
        if (!_heapInformationSearched) {
            _heapInformation = findHeapInformation();
            _heapInformationSearched = true;
        }
        return _heapInformation;
    }
}
