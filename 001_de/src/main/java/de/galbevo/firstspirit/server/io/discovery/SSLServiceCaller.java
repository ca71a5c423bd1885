package de.galbevo.firstspirit.server.io.discovery;

import de.galbevo.common.VersionManager;
import de.galbevo.common.io.HttpRequester;
import de.galbevo.common.io.HttpResponse;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.client.nio.BufferedByteChannel;
import de.galbevo.firstspirit.client.nio.SSLByteChannel;
import de.galbevo.firstspirit.io.HttpClientCookieJar;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.nio.ByteBufferUtil;
import de.galbevo.firstspirit.server.io.GatheringBuffer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;

/**
 * Client to access an {@link SSLServiceServlet} to access a
 * remote service through an encrypted SSL channel.
 *
 * @see SSLServiceServlet
 */
public class SSLServiceCaller implements Closeable {
    /**
     * Content Type for all channel messages.
     */
    public static final ContentType CONTENT_TYPE = ContentType.create("application/octet-stream");

    /**
     * Maximum connection retry count
     */
    private static int CONNECT_RETRY_COUNT = 1;

    /**
     * The URL to access the servlet service.
     */
    private final String _url;

    /**
     * The configured {@link SSLEngine}
     */
    private final SSLEngine _sslEngine;

    /**
     * The temporary buffer used to communicate through the servlet service HTTP interface
     * with an {@link SSLServiceServlet}.
     */
    private final BufferedByteChannel _buffer;

    /**
     * The HTTP requester to the remote HTTP Servlet interface of the remote {@link SSLServiceServlet}.
     */
    private HttpRequester _requester;

    /**
     * The SSL Channel client to work with.
     */
    private SSLByteChannel _sslChannel;

    /**
     * Package private Constructor for this instance.
     *
     * @param url The HTTP URL to the servlet interface
     * @param sslEngine The SSL engine to use
     */
    SSLServiceCaller(final String url, final SSLEngine sslEngine) {
        _url = url;
        _sslEngine = sslEngine;
        _buffer = new BufferedByteChannel();
    }

    /**
     * Returns the URL the client communicates with.
     *
     * @return The URL
     */
    public String getUrl() {
        return _url;
    }

    /**
     * Opens SSL communication to the remote host.
     * The client gets ready to invoke method calls.
     *
     * @throws IOException Unable to open SSL channel
     */
    public void open() throws IOException {
        initHttpClient();
        _sslChannel = new SSLByteChannel(_sslEngine, _buffer);
        // An empty write lets the channel start its handshake output into _buffer before the first
        // call.
        _sslChannel.write(ByteBufferUtil.EMPTY_BYTE_BUFFER);
    }

    /**
     * Returns the SSL state of this client.
     *
     * @return  True if the client SSL Channel is open
     */
    public boolean isOpen() {
        return _requester != null && _sslChannel != null;
    }

    /**
     * Call to the remote service through the SSL channel.
     *
     * @param data Data to send to the server
     * @return Reply send by the server
     *
     * @throws IOException Unable to invoke method remotely
     */
    public ByteBuffer call(ByteBuffer data) throws IOException {
        if(_sslChannel == null) {
            throw new IOException("Connection is closed");
        }

        final long time = System.currentTimeMillis();
        final GatheringBuffer result = new GatheringBuffer();

        do {
            // The timeout is checked once per round from the start of the call. A single blocked
            // POST is bounded by the socket timeout instead.
            if(System.currentTimeMillis() - time > de.galbevo.firstspirit.io.IOUtil.IO_TIMEOUT) {
                throw new IOException("Timeout calling service - " + _url);
            } else {
                int i;

                // Do we have data to write and does the SSL channel support writing?
                while(data.hasRemaining() || _sslChannel.hasRemainingWrite() || _sslChannel.needsToWrite()) {
                    // Writing stops when no bytes move or the channel must first receive peer
                    // data.
                    i = _sslChannel.write(data);
                    // Does the channel need to read?
                    if(i < 1 || _sslChannel.needsToRead()) {
                        break;
                    }
                }

                // Does the channel need a server answer?
                if(!_sslChannel.hasRemainingRead() || !_sslChannel.needsToRead()) {
                    executePostRequest();
                }

                while(_buffer.getReadBuffer().hasRemaining() || _sslChannel.hasRemainingRead() || _sslChannel.needsToRead()) {
                    // Reading stops when no bytes move or the channel must send something first.
                    i = _sslChannel.read(result);
                    // Does the channel need to write something?
                    if(i < 1 || _sslChannel.needsToWrite()) {
                        break;
                    }
                }
            }
        } while(data.hasRemaining() || _sslChannel.hasRemainingRead() || _sslChannel.hasRemainingWrite() || _sslChannel.isHandshaking());

        // Holds the plaintext gathered across all rounds of this call.
        return result.compactAndClear();
    }

