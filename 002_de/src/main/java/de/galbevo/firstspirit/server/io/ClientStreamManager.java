package de.galbevo.firstspirit.server.io;

import de.galbevo.firstspirit.manager.StreamManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Internal stream manager interface as a counterpart at the client.
 */
public interface ClientStreamManager extends StreamManager {

    /**
     * @return the stream registered with the given id
     */
    public InputStream get(int streamId, int limit) throws IOException;

    /**
     * @return the id under which the specified stream is registered
     */
    public int register(InputStream stream, int handlerId) throws IOException;

}
