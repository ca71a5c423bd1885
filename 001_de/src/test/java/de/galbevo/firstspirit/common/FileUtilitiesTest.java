package de.galbevo.firstspirit.common;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class FileUtilitiesTest {

  @Test(timeout = 10000)
  public void readsStreamWithZeroSize() {
    final byte[] data = {1, 2, 3};
    // A size of 0 must still read the whole stream. The timeout catches a read loop that never
    // ends.
    assertArrayEquals(data, FileUtilities.inputStreamToByteArray(new ByteArrayInputStream(data), 0));
  }
}
