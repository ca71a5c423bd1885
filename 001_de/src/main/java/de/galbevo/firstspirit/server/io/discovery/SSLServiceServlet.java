package de.galbevo.firstspirit.server.io.discovery;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.client.nio.BufferedByteChannel;
import de.galbevo.firstspirit.client.nio.SSLByteChannel;
import de.galbevo.firstspirit.nio.ByteBufferUtil;
import de.galbevo.firstspirit.server.io.GatheringBuffer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

import javax.net.ssl.SSLEngine;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Service Servlet setting up and servicing remote service calls.
 *
 * @see de.galbevo.firstspirit.server.io.discovery.SSLServiceCaller
 */
public abstract class SSLServiceServlet extends HttpServlet {
    /**
     * The default serial version ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The session attribute name of the SSL handler.
     */
    private static final String SSL_HANDLER_ATTRIBUTE = SSLHandler.class.getSimpleName();

    /**
     * Creates an SSL server engine.
     *
     * @return The created SSL service engine
     */
    protected abstract SSLEngine createSSLEngine();

    /**
     * Servicing callback method.
     *
     * @param handel SSL handler to invoke
     * @param data Data to process on the server side.
     * @return Data send to the client as result.
     */
    protected abstract ByteBuffer service(final SSLHandler handel, final ByteBuffer data);

    /**
     * Handler receiving client requests and dispatching them to the
     * service method.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @throws ServletException Any service error thrown
     * @throws IOException Unable to get input or output stream
     */
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // Creates a session if none exists. The session binds consecutive POSTs of one client to
        // the same handler.
        final HttpSession session = request.getSession();

        try {
            SSLHandler handler = (SSLHandler)session.getAttribute(SSL_HANDLER_ATTRIBUTE);

            if(handler == null) {
                // The first POST of a session creates the handler. If construction fails, the
                // catch below invalidates the session.
                handler = new SSLHandler();
                session.setAttribute(SSL_HANDLER_ATTRIBUTE, handler);
            }

            // Must check for session invalidation
            if(handler.isClosed()) {
                // Throwing here invalidates the session, so the client's next POST gets a new
                // session and handler.
                throw new ServletException("SSL channel is closed");
            }

            //
            // Read incoming data. Only read data if valid length was set.
            //
            final byte[] requestData;
            // A length of 0 or -1 (unknown) is treated as an empty request, so a body without a
            // declared length is not read.
            if(request.getContentLength() > 0) {
                requestData = IoUtil.inputStreamToByteArray(request.getInputStream(), request.getContentLength(), true);
            } else {
                requestData = ByteBufferUtil.EMPTY_BYTE_ARRAY;
            }

            // Get result data from the handler
            final ByteBuffer responseData = handler.handle(ByteBuffer.wrap(requestData));

            // Write the result to the servlet stream
            response.setContentType(SSLServiceCaller.CONTENT_TYPE.getMimeType());
            // Length is taken before writing consumes the buffer.
            response.setContentLength(responseData.remaining());
            ByteBufferUtil.write(responseData, response.getOutputStream(), true);
        } catch (final ClosedChannelException e) {
            // Ignore, nothing wrong with client
            // Close and kill session on IO error
            session.invalidate();
        } catch (RuntimeException | ServletException | IOException e) {
            // Close and kill session on IO error
            session.invalidate();
            // Invalidation unbinds the handler, which closes its channel via valueUnbound.
            throw e;
        }
    }

    /**
     * SSL Handler instance for a single servlet session.
     */
    protected class SSLHandler implements Closeable, HttpSessionBindingListener {
        /**
         * The buffer used to communicate with the SSL channel from the client.
         */
        private final BufferedByteChannel _buffer;

        /**
         * The SSL channel maintaining client communication.
         */
        private final SSLByteChannel _sslChannel;

        /**
         * Package private constructor for this instance.
         *
         * @throws IOException Unable to setup the SSL engine.
         */
        SSLHandler() throws IOException {
            _buffer = new BufferedByteChannel();
            _sslChannel = new SSLByteChannel(createSSLEngine(), _buffer);
            // An empty read puts the server side into its initial state, ready for the client's
            // handshake data.
            _sslChannel.read(ByteBufferUtil.EMPTY_BYTE_BUFFER);
        }

        /**
         * Handles incoming data dispatching through the SSL channel.
         * <p>
         * On any runtime or IO exception, this handler should be closed as fast as possible.
         *
         * @param requestData Request data to invoke
         * @return Result send to the client
         * @throws IOException Unable to invoke method or SSL error
         */
        ByteBuffer handle(ByteBuffer requestData) throws IOException {
            // Add read data - holding the HTTP POST request data
            final GatheringBuffer readBuffer = _buffer.getReadBuffer();
            // An empty POST still runs both loops below, so pending handshake or response data can
            // be returned.
            if(requestData.hasRemaining()) {
                readBuffer.add(requestData);
            }

            // Create a gathering byte buffer to read all the input and service the SSL service to work with
            final GatheringBuffer serviceRequest = new GatheringBuffer();

            int i;
            while (_sslChannel.hasRemainingRead() || _sslChannel.needsToRead() || readBuffer.hasRemaining()) {
                // Reading stops when no bytes move or the channel must send something first.
                i = _sslChannel.read(serviceRequest);

                // Does the channel need to write something?
                if(i < 1 || _sslChannel.needsToWrite()) {
                    break;
                }
            }

            // Service request data and setup byte buffer for writing
            final ByteBuffer serviceResponse = service(this, serviceRequest.compactAndClear());

            while (_sslChannel.hasRemainingWrite() || _sslChannel.needsToWrite() || serviceResponse.hasRemaining()) {
                // Writing stops when no bytes move or the channel must first receive client data.
                i = _sslChannel.write(serviceResponse);

                // Does the channel need to read?
                if(i < 1 || _sslChannel.needsToRead()) {
                    break;
                }
            }

            // Create the resulting output to return as POST result
            final GatheringBuffer writeBuffer = _buffer.getWriteBuffer();
            // Returns everything the channel produced for the client, or an empty buffer when
            // nothing is pending.
            if(writeBuffer.hasRemaining()) {
                return writeBuffer.compactAndClear();
            } else {
                return ByteBufferUtil.EMPTY_BYTE_BUFFER;
            }
        }

        /**
         * Support SSL handshake.
         *
         * @return True if the SSL channel is handshaking
         */
        public boolean isHandshaking() {
            return _sslChannel.isHandshaking();
        }

        /**
         * Closes this handler.
         *
         * @throws IOException Unable to close handler
         */
        @Override
        public void close() throws IOException {
            IoUtil.safeClose(_sslChannel);
            // Output produced by closing the channel is discarded here, not sent.
            _buffer.clear();
        }

        /**
         * @return The closed state of this handler
         */
        public boolean isClosed() {
            return !_sslChannel.isOpen();
        }

        /**
         * Does nothing.
         * @param event Http Session binding event
         */
        @Override
        public void valueBound(final HttpSessionBindingEvent event) {
            // Ignore
        }

        /**
         * Extra safety for session invalidation.
         * @param event Http Session binding event
         */
        @Override
        public void valueUnbound(final HttpSessionBindingEvent event) {
            // Runs on session invalidation, timeout or attribute removal, so the channel is closed
            // however the session ends.
            IoUtil.safeClose(this);
        }
    }
}
