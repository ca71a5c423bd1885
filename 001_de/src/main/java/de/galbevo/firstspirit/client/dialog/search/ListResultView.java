/*
 * Shows search results as a scrollable two-column table of IDProvider elements: a thumbnail column
 * of fixed width and a label column. The table's row selection is kept in step with the LIST group
 * of the ResultPanel's SelectionProvider, and that provider is the state this view shares with the
 * rest of the panel. Table selection events, mouse presses, refresh and setElements all pass
 * selection between the two sides. Enter, double click and Backspace call back into ResultPanel to
 * open folders or choose a reference, and the selected rows serve as drag data through
 * TransferDataProvider. The nested model sorts its elements with a settable comparator and fires
 * its table events later on the event dispatch thread.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.LookUp;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItems;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.client.dialog.UserCompareMode;
import de.galbevo.firstspirit.client.gui.ImageTableCellEditor;
import de.galbevo.firstspirit.client.ui.FsBasicTableUI;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

@findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
public class ListResultView extends JScrollPane implements TransferDataProvider<IDProvider>
{
  private final transient ThumbNailTableModel _model;
  private final transient JTable _table;
  /**
   * Only the label renderer reads _sortCriterion, _searchPattern and _userCompareMode; a non-null
   * search pattern also turns on highlighting.
   */
  private SortCriterion _sortCriterion;
  private String _searchPattern;
  private UserCompareMode _userCompareMode;
  private final ResultPanel _resultPanel;
  /**
   * A single left click sets this flag and setElements resets it. While it is false and the model
   * has rows, scrollRectToSelection selects row 0 instead of restoring the provider's selection.
   */
  private boolean _doClickSelected;

  /**
   * One label component is reused for every row of column 1, and the renderer reconfigures it on
   * each call.
   */
  private final ThumbNailLabelComponent _tableCellRenderer;

  private Timer _fireSelectionEventTimer;
  private SpecialistsBroker _broker;


  public ListResultView(final ResultPanel resultPanel, final boolean allowMultiSelection, final SpecialistsBroker broker)
  {
    _resultPanel = resultPanel;
    _broker = broker;
    setBorder(new EmptyBorder(0, 0, 0, 0));


    _model = new ThumbNailTableModel();
    _table = new JTable(_model)
    {
      protected void processKeyEvent(KeyEvent e)
      {
        // Each up or down key stops any running timer and starts a new 250 ms single-shot one, so
        // quick repeated presses leave only the last timer pending.
        if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN)
        {
          if (_fireSelectionEventTimer != null)
          {
            _fireSelectionEventTimer.stop();
          }
          _fireSelectionEventTimer = new Timer(250, new ActionListener()
          {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
            }
          });
          _fireSelectionEventTimer.setRepeats(false);
          _fireSelectionEventTimer.setCoalesce(true);
          _fireSelectionEventTimer.start();
        }
        super.processKeyEvent(e);
      }

    };

    _table.setUI(new FsBasicTableUI());

    // The drag handler gets its payload from getTransferableDataItems on this view.
    IDProviderDndHelper.createDragHandler(_table, this);

    // getRowForLocation divides the mouse y coordinate by this row height, so the two must stay
    // consistent.
    _table.setRowHeight(60);
    _table.setTableHeader(null);
    _table.setShowHorizontalLines(true);
    _table.setShowVerticalLines(false);
    _table.setIntercellSpacing(new Dimension(0, 1));
    _table.setBorder(null);
    // Equal minimum and maximum widths fix the thumbnail column at 102 pixels; column 1 takes the
    // rest.
    _table.getColumnModel().getColumn(0).setMinWidth(102);
    _table.getColumnModel().getColumn(0).setMaxWidth(102);
    _table.getSelectionModel().setSelectionMode(allowMultiSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);

    _table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      @Override
      public void valueChanged(final ListSelectionEvent e)
      {
        // While a selection is still being dragged the table sends adjusting events; only the
        // final event is copied into the provider.
        if (e.getValueIsAdjusting())
        {
          return;
        }

        if (_table.getSelectedRowCount() == 0)
        {
          getSelectionProvider().clear(SelectionProvider.Group.LIST);
        }
        else
        {
          final List<IDProvider> elements = new ArrayList<IDProvider>();

          for (final int row : _table.getSelectedRows())
          {
            // Indexes beyond the current row count are skipped. The model ignores the column, so
            // -1 still returns the row's element.
            if (_table.getRowCount() > row)
            {
              final IDProvider element = (IDProvider) _table.getValueAt(row, -1);
              elements.add(element);
            }
          }

          // An unchanged selection is not cleared and set again.
          if (getSelectionProvider().hasChanged(SelectionProvider.Group.LIST, elements))
          {
            getSelectionProvider().clearAndSet(SelectionProvider.Group.LIST, elements);
          }
        }
      }
    });

    _table.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(final KeyEvent e)
      {
        // Enter acts only when exactly one element is selected and that element is a folder;
        // consuming the event stops the table's own Enter handling.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && getSelectionProvider().getSelection(SelectionProvider.Group.LIST).size() == 1)
        {
          final IDProvider element = getSelectionProvider().getSelection(SelectionProvider.Group.LIST).get(0);

          if (element.isFolder())
          {
            e.consume();
            resultPanel.openFolder(element);
          }
        }
        else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
        {
          e.consume();
          // Backspace goes up one folder level whatever is selected.
          resultPanel.openParentFolder();
        }
        else if (e.getKeyCode() == KeyEvent.VK_TAB)
        {
          // Tab moves focus to the panel's neighbours instead of between cells. The modifiers are
          // compared exactly, so only Shift alone goes backward, while Ctrl+Shift+Tab goes
          // forward.
          if (e.getModifiers() == KeyEvent.SHIFT_MASK)
          {
            resultPanel.transferFocusBackward();
            e.consume();
          }
          else
          {
            resultPanel.transferFocus();
            e.consume();
          }
        }
      }
    });

    _table.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mousePressed(final MouseEvent e)
      {
        // When the click is below the last row, this yields the row count, which is out of range
        // for the model lookup, so the press is ignored.
        final int row = getRowForLocation(e.getPoint());
        if (row >= _table.getRowCount())
        {
          return;
        }

        // Each press replaces the LIST selection with the one pressed element, even when multiple
        // selection is allowed.
        final IDProvider element = (IDProvider) _table.getModel().getValueAt(row, 0);

        getSelectionProvider().clearAndSet(SelectionProvider.Group.LIST, element);

        // A double left click opens a folder; on a non-folder it chooses the reference, but only
        // in single selection mode.
        if (!getSelectionProvider().getSelection(SelectionProvider.Group.LIST).isEmpty()
            && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1)
        {
          if (element.isFolder())
          {
            resultPanel.openFolder(element);
          }
          else if (!allowMultiSelection)
          {
            _resultPanel.doClickChooseReference();
          }
        }
        else if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1)
        {
          // This marks that the user picked a row, so the next scrollRectToSelection restores the
          // provider's selection instead of jumping to row 0.
          setDoClickSelected(true);
        }
      }
    });

    final ImageTableCellEditor cellEditor = new ImageTableCellEditor(LookUp.getNotNull(GuiHost.class))
    {
      protected Color getBackgroundColor(final IDProvider element)
      {
        // When the LIST group is not the primary selection, selected thumbnails use the
        // "secondary-selection" colour.
        if (!getSelectionProvider().isPrimarySelection(SelectionProvider.Group.LIST))
        {
          return GUIResources.getColor("secondary-selection");
        }
        else
        {
          return super.getBackgroundColor(element);
        }
      }
    };
    _tableCellRenderer = new ThumbNailLabelComponent();
    // The same ImageTableCellEditor instance both edits and renders column 0.
    _table.getColumnModel().getColumn(0).setCellEditor(cellEditor);
    _table.getColumnModel().getColumn(0).setCellRenderer(cellEditor);


    // getColumnClass returns ThumbNailLabelComponent for column 1, so this renderer draws that
    // column.
    _table.setDefaultRenderer(ThumbNailLabelComponent.class, new DefaultTableCellRenderer()
    {
      @Override
      public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
      {
        // A null value gives a blank cell, and the shared label component is left untouched.
        if (value == null)
        {
          setText("");
          return this;
        }

        final boolean isPrimarySelection = getSelectionProvider().isPrimarySelection(SelectionProvider.Group.LIST);

        _tableCellRenderer.updateView(resultPanel.getBroker(), (IDProvider) value, _searchPattern != null, _sortCriterion,
                                      _userCompareMode, isPrimarySelection);
        _tableCellRenderer.setUseStoreBackground(isPrimarySelection);

        if (_searchPattern != null)
        {
          _tableCellRenderer.highlight(_searchPattern);
        }
        _tableCellRenderer.setSelected(isSelected);
        return _tableCellRenderer;
      }
    });

    setViewportView(_table);
  }

  /**
   * Returns the table row for the given coordinates.
   * If the table does not contain the row that is estimated from the given
   * coordinates - according to the row hight -, the row count is returned.
   *
   * @param location coordinates to get row of.
   * @return The row for the given Point or the row count, if the estimated row is out of range.
   */
  public int getRowForLocation(final Point2D location)
  {
    // With row height 60: y=130 gives 2.16 and row 2. y=-10 gives -0.16, which the cast truncates
    // to 0, so row 0. y=-70 gives -1, which is replaced by the row count. A computed row equal to
    // the row count passes through unchanged.
    double currentRow = location.getY() / _table.getRowHeight();
    int newRow = (int) currentRow;
    if (newRow > _table.getRowCount() || newRow < 0)
    {
      newRow = _table.getRowCount();
    }
    return newRow;
  }

  @Override
  public Collection<TransferDataItem<IDProvider>> getTransferableDataItems()
  {
    List<TransferDataItem<IDProvider>> result = new ArrayList<TransferDataItem<IDProvider>>();

    // One transfer item is built per selected row, in row order, all for the project of the
    // looked-up GuiHost.
    Project project = LookUp.getNotNull(GuiHost.class).getProject();
    assert project != null;

    for (int row : _table.getSelectedRows())
    {
      final IDProvider element = (IDProvider) _table.getValueAt(row, -1);
      result.add(IDProviderTransferDataItems.create(element, project, null, _broker));
    }

    return result;
  }

  @Override
  public void eraseFlavorMappedDataItems(final DataFlavor flavor)
  {
  }

  @Override
  public boolean isEraseSupporting()
  {
    // Erasing is not supported, which is why eraseFlavorMappedDataItems has an empty body.
    return false;
  }

  private boolean wasDoClickSelect()
  {
    return _doClickSelected;
  }

  private void setDoClickSelected(final boolean doClickSelected)
  {
    _doClickSelected = doClickSelected;
  }

  private SelectionProvider getSelectionProvider()
  {
    return _resultPanel.getSelectionProvider();
  }

  void refresh()
  {
    boolean doRefresh = false;

    // The panel's list is copied because setElements removes filtered entries from the list it is
    // given.
    final List<IDProvider> elements = new ArrayList<IDProvider>(_resultPanel.getElements());

    // The view reloads only when a panel element is missing from the model; elements still in the
    // model but gone from the panel do not cause a reload.
    for (final IDProvider element : elements)
    {
      if (!_model.getElements().contains(element))
      {
        doRefresh = true;
        break;
      }
    }

    if (doRefresh)
    {
      setElements(elements, true);
    }

    // Restoring the selection runs later on the event dispatch thread, and the scroll is queued
    // one step further so it runs after the new selection is in place.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        final List<IDProvider> selection = getSelectionProvider().getSelection(SelectionProvider.Group.LIST);

        int firstSelected = -1;

        _table.clearSelection();

        for (final IDProvider element : selection)
        {
          // Positions come from the model's sorted list, so they match table rows.
          final int index = _model._elements.indexOf(element);
          _table.getSelectionModel().addSelectionInterval(index, index);

          if (firstSelected == -1)
          {
            firstSelected = index;
          }
        }

        if (firstSelected != -1)
        {
          final int firstSelectedRow = firstSelected;
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              _table.scrollRectToVisible(_table.getCellRect(firstSelectedRow, 0, true));
            }
          });
        }
      }
    });
  }

  public void clear()
  {
    // An empty list skips sorting in the model, but table listeners are still notified of the data
    // change.
    _model.setElements(Collections.<IDProvider>emptyList());
  }

  /**
   * Sets a list of <code>IDProvider</code>s into the list view.
   * Only the filter from {@link de.galbevo.firstspirit.store.access.StoreElements#getFilter(IDProvider) StoreElements} is applied.
   *
   * @param elements A list of <code>IDProvider</code>s.
   *
   */
  public void setElements(final List<IDProvider> elements)
  {
    setElements(elements, false);
  }

  /**
   * Sets a list of <code>IDProvider</code>s into the list view.
   *
   * @param elements    A list of <code>IDProvider</code>s.
   * @param checkFilter If true, the {@link de.galbevo.common.util.Filter} from {@link de.galbevo.firstspirit.client.dialog.search.ResultPanel#getFilter() ResultPanel}
   *                    and the filter from {@link de.galbevo.firstspirit.store.access.StoreElements#getFilter(IDProvider) StoreElements}
   *                    is applied to the elements.
   */
  public void setElements(final List<IDProvider> elements, final boolean checkFilter)
  {
    // With checkFilter and a non-null ResultPanel filter, an element must pass both filters;
    // otherwise only the StoreElements filter applies. A null StoreElements filter accepts the
    // element. Rejected elements are removed from the caller's list in place.
    final Filter<IDProvider> providerFilter = _resultPanel.getFilter();
    final Iterator<IDProvider> iterator = elements.iterator();

    //Check filter
    while (iterator.hasNext())
    {
      IDProvider element = iterator.next();
      StoreElementFilter storeElementFilter = StoreElements.getFilter(element);
      if (checkFilter && providerFilter != null)
      {
        if (!providerFilter.accept(element) || (storeElementFilter != null && !storeElementFilter.accept(element)))
        {
          iterator.remove();
        }
      }
      else
      {
        if (storeElementFilter != null && !storeElementFilter.accept(element))
        {
          iterator.remove();
        }
      }
    }

    _model.setElements(elements);
    // Selection is restored before the click flag is reset, so a click made earlier still counts
    // here but no longer counts for the next call.
    scrollRectToSelection(true);
    setDoClickSelected(false);
  }

  /**
   * Adds element directly to _elements, marks index as selected and scrolls selection to visible.
   *
   * @param element an IDProvider object to add to _elements and mark as selected. This IDProvider should have an ID.
   */
  public void setElement(final IDProvider element)
  {
    // The model has already sorted the element into place; the selection is restored without
    // scrolling.
    _model.setElement(element);
    scrollRectToSelection(false);
  }

  /**
   * Marks selected panel from model. Scrolls if necessary and scrollToVisible is true.
   *
   * @param scrollToVisible whether the selected rows are scrolled to visible.
   */
  private void scrollRectToSelection(final boolean scrollToVisible)
  {
    List<IDProvider> selections = getSelectionProvider().getSelection(SelectionProvider.Group.LIST);
    // Row 0 is selected on a later event turn when there are rows and no click is recorded.
    // Otherwise each provider element found in the model is selected with setSelectionInterval,
    // which replaces the table's previous selection each time.
    if (!_model.getElements().isEmpty() && !wasDoClickSelect())
    {
      selectElementAt(0, 0);
    }
    else
    {
      int index;
      for (IDProvider element : selections)
      {
        if (!_model.getElements().isEmpty())
        {
          index = _model.getElements().indexOf(element);
          if (index != -1 && index != _table.getSelectedRow())
          {
            if (scrollToVisible)
            {
              _table.scrollRectToVisible(_table.getCellRect(index, 0, true));
            }
            _table.getSelectionModel().setSelectionInterval(index, index);
          }
        }
      }
    }
  }

  private void selectElementAt(final int index0, final int index1)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        // This selects rows index0 to index1 and scrolls to the cell at row index0, column index1.
        _table.getSelectionModel().setSelectionInterval(index0, index1);
        _table.scrollRectToVisible(_table.getCellRect(index0, index1, true));
      }
    });
  }

  public void gotoReference(final IDProvider storeElement)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        // The element is found with equals through indexOf; when it is not found the selection is
        // only cleared, with no scrolling.
        int index = _model.getElements().indexOf(storeElement);
        _table.clearSelection();
        if (index != -1)
        {
          _table.getSelectionModel().setSelectionInterval(index, index);
          _table.scrollRectToVisible(_table.getCellRect(index, 0, true));
        }
      }
    });
  }

  /**
   * These values are only stored for the renderer and do not re-sort the model; the model's order
   * comes from setSortComparator.
   */
  public void setSortCriterium(final SortCriterion sortCriterion, final UserCompareMode userCompareMode)
  {
    _sortCriterion = sortCriterion;
    _userCompareMode = userCompareMode;
  }


  public void highlight(final String searchPattern)
  {
    // The new pattern shows on the next repaint; this method does not repaint.
    _searchPattern = searchPattern;
  }

  public void focusList()
  {
    _table.requestFocus();
  }

  public ThumbNailTableModel getModel()
  {
    return _model;
  }

  /**
   * The table model holding the listed elements.
   */
  public static class ThumbNailTableModel extends AbstractTableModel
  {
    /**
     * Collections.synchronizedList locks each single call; compound steps such as clear followed
     * by addAll are not locked as one unit.
     */
    private final List<IDProvider> _elements = Collections.synchronizedList(new ArrayList<IDProvider>());

    /**
     * With a null comparator, Collections.sort uses natural ordering, which needs elements that
     * implement Comparable.
     */
    private transient Comparator<? super IDProvider> _comparator;

    public int getColumnCount()
    {
      return 2;
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex)
    {
      switch (columnIndex)
      {
        case 0:
          return ThumbNailImageComponent.class;
        case 1:
          return ThumbNailLabelComponent.class;
        default:
          return super.getColumnClass(columnIndex);
      }
    }

    public int getRowCount()
    {
      return _elements.size();
    }

    /**
     * Every column returns the row's element, so callers may pass any column index, including -1.
     */
    public Object getValueAt(final int rowIndex, final int columnIndex)
    {
      return _elements.get(rowIndex);
    }

    public void setElements(final List<IDProvider> elements)
    {
      _elements.clear();
      _elements.addAll(elements);
      fireTableDataChanged();
    }

    /**
     * Adds the element to the elements and sorts the list.
     * Fires row events for the index of the element before and after sorting.
     *
     * @param element the added element.
     */
    public void setElement(final IDProvider element)
    {
      // Example: with [A, C], adding B gives before = 2. Sorting gives [A, B, C], so after = 1,
      // and the model fires a delete of row 2 and then an insert of row 1. When the index does not
      // change, only the insert is fired. Both events run later on the event dispatch thread.
      _elements.add(element);
      int before = _elements.indexOf(element);
      Collections.sort(_elements, _comparator);
      final int after = _elements.indexOf(element);
      EventDispatchThreadHelper.invokeLater(new Runnable()
      {
        public void run()
        {
          if (element != null && before != after)
          {
            fireTableRowsDeleted(before, before);
          }
          fireTableRowsInserted(after, after);
        }
      });


    }

    public void setSortComparator(final Comparator<? super IDProvider> comparator)
    {
      _comparator = comparator;
    }

    @Override
    public void fireTableDataChanged()
    {
      // Sorting happens at once on the caller's thread; only the notification is deferred through
      // EventDispatchThreadHelper.
      if (!_elements.isEmpty())
      {
        Collections.sort(_elements, _comparator);
      }
      EventDispatchThreadHelper.invokeLater(new Runnable()
      {
        public void run()
        {
          ThumbNailTableModel.super.fireTableDataChanged();
        }
      });
    }

    public List<IDProvider> getElements()
    {
      // This is the live list, not a copy; refresh and scrollRectToSelection read the current
      // contents through it.
      return _elements;
    }

  }
}
