/*
 * Parses dumps whose thread headers look like name@number followed by status: 'WORD', each
 * optionally followed by lines mentioning blocks or waiting for and then by at frames. matches()
 * asks whether any such header exists, and findThreads() walks every match in order. For each
 * match it maps the status word to a Thread.State and wraps header, name, state and trace text in
 * a ThreadImpl. Deadlocks and heap data are not extracted, and the base class caches each result
 * after the first call.
 */
package de.galbevo.tda.parser;

import de.galbevo.tda.Deadlock;
import de.galbevo.tda.HeapInformation;
import de.galbevo.tda.StackTrace;
import de.galbevo.tda.Thread;
import de.galbevo.tda.ThreadImpl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link ThreadDumpParser} for IntelliJ IDEA thread dumps.
 *
 * @see IntelliJThreadDumpParserFactory
 * @see de.galbevo.tda.parser.ThreadDumpParserRegistry
 */
public class IntelliJThreadDumpParser extends ThreadDumpParser {

    /**
     * For worker@12 prio=5 status: 'WAIT', group 1 is the whole line, group 2 is worker and group
     * 3 is WAIT; group 4 collects the blocks, waiting for and at lines that follow.
     */
    private static final Pattern PATTERN = Pattern.compile("(?:(([^@\r\n]+)@\\d+.*status: '(\\w+)'[\r\n]?)" + '(' + "(?:[\t ]*(?:blocks|waiting for).*[\r\n]?)*" + "(?:[\t ]*at [\\w$<>.]*\\(.*\\)[\r\n]?)*" + ")?" + ")");

    private static final int THREAD_HEADER_GROUP = 1;
    private static final int THREAD_NAME_GROUP = 2;
    private static final int THREAD_STATE_GROUP = 3;
    private static final int THREAD_STACK_TRACE_GROUP = 4;

    /**
     * A pattern which matches the full-thread-dump headline.
     */
    private static final Pattern PATTERN_THREAD_DUMP = Pattern.compile("(Full thread dump.*)");

    /**
     * Status words missing from this map, or written in another case, give a null state.
     */
    private static final Map<String, Thread.State> STATE_MAPPING = new HashMap<String, Thread.State>();

    static {
        STATE_MAPPING.put("RUNNING", Thread.State.RUNNABLE);

        STATE_MAPPING.put("MONITOR", Thread.State.BLOCKED);
        STATE_MAPPING.put("WAIT", Thread.State.WAITING);

        STATE_MAPPING.put("SLEEPING", Thread.State.TIMED_WAITING);
    }

    IntelliJThreadDumpParser(final String threadDump) {
        super(threadDump);
    }

    @Override
    public boolean matches() {
        // Not cached here, so each call rescans the whole dump.
        return PATTERN.matcher(getThreadDump()).find();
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
        final LinkedList<Thread> list = new LinkedList<Thread>();

        final Matcher matcher = PATTERN.matcher(getThreadDump());

        while (matcher.find()) {
            final String threadHeader = matcher.group(THREAD_HEADER_GROUP);
            final String threadName = matcher.group(THREAD_NAME_GROUP);

            final String threadState = matcher.group(THREAD_STATE_GROUP);
            // No fallback scan of the header is made when the status word is unmapped.
            final Thread.State state = threadState != null ? STATE_MAPPING.get(threadState) : null;

            final String stackTrace = matcher.group(THREAD_STACK_TRACE_GROUP);


            final Thread thread = new ThreadImpl(threadHeader, StackTrace.of(stackTrace), threadName, state);

            list.add(thread);
        }

        return list;
    }

    /**
     * Always an empty list, never null.
     */
    @Override
    public LinkedList<Deadlock> findDeadlocks() {
        return new LinkedList<Deadlock>();
    }

    /**
     * Always null, so getHeapInformation reports no heap data for these dumps.
     */
    @Override
    public HeapInformation findHeapInformation() {
        return null;
    }
}
