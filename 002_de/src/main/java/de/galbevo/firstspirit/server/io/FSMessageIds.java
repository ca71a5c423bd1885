/*
 * Holds the channel id and request id of a message. Both are non-negative, and both are encoded as
 * unsigned Varints, channel first, when read from a ByteBuffer or written to a stream. Equality
 * and hash code use both ids. Sorting orders by channel, then by request.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.common.math.Varint;
import de.galbevo.common.util.HashCodeBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Encapsulation of message infos.
 *
 * Channel and request id are written as unsigned Varints to keep the typical message small.
 */
public class FSMessageIds implements Comparable<FSMessageIds> {

    private final long _channelId;
    private final long _requestId;

    public FSMessageIds(long channelId, long requestId) {
        // Negative ids are rejected here, before they could reach the unsigned encoding.
        if (channelId < 0L)  throw new IllegalArgumentException("Negative channel id"); else _channelId = channelId;
        if (requestId < 0)  throw new IllegalArgumentException("Negative request id"); else _requestId = requestId;
    }

    /**
     * Reads the Varint encoded message ids from the given buffer.
     */
    public FSMessageIds(ByteBuffer buffer) {
        try {
            Varint.ByteBufferInput byteBufferInput = new Varint.ByteBufferInput(buffer);
            // Consumes bytes from the buffer's current position in write order, channel first; a
            // read error becomes IllegalStateException.
            _channelId = Varint.readUnsignedVarLong(byteBufferInput);
            _requestId = Varint.readUnsignedVarLong(byteBufferInput);
        } catch (IOException e) {
           throw new IllegalStateException("Error reading message ids - " + e, e);
        }
    }

    public long channel() {
        return _channelId;
    }

    public long request() {
        return _requestId;
    }

    /**
     * Writes the message ids with normal OutputStream
     */
    public void write(OutputStream stream) throws IOException {
        // Adapts OutputStream.write(int) to the Varint byte sink. Each byte carries 7 bits, so
        // channel 1 takes one byte and request 300 takes two.
        Varint.ByteOutput byteOutput = stream::write;
        Varint.writeUnsignedVarLong(_channelId, byteOutput);
        Varint.writeUnsignedVarLong(_requestId, byteOutput);
    }

    @Override
    public int hashCode() {
        // Folds the channel, then the request, into a seed of 17, matching equals, which compares
        // both ids.
        return HashCodeBuilder.hash(HashCodeBuilder.hash(17, _channelId), _requestId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof FSMessageIds) {
            FSMessageIds ids = (FSMessageIds) obj;
            return _channelId == ids.channel() && _requestId == ids.request();
        }
        return false;
    }

    @Override
    public int compareTo(FSMessageIds ids) {
        // prioritize channel vs request delta
        if (_channelId ==ids. _channelId) {
            return Long.compare(_requestId, ids._requestId);
        } else {
            return Long.compare(_channelId, ids._channelId);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{"+ "channel=" + _channelId +
                                                 ",request=" + _requestId +
               '}';
    }
}
