/*
 * Creates a fresh Jstack15ThreadDumpParser per dump string, which the registry then tests with
 * matches().
 */
package de.galbevo.tda.parser;

/**
 * Factory for {@link Jstack15ThreadDumpParser}.
 */
public class Jstack15ThreadDumpParserFactory implements ThreadDumpParserFactory {
    @Override
    public ThreadDumpParser create(final String threadDump) {
        return new Jstack15ThreadDumpParser(threadDump);
    }
}
