/*
 * Carries TLS over request/response HTTP exchanges. Outgoing application bytes are encrypted by
 * the SSLEngine into the _outNet queue. Each callServer round trip sends everything queued there
 * through the HTTP client and appends the returned bytes to _inNet. Reads decrypt _inNet into
 * _inApp and then copy _inApp into the caller's buffer. Handshake steps run inline from wrap and
 * unwrap, so an engine handshake request can cause extra round trips before any application data
 * moves. The three gathering buffers and the underflow flag are state shared by all these paths.
 */
package de.galbevo.firstspirit.client.nio;

import de.galbevo.firstspirit.nio.ByteBufferUtil;
import de.galbevo.firstspirit.server.io.GatheringBuffer;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLSession;

public class HttpSSLServerChannel implements ServerChannel {

    /**
     * Zero-length source or destination for handshake and close_notify wraps and unwraps, where
     * the engine only produces or consumes protocol records.
     */
    private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

    private final SSLEngine _engine;
    private final FSHttpClient _httpClient;
    /**
     * Both sizes are read once from the session; every wrap allocates a packet-sized buffer and
     * every unwrap an application-sized one.
     */
    private final int _applicationBufferSize;
    private final int _packetBufferSize;
    /**
     * _inNet holds encrypted bytes from the server, _outNet holds encrypted records waiting for
     * the next callServer, and _inApp holds decrypted bytes not yet handed to a reader.
     */
    private final GatheringBuffer _inNet;
    private final GatheringBuffer _outNet;
    private final GatheringBuffer _inApp;

    private boolean _shutdown = false;
    private boolean _closed = false;
    /**
     * Set when fillInputBuffers underflows on both attempts, meaning _inNet holds only part of a
     * record; read then asks the server for more even though _inNet is not empty.
     */
    private boolean _inputBufferUnderflow = false;

    public HttpSSLServerChannel(final SSLEngine engine, final FSHttpClient httpClient) {
        _engine = engine;
        _httpClient = httpClient;
        final SSLSession session = engine.getSession();
        _applicationBufferSize = session.getApplicationBufferSize();
        _packetBufferSize = session.getPacketBufferSize();
        _inNet = new GatheringBuffer();
        _outNet = new GatheringBuffer();
        _inApp = new GatheringBuffer();
    }

    @Override
    public int write(final ByteBuffer src) throws IOException {
        // Wraps until the source is drained or a CLOSED result has closed the channel. The flush
        // then passes a response length of 0, yet any bytes the server returns are still kept in
        // _inNet.
        int remaining = src.remaining();
        while (src.hasRemaining() && !_closed) {
            wrap(src);
        }
        callServer(0);
        return remaining - src.remaining();
    }

    @Override
    public int read(final ByteBuffer dst) throws IOException {
        // Goes to the server only when no decrypted bytes are waiting and the network buffer is
        // empty or holds an incomplete record; otherwise buffered data is served first.
        if ((_inNet.isEmpty() || _inputBufferUnderflow) && _inApp.isEmpty()) {
            callServer(getServerResponseLength(dst));
        }
        fillInputBuffers(true);
        return transferInputBuffers(dst);
    }

    @Override
    public int[] writeAndRead(final ByteBuffer src, final ByteBuffer dst) throws IOException {
        final int[] result = new int[2];
        int srcRemaining = src.remaining();
        while (src.hasRemaining() && !_closed) {
            wrap(src);
        }
        // A single round trip sends the wrapped request and asks for a reply sized by
        // getServerResponseLength.
        callServer(getServerResponseLength(dst));
        result[0] = srcRemaining - src.remaining();
        fillInputBuffers(true);
        result[1] = transferInputBuffers(dst);
        return result;
    }

    @Override
    public boolean hasRemainingRead() {
        return _inApp.hasRemaining();
    }

    private void fillInputBuffers(boolean recurse) throws IOException {
        try {
            // Unwraps record after record until every merged network byte is consumed; an
            // incomplete trailing record makes unwrap throw BufferUnderflowException, which ends
            // the loop.
            ByteBuffer inNet = _inNet.compact();
            do {
                unwrap(inNet);
            } while (inNet.hasRemaining());
            _inputBufferUnderflow = false;
            if (!inNet.hasRemaining()) {
                _inNet.clear();
            }
        } catch (BufferUnderflowException e) {
            // The first underflow retries the whole pass once with recurse false; a second
            // underflow only sets the flag.
            if (recurse) {
                fillInputBuffers(false);
            } else {
                _inputBufferUnderflow = true;
            }
        }
    }

    private int transferInputBuffers(final ByteBuffer dst) {
        final ByteBuffer inApp = _inApp.compact();
        // Bytes that do not fit in dst stay for later reads; the buffer is cleared only once fully
        // copied.
        final int num = ByteBufferUtil.put(inApp, dst);
        if (!inApp.hasRemaining()) {
            _inApp.clear();
        }
        return num;
    }

