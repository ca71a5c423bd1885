package de.galbevo.firstspirit.nio;

import de.galbevo.common.crypto.Arcfour;
import de.galbevo.firstspirit.server.io.GatheringBuffer;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.nio.ByteBuffer;

/**
 * Channel IO, which encrypts all transferred data via {@link Arcfour} streams. The Arcfour keys are derived
 * from a Diffie-Hellman handshake, which is implemented by subclasses.
 */
public abstract class AbstractDhArc4ChannelIO extends ChannelIO
{
    /**
     * Byte sent by the client to start the handshake.
     */
    public static final byte MAGIC_BYTE = 0x42;

    /**
     * Classes the handshake messages consist of: the Diffie-Hellman numbers and the nonce byte array.
     */
    public static final ObjectInputFilter HANDSHAKE_FILTER = ObjectInputFilter.Config.createFilter("java.math.BigInteger;java.lang.Number;!*");

    protected static final int BUFFER_SIZE = 16 * 1024;

    protected final GatheringBuffer _writeBuffer = new GatheringBuffer();
    protected Arcfour _readRc4;
    protected Arcfour _writeRc4;
    protected ByteBuffer _readBuffer;

    protected AbstractDhArc4ChannelIO(final IOContext context) {
        super(context);
    }

    @Override
    public int read(final ByteBuffer dst) throws IOException {
        if (isHandshaking()) {
            doHandshakeRead();
            return 0;
        }
        ByteBufferUtil.compact(this._readBuffer);
        if (this._readBuffer.remaining() > dst.remaining()) {
            this._readBuffer.limit(this._readBuffer.position() + dst.remaining());
        }
        int num = getChannel().read(this._readBuffer);
        if (num == -1) {
            // EOF
            close();
            return -1;
        }
        this._readBuffer.flip();
        num = 0;
        while (this._readBuffer.hasRemaining() && dst.hasRemaining()) {
            dst.put(this._readRc4.decrypt(this._readBuffer.get()));
            num++;
        }
        return num;
    }

    @Override
    public int write(final ByteBuffer src) throws IOException {
        if (isHandshaking()) {
            doHandshakeWrite();
            return 0;
        }
        int written = 0;
        // check need for fill the write buffer
        if (!this._writeBuffer.hasRemaining() && src.hasRemaining()) {
            written = src.remaining();
            // add new buffer to write queue
            while (src.hasRemaining()) {
                final ByteBuffer outNet = ByteBuffer.allocate(BUFFER_SIZE);
                while (src.hasRemaining() && outNet.hasRemaining()) {
                    outNet.put(this._writeRc4.encrypt(src.get()));
                }
                outNet.flip();
                this._writeBuffer.add(outNet);
            }
        }
        // start writing
        final long num = this._writeBuffer.write(getChannel());
        if (num == -1) {
            // EOF
            close();
            return -1;
        }
        // Report how many bytes we had pulled out from the source, not how many bytes we had written
        return written;
    }

    @Override
    public boolean hasRemainingRead() {
        return (this._readBuffer != null && this._readBuffer.hasRemaining()) || handshakeNeedsRead();
    }

    @Override
    public boolean hasRemainingWrite() {
        // writeBuffer is empty, but we still need to write handshake
        return this._writeBuffer.hasRemaining() || handshakeNeedsWrite();
    }

    @Override
    public boolean isWritable() {
        return !handshakeNeedsRead();
    }

    /**
     * @return true, as long as the key exchange handshake is not finished
     */
    protected abstract boolean isHandshaking();

    /**
     * @return true, if the handshake needs to read data from the remote side
     */
    protected abstract boolean handshakeNeedsRead();

    /**
     * @return true, if the handshake needs to write data to the remote side
     */
    protected abstract boolean handshakeNeedsWrite();

    protected abstract void doHandshakeRead() throws IOException;

    protected abstract void doHandshakeWrite() throws IOException;
}
