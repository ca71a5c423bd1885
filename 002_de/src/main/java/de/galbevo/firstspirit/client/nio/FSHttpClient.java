package de.galbevo.firstspirit.client.nio;

import de.galbevo.firstspirit.nio.IOContext;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encapsulates the HTTP interface required by FirstSpirit to communicate with the FirstSpirit servlet.
 */
public interface FSHttpClient extends FSMessageIO, IOContext {

    /**
     * The default servlet zone of FirstSpirit.
     */
    String DEFAULT_SERVLET_ZONE = "/";

    /**
     * The servlet path to FirstSpirit's and relative to the servlet zone.
     */
    String IO_SERVLET_PATH = "servlet/ClientIO";

    /**
     * Opens the HTTP interface, starts threads to be able to process messages out of order.
     *
     * @throws IOException if the HTTP interface could not be activate, e.g. when the URL was malformed
     * @see #close(Throwable)
     */
    void open() throws IOException;

    /**
     * Closes the HTTP interface, terminates all threads belonging to this interface.
     * All pending {@link FSMessage}s will be rejected and the {@link FSMessageListener}s will be notified.
     * A pending session will be destroyed.
     *
     * @param cause The root cause for closing, may be {@code null}
     * @see #open()
     */
    void close(final Throwable cause);

    /**
     * Obtains the API url as it was used to initiate the connection.
     * Note that this may be an intranet URL which is not exposed outside of the firewall.
     *
     * @return the URL used to connect to the server.
     * @see #getHost()
     * @see #getPort()
     */
    String getBaseUrl();

    /**
     * Involves a single request/response cycle.
     */
    byte[] execute(final ByteBuffer requestData, int timeout) throws IOException;
}
