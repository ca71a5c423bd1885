/*
 * Parses dumps whose thread headers look like name@number ... (state = X), each optionally
 * followed by frame lines that start with '- ' and contain a parenthesised location. findThreads()
 * walks every header match in order and turns the state text into a Thread.State with forName. It
 * then wraps header, name, state and trace text in a ThreadImpl. No deadlocks or heap information
 * are extracted, and the base class caches each result after the first call.
 */
package de.galbevo.tda.parser;

import de.galbevo.tda.Deadlock;
import de.galbevo.tda.HeapInformation;
import de.galbevo.tda.StackTrace;
import de.galbevo.tda.Thread;
import de.galbevo.tda.ThreadImpl;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for Java 1.5 jstack dumps.
 */
public class Jstack15ThreadDumpParser extends ThreadDumpParser {

    /**
     * For Finalizer@3 (state = BLOCKED), group 2 is Finalizer and group 3 is BLOCKED; the state
     * runs up to the first closing parenthesis, and the name may contain spaces but not @.
     */
    private static final Pattern PATTERN = Pattern.compile("(?:(([^@\r\n]+)@\\d+.*\\(state = ([^)]+)\\)[\r\n]?)" + '(' + "(?:[\t ]*- [\\w$.]*\\(.*\\)[\r\n]?)*" + ")?" + ")");

    private static final int THREAD_HEADER_GROUP = 1;
    private static final int THREAD_NAME_GROUP = 2;
    private static final int THREAD_STATE_GROUP = 3;
    private static final int THREAD_STACK_TRACE_GROUP = 4;

    /**
     * A pattern which matches the full-thread-dump headline.
     */
    private static final Pattern PATTERN_THREAD_DUMP = Pattern.compile("(Full thread dump.*)");

    private static final Pattern PATTERN_DEADLOCK = Pattern.compile("Deadlock Detection:\tNo deadlocks found.");

    Jstack15ThreadDumpParser(final String threadDump) {
        super(threadDump);
    }

    @Override
    public boolean matches() {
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
            // Unlike the default parser, the header is not scanned for a fallback state.
            final Thread.State state = threadState != null ? Thread.State.forName(threadState) : null;

            final String stackTrace = matcher.group(THREAD_STACK_TRACE_GROUP);


            final Thread thread = new ThreadImpl(threadHeader, StackTrace.of(stackTrace), threadName, state);

            list.add(thread);
        }

        return list;
    }

    @Override
    public LinkedList<Deadlock> findDeadlocks() {
        // Always empty, whatever the dump reports about deadlocks.
        return new LinkedList<Deadlock>();
    }

    @Override
    public HeapInformation findHeapInformation() {
        return null;
    }
}
