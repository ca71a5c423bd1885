package de.galbevo.firstspirit.server.io;

import de.galbevo.firstspirit.io.IOUtil;

import java.nio.ByteBuffer;

/**
 * Message header for each message. A header consists of 6 bytes (message type, priority and compression,
 * big-endian body length) and is followed by the Varint encoded message ids, see
 * {@link de.galbevo.firstspirit.server.io.FSMessageIds}, and the body data.
 */
public class FSMessageHeader {

    /**
     * header length in bytes (length is constant)
     */
    public static final int LENGTH = 1 + 1 + 4;

    /**
     * Wire layout: byte 0 is the type, byte 1 holds the priority in its low 4 bits and the
     * compression in its high 4 bits, and bytes 2 to 5 hold the body length in big-endian order.
     */
    private final byte _priority;
    private final byte _messageType;
    private byte _compression;
    private int _bodyLength;

    public FSMessageHeader(final byte priority, final byte type, final byte compression) {
        _priority = priority;
        _messageType = type;
        _compression = compression;

        // -1 means the length is unknown until write() is called.
        _bodyLength = -1;
    }

    public FSMessageHeader(final ByteBuffer buffer) {
        _messageType = buffer.get();
        byte propertyByte = buffer.get();
        _priority = (byte) (propertyByte & 0xF);
        _compression = (byte) ((propertyByte >>> 4) & 0xFF);

        _bodyLength = IOUtil.readInt(buffer);
    }

    /**
     * @return request priority for prioritized executions
     */
    public byte getPriority() {
        return _priority;
    }

    /**
     * @return message type
     */
    public byte getMessageType() {
        return _messageType;
    }

    /**
     * @return compression mode of message body (bytes)
     */
    public byte getCompression() {
        return _compression;
    }

    public void setCompression(final byte compression) {
            _compression = compression;
    }

    /**
     * @return body length
     */
    public int getBodyLength() {
        return _bodyLength;
    }

    public void write(final byte[] bytes, final int bodyLength) {
        _bodyLength = bodyLength;

        bytes[0] = _messageType;
        // For example, priority 2 with DEFLATE (1) gives the byte 0x12.
        bytes[1] = (byte) (_priority & FSProtocol.MASK_PRIORITY);
        bytes[1] |= _compression << 4;

        // For example, a length of 300 is written as 00 00 01 2C.
        bytes[2] = (byte) ((_bodyLength >>> 24) & 0xFF);
        bytes[3] = (byte) ((_bodyLength >>> 16) & 0xFF);
        bytes[4] = (byte) ((_bodyLength >>> 8) & 0xFF);
        bytes[5] = (byte) ((_bodyLength) & 0xFF);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                    "type=" + _messageType +
                    ",priority=" + _priority +
                    ",compression=" + _compression +
                    ",bodyLength=" + _bodyLength +
               '}';
    }
}
