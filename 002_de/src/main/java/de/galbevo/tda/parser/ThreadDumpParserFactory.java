package de.galbevo.tda.parser;

/**
 * A factory for {@link de.galbevo.tda.parser.ThreadDumpParser ThreadDumpParsers}.
 *
 * @see de.galbevo.tda.parser.ThreadDumpParser
 * @see de.galbevo.tda.HeapInformation
 * @see de.galbevo.tda.parser.ThreadDumpParserRegistry
 * @see DefaultThreadDumpParserFactory
 */
public interface ThreadDumpParserFactory {
    /**
     * Creates a new {@link de.galbevo.tda.parser.ThreadDumpParser} for the given thread-dump string.
     *
     * @param threadDump the thread-dump string
     * @return the instance of a ThreadDumpParser implementation
     */
    ThreadDumpParser create(String threadDump);
}
