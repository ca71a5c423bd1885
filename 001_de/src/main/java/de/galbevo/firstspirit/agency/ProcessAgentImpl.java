package de.galbevo.firstspirit.agency;

/**
 * The server's {@link ProcessAgent}: processes are started through the service wrapper
 * (see {@link WrapperProcessBuilder}).
 */
public class ProcessAgentImpl implements ProcessAgent {

    @Override
    public ProcessBuilder getBuilder() {
        // Every call returns a new builder, so callers never share builder state.
        return new WrapperProcessBuilder();
    }
}
