/*
 * Encrypts every byte written through it with an Arcfour keystream and hands the result to a
 * buffered wrapper of the given stream, so the keystream position always equals the number of
 * bytes written so far.
 */
package de.galbevo.common.crypto;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ArcfourOutputStream extends FilterOutputStream {
  private final Arcfour streamCipher;

  public ArcfourOutputStream(final byte[] keyBytes, final OutputStream outputStream) {
    super(bufferedStream(outputStream));

    streamCipher = new Arcfour(keyBytes);
    // discard the first 256 bytes
    for (int counter = 0; counter < 256; counter ++) {
      streamCipher.encrypt((byte)0);
    }
  }

  private static OutputStream bufferedStream(final OutputStream outputStream) {
    if (outputStream instanceof BufferedOutputStream) {
      return outputStream;
    }

    return new BufferedOutputStream(outputStream);
  }

  @Override
  public void write(final int b) throws IOException {
    out.write(streamCipher.encrypt((byte) b));
  }

  public void write(final byte b) throws IOException {
    out.write(streamCipher.encrypt(b));
  }

  @Override
  public void write(final byte[] b, final int off, final int len) throws IOException {
    final int end = len + off;
    // Each byte goes through write(byte), so it is encrypted exactly once, in order.
    for (int i = off; i < end; i++) {
      write(b[i]);
    }
  }

  @Override
  public void write(final byte[] b) throws IOException {
    write(b, 0, b.length);
  }
}
