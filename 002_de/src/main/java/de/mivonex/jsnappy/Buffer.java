package de.mivonex.jsnappy;

import java.util.Arrays;

/**
 * Growable byte array with a used length.
 */
public class Buffer {

    private byte[] data;
    private int length;

    public Buffer(int capacity) {
        data = new byte[Math.max(16, capacity)];
    }

    Buffer(byte[] content) {
        data = content;
        length = content.length;
    }

    /** Makes room for at least the given number of bytes (keeping the content). */
    public void ensureCapacity(int capacity) {
        if (data.length < capacity) {
            data = Arrays.copyOf(data, capacity);
        }
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /** A copy of the used bytes. */
    public byte[] toByteArray() {
        return Arrays.copyOf(data, length);
    }
}
