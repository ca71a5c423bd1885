/*
 * Stacks labelled search-filter components vertically. Each one is keyed by its label and ordered
 * by an index the caller supplies. Removing a filter only hides its wrapper panel, so getFilters
 * returns the filters of visible components, and a later addFilter with the same label shows the
 * existing component again. Metadata components resize the panel after each update, with the
 * height capped at FILTER_PANEL_MAX_HEIGHT.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.access.GuiHost;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SearchFilterPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  /**
   * The upper limit, in pixels, that updateSize applies to the parent's preferred height.
   */
  private static final int FILTER_PANEL_MAX_HEIGHT = 180;

  private GuiHost _host;

  private Map<String, SearchFilterComponent<?>> _filterComponents;
  /**
   * Keys are the wrapper panels added as children, and values are the caller's ordering index used
   * to place new filters.
   */
  private Map<Component, Integer> _filterIndices;

  public SearchFilterPanel(GuiHost host) {
    _host = host;
    _filterComponents = new HashMap<String, SearchFilterComponent<?>>();
    _filterIndices = new HashMap<Component, Integer>();

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
  }

  public GuiHost getHost() {
    return _host;
  }

  /**
   * A filter counts as active when its wrapper panel is visible.
   */
  public Set<SearchFilter<?>> getFilters() {
    Set<SearchFilter<?>> active = new HashSet<SearchFilter<?>>();
    for (SearchFilterComponent<?> filter : _filterComponents.values()) {
      if (filter.isActive()) {
        active.add(filter.getFilter());
      }
    }
    return active;
  }

  /**
   * An existing label gets the new filter only if it differs, and is shown again. A new label gets
   * a wrapper panel with the label above the component.
   */
  @SuppressWarnings("unchecked")
  public <T> void addFilter(String label, SearchFilter<T> filter, int index) {
    if (_filterComponents.containsKey(label)) {
      SearchFilterComponent<SearchFilter<T>> filterComponent = (SearchFilterComponent<SearchFilter<T>>) _filterComponents.get(label);
      if (!filterComponent.getFilter().equals(filter)) {
        filterComponent.setFilter(filter);
      }
      filterComponent.getParent().setVisible(true);
    } else {
      SearchFilterComponent<?> filterComponent = createFilterComponent(_host, filter, this);
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 6));
      panel.add(new JLabel(label), BorderLayout.NORTH);
      panel.add(filterComponent, BorderLayout.CENTER);

      // Places the new panel after children with a smaller index and before those with a larger
      // one. For example, with existing indices 1 and 5 and a new index 3, insertPos becomes 1 at
      // the first child and stays 1 at the second, so the panel goes between them.
      int insertPos = 0;
      for (int i = 0; i < getComponentCount(); i++) {
        final Integer compIndex = _filterIndices.get(getComponent(i));
        if (index > compIndex && insertPos < i + 1) {
          insertPos = i + 1;
        } else if (index < compIndex && insertPos > i) {
          insertPos = i;
        }
      }
      add(panel, insertPos);
      _filterComponents.put(label, filterComponent);
      _filterIndices.put(panel, index);
      // A newly created metadata component has its "all" button clicked once.
      if (filterComponent instanceof MetaDataFilterComponent) {
        ((MetaDataFilterComponent) filterComponent).getAllButton().doClick();
      }
    }
  }

  /**
   * Only user group, period, element type, metadata and result limit filters are mapped to
   * components. Any other filter type throws UnsupportedOperationException.
   */
  private static SearchFilterComponent<?> createFilterComponent(GuiHost host, SearchFilter<?> filter, final SearchFilterPanel panel) {
    if (filter instanceof UserGroupFilter) {
      return new UserGroupFilterComponent(host, (UserGroupFilter) filter);
    } else if (filter instanceof PeriodFilter) {
      return new PeriodFilterComponent(host, (PeriodFilter) filter);
    } else if (filter instanceof ElementTypeFilter) {
      return new ElementTypeFilterComponent(host, (ElementTypeFilter) filter);
    } else if (filter instanceof MetaDataFilter) {
      // Overridden so that every metadata GUI update also resizes the enclosing filter panel.
      return new MetaDataFilterComponent(host, (MetaDataFilter) filter) {
        @Override
        void updateGui() {
          super.updateGui();
          panel.updateSize();
        }
      };
    } else if (filter instanceof ResultLimitFilter) {
      return new ResultLimitFilterComponent(host, (ResultLimitFilter) filter);
    }
    throw new UnsupportedOperationException();
  }

  /**
   * The component and its index stay in the maps, so it can be shown again. An unknown label is
   * ignored.
   */
  public void removeFilter(String label) {
    SearchFilterComponent<?> component = _filterComponents.get(label);
    if (component != null) {
      component.getParent().setVisible(false);
    }
  }

  /**
   * Revalidates this panel and its fourth ancestor, so the panel must be nested at least four
   * levels deep inside a JComponent. The parent's preferred height is then set to the smaller of
   * the minimum height and 180; for example, a minimum height of 240 gives 180.
   */
  public void updateSize() {
    revalidate();
    ((JComponent)getParent().getParent().getParent().getParent()).revalidate();
    int panelHeight = getMinimumSize().height;
    if (panelHeight < FILTER_PANEL_MAX_HEIGHT) {
      getParent().setPreferredSize(new Dimension(1, panelHeight));
    } else {
      getParent().setPreferredSize(new Dimension(1, FILTER_PANEL_MAX_HEIGHT));
    }
  }

  public SearchFilterComponent<?> getFilterComponentByName(String key) {
    return _filterComponents.get(key);
  }

}
