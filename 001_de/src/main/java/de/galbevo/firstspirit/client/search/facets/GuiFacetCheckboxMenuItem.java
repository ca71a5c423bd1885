/*
 * A checkbox menu entry for one facet, labelled with the facet's title, that also keeps the
 * FacetPanel showing the facet. setView must run before removeView, since removeView takes out
 * whichever panel was last set from the given parent.
 */
package de.galbevo.firstspirit.client.search.facets;

import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.UIManager;

class GuiFacetCheckboxMenuItem extends JCheckBoxMenuItem {
  private final GuiFacets.GuiFacet _guiFacet;
  /**
   * The panel last set through setView; it stays null until then.
   */
  private FacetPanel _facetPanel;

  GuiFacetCheckboxMenuItem(GuiFacets.GuiFacet guiFacet, ActionListener action) {
    super(guiFacet.getTitle());
    setName("filterCheckBoxMenuItem");
    _guiFacet = guiFacet;
    // Drawn in the look-and-feel's inactive text colour.
    setForeground(UIManager.getColor("textInactiveText"));
    addActionListener(action);
  }

  GuiFacets.GuiFacet getGuiFacet() {
    return _guiFacet;
  }

  void removeView(JComponent parent) {
    parent.remove(_facetPanel);
  }

  public void setView(FacetPanel facetPanel) {
    _facetPanel = facetPanel;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + '@' + Integer.toHexString(System.identityHashCode(this)) + '{' +
        "_guiFacet=" + _guiFacet +
        ",_facetPanel=" + _facetPanel +
        '}';
  }
}