    private void wrap(final ByteBuffer buffer) throws IOException {
        ByteBuffer outNet = ByteBuffer.allocate(_packetBufferSize);
        final SSLEngineResult result = _engine.wrap(buffer, outNet);

        switch (result.getStatus()) {
            case OK:
                outNet.flip();
                _outNet.add(outNet);
                break;
            // Closes both the TLS side and the HTTP client and skips the handshake check.
            case CLOSED:
                close();
                _httpClient.close();
                return;
        }

        // Handshake work is completed first and the same source is then wrapped again, because a
        // wrap during a handshake may consume no application bytes.
        if (needHandshake(result)) {
            doHandshake(result);
            wrap(buffer);
        }
    }

    private void unwrap(final ByteBuffer buffer) throws IOException {
        final ByteBuffer inApp = ByteBuffer.allocate(_applicationBufferSize);
        final SSLEngineResult result = _engine.unwrap(buffer, inApp);
        switch (result.getStatus()) {
            case OK:
                inApp.flip();
                _inApp.add(inApp);
                break;
            case CLOSED:
                close();
                _httpClient.close();
                return;
            // Reports an incomplete record to fillInputBuffers by exception rather than by status.
            case BUFFER_UNDERFLOW:
                throw new BufferUnderflowException();
        }

        if (needHandshake(result)) {
            doHandshake(result);
            unwrap(buffer);
        }
    }

    private boolean needHandshake(final SSLEngineResult result) {
        return result.getStatus() != SSLEngineResult.Status.CLOSED &&
                result.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.FINISHED &&
                result.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;

    }

    private void doHandshake(SSLEngineResult result) throws IOException {
        final ByteBuffer inApp = ByteBuffer.allocate(_applicationBufferSize);
        // Fifteen-second wall-clock limit for the whole handshake loop, after which an IOException
        // ends it.
        long timeout = System.currentTimeMillis() + 15000;
        while (needHandshake(result)) {
            if (System.currentTimeMillis() > timeout) {
                throw new IOException("SSL handshake timeout!");
            }
            switch (result.getHandshakeStatus()) {
                case NEED_TASK:
                    Runnable task;
                    while ((task = _engine.getDelegatedTask()) != null) {
                        task.run();
                    }
                    // after running the delegated tasks a wrap follows
                case NEED_WRAP:
                    // Handshake records are only queued here; they leave with the next callServer,
                    // which NEED_UNWRAP triggers on underflow.
                    ByteBuffer outNet = ByteBuffer.allocate(_packetBufferSize);
                    result = _engine.wrap(EMPTY_BUFFER, outNet);
                    outNet.flip();
                    _outNet.add(outNet);
                    break;
                case NEED_UNWRAP:
                    // Asks the server for at least one byte whenever the engine needs more data
                    // than is buffered locally.
                    if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                        callServer(1);
                    }
                    // With nothing buffered the engine gets an empty source; an underflow there
                    // makes the next pass call the server.
                    if (_inNet.isEmpty()) {
                        result = _engine.unwrap(EMPTY_BUFFER, inApp);
                    } else {
                        final ByteBuffer inNet = _inNet.compact();
                        result = _engine.unwrap(inNet, inApp);
                        if (!inNet.hasRemaining()) {
                            _inNet.clear();
                        }
                    }
                    break;
            }
        }
    }

    public boolean isOpen() {
        return !_closed;
    }

    @Override
    public void close() throws IOException {
        // _shutdown blocks re-entry while the close_notify is being sent, and _closed makes later
        // calls no-ops.
        if (_closed || _shutdown) {
            return;
        }
        try {
            _shutdown = true;
            _engine.closeOutbound();
            ByteBuffer outNet = ByteBuffer.allocate(_packetBufferSize);
            _engine.wrap(EMPTY_BUFFER, outNet);
            outNet.flip();
            // Queued records are discarded so only the close_notify remains, and it is sent only
            // if the HTTP client is still open.
            _outNet.clear();
            _outNet.add(outNet);
            if (_httpClient.isOpen()) {
                callServer(0);
            }
        } finally {
            // Runs even if sending failed, so the channel always ends up closed.
            _closed = true;
            _shutdown = false;
        }
    }

    private void callServer(int serverResponseLength) throws IOException {
        ByteBuffer outNet = _outNet.compact();
        // The queue is cleared before the call so its records are not sent twice; an empty reply
        // adds nothing to _inNet.
        _outNet.clear();
        final byte[] result = _httpClient.execute(outNet, serverResponseLength);
        if (result.length > 0) {
            _inNet.add(ByteBuffer.wrap(result));
        }
    }

    /**
     * Example: with both buffers empty and 8192 bytes free in dst, 8192 is requested; if anything
     * is buffered, only 1 is requested.
     */
    private int getServerResponseLength(final ByteBuffer dst) {
        if (_inNet.isEmpty() && _inApp.isEmpty()) {
            return dst.remaining();
        }
        return 1;
    }
}
