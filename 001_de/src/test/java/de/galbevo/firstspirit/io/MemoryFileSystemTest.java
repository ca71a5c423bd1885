package de.galbevo.firstspirit.io;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MemoryFileSystemTest {

  @Test
  public void appendingStreamKeepsOldContent() throws Exception {
    final MemoryFileSystem fs = new MemoryFileSystem();
    fs.addStringAsFile("/a.txt", "old");
    try (OutputStream out = fs.obtain("/a.txt").getOutputStream(true)) {
      out.write("new".getBytes(StandardCharsets.UTF_8));
    }
    assertEquals("oldnew", fs.getFileAsString("/a.txt"));
  }
}
