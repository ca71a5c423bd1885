/*
 * Shows the "sort by" row above the full-text search results: a label, a combo box of sort facets
 * and a clickable arrow that toggles the order. Choices are reported as bound property changes:
 * PROPERTY_SORT_BY for a new facet and PROPERTY_SORT_ORDER_ASCENDING for the order. Listeners
 * added with addPropertyChangeListener therefore drive the actual sorting. setGuiFacets fills the
 * box later on the event thread, and each selection resizes the box to fit the selected title.
 */
package de.galbevo.firstspirit.client.gui.navigation.search;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SortedComboBox;
import de.galbevo.common.util.SortOrder;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.search.facets.GuiFacets;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.DelegatingComboBoxModel;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.ComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Panel for sorting the results of the full text search.
 *
 */
class SortByPanel extends JPanel {

  /**
   * Names of the bound properties fired through firePropertyChange.
   */
  static final String PROPERTY_SORT_ORDER_ASCENDING = "sortAscending";
  static final String PROPERTY_SORT_BY = "sortBy";

  private final SortedComboBox<GuiFacets.GuiFacet> _sortCriterionBox;
  private final JLabel _sortOrderArrow;
  /**
   * True for ascending; starts true and changes only in fireSortingStatusChanged.
   */
  private boolean _sortAscending;
  private final SpecialistsBroker _broker;

  SortByPanel(final SpecialistsBroker broker) {
    super();
    _broker = broker;
    _sortAscending = true;

    // Column widths for TableLayout: a fixed 9px lead, then fill, minimum and preferred widths for
    // the label, combo box and arrow, with zero gaps. There is one 20px row.
    final double border = 0.0;
    final double colsGap = 0.0;
    final double[][] size = {
        {9.0, TableLayout.FILL, colsGap, TableLayout.MINIMUM, colsGap, TableLayout.PREFERRED, colsGap}, // Columns
        {border, 20.0, border} // Rows
    };
    final LayoutManager layout = new TableLayout(size);
    this.setLayout(layout);
    this.setName("subTabPanel");

    Dimension dimension = this.getPreferredSize();
    dimension.height = 20;


    _sortCriterionBox = new SortedComboBox<GuiFacets.GuiFacet>();
    _sortCriterionBox.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
    _sortCriterionBox.setMode(SortOrder.KEEP_ORDER);
    _sortCriterionBox.setFocusable(true);
    _sortCriterionBox.setMaximumRowCount(15);
    _sortCriterionBox.setForeground(Color.BLACK);
    _sortCriterionBox.setRenderer(new SortByListCellRenderer());
    // Font one point smaller than the default, matching the label below.
    _sortCriterionBox.setFont(_sortCriterionBox.getFont().deriveFont(_sortCriterionBox.getFont().getSize() - 1.0f));
    _sortCriterionBox.setBorder(null);
    // The listener keeps the previous facet so each SELECTED event can report both old and new
    // values.
    _sortCriterionBox.addItemListener(new MyItemListener(this));

    final JLabel sortByLabel = new JLabel(
        getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.ResultPanel_SortBy") +
            " "
    );
    sortByLabel.setFont(sortByLabel.getFont().deriveFont(sortByLabel.getFont().getSize() - 1.0f));
    sortByLabel.setToolTipText(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.ResultPanel_SortCriterion"));

    sortByLabel.setForeground(UIManager.getColor("textInactiveText"));
    // TableLayout constraint "col1, row1, col2, row2, hAlign, vAlign": the label sits
    // right-aligned in the FILL column, so any extra width goes to its left.
    this.add(sortByLabel, "1, 1, 1, 1, RIGHT, CENTER");
    // Clicking the label opens the box's popup, so the label acts as part of the control.
    sortByLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(final MouseEvent e) {
        _sortCriterionBox.showPopup();
      }
    });

    this.add(_sortCriterionBox, "3, 1, 3, 1, RIGHT, CENTER");

