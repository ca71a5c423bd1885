package de.galbevo.tda.parser;

import de.galbevo.tda.Deadlock;
import de.galbevo.tda.HeapInformation;
import de.galbevo.tda.StackTrace;
import de.galbevo.tda.Thread;
import de.galbevo.tda.ThreadImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The default thread-dump parser implementation.
 *
 * @see DefaultThreadDumpParserFactory
 * @see ThreadDumpParserRegistry
 */
public class DefaultThreadDumpParser extends ThreadDumpParser {

    /**
     * Group 3 is the header line, starting with the quoted name. Group 4 is the name without
     * quotes. Group 5 is the optional state line plus the following lines ending in "(...)". Group
     * 7 is the state word after "java.lang.Thread.State:".
     */
    private static final Pattern PATTERN = Pattern.compile("(((\"([^\"]+)\" .*)[\r\n]+" + '(' + "([\t ]*java.lang.Thread.State: ([^ \r\n]+).*[\r\n]+)?" + "([\t ]*[^\"]+\\(.*\\))*" + ")" + "[\r\n]*))");

    private static final Pattern PATTERN_THREAD_STATE = Pattern.compile(".*(java.lang.Thread.State: ([^ \r\n]+))");

    /**
     * This matches "at ..." frames and "- ... <...>" lock lines. Group 1 drops the leading
     * indentation.
     */
    private static final Pattern PATTERN_STACK_TRACE_LINE = Pattern.compile(".*(at .*|- [^-]+ <.*)");

    /**
     * Each match yields the waiting thread's name (group 1), the monitor text (group 2) and the
     * name of the thread holding it (group 3).
     */
    private static final Pattern PATTERN_DEADLOCK = Pattern.compile("(?:\"([^\"]+)\":[\r\n]+[\t ]*waiting to lock (.*)," + "[\r\n]+[\t ]*which is (?:locked|held) by \"([^\"]+)\"[\r\n]?+)");

    /**
     * Group 1 spans a run of consecutive PATTERN_DEADLOCK entries after the "Found ... deadlock"
     * banner and its dash or equals rule.
     */
    private static final Pattern PATTERN_DEADLOCK_GROUP = Pattern.compile("Found \\w+ java(?:-| )level deadlock(?:s)?:[\r\n]+(?:-|=)+[\r\n]+(" + PATTERN_DEADLOCK.pattern() + "+)", Pattern.CASE_INSENSITIVE);

    /**
     * These indices depend on the group nesting in PATTERN. Adding or removing a capturing group
     * there shifts all four values.
     */
    private static final int THREAD_HEADER_GROUP = 3;
    private static final int THREAD_NAME_GROUP = 4;
    private static final int THREAD_STATE_GROUP = 7;
    private static final int THREAD_STACK_TRACE_GROUP = 5;

    /**
     * A pattern which matches the full-thread-dump headline.
     */
    private static final Pattern PATTERN_THREAD_DUMP = Pattern.compile("(Full thread dump.*)");

    /**
     * A pattern which matches the heap information, i.e. the ten lines following "Heap".
     */
    private static final Pattern PATTERN_HEAP = Pattern.compile("Heap[\r\n]+(([\t ]*.*[\r\n]+){10})");

    /**
     * null means not yet evaluated. The find result is cached because PATTERN is applied to the
     * whole dump.
     */
    private Boolean _matches;

    DefaultThreadDumpParser(final String threadDump) {
        super(threadDump);
    }

    @Override
    public boolean matches() {
        if (_matches == null) {
            _matches = PATTERN.matcher(getThreadDump()).find();
        }
        return _matches;
    }

    @Override
    public String findHeadline() {
        final Matcher matcher = PATTERN_THREAD_DUMP.matcher(getThreadDump());

        if (matcher.find()) {
            return matcher.group();
        }

        return null;
    }

