package de.galbevo.firstspirit.io;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class FileHandleDelegatingFileSystemTest {

  @Test
  public void childrenOfNestedRootGetRootRelativePaths() throws Exception {
    final MemoryFileSystem memory = new MemoryFileSystem();
    memory.obtain("/x/data").mkDirs();
    memory.addStringAsFile("/x/data/a.txt", "content");
    final FileSystem<?> fs = new FileHandleDelegatingFileSystem(memory.obtain("/x/data"));
    final List<FileHandle> children = fs.obtain("/").listFiles();
    assertEquals(1, children.size());
    assertEquals("/a.txt", children.get(0).getPath());
  }
}
