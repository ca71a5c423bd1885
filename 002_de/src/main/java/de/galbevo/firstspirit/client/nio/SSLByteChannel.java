/*
 * Layers TLS over a ByteChannel. Writes encrypt the caller's bytes through the SSLEngine into the
 * _outNet queue and flush it to the channel. Reads pull ciphertext into _inNet, unwrap it into
 * _inApp and copy it out. updateState stores the last handshake status, and doHandshake acts on it
 * with one step after each wrap or unwrap, so callers keep calling read or write, guided by
 * needsToRead, needsToWrite and isHandshaking, until the handshake ends. End of stream closes the
 * channel, and an engine CLOSED result is raised from updateState as ClosedChannelException.
 */
package de.galbevo.firstspirit.client.nio;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.nio.ByteBufferUtil;
import de.galbevo.firstspirit.server.io.GatheringBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLSession;

public class SSLByteChannel implements ByteChannel {

    private static final Class<?> LOGGER = SSLByteChannel.class;

    private final SSLEngine _engine;
    private final ByteChannel _channel;
    private final int _packetBufferSize;
    /**
     * Fixed-size buffers kept in write mode between calls, so position equals the bytes held;
     * hasRemainingRead relies on this.
     */
    private final ByteBuffer _inNet;
    private final ByteBuffer _inApp;
    private final GatheringBuffer _outNet;

    private boolean _closed;
    /**
     * _readState is the status of the last unwrap; _handshakeState comes from the most recent wrap
     * or unwrap of any kind.
     */
    private SSLEngineResult.Status _readState;
    private SSLEngineResult.HandshakeStatus _handshakeState;

    public SSLByteChannel(final SSLEngine engine, final ByteChannel channel) {
        _engine = engine;
        _channel = channel;
        final SSLSession session = _engine.getSession();
        final int applicationBufferSize = session.getApplicationBufferSize();
        _packetBufferSize = session.getPacketBufferSize();
        _inNet = ByteBuffer.allocate(_packetBufferSize);
        _inApp = ByteBuffer.allocate(applicationBufferSize);
        _outNet = new GatheringBuffer();
    }

    @Override
    public int read(final ByteBuffer buffer) throws IOException {
        // Once closed, returns -1 as end of stream instead of throwing.
        if (_closed) {
            return -1;
        }
        // Does one channel read and one unwrap per call, so it can return 0 during a handshake or
        // while a record is still incomplete.
        unwrap();
        _inApp.flip();
        final int num = ByteBufferUtil.put(_inApp, buffer);
        // compact moves leftover bytes to the front and restores write mode for the next unwrap.
        if (_inApp.hasRemaining()) {
            _inApp.compact();
        } else {
            _inApp.clear();
        }
        return num;
    }

    public int read(final GatheringBuffer buffer) throws IOException {
        // Sized to the full application buffer so a completely filled _inApp fits in one call.
        final ByteBuffer readBuffer = ByteBuffer.allocate(getReadBufferSize());
        final int num = read(readBuffer);
        if (num > 0) {
            readBuffer.flip();
            buffer.add(readBuffer);
        }
        return num;
    }

    public int getReadBufferSize() {
        return _inApp.capacity();
    }

    public boolean hasRemainingRead() {
        // False after an underflow even with bytes buffered, since only a fresh channel read can
        // complete the record.
        return (_inApp.position() > 0 || _inNet.position() > 0) &&
            SSLEngineResult.Status.BUFFER_UNDERFLOW != _readState;
    }

    public boolean needsToRead() {
        // NEED_TASK counts as needing both a read and a write, so either call resumes the
        // handshake.
        return SSLEngineResult.HandshakeStatus.NEED_UNWRAP == _handshakeState ||
            SSLEngineResult.HandshakeStatus.NEED_TASK == _handshakeState;
    }

    @Override
    public int write(final ByteBuffer buffer) throws IOException {
        if (_closed) {
            return -1;
        }

        int remaining = buffer.remaining();
        // The do-while wraps at least once even for an empty buffer, so write can push a handshake
        // forward; it stops as soon as a handshake is in progress.
        do {
            wrap(buffer);
        } while (buffer.hasRemaining() && !isHandshaking());

        // Whatever the flush leaves queued is reported by hasRemainingWrite.
        _outNet.write(_channel);
        return remaining - buffer.remaining();
    }

