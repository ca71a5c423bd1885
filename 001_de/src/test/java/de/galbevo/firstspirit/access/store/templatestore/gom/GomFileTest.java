package de.galbevo.firstspirit.access.store.templatestore.gom;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The deprecated FOLDERS attribute of a file input still restricts the media folders. */
public class GomFileTest {

  @Test
  public void foldersOfFreshElementAreKept() {
    final GomFile file = new GomFile();
    // The comma-and-space separated list is split and trimmed into the sources, in the given
    // order.
    file.setFolders("images, docs");

    assertEquals(Arrays.asList("images", "docs"), file.sources());
  }
}
