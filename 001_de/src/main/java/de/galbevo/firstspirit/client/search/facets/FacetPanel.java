package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.client.search.TitleBar;
import de.galbevo.firstspirit.client.search.TitledPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;

/**
 * Side panel for one GuiFacet: a white, vertically stacked TitledPanel headed by a FacetTitleBar,
 * and expanded at start only for the default facet. The panel registers itself as the facet's
 * selection callback and marks its title bar active while a value is selected. The bar listens to
 * its own "active" property and clears the facet's selection when that property turns false.
 * Expanding or collapsing the bar expands or collapses the panel, which asks for a fixed height of
 * 180 while expanded.
 */
final class FacetPanel extends TitledPanel implements PropertyChangeListener, GuiFacets.GuiFacetSelectionCallback {

  private final String _title;
  private final de.galbevo.firstspirit.client.search.facets.GuiFacets.GuiFacet _guiFacet;

  private FacetPanel(final de.galbevo.firstspirit.client.search.facets.GuiFacets.GuiFacet guiFacet) {
    super(guiFacet.getTitle());
    _guiFacet = guiFacet;
    // _title must be set before getTitleBar runs, because that method reads it when it creates the
    // bar lazily.
    _title = guiFacet.getTitle();
    final BoxLayout boxLayout = new BoxLayout(this, BoxLayout.Y_AXIS);
    setLayout(boxLayout);
    setBackground(Color.WHITE);
    setAlignmentX(0.f);
    this._titleBar = getTitleBar(_title);
    // If _titleBar was already set, the lazy getter skips its own setTitle, so the title is
    // applied here as well.
    _titleBar.setTitle(_title);
    guiFacet.addSelectionCallback(this);
    // We want to react on changes of the active state
    addPropertyChangeListener(_titleBar);
    add(_titleBar);
    setExpanded(guiFacet.isDefault() ? true : false);
  }

  @Override
  protected TitleBar getTitleBar(final String title) {
    // The bar is created at most once; later calls return the same instance whatever title is
    // passed.
    if (_titleBar == null) {
      this._titleBar = new FacetTitleBar(FacetPanel.this);
      _titleBar.setTitle(_title);
    }

    return _titleBar;
  }

  @Override
  public Dimension getPreferredSize() {
    final Dimension preferredSize = super.getPreferredSize();

    // fixed height while expanded
    preferredSize.height = isExpanded() ? 180 : preferredSize.height;
    return preferredSize;
  }

  de.galbevo.firstspirit.client.search.facets.GuiFacets.GuiFacet getGuiFacet() {
    return _guiFacet;
  }

  static FacetPanel create(final de.galbevo.firstspirit.client.search.facets.GuiFacets.GuiFacet guiFacet) {
    return new FacetPanel(guiFacet);
  }

  @Override
  public void onFacetSelection(final GuiFacets.GuiFacetValue oldSelection, final GuiFacets.GuiFacetValue newSelection) {
    // A null new selection means the facet has no value chosen, so the title bar is shown as
    // inactive.
    if (newSelection == null) {
      _titleBar.setActive(false);
    } else {
      _titleBar.setActive(true);
    }
  }

  private static class FacetTitleBar extends TitleBar {
    private final FacetPanel _facetPanel;

    private FacetTitleBar(final FacetPanel facetPanel) {
      super("");
      this._facetPanel = facetPanel;
      // The bar listens to its own property changes so that it sees its "active" flag change.
      addPropertyChangeListener(this);
    }

    @Override
    public void setExpanded(final boolean value) {
      super.setExpanded(value);
      // Keeps the panel's expanded state in step with the bar's toggle.
      _facetPanel.setExpanded(value);
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt)
    {
      super.propertyChange(evt);
      if ("active".equals(evt.getPropertyName())) {
        if (!isActive()) {
          // remove the selection of the Facet.
          _facetPanel.getGuiFacet().clearSelection();
        }
      }
    }
  }

  @Override
  public String toString() {
    return "FacetPanel{" +
        "_title='" + _title + '\'' +
        ", _titleBar=" + _titleBar +
        ", _guiFacet=" + _guiFacet.getFacet().getName() +
        "} " + super.toString();
  }
}