    public boolean hasRemainingWrite() {
        return _outNet.hasRemaining();
    }

    public boolean needsToWrite() {
        return SSLEngineResult.HandshakeStatus.NEED_WRAP == _handshakeState ||
            SSLEngineResult.HandshakeStatus.NEED_TASK == _handshakeState;
    }

    public boolean isHandshaking() {
        return SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING != _handshakeState &&
            SSLEngineResult.HandshakeStatus.FINISHED != _handshakeState;
    }

    @Override
    public boolean isOpen() {
        return !_closed;
    }

    @Override
    public void close() throws IOException {
        close(true);
    }

    /**
     * Reads from the channel and unwraps incoming data into the _inApp buffer.
     */
    void unwrap() throws IOException {
        final int num = _channel.read(_inNet);
        if (num == -1) {
            close(true);
            return;
        }
        // Flip for the engine, then compact or clear back to write mode, keeping any incomplete
        // record for the next read.
        _inNet.flip();
        _readState = updateState(_engine.unwrap(_inNet, _inApp), "unwrap");
        if (_inNet.hasRemaining()) {
            _inNet.compact();
        } else {
            _inNet.clear();
        }
        if (SSLEngineResult.Status.CLOSED == _readState) {
            close(true);
            return;
        }
        if (isHandshaking()) {
            doHandshake();
        }
    }

    void wrap(final ByteBuffer buffer) throws IOException {
        final ByteBuffer outNet = ByteBuffer.allocate(_packetBufferSize);
        final SSLEngineResult.Status state = updateState(_engine.wrap(buffer, outNet), "wrap");
        switch (state) {
            case OK:
                outNet.flip();
                _outNet.add(outNet);
                break;
            case CLOSED:
                close(false);
                return;
        }

        if (isHandshaking()) {
            doHandshake();
        }
    }

    SSLEngineResult.Status updateState(final SSLEngineResult result, final String traceMessage) throws IOException {
        // The handshake status is recorded before the CLOSED check, so it stays current even when
        // the call throws.
        _handshakeState = result.getHandshakeStatus();
        if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace((_engine.getUseClientMode() ? "Client " : "Server ") + traceMessage +
                    ", state=" + result.getStatus() +
                    " handshake=" + _handshakeState +
                    " consumed=" + result.bytesConsumed() +
                    " produced=" + result.bytesProduced(),
                LOGGER);
        }
        if (SSLEngineResult.Status.CLOSED == result.getStatus()) {
            throw new ClosedChannelException();
        }
        return result.getStatus();
    }

    void doHandshake() throws IOException {
        switch (_handshakeState) {
            case NEED_TASK:
                Runnable task;
                while ((task = _engine.getDelegatedTask()) != null) {
                    task.run();
                }
                break;
            case NEED_WRAP:
                // A record already queued is flushed first instead of producing another, so a
                // partial write finishes before the next handshake message.
                if (!_outNet.hasRemaining()) {
                    final ByteBuffer buffer = ByteBuffer.allocate(_packetBufferSize);
                    updateState(_engine.wrap(ByteBufferUtil.EMPTY_BYTE_BUFFER, buffer), "needWrap");
                    buffer.flip();
                    _outNet.add(buffer);
                }
                _outNet.write(_channel);
                break;
            case NEED_UNWRAP:
                _channel.read(_inNet);
                _inNet.flip();
                // Handshake records yield no application bytes, so a zero-length destination is
                // passed.
                _readState = updateState(_engine.unwrap(_inNet, ByteBufferUtil.EMPTY_BYTE_BUFFER), "needUnwrap");
                ByteBufferUtil.compact(_inNet);
                break;
        }
    }

    /**
     * Queued data is flushed first. close_notify is wrapped and sent only when requested, and the
     * finally block closes the channel and sets the flag even if sending throws.
     */
    void close(final boolean sendCloseNotify) throws IOException {
        if (!_closed) {
            try {
                _engine.closeOutbound();
                _outNet.write(_channel);
                if (sendCloseNotify) {
                    final ByteBuffer buffer = ByteBuffer.allocate(_packetBufferSize);
                    _engine.wrap(ByteBufferUtil.EMPTY_BYTE_BUFFER, buffer);
                    buffer.flip();
                    _outNet.add(buffer);
                    _outNet.write(_channel);
                }
            } finally {
                IoUtil.safeClose(_channel);
                _closed = true;
            }
        }
    }

}
