/*
 * Builds a two-list chooser: the left list shows the collection given to the constructor, the
 * right list holds the chosen items, and getSelection reads the right list's model. The panel is
 * built lazily by getComponent, so setSelection works before or after it, while headlines only
 * take effect if set before the first build. Button bars above each list select all or none, and
 * the right bar also appends the left selection and removes the right selection. Double-clicks run
 * the same append or remove actions, and selection listeners refresh the bars after each selection
 * change.
 */
package de.galbevo.firstspirit.ui.common.swing;

import de.galbevo.common.util.ComparableRenderer;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import info.clearthought.layout.TableLayout;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.JXTitledSeparator;
import org.jdesktop.swingx.renderer.DefaultListRenderer;
import org.jdesktop.swingx.renderer.StringValue;

/**
 * Provides a view to select multiple items from a given collection.
 *
 * @param <E> the class of the selectable objects.
 */
public class MultiSelectTwinListView<E> {

  private final SpecialistsBroker _broker;

  /**
   * Items offered in the left list; they are copied into that list's model only once, when the
   * component is built.
   */
  private final Collection<E> _selectables;
  /**
   * Turns an item into its display text; it is read on every cell render, so a renderer set after
   * the component exists is used on the next repaint.
   */
  private ComparableRenderer<String> _renderer;
  /**
   * Model of the right list and the source of getSelection; it exists from construction, so a
   * selection can be set before any component is built.
   */
  private final ItemListModel<E> _selectionModel;
  private String _sourcesHeadline;
  private String _selectionsHeadline;
  private JComponent _component;
  /**
   * Both bar fields are assigned while createComponent runs and are read by the list selection
   * listeners.
   */
  private ButtonBarImpl _selectionsButtonBar;
  private ButtonBarImpl _sourcesButtonBar;
  private LocalizationAgent _localizationAgent;

  public MultiSelectTwinListView(final SpecialistsBroker broker, final Collection<E> selectables) {
    _broker = broker;
    _localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
    _selectables = selectables;
    _renderer = ComparableRenderer.TO_STRING_RENDERER;
    _selectionModel = new ItemListModel<E>();
  }

  public void setSelection(final Collection<E> selected) {
    // A null selection empties the right list. The collection is copied as it is, so duplicates in
    // it are kept, unlike addItems, which skips items already present.
    _selectionModel.setItems(selected == null ? Collections.<E>emptySet() : selected);
  }

  public Collection<E> getSelection() {
    // Returns the model's backing list itself, not a copy: adds and removes through the buttons
    // change it in place, but a later setSelection swaps in a new list, so an earlier result no
    // longer follows the view.
    return _selectionModel.getItems();
  }

  public void setRenderer(final ComparableRenderer<String> renderer) {
    // Null falls back to the default renderer instead of being stored.
    _renderer = renderer == null ? ComparableRenderer.TO_STRING_RENDERER : renderer;
  }

  private String getSourcesHeadline() {
    // Resolved lazily from the localization agent; setting null through the setter makes the next
    // call fetch the localized text again.
    if (_sourcesHeadline == null) {
      _sourcesHeadline = _broker.<LocalizationAgent>requireSpecialist(LocalizationAgent.TYPE).getMessage("firstspirit.gui.client.packagepool.PackageDialog.Available");
    }
    return _sourcesHeadline;
  }

  public void setSourcesHeadline(String sourcesHeadline) {
    _sourcesHeadline = sourcesHeadline;
  }

  public String getSelectionsHeadline() {
    if (_selectionsHeadline == null) {
      _selectionsHeadline = _broker.<LocalizationAgent>requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client_SelectedMsg");
    }
    return _selectionsHeadline;
  }

  public void setSelectionsHeadline(String selectionsHeadline) {
    _selectionsHeadline = selectionsHeadline;
  }

  public JComponent getComponent() {
    // Built once and cached, so every caller gets the same panel, and the lists, models and button
    // bars behind it exist only once.
    if (_component == null) {
      _component = createComponent();
    }
    return _component;
  }

