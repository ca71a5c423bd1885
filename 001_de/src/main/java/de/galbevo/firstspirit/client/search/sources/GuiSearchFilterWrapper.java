/*
 * Adapts one SearchFilter and its UI object to the GuiSearchSource contract, so the filter can sit
 * beside the project source in the search panel. The UI reports choices through select, which
 * marks this source active and tells callbacks that the previous value was replaced by one keyed
 * with this source's uid. Clearing is delegated to the UI, and an inactive event from the title
 * bar triggers it.
 */
package de.galbevo.firstspirit.client.search.sources;

import de.galbevo.firstspirit.access.search.SearchFilter;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.search.TitleBar;
import de.galbevo.firstspirit.client.search.TitledPanel;
import de.galbevo.firstspirit.client.search.sources.GuiSearchSources.GuiSearchSourceValue;
import de.galbevo.firstspirit.client.search.sources.GuiSearchSources.GuiSearchSourceValueImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * This class wraps a {@link SearchFilter}.
 */
public class GuiSearchFilterWrapper extends AbstractGuiSearchSource implements PropertyChangeListener, SearchFilter.SearchFilterUI.SearchFilterNotificationHost {
  private TitledPanel _titledPanel;
  private final SearchFilter _searchFilter;
  private SearchFilter.SearchFilterUI<?> _searchFilterUI;
  /**
   * Last value reported by select; it is null until the first call.
   */
  private GuiSearchSourceValue _oldSelection;

  public GuiSearchFilterWrapper(final SpecialistsBroker broker, final String uid, final SearchFilter searchFilter, final SearchFilter.SearchFilterUI<?> searchFilterUI) {
    super(broker, uid);
    _searchFilter = searchFilter;
    _searchFilterUI = searchFilterUI;
  }

  @Override
  public String getTitle() {
    return _searchFilterUI.getTitle();
  }

  @Override
  public String getDisplayName(final GuiSearchSourceValue sourceValue) {
    return getTitle();
  }

  @Override
  public Icon getDisplayIcon(final GuiSearchSourceValue sourceValue) {
    return _searchFilterUI.getIcon();
  }

  @Override
  public void setActive(final boolean active) {
    super.setActive(active);
    if (_titledPanel != null) _titledPanel.setActive(active);
  }

  @Override
  public JComponent getComponent() {
    // The panel is created once; later calls return the same instance.
    if (_titledPanel == null) {
      // The component comes from SearchFilterUiLoader, and the title bar gets this wrapper as
      // listener so that "active" changes reach propertyChange.
      final JComponent component = new SearchFilterUiLoader(_searchFilterUI, _broker).getComponent();
      _titledPanel = new TitledPanel(getTitle(), component) {
        @Override
        protected TitleBar getTitleBar(final String title) {
          if (_titleBar == null) {
            _titleBar = new TitledPanelBar(title, this);
            _titleBar.addPropertyChangeListener(GuiSearchFilterWrapper.this);
          }

          return _titleBar;
        }
      };
      _titledPanel.setExpanded(true);
    }

    return _titledPanel;
  }

  @Override
  public boolean isDefault() {
    return false;
  }

  @Override
  public void clearSelection() {
    _searchFilterUI.clearSelection();
  }

  /**
   * The first call reports null as the old value. Each later call reports the previous value,
   * which equals the new one because both use getUid as id.
   */
  public void select(final Object value, final boolean selected) {
    setActive(true);
    final GuiSearchSourceValue sourceValue = new GuiSearchSourceValueImpl(this, getUid());
    notifySelectionCallbacks(_oldSelection, sourceValue);
    _oldSelection = sourceValue;
  }

  @Override
  public void removeSelection(final GuiSearchSourceValue value, boolean force) {
    // Clears the whole filter UI selection, whichever value is given.
    _searchFilterUI.clearSelection();
  }

  @Override
  public void show(final boolean show) {
    // Needs getComponent to have run, since _titledPanel is created there.
    _titledPanel.setExpanded(show);
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Only a change of "active" to false acts; it clears the filter UI.
    if ("active".equals(evt.getPropertyName()) && !(Boolean) evt.getNewValue()) {
      clearSelection();
    }
  }
}
