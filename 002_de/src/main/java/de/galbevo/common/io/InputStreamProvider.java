/*
 * Supplies input streams of a stated length; default methods open one stream, then copy it to a
 * given output or read it fully into a byte array, closing the input either way.
 */
package de.galbevo.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public interface InputStreamProvider {
    public InputStream getInputStream() throws IOException;
    public long getLength();
    default public void writeBack(final OutputStream out) throws IOException {
        try (final InputStream in = Objects.requireNonNull(getInputStream(), "InputStream is null!")) {
            IoUtil.copyStream(in, Objects.requireNonNull(out, "OutputStream is null!"), false);
        }
    }

    default public byte[] toByteArray() throws IOException {
        try (final InputStream in = Objects.requireNonNull(getInputStream(), "InputStream is null!")) {
            // Presizes the buffer from getLength, so an accurate length avoids regrowth.
            final ByteArrayOutputStream bout = new ByteArrayOutputStream((int) getLength());
            IoUtil.copyStream(in, bout, true);
            return bout.toByteArray();
        }
    }

}
