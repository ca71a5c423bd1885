package de.galbevo.common.util;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

import org.junit.Test;

public class CsvReaderTest {

  @Test(timeout = 10000)
  public void readErrorIsReported() {
    // Every read fails; close does nothing, so only the read error can come out.
    final Reader broken = new Reader() {
      @Override
      public int read(final char[] cbuf, final int off, final int len) throws IOException {
        throw new IOException("broken stream");
      }

      @Override
      public void close() {
      }
    };
    try {
      // The IOException must come out wrapped in UncheckedIOException and not be swallowed as an
      // empty result.
      CsvReader.parseCsvToList(broken, ',');
      fail();
    } catch (UncheckedIOException expected) {
      // the read error is passed on
    }
  }
}
