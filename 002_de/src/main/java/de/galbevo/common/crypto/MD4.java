package de.galbevo.common.crypto;

import java.security.MessageDigest;

/**
 * The MD4 message digest (RFC 1320), which the JDK providers do not offer.
 */
public class MD4 extends MessageDigest implements Cloneable {

  private static final int BLOCK_LENGTH = 64;

  /**
   * Not final, because clone replaces it with a copy.
   */
  private int[] _state = new int[4];
  private final int[] _x = new int[16];
  private byte[] _buffer = new byte[BLOCK_LENGTH];
  private long _count;

  public MD4() {
    super("MD4");
    engineReset();
  }

  @Override
  protected void engineReset() {
    // The four initial words defined by MD4.
    _state[0] = 0x67452301;
    _state[1] = 0xefcdab89;
    _state[2] = 0x98badcfe;
    _state[3] = 0x10325476;
    _count = 0L;
    for (int i = 0; i < BLOCK_LENGTH; i++) {
      _buffer[i] = 0;
    }
  }

  @Override
  protected int engineGetDigestLength() {
    return 16;
  }

  @Override
  protected void engineUpdate(final byte b) {
    // Position within the current 64-byte block; a full block is hashed as soon as its last byte
    // arrives.
    final int i = (int) (_count % BLOCK_LENGTH);
    _count++;
    _buffer[i] = b;
    if (i == BLOCK_LENGTH - 1) {
      transform(_buffer, 0);
    }
  }

  @Override
  protected void engineUpdate(final byte[] input, final int offset, final int len) {
    for (int i = 0; i < len; i++) {
      engineUpdate(input[offset + i]);
    }
  }

  @Override
  protected byte[] engineDigest() {
    // Taken before padding, because the padding bytes go through engineUpdate and raise _count;
    // the shift wraps modulo 2^64 as the MD4 length field does.
    final long bitCount = _count << 3;
    final int bufferIndex = (int) (_count % BLOCK_LENGTH);
    // Pads to 56 mod 64 so that the 8 length bytes end a block: 3 bytes pending give 53 padding
    // bytes plus 8, 64 in all; 60 pending give 60 plus 8, ending a second block.
    final int padLength = bufferIndex < 56 ? 56 - bufferIndex : 120 - bufferIndex;
    final byte[] tail = new byte[padLength + 8];
    tail[0] = (byte) 0x80;
    for (int i = 0; i < 8; i++) {
      // Length written least significant byte first.
      tail[padLength + i] = (byte) (bitCount >>> (8 * i));
    }
    engineUpdate(tail, 0, tail.length);
    final byte[] result = new byte[16];
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        // Each state word is output least significant byte first.
        result[i * 4 + j] = (byte) (_state[i] >>> (8 * j));
      }
    }
    // Digesting leaves the digest ready for new input, as MessageDigest requires.
    engineReset();
    return result;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    final MD4 copy = (MD4) super.clone();
    // The arrays are copied so that the clone and the original hash on independently.
    copy._buffer = _buffer.clone();
    copy._state = _state.clone();
    return copy;
  }

  private void transform(final byte[] block, final int offset) {
    for (int i = 0; i < 16; i++) {
      // Reads each 4-byte group as a little-endian word.
      _x[i] = (block[offset + i * 4] & 0xff) | (block[offset + i * 4 + 1] & 0xff) << 8
          | (block[offset + i * 4 + 2] & 0xff) << 16 | (block[offset + i * 4 + 3] & 0xff) << 24;
    }
    int a = _state[0];
    int b = _state[1];
    int c = _state[2];
    int d = _state[3];

    final int[] s1 = {3, 7, 11, 19};
    for (int i = 0; i < 16; i++) {
      final int t = a + ((b & c) | (~b & d)) + _x[i];
      // Rotating the roles moves the next step onto the next word; after 16 steps (a multiple of
      // four) a..d are back in their roles and can be added to the state as they are.
      a = d; d = c; c = b;
      b = Integer.rotateLeft(t, s1[i % 4]);
    }
    final int[] s2 = {3, 5, 9, 13};
    for (int i = 0; i < 16; i++) {
      // Takes the words column-wise: i = 0..3 gives 0, 4, 8, 12; i = 4 gives 1.
      final int k = (i % 4) * 4 + i / 4;
      final int t = a + ((b & c) | (b & d) | (c & d)) + _x[k] + 0x5a827999;
      a = d; d = c; c = b;
      b = Integer.rotateLeft(t, s2[i % 4]);
    }
    final int[] s3 = {3, 9, 11, 15};
    final int[] order = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
    for (int i = 0; i < 16; i++) {
      final int t = a + (b ^ c ^ d) + _x[order[i]] + 0x6ed9eba1;
      a = d; d = c; c = b;
      b = Integer.rotateLeft(t, s3[i % 4]);
    }
    _state[0] += a;
    _state[1] += b;
    _state[2] += c;
    _state[3] += d;
  }
}
