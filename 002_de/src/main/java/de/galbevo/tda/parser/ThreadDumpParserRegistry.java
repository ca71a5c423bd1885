package de.galbevo.tda.parser;

import java.util.LinkedList;
import java.util.List;

/**
 * Static registry which holds all existing {@link ThreadDumpParserFactory} implementations.
 */
public class ThreadDumpParserRegistry {
    /**
     * The order is significant. getParser returns the first factory whose parser matches, so the
     * default parser is tried before the IntelliJ and jstack parsers.
     */
    private static final List<ThreadDumpParserFactory> FACTORIES = new LinkedList<ThreadDumpParserFactory>();

    static {
        // add the default parser
        FACTORIES.add(new DefaultThreadDumpParserFactory());
        // add the IntelliJ parser
        FACTORIES.add(new IntelliJThreadDumpParserFactory());
        // add the jstack15 parser
        FACTORIES.add(new Jstack15ThreadDumpParserFactory());
    }

    /**
     * No instances needed.
     */
    private ThreadDumpParserRegistry() {
        // nothing to do here
    }

    /**
     * Returns the list of all registered thread-dump parsers.
     *
     * @return the list of all registered thread-dump parsers
     */
    public static List<ThreadDumpParserFactory> get() {
        // The internal list itself is returned. Adding a factory here changes which parser
        // getParser picks.
        return FACTORIES;
    }

    /**
     * Tries to find a {@link ThreadDumpParser} for the given threadDump.
     * This is done by simply trying every existing parser.
     *
     * @param threadDump the raw thread-dump
     * @return the first {@link ThreadDumpParser} which {@link ThreadDumpParser#matches() accepts} the given dump;
     * <code>null</code> if none does
     */
    public static ThreadDumpParser getParser(final String threadDump) {
        for (final ThreadDumpParserFactory factory : get()) {
            // Creating a parser is cheap. The only work done per factory is the matches() regex
            // scan.
            final ThreadDumpParser parser = factory.create(threadDump);
            if (parser.matches()) {
                return parser;
            }
        }
        return null;
    }
}
