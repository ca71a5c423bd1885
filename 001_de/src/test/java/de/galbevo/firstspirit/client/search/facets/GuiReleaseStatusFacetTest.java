package de.galbevo.firstspirit.client.search.facets;

import static org.junit.Assert.assertSame;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.server.search.FacetValue;

import org.junit.Test;

public class GuiReleaseStatusFacetTest {

  @Test
  public void changedElementsGetTheChangedIcon() {
    assertSame(IconLibrary.statusBarElementNotReleased,
        new GuiReleaseStatusFacet(null, null).getDisplayIcon(new FacetValue("1", 1)));
  }
}
