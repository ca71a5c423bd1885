/*
 * Exposes the byte array behind a stream, together with the offset and length of its valid bytes,
 * and ways to copy, wrap or write that range.
 */
package de.galbevo.common.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Base interface for byte array based streams.
 *
 * @hide
 */
public interface ByteArrayBuffer {

  byte[] getBuffer();

  int getOffset();

  int getLength();

  byte[] toByteArray();

  ByteBuffer toByteBuffer();

  void writeTo(OutputStream outputStream) throws IOException;

  void copyTo(byte[] bytes, int offset);
}
