package de.galbevo.firstspirit.server.storemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NamesDictTest {

  @Test
  public void nonAsciiNameIsUnknown() {
    // A name with non-ASCII letters must give index -1 and null rather than match an entry.
    assertEquals(-1, StoreUtil.CONSTANT_NAME_DICT.getIndex("gr\u00f6\u00dfe"));
    assertNull(StoreUtil.CONSTANT_NAME_DICT.get("gr\u00f6\u00dfe"));
  }
}
