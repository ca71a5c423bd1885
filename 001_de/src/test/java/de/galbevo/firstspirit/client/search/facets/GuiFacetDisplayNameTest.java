package de.galbevo.firstspirit.client.search.facets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GuiFacetDisplayNameTest {

  @Test
  public void extensionIsItsOwnDisplayName() {
    assertEquals("pdf", new GuiExtensionFacet(null, null).getDisplayName((Object) "pdf"));
  }

  @Test
  public void noonHourIsShownAsTwelve() {
    final String name = new GuiDateFacet(null, null).getDisplayName((Object) "2019/03/07/12");
    // The last segment is the hour, and 12 must show as 12:00.
    assertTrue(name, name.endsWith("12:00"));
  }
}