    // The icon uses the same flag-to-icon mapping as fireSortingStatusChanged. No tooltip is set
    // until the first toggle.
    _sortOrderArrow = new JLabel(_sortAscending ? IconLibrary.searchSortOrderDesc : IconLibrary.searchSortOrderAsc);
    _sortOrderArrow.setBorder(new CustomLineBorder(0, 1, 0, 0));
    // The width equals a vertical scroll bar's preferred width. The height is the panel's
    // preferred height at this point, with the label and box already added.
    _sortOrderArrow.setPreferredSize(new Dimension(new JScrollBar(JScrollBar.VERTICAL).getPreferredSize().width, this.getPreferredSize().height));
    _sortOrderArrow.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(final MouseEvent e) {
        // Each click requests the opposite order.
        fireSortingStatusChanged(!_sortAscending);
      }
    });
    this.add(_sortOrderArrow, "5, 1, 5, 1, RIGHT, CENTER");
  }

  public void setGuiFacets(final Collection<GuiFacets.GuiFacet> guiFacets, final GuiFacets.GuiFacet selectedItem) {
    // A null or empty collection leaves the current model and selection untouched. Only facets
    // that are showing or default are offered: of A (showing), B (hidden) and C (default), the box
    // gets A and C.
    if (guiFacets != null && !guiFacets.isEmpty()) {
      final ArrayList<GuiFacets.GuiFacet> results = new ArrayList<GuiFacets.GuiFacet>();

      for (final GuiFacets.GuiFacet guiFacet : guiFacets) {
        if (guiFacet.isShowing() || guiFacet.isDefault()) {
          results.add(guiFacet);
        }
      }

      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          // The selection is cleared before the model is replaced, then set again on the new model
          // through the box, so MyItemListener can see the resulting selection change.
          _sortCriterionBox.setSelectedItem(null);
          final ComboBoxModel model = new DelegatingComboBoxModel(results);
          _sortCriterionBox.setModel(model);
          _sortCriterionBox.setSelectedItem(selectedItem);
          _sortCriterionBox.validate();
          _sortCriterionBox.repaint();
          // Recomputes the minimum width for the newly selected title.
          validateSortByComboBox();
        }
      });
    }
  }

  private void validateSortByComboBox() {
    final Dimension preferredSize = _sortCriterionBox.getPreferredSize();

    final GuiFacets.GuiFacet selectedItem = (GuiFacets.GuiFacet) _sortCriterionBox.getSelectedItem();

    if (selectedItem != null) {
      final String title = selectedItem.getTitle() + "  ";
      // The minimum width is the pixel width of the title plus two trailing spaces, plus 25, so a
      // title measuring 80 px gives 105 px. Setting it on the editor and the box and invalidating
      // both lets the MINIMUM layout column resize on the next layout. With no selection, the
      // sizes stay as they were.
      preferredSize.width = SwingUtilities.computeStringWidth(_sortCriterionBox.getFontMetrics(_sortCriterionBox.getFont()), title) + 25;
      _sortCriterionBox.getEditor().getEditorComponent().setMinimumSize(preferredSize);
      _sortCriterionBox.setMinimumSize(preferredSize);
      _sortCriterionBox.invalidate();
      this.invalidate();
    }
  }

  private LocalizationAgent getLocalizationAgent() {
    // Looked up on every call rather than kept in a field.
    return _broker.requireSpecialist(LocalizationAgent.TYPE);
  }

  private void fireSortingStatusChanged(final boolean ascending) {
    // Requesting the current order produces no event and no icon change.
    if (ascending == _sortAscending) {
      return;
    }

    // Fired before the field is updated, so listeners calling isSortAscending during the event
    // still see the old order.
    firePropertyChange(PROPERTY_SORT_ORDER_ASCENDING,
        _sortAscending,
        ascending);

    _sortAscending = ascending;
    _sortOrderArrow.setIcon(ascending ? IconLibrary.searchSortOrderDesc : IconLibrary.searchSortOrderAsc);

    if (_sortAscending) {
      _sortOrderArrow.setToolTipText(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.ResultPanel_Ascending"));
    } else {
      _sortOrderArrow.setToolTipText(getLocalizationAgent().getMessage("fs-resource.fs.client.dialog.search.ResultPanel_Descending"));
    }
  }

  public boolean isSortAscending() {
    return _sortAscending;
  }

  private static class MyItemListener implements ItemListener {
    private final SortByPanel _sortByPanel;
    /**
     * Previously selected facet, null until the first selection, so the first event reports null
     * as the old value.
     */
    private GuiFacets.GuiFacet _sortBy;

    private MyItemListener(final SortByPanel sortByPanel) {
      _sortByPanel = sortByPanel;
    }

    @Override
    public void itemStateChanged(final ItemEvent e) {
      // DESELECTED events are ignored, so a change from A to B fires once, with A as the old value
      // and B as the new one.
      if (e.getStateChange() == ItemEvent.SELECTED) {
        final GuiFacets.GuiFacet item = (GuiFacets.GuiFacet) e.getItem();
        _sortByPanel.firePropertyChange(PROPERTY_SORT_BY,
            _sortBy,
            item);
        _sortBy = item;
        _sortByPanel.validateSortByComboBox();
      }
    }
  }
}
