package de.galbevo.common.io;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class BufferedStreamTest {

  @Test(timeout = 10000)
  public void singleByteReadReportsEndOfStreamAfterClose() throws IOException {
    final BufferedStream buffer = new BufferedStream();
    buffer.write(new byte[] {7});
    buffer.getOutputStream().close();
    final InputStream in = buffer.getInputStream();
    assertEquals(7, in.read());
    // After the writing side is closed, the single-byte read must return -1 instead of blocking;
    // the timeout catches a hang.
    assertEquals(-1, in.read());
  }
}