    /**
     * Closes SSL communication with the remote service and releases the HTTP requester.
     *
     * @throws IOException Unable to close the connection
     */
    @Override
    public void close() throws IOException {
        if(_sslChannel != null) {
            // Closing first lets any closing output land in the write buffer, and the final POST
            // below delivers it.
            IoUtil.safeClose(_sslChannel);
        }

        if(_requester != null) {
            try {
                // Flushes remaining buffered output to the servlet. A failure does not stop the
                // release of the requester.
                executePostRequest();
            } catch(IOException e) {
                // Ignore, close channel using requester
            }

            IoUtil.safeClose(_requester);
        }

        _sslChannel = null;
        _requester = null;
        _buffer.clear();
    }

    /**
     * Sets the retry count for the client.
     *
     * @param retryCount The number of connection retries before canceling operation
     */
    public static void setRetryCount(final int retryCount) {
        // The value is static and read in initHttpClient, so it affects every caller opened
        // afterwards.
        CONNECT_RETRY_COUNT = retryCount;
    }

    // Private methods

    /**
     * Opens a HTTP client to communicate with the remote HTTP servlet.
     */
    void initHttpClient() {
        final HttpRequester.Builder builder = HttpRequester.Builder.basic();
        // Connect timeout is 15000 ms, while the socket timeout follows IO_TIMEOUT.
        builder.setConnectTimeout(15000);
        builder.setSocketTimeout((int)de.galbevo.firstspirit.io.IOUtil.IO_TIMEOUT);
        builder.setRedirectsEnabled(true);
        builder.setCircularRedirectsAllowed(true);
        // Cookies must persist because the servlet keeps the SSL handler in the HTTP session.
        // Without the session cookie, every POST would meet a fresh handler.
        builder.setCookieSpec("easy");
        // Add cookie store to string cookies across requests
        builder.setCookieStore(new HttpClientCookieJar(_url));
        // Set connection retry count
        builder.setRetryHandler(new StandardHttpRequestRetryHandler(CONNECT_RETRY_COUNT, true));
        builder.setUserAgent(VersionManager.getFullVersion());
        builder.disableContentCompression();

        _requester = builder.build();
    }

    /**
     * Performs a HTTP/HTTPS Request talking to a servlet.
     *
     * @throws IOException When the client communication fails somehow
     */
    void executePostRequest() throws IOException {
        if(_requester == null) {
            throw new IOException("Connection is closed");
        }

        HttpResponse response = null;
        try {
            // Send buffered data
            final ByteBuffer requestData = _buffer.getWriteBuffer().compactAndClear();
            final ByteArrayEntity postData = new ByteArrayEntity(ByteBufferUtil.toArray(requestData), CONTENT_TYPE);
            response = _requester.execute(Request.Post(_url).body(postData));
            checkHttpState(response);
            final byte[] responseData = response.contentToBytes();

            // An empty reply adds nothing to the read buffer.
            if(responseData.length > 0) {
                _buffer.getReadBuffer().add(ByteBuffer.wrap(responseData));
            }
        } finally {
            // Closes the response on every path, including a failed status check.
            IoUtil.safeClose(response);
        }
    }

    /**
     * Checks for correct HTTP state.
     *
     * @param  response HTTP response.
     * @throws IOException Thrown if the remote respond with a bad HTTP status code.
     */
    static void checkHttpState(final HttpResponse response) throws IOException {
        if(!response.isStatusOk()) {
            // Must read error message on failure
            final StringBuilder message = new StringBuilder();
            message.append("Unexpected HTTP state: (").append(response.getStatusCode()).append(')');
            message.append(response.getReasonPhrase());
            message.append(" - ").append(response.getUri());

            // The error body is read as ASCII and attached to the exception message.
            final String content = response.contentToString("ASCII");
            if(!content.isEmpty()) {
                message.append('\n').append(content.trim());
            }

            IoUtil.safeClose(response);
            throw new IOException(message.toString());
        }
    }
}
