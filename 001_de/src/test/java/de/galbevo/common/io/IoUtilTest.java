package de.galbevo.common.io;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IoUtilTest {

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void moveThatCannotCopyKeepsTheSource() throws IOException {
    final File source = folder.newFile("source.txt");
    // The target's parent directory does not exist, so copying fails; the source must still be
    // there.
    IoUtil.move(source, new File(folder.getRoot(), "missing/target.txt"));
    assertTrue(source.exists());
  }
}