    @Override
    public LinkedList<Thread> findThreads() {
        final LinkedList<Thread> threads = new LinkedList<Thread>();

        final Matcher matcher = PATTERN.matcher(getThreadDump());

        while (matcher.find()) {
            final String threadHeader = matcher.group(THREAD_HEADER_GROUP);
            final String threadName = matcher.group(THREAD_NAME_GROUP);

            final String threadState = matcher.group(THREAD_STATE_GROUP);
            // If the state line is missing or unknown, the header is tested against each state's
            // own match rule. The first hit wins, so the order of values() matters. The state
            // stays null if nothing fits.
            Thread.State state = threadState != null ? Thread.State.forName(threadState) : null;
            if (state == null) {
                for (final Thread.State aState : Thread.State.values()) {
                    if (aState.matches(threadHeader)) {
                        state = aState;
                        break;
                    }
                }

            }

            final String stackTrace = matcher.group(THREAD_STACK_TRACE_GROUP);
            // Splitting on "\n" only leaves a trailing '\r' on CRLF dumps. A state line, when
            // present, is part of this group and becomes a trace line too.
            final String[] lineArray = stackTrace.split("\n");

            final List<String> traceLines = new ArrayList<String>(lineArray.length);

            for (String line : lineArray) {
                final Matcher traceLineMatcher = PATTERN_STACK_TRACE_LINE.matcher(line);
                if (traceLineMatcher.find()) {
                    traceLines.add(traceLineMatcher.group(1));
                } else {
                    final Matcher threadStateMatcher = PATTERN_THREAD_STATE.matcher(line);
                    if (threadStateMatcher.find()) {
                        traceLines.add(threadStateMatcher.group(1));
                    } else {
                        // Lines matching neither pattern are kept unchanged rather than dropped.
                        traceLines.add(line);
                    }
                }
            }

            final Thread thread = new ThreadImpl(threadHeader, StackTrace.of(traceLines), threadName, state);

            threads.add(thread);
        }

        return threads;
    }

    /**
     * Finds a list of deadlocks in the thread dump.
     * A deadlock is a situation where two threads wait for one another to release a lock.
     *
     * @return the deadlocks. In most cases an empty list.
     * The {@link de.galbevo.tda.Deadlock.DeadlockThreadInformation}
     * inside the singular {@link de.galbevo.tda.Deadlock deadlocks} will always have a monitor value
     * even if it is only a fake one. The {@link de.galbevo.tda.Thread Threads} will either be {@link de.galbevo.tda.Thread Threads}
     * from the {@link de.galbevo.tda.Dump Dump} or another instances with the same name.
     */
    @Override
    public LinkedList<Deadlock> findDeadlocks() {
        final Set<Thread> threadsInDeadlock = new HashSet<Thread>();
        final LinkedList<Deadlock> deadlocks = new LinkedList<Deadlock>();

        // The deadlocks the JVM itself reported are collected first. Their threads then go into
        // threadsInDeadlock, so the graph search below skips them and does not report the same
        // cycle twice.
        findDeadlocksInRawDump(deadlocks, threadsInDeadlock);

        browseThreadForDeadlocks(deadlocks, threadsInDeadlock);

        return deadlocks;
    }

    /**
     * Finds the deadlocks reported in the raw dump.
     *
     * @param deadlocks         a list onto which all deadlocks found will be added
     * @param threadsInDeadlock a set onto which all deadlock threads found will be added to.
     */
    private void findDeadlocksInRawDump(final LinkedList<Deadlock> deadlocks, final Set<Thread> threadsInDeadlock) {
        final Matcher matcher = PATTERN_DEADLOCK_GROUP.matcher(getThreadDump());

        while (matcher.find()) {
            final Deadlock deadlock = new Deadlock();

            final String deadlockString = matcher.group(1);
            final Matcher dlMatcher = PATTERN_DEADLOCK.matcher(deadlockString);

            while (dlMatcher.find()) {
                final String waitingThreadName = dlMatcher.group(1);
                final String monitor = dlMatcher.group(2);
                final String lockingThreadName = dlMatcher.group(3);

                Thread waitingThread = null;
                Thread lockingThread = null;

                // Names are matched against parsed threads. Since the else-if is used, a deadlock
                // where a thread waits on itself fills only waitingThread, and lockingThread
                // becomes a placeholder.
                for (final Thread thread : getThreads()) {
                    if (thread.getName().equals(waitingThreadName)) {
                        waitingThread = thread;
                        if (lockingThread != null) {
                            break;
                        }
                    } else if (thread.getName().equals(lockingThreadName)) {
                        lockingThread = thread;
                        if (waitingThread != null) {
                            break;
                        }
                    }
                }


                if (waitingThread == null) {
                    // A thread named in the report but not parsed gets a placeholder with an empty
                    // trace and a null state. The header is built as the quoted name.
                    waitingThread = new ThreadImpl("\"" + waitingThreadName + "\"", StackTrace.of((String) null), waitingThreadName, null);
                }
                if (lockingThread == null) {
                    lockingThread = new ThreadImpl("\"" + lockingThreadName + "\"", StackTrace.of((String) null), lockingThreadName, null);
                }

                ((ThreadImpl) waitingThread).setInDeadlock(true);
                ((ThreadImpl) lockingThread).setInDeadlock(true);

                deadlock.add(waitingThread, monitor, lockingThread);

                threadsInDeadlock.add(waitingThread);
                threadsInDeadlock.add(lockingThread);
            }

            // One Deadlock is created per banner block, holding every waiting/locking edge inside
            // that block.
            deadlocks.add(deadlock);
        }
    }

