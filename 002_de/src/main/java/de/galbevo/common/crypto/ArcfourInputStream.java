package de.galbevo.common.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream decrypting what an {@link ArcfourOutputStream} with the same key wrote.
 */
public class ArcfourInputStream extends FilterInputStream {
  private final Arcfour streamCipher;

  public ArcfourInputStream(final byte[] keyBytes, final InputStream inputStream) {
    super(inputStream);

    streamCipher = new Arcfour(keyBytes);
    // discard the first 256 bytes, as the writing side does
    for (int counter = 0; counter < 256; counter ++) {
      // Keeps the key stream in step with the writer; skipping this or discarding another count
      // decrypts to garbage.
      streamCipher.decrypt((byte)0);
    }
  }

  @Override
  public int read() throws IOException {
    final int b = in.read();
    // The decrypted byte is masked to 0..255 so it cannot be confused with -1 for end of stream.
    return b == -1 ? -1 : streamCipher.decrypt((byte) b) & 0xff;
  }

  @Override
  public int read(final byte[] b, final int off, final int len) throws IOException {
    // At end of stream read is -1 and the loop below runs zero times.
    final int read = in.read(b, off, len);
    for (int i = off; i < off + read; i++) {
      b[i] = streamCipher.decrypt(b[i]);
    }
    return read;
  }

  @Override
  public long skip(final long n) throws IOException {
    long skipped = 0;
    // Goes through read() so every skipped byte still advances the key stream; skipping in the
    // underlying stream would put decryption out of step.
    while (skipped < n && read() != -1) {
      skipped++;
    }
    return skipped;
  }

  @Override
  public boolean markSupported() {
    // mark/reset would replay bytes the cipher has already consumed.
    return false;
  }
}