  private JComponent createComponent() {

    // Casts each list value back to E for the renderer; both models are filled only with E values.
    final StringValue itemConverter = new StringValue() {
      private static final long serialVersionUID = 1L;

      public String getString(final Object v) {
        return _renderer.render((E) v);
      }
    };

    final ItemListModel<E> sourcesModel = new ItemListModel<E>();
    sourcesModel.setItems(_selectables);
    final JXList sourcesList = new JXList(sourcesModel, true);
    // The append button sits in the right bar but depends on the left selection, so a left
    // selection change refreshes both bars. The bar fields are still null at this point and are
    // assigned later in this method.
    sourcesList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(final ListSelectionEvent e) {
        _sourcesButtonBar.update();
        _selectionsButtonBar.update();
      }
    });
    final JXList selectionsList = new JXList(_selectionModel);
    selectionsList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(final ListSelectionEvent e) {
        _selectionsButtonBar.update();
      }
    });

    // Columns: 20 px margin, the left list taking half of the remaining width, a 5 px gap, the
    // right list taking the other half, 20 px margin.
    final double[] columns = new double[]{
            20,
            0.5,
            5,
            0.5,
            20
    };

    // Rows: margin, headline, gap, button bar, gap, lists filling all remaining height, margin.
    final double[] rows = new double[]{
            20,
            TableLayout.PREFERRED,
            5,
            TableLayout.PREFERRED,
            5,
            TableLayout.FILL,
            20
    };

    final JPanel panel = new JPanel(new TableLayout(columns, rows));

    final JXTitledSeparator leftTitledSeparator = new JXTitledSeparator(getSourcesHeadline(), SwingConstants.CENTER);
    panel.add(leftTitledSeparator, "1, 1");
    // A strut spanning the gap column from the headline row down to the list row.
    panel.add(Box.createHorizontalStrut(3), "2, 1, 2, 5");
    final JXTitledSeparator rightTitledSeparator = new JXTitledSeparator(getSelectionsHeadline(), SwingConstants.CENTER);
    panel.add(rightTitledSeparator, "3, 1");

    _sourcesButtonBar = ButtonBarImpl.create(Store.Type.TEMPLATESTORE);
    _sourcesButtonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.selectAll);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_SelectAllMsg"));
      }

      @Override
      public void update(final ButtonBar.Button button) {
        final int[] selectedIndices = sourcesList.getSelectedIndices();
        // Enabled unless every item is already selected; an empty list gives 0 == 0 and disables
        // it, so the interval 0..-1 below is not reached through an enabled button.
        button.setEnabled(selectedIndices.length != sourcesModel.getSize());
      }

      @Override
      public void onActivation(ExecutionContext context) {
        sourcesList.setSelectionInterval(0, sourcesModel.getSize() - 1);
      }
    });
    _sourcesButtonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.getIcon("select-none"));
        button.setToolTipText(_localizationAgent.getMessage("global_selectNone"));
      }

      @Override
      public void update(final ButtonBar.Button button) {
        final int[] selectedIndices = sourcesList.getSelectedIndices();
        button.setEnabled(selectedIndices.length > 0);
      }

      @Override
      public void onActivation(ExecutionContext context) {
        sourcesList.clearSelection();
      }
    });
    // Sets the initial enabled state, since no selection event has fired yet.
    _sourcesButtonBar.update();

    _selectionsButtonBar = ButtonBarImpl.create(Store.Type.TEMPLATESTORE);
    _selectionsButtonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.selectAll);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_SelectAllMsg"));
      }

      @Override
      public void update(final ButtonBar.Button button) {
        final int[] selectedIndices = selectionsList.getSelectedIndices();
        // Same rule as the left select-all: with 4 items and 4 selected, the button is disabled.
        button.setEnabled(selectedIndices.length != selectionsList.getElementCount());
      }

      @Override
      public void onActivation(ExecutionContext context) {
        selectionsList.setSelectionInterval(0, selectionsList.getElementCount() - 1);
      }
    });
    _selectionsButtonBar.addButton(new ButtonBar.Button.UpdatableModel() {
      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.getIcon("select-none"));
        button.setToolTipText(_localizationAgent.getMessage("global_selectNone"));
      }

      @Override
      public void update(final ButtonBar.Button button) {
        final int[] selectedIndices = selectionsList.getSelectedIndices();
        button.setEnabled(selectedIndices.length > 0);
      }

      @Override
      public void onActivation(ExecutionContext context) {
        selectionsList.clearSelection();
      }
    });

    // Kept in a variable because the left list's double-click handler reuses it.
    final ButtonBar.Button.UpdatableModel appendSourceSelection = new ButtonBar.Button.UpdatableModel() {
      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.copyAndAdd);
        button.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_Append"));
      }

      @Override
      public void update(final ButtonBar.Button button) {
        button.setEnabled(sourcesList.getSelectedIndices().length > 0);
      }

      @Override
      public void onActivation(ExecutionContext context) {
        // Only values not yet in the right list are appended, compared by equals; clearing the
        // left selection afterwards fires the listener that refreshes both bars.
        _selectionModel.addItems(sourcesList.getSelectedValues());
        sourcesList.clearSelection();
      }
    };

    final ButtonBar.Button.UpdatableModel removeSelectionsSelection = new ButtonBar.Button.UpdatableModel() {
      @Override
      public void setTool(final ButtonBar.Button button) {
        button.setIcon(IconLibrary.TRASH);
        button.setToolTipText(_localizationAgent.getMessage("global_Remove"));
      }

      @Override
      public void update(final ButtonBar.Button button) {
        button.setEnabled(selectionsList.getSelectedIndices().length > 0);
      }

      @Override
      public void onActivation(ExecutionContext context) {
        // The left list keeps all of _selectables, since its model is never changed, so removed
        // values stay available for appending again.
        _selectionModel.removeItems(selectionsList.getSelectedValues());
      }
    };
    _selectionsButtonBar.addButton(appendSourceSelection);
    _selectionsButtonBar.addButton(removeSelectionsSelection);

    _selectionsButtonBar.update();

    // Both bars sit in the button row, aligned right and top within their column.
    panel.add(_sourcesButtonBar.getComponent(), "1, 3, r, t");
    panel.add(_selectionsButtonBar.getComponent(), "3, 3, r, t");

    sourcesList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A double-click runs the append action directly, without the button's enabled check; with
        // nothing selected, addItems gets an empty array and changes nothing.
        if (e.getClickCount() == 2) {
          ExecutionContextImpl executionContext = new ExecutionContextImpl(sourcesList, 0, sourcesList.getHeight() + 2, 2, 1, e);
          appendSourceSelection.onActivation(executionContext);
        }
      }
    });

    selectionsList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          // A double-click in the right list removes its selected values, the same action as the
          // trash button.
          ExecutionContextImpl executionContext = new ExecutionContextImpl(selectionsList, 0, selectionsList.getHeight() + 2, 2, 1, e);
          removeSelectionsSelection.onActivation(executionContext);
        }
      }
    });
    // Both lists render through the same converter, so their text always comes from the current
    // renderer.
    sourcesList.setCellRenderer(new DefaultListRenderer(itemConverter));
    sourcesList.setSortOrder(SortOrder.ASCENDING);
    selectionsList.setCellRenderer(new DefaultListRenderer(itemConverter));
    selectionsList.setSortOrder(SortOrder.ASCENDING);
    final JScrollPane sourcesScrollPane = new JScrollPane(sourcesList);
    panel.add(sourcesScrollPane, "1, 5");
    final JScrollPane selectionsScrollPane = new JScrollPane(selectionsList);
    panel.add(selectionsScrollPane, "3, 5");
    return panel;
  }


  /**
   * The backing list starts out empty and is replaced by setItems.
   */
  private static class ItemListModel<E> extends AbstractListModel {

    private static final long serialVersionUID = 1L;

    /**
     * setItems replaces this list rather than clearing it; addItems and removeItems change it in
     * place.
     */
    private ArrayList<E> _items = new ArrayList<E>();

    public void setItems(final Collection<E> items) {
      // The old size is captured before clearing so the removal event covers the former range.
      // Example: 3 old and 2 new items fire removed 0..2, then added 0..1; an empty range fires
      // nothing, since 0..-1 is no valid interval.
      final int size = _items.size();
      _items.clear();
      if (size > 0) {
        fireIntervalRemoved(this, 0, size - 1);
      }
      _items = new ArrayList<E>(items);
      if (!_items.isEmpty()) {
        fireIntervalAdded(this, 0, _items.size() - 1);
      }
    }

    @Override
    public int getSize() {
      return _items.size();
    }

    @Override
    public Object getElementAt(final int index) {
      return _items.get(index);
    }

    public ArrayList<E> getItems() {
      return _items;
    }

    public void addItems(final Object[] items) {
      // New items go to the end, so one added event from the old size to the new last index covers
      // them. Example: [a, b] plus {b, c, d} gives [a, b, c, d] and fires added 2..3; a repeat
      // within the array is skipped too, because its first copy is already in the list.
      final int firstIndex = _items.size();
      for (Object item : items) {
        final E entry = (E) item;
        if (!_items.contains(item)) {
          _items.add(entry);
        }
      }
      if (_items.size() > firstIndex) {
        fireIntervalAdded(this, firstIndex, _items.size() - 1);
      }
    }

    public void removeItems(Object[] items) {
      for (Object item : items) {
        // Removes the first equal occurrence and fires one event per item, since each removal
        // shifts the indices of later items; values not in the list are ignored.
        final int index = _items.indexOf(item);
        if (index != -1) {
          _items.remove(index);
          fireIntervalRemoved(this, index, index);
        }
      }
    }
  }

}