    /**
     * Recursively browses through the threads to find all possible deadlocks that might be in the dump.
     *
     * @param deadlocks         the list onto which the deadlocks will be added to.
     * @param threadsInDeadlock the set onto which the thread will be added to.
     */
    private void browseThreadForDeadlocks(final LinkedList<Deadlock> deadlocks, final Set<Thread> threadsInDeadlock) {
        // The meta info is built once and shared by every start thread.
        final ObjectsMetaInfoProvider provider = collectObjectsMetaInformation();

        for (final Thread thread : getThreads()) {
            // A fresh circle set is used per start thread. threadsInDeadlock is shared, so a cycle
            // already found stops later searches through its members.
            final Deadlock deadlock = findDeadlock(provider, threadsInDeadlock, new HashSet<Thread>(), thread);
            if (deadlock != null) {
                deadlocks.add(deadlock);
            }
        }
    }

    /**
     * Recursively finds a {@link de.galbevo.tda.Deadlock} for a given {@link de.galbevo.tda.Thread}.
     * An analysis will be presented only if there is a deadlock occurring.
     * There might be situations which look like a deadlock but are in reality not.
     * This method will fail for such cases.
     *
     * @param provider          the provider which holds the object meta information
     * @param threadsInDeadlock the set of threads which are known to be in a deadlock
     * @param threadsInCircle   the set which holds all threads currently checked. If a thread occurs more than once the deadlock is detected.
     * @param thread            the thread to check for the deadlock
     * @return A deadlock occurrence. <code>null</code> if there is no deadlock possible such that the analysis is not possible.
     */
    private Deadlock findDeadlock(final ObjectsMetaInfoProvider provider,
                                  final Set<Thread> threadsInDeadlock, final Set<Thread> threadsInCircle,
                                  final Thread thread) {
        // if the thread is already known as being in a deadlock there is no need for further check
        if (threadsInDeadlock.contains(thread)) {
            return null;
        }

        // Meeting a thread already on the current path closes a cycle. All threads on the path from
        // the start are reported, including any that lead into the cycle without being part of it.
        if (threadsInCircle.contains(thread)) {
            final Deadlock deadlock = new Deadlock();
            for (final Thread aThreadInCircle : threadsInCircle) {
                // one of the threads involved in the deadlock has been found
                ((ThreadImpl) aThreadInCircle).setInDeadlock(true);
                // assume that every thread waits on only one object
                final String waiting = aThreadInCircle.getWaiting().get(0);
                // Only the first waited-on object is used. A thread in the circle was reached by
                // walking its waiting list, so that list is expected to be non-empty.
                final ObjectsMetaInfo waitingMetaInfo = provider.get(waiting);
                for (final Thread locking : waitingMetaInfo.getLocking()) {
                    deadlock.add(aThreadInCircle, "object " + waitingMetaInfo.getObjectId(), locking);
                }
            }

            threadsInDeadlock.addAll(threadsInCircle);
            // The set is cleared so the caller's new HashSet starts empty for the next start
            // thread.
            threadsInCircle.clear();
            return deadlock;
        } else {
            threadsInCircle.add(thread);
        }

        for (final String waitingOnMonitor : thread.getWaiting()) {
            final ObjectsMetaInfo metaInfo = provider.get(waitingOnMonitor);

            for (final Thread lockingThread : metaInfo.getLocking()) {
                /*
                 * If a thread wants to enter a monitor it already owns
                 * this is not considered to be a deadlock.
                 */
                if (lockingThread.equals(thread)) {
                    continue;
                }

                // Search is depth-first. The first cycle found ends the whole search for this
                // start thread, and the remaining lock holders are not examined.
                final Deadlock result = findDeadlock(provider, threadsInDeadlock, threadsInCircle, lockingThread);
                if (result != null) {
                    return result;
                }
            }
        }

        threadsInCircle.remove(thread);
        return null;
    }

