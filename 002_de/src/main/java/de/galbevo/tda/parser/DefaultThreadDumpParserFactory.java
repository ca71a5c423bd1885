package de.galbevo.tda.parser;

/**
 * The default {@link de.galbevo.tda.parser.ThreadDumpParserFactory} implementation.
 *
 * @see DefaultThreadDumpParser
 * @see ThreadDumpParserRegistry
 */
public class DefaultThreadDumpParserFactory implements ThreadDumpParserFactory {
    @Override
    public ThreadDumpParser create(final String threadDump) {
        // Each call builds a new parser, so cached results are never shared between dumps.
        return new DefaultThreadDumpParser(threadDump);
    }
}
