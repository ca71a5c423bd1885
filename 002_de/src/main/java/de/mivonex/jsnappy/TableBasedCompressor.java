/*
 * Compresses a byte range into a length-prefixed stream of literal and copy elements, writing into
 * a reusable Buffer. The uncompressed length goes first as a base-128 varint. Then a hash table,
 * keyed by the four bytes at each position and holding the latest position seen for that key,
 * feeds search, which proposes a back-reference for the current position. Before each copy, the
 * bytes pending since anchor are flushed as a literal, and whatever remains after the scan becomes
 * a final literal. The buffer's length is then set to the bytes written.
 */
package de.mivonex.jsnappy;

import java.util.Arrays;

class TableBasedCompressor {

    public static final int DEFAULT_MAX_OFFSET = 64 * 1024;

    /**
     * Output always starts at index 0 of the buffer's data, whatever start is, and the same buffer
     * object is returned.
     */
    static Buffer compress(byte[] input, int start, int length, Buffer buffer) {
        if (buffer == null) {
            // Reserves 20% above the input length for the literal headers and the copy tags, plus
            // 10 bytes for a five-byte varint and a five-byte literal header, e.g. 1000 input bytes
            // get 1210.
            buffer = new Buffer(length * 6 / 5 + 10);
        } else {
            buffer.ensureCapacity(length * 6 / 5 + 10);
        }

        byte[] data = buffer.getData();
        int outPos = 0;

        // anchor is the first input byte not yet emitted, either as a literal or as part of a
        // copy.
        int anchor = start;

        // uncompressed length as varint
        if (length == 0) {
            // The varint loop below writes nothing for zero, so an empty input needs this single
            // zero byte.
            data[outPos++] = 0;
        }
        // Low seven bits go first, with the high bit set while more bits follow, e.g. 300 becomes
        // 0xAC 0x02.
        for (int n = length; n > 0; n >>= 7) {
            if (n >= 0x80) {
                data[outPos++] = (byte) ((n & 0x7f) | 0x80);
            } else {
                data[outPos++] = (byte) n;
            }
        }

        // Slots hold input positions, with -1 meaning empty; a key picks its slot by its value
        // modulo the table size, so colliding keys overwrite each other and search must compare
        // the bytes.
        int[] table = new int[length / 5];
        Arrays.fill(table, -1);

        // Seeds the first four positions, which the main loop never reaches because it starts at
        // start + 4.
        for (int pos = start; pos + 4 < length && pos < start + 4; pos++) {
            table[toInt(input, pos) % table.length] = pos;
        }

        // Each position is searched before it is recorded, so a candidate is always an earlier
        // position.
        for (int pos = start + 4; pos < start + length; pos++) {
            Hit match = search(input, pos, length, table);

            if (pos + 4 < start + length) {
                table[toInt(input, pos) % table.length] = pos;
            }

            if (match != null) {

                // The literal header stores the length minus one: below 60 it sits in the upper
                // six bits of a tag-00 byte; values 60 to 63 say that 1 to 4 little-endian length
                // bytes follow, e.g. 100 bytes gives 0xF0 0x63.
                if (anchor < pos) {
                    int literalLen = (pos - anchor) - 1;

                    if (literalLen < 60) {
                        data[outPos++] = (byte) (literalLen << 2);
                    } else if (literalLen < 0x100) {
                        data[outPos++] = (byte) (60 << 2);
                        data[outPos++] = (byte) literalLen;
                    } else if (literalLen < 0x10000) {
                        data[outPos++] = (byte) (61 << 2);
                        data[outPos++] = (byte) literalLen;
                        data[outPos++] = (byte) (literalLen >> 8);
                    } else if (literalLen < 0x1000000) {
                        data[outPos++] = (byte) (62 << 2);
                        data[outPos++] = (byte) literalLen;
                        data[outPos++] = (byte) (literalLen >> 8);
                        data[outPos++] = (byte) (literalLen >> 16);
                    } else {
                        data[outPos++] = (byte) (63 << 2);
                        data[outPos++] = (byte) literalLen;
                        data[outPos++] = (byte) (literalLen >> 8);
                        data[outPos++] = (byte) (literalLen >> 16);
                        data[outPos++] = (byte) (literalLen >> 24);
                    }

                    System.arraycopy(input, anchor, data, outPos, pos - anchor);
                    outPos += pos - anchor;
                    anchor = pos;
                }

                // The short form covers lengths 4 to 11 with offsets below 2048: bits 2-4 hold
                // length minus 4, bits 5-7 hold offset bits 8-10, and the next byte holds the low
                // offset byte. For length 7 and offset 1000 this gives 0x6D 0xE8.
                if (match.length <= 11 && match.offset < 2048) {
                    data[outPos] = 0x01; // tag 01
                    data[outPos] |= (match.length - 4) << 2;
                    data[outPos++] |= (match.offset >> 3) & 0xe0;
                    data[outPos++] = (byte) (match.offset & 0xff);
                } else if (match.offset < 0x10000) {
                    data[outPos] = 0x02; // tag 10
                    data[outPos++] |= (match.length - 1) << 2;
                    data[outPos++] = (byte) (match.offset);
                    data[outPos++] = (byte) (match.offset >> 8);
                } else {
                    data[outPos] = 0x03; // tag 11
                    data[outPos++] |= (match.length - 1) << 2;
                    data[outPos++] = (byte) (match.offset);
                    data[outPos++] = (byte) (match.offset >> 8);
                    data[outPos++] = (byte) (match.offset >> 16);
                    data[outPos++] = (byte) (match.offset >> 24);
                }

                for (; pos < anchor; pos++) {
                    if (pos + 4 < input.length) {
                        table[toInt(input, pos) % table.length] = pos;
                    }
                }

                // The copied bytes count as emitted, so anchor moves past them.
                anchor = pos + match.length;

                // Records each position inside the copy but stops one short, so that the outer
                // loop's pos++ lands exactly on anchor.
                for (; pos < anchor - 1; pos++) {
                    if (pos + 4 < input.length) {
                        table[toInt(input, pos) % table.length] = pos;
                    }
                }

            } else if (pos + 4 < length) {
                table[toInt(input, pos) % table.length] = pos;
            }
        }

        // Any bytes left after the last copy go out as a final literal with the same header
        // layout.
        if (anchor < start + length) {
            int literalLen = ((start + length) - anchor) - 1;

            if (literalLen < 60) {
                data[outPos++] = (byte) (literalLen << 2);
            } else if (literalLen < 0x100) {
                data[outPos++] = (byte) (60 << 2);
                data[outPos++] = (byte) literalLen;
            } else if (literalLen < 0x10000) {
                data[outPos++] = (byte) (61 << 2);
                data[outPos++] = (byte) literalLen;
                data[outPos++] = (byte) (literalLen >> 8);
            } else if (literalLen < 0x1000000) {
                data[outPos++] = (byte) (62 << 2);
                data[outPos++] = (byte) literalLen;
                data[outPos++] = (byte) (literalLen >> 8);
                data[outPos++] = (byte) (literalLen >> 16);
            } else {
                data[outPos++] = (byte) (63 << 2);
                data[outPos++] = (byte) literalLen;
                data[outPos++] = (byte) (literalLen >> 8);
                data[outPos++] = (byte) (literalLen >> 16);
                data[outPos++] = (byte) (literalLen >> 24);
            }

            System.arraycopy(input, anchor, data, outPos, (start + length) - anchor);
            outPos += (start + length) - anchor;
        }

        buffer.setLength(outPos);
        return buffer;
    }

