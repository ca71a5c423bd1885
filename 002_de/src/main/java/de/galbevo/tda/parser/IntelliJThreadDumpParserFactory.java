package de.galbevo.tda.parser;

/**
 * A {@link de.galbevo.tda.parser.ThreadDumpParserFactory} for IntelliJ thread dumps.
 *
 * @see IntelliJThreadDumpParser
 * @see ThreadDumpParserRegistry
 */
public class IntelliJThreadDumpParserFactory implements ThreadDumpParserFactory {
    @Override
    public ThreadDumpParser create(final String threadDump) {
        // Each call builds a new parser for the given dump.
        return new IntelliJThreadDumpParser(threadDump);
    }
}