    /**
     * Collects the meta information about all objects in the thread dump.
     * This means the information which threads <i>lock</i> it and which threads are <i>waiting on</i> it.
     *
     * @return the meta information gathered
     */
    ObjectsMetaInfoProvider collectObjectsMetaInformation() {
        // get creates entries on demand, so every object a thread waits on or locks ends up with
        // an entry, even if only one side is known.
        final ObjectsMetaInfoProvider provider = new ObjectsMetaInfoProvider();

        // find out which objects are waited on and locked by each thread
        for (final Thread thread : getThreads()) {
            for (final String objectId : thread.getWaiting()) {
                provider.get(objectId).addWaiting(thread);
            }
            for (final String objectId : thread.getLocked()) {
                provider.get(objectId).addLocking(thread);
            }
        }

        return provider;
    }

    @Override
    public HeapInformation findHeapInformation() {
        final Matcher matcher = PATTERN_HEAP.matcher(getThreadDump());
        if (matcher.find()) {
            // Only exactly ten lines after "Heap" are captured. A shorter heap section makes find
            // fail and returns null.
            return new HeapInformation(matcher.group(1));
        }
        return null;
    }

    /**
     * A provider for meta information about objects.
     */
    static class ObjectsMetaInfoProvider implements Iterable<ObjectsMetaInfo> {
        private final Map<String, ObjectsMetaInfo> _map;

        public ObjectsMetaInfoProvider() {
            _map = new HashMap<String, ObjectsMetaInfo>();
        }

        /**
         * Provides an object instance of {@link ObjectsMetaInfo} for the object ID given.
         *
         * @param objectId the id of the object to query the meta information for.
         * @return the {@link ObjectsMetaInfo}; never <tt>null</tt>
         */
        public ObjectsMetaInfo get(final String objectId) {
            // get creates missing entries, so callers never receive null. Looking up an unknown id
            // adds an entry, for example when findDeadlock queries an object that no thread locks.
            ObjectsMetaInfo metaInfo = _map.get(objectId);
            if (metaInfo == null) {
                metaInfo = new ObjectsMetaInfo(objectId);
                _map.put(objectId, metaInfo);
            }
            return metaInfo;
        }

        @Override
        public Iterator<ObjectsMetaInfo> iterator() {
            return _map.values().iterator();
        }
    }

    /**
     * Meta information about an individual object.
     */
    static class ObjectsMetaInfo {
        private final String _objectId;

        private final Set<Thread> _waitingThreads;
        private final Set<Thread> _lockingThreads;

        public ObjectsMetaInfo(final String objectId) {
            _objectId = objectId;
            _waitingThreads = new HashSet<Thread>();
            _lockingThreads = new HashSet<Thread>();
        }

        public String getObjectId() {
            return _objectId;
        }

        public void addWaiting(final Thread thread) {
            _waitingThreads.add(thread);
        }

        public boolean isWaiting(final Thread thread) {
            return _waitingThreads.contains(thread);
        }

        Set<Thread> getWaiting() {
            return Collections.unmodifiableSet(_waitingThreads);
        }


        public void addLocking(final Thread thread) {
            // The contains check is redundant with set semantics, but it is harmless.
            if (!isLocking(thread)) {
                _lockingThreads.add(thread);
            }
        }

        public boolean isLocking(final Thread thread) {
            return _lockingThreads.contains(thread);
        }

        Set<Thread> getLocking() {
            return Collections.unmodifiableSet(_lockingThreads);
        }
    }
}