    /**
     * Returns null when fewer than five bytes remain, which keeps the reads of pos + 1 to pos + 3
     * in bounds. A run of five equal bytes, counting the one before pos, becomes a copy with
     * offset 1 that repeats the previous byte. Otherwise the table candidate is verified byte by
     * byte.
     */
    private static Hit search(byte[] input, int pos, int limit, int[] table) {
        if (pos + 4 >= limit) {
            return null;
        }

        // run of identical bytes: copy with offset 1
        if (pos > 0 && input[pos] == input[pos - 1] && input[pos] == input[pos + 1] &&
                input[pos] == input[pos + 2] && input[pos] == input[pos + 3]) {
            int run = 0;
            // The run is counted from pos and capped at 64 bytes.
            for (int k = pos; run < 64 && k < limit && input[pos] == input[k]; k++) {
                run++;
            }
            return new Hit(1, run);
        }

        int candidate = table[toInt(input, pos) % table.length];

        if (candidate < 0) {
            return null;
        }

        int offset = pos - candidate;

        // Candidates fewer than four bytes back are rejected.
        if (offset < 4) {
            return null;
        }

        int matchLen = 0;
        int src = candidate;
        int cur = pos;
        // src < pos keeps the source from running into the bytes being encoded, so a match is
        // never longer than its offset; it also stops at 64 bytes or at the first differing byte.
        while (cur < limit && input[src] == input[cur] && src < pos && matchLen < 64) {
            matchLen++;
            src++;
            cur++;
        }
        return matchLen >= 4 ? new Hit(offset, matchLen) : null;
    }

    /**
     * Reads four bytes big-endian and clears the sign bit, so the modulo used for slot indexes is
     * never negative.
     */
    private static int toInt(byte[] input, int pos) {
        return (((input[pos] & 0xff) << 24) |
                ((input[pos + 1] & 0xff) << 16) |
                ((input[pos + 2] & 0xff) << 8) |
                (input[pos + 3] & 0xff)) & 0x7fffffff;
    }

    /**
     * offset is the backward distance to the source bytes and length is the number of bytes to
     * copy.
     */
    private static class Hit {
        int offset;
        int length;

        Hit(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }
    }
}
