/*
 * Shows the project's media-store resolutions for one picture inside a scroll pane, either as a
 * sortable table or as a thumbnail grid, and swaps the two when the media settings view mode
 * changes. Each view is built lazily on first use and then kept. Both views share one selected
 * resolution and notify the registered listeners only when it actually changes. When a view is
 * attached again, it restores that shared selection and scrolls it into view. setPicture and
 * reload forward to the table model and grid renderer once those exist.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.picture;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.agency.MediaSettingsAgent;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.JGrid;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.views.ViewContext;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

@SuppressWarnings({"NestedAssignment", "NestedAssignment", "NestedAssignment"})
class Resolutions
{
  // Test names given to the table and grid through GuiUtil.setGuiTestName.
  public static final String RESOLUTIONS_TABLE = "Resolutions.table";
  public static final String RESOLUTIONS_GRID = "Resolutions.grid";
  //
  ///////////////////////////////////////////////////////////////////////////
  //       Members
  //.........................................................................

  private final ViewContext _context;
  // Handed to the table's drop target listener, so files dropped on the list view go through it.
  private final PictureUploadHandler _uploadHandler;
  // A HashSet, so registering the same listener twice notifies it once, and the notification order
  // is unspecified.
  private final Set<UnaryProcedure<Resolution>> _selectionListeners;

  // May still be null when a view is built; getListView and getThumbnailView pass the current
  // value to their model or renderer on creation.
  private Picture _picture;
  // Created once by getComponent; only its viewport view is replaced when the view mode changes.
  private WheelingScrollPane _component;
  private MediaSettingsAgent.Listener _settingsListener;
  private ResolutionTableModel _tableModel;
  private FsTable _table;
  private JGrid _grid;
  private ResolutionGridCellRenderer _gridCellRenderer;
  // The selection shared by both views; null means none. It survives a view switch so the new view
  // can restore it.
  private Resolution _selectedResolution;
  // Fetched once and cached; its order defines the table's model row indexes and the grid's cell
  // indexes.
  private List<Resolution> _resolutions;
  // Invoked with null on a left double click in the table; it is expected to be set before the
  // table receives such a click, as it is not checked for null.
  private UnaryProcedure<Void> _showPreviewCallback;

  //
  ///////////////////////////////////////////////////////////////////////////
  //       Constructors
  //.........................................................................

  Resolutions(final ViewContext context, final PictureUploadHandler uploadHandler) {
    _context = context;
    _uploadHandler = uploadHandler;
    _selectionListeners = new HashSet<UnaryProcedure<Resolution>>();
  }

   //
  ///////////////////////////////////////////////////////////////////////////
  //       Implementation
  //.........................................................................

  /**
   * Sets the picture whose resolutions are to be displayed.
   */
  public void setPicture(final Picture picture) {
    _picture = picture;
    if (_tableModel != null) {
      _tableModel.setPicture(_picture);
    }
    if (_gridCellRenderer != null) {
      _gridCellRenderer.setPicture(_picture);
    }
  }

  // The first call reads the view mode, builds the matching view and registers a settings
  // listener; every later call returns the same scroll pane.
  public JComponent getComponent() {
    if (_component == null) {
      final MediaSettingsAgent settingsAgent = _context.requireSpecialist(MediaSettingsAgent.TYPE);
      final JComponent view = getView(settingsAgent.getViewMode());
      _component = new WheelingScrollPane(view);
      _settingsListener = new MediaSettingsAgent.Listener() {
        @Override
        public void onViewModeChanged() {
          // The view is looked up or built on the listener's thread, and only the viewport change
          // is posted to the event dispatch thread.
          final JComponent view = getView(settingsAgent.getViewMode());
          EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
              _component.setViewportView(view);
            }
          });
        }
      };
      settingsAgent.addListener(_settingsListener);
    }
    return _component;
  }

  // Any mode other than THUMBNAILS, including LIST, yields the table.
  private JComponent getView(final MediaSettingsAgent.ViewMode viewMode) {
    switch (viewMode) {
      case THUMBNAILS:
        return getThumbnailView();
      default:
        return getListView();
    }
  }

  private JTable getListView() {
    if (_table == null) {
      _tableModel = new ResolutionTableModel(_context, getResolutions());
      _tableModel.setPicture(_picture);
      _table = FsTable.create(_tableModel, false);
      // The custom sorter adds model-supplied comparators and a third, unsorted click state.
      _table.setRowSorter(new ResolutionTableRowSorter(_tableModel));

      final ResolutionTableDropTargetListener dropTargetListener = new ResolutionTableDropTargetListener(_context, _uploadHandler, _table);
      // The active drop target accepts copy and move drags.
      final DropTarget dropTarget = new DropTarget(_table, DnDConstants.ACTION_COPY_OR_MOVE, dropTargetListener, true);
      _table.setDropTarget(dropTarget);
      _table.setShowVerticalLines(false);
      _table.setIntercellSpacing(new Dimension(0, 0));
      _table.setDefaultRenderer(Icon.class, new IconRenderer());
      ResolutionTableModel.setUpColumnModel(_table.getColumnModel(), _context);

      GuiUtil.setStoreType(Store.Type.MEDIASTORE, _table);
      GuiUtil.setGuiTestName(_table, RESOLUTIONS_TABLE);

      // Single selection keeps the table's reported selection to at most one resolution.
      _table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
        @Override
        public void valueChanged(final ListSelectionEvent e) {
          final int selectedRow = _table.getSelectedRow();
          // JTable passes a negative column through unchanged and converts the row to the model
          // index, so the model's getValueAt receives column -1 and its result is cast to
          // Resolution; no selected row yields null.
          final Resolution resolution = selectedRow != -1 ? (Resolution) _table.getValueAt(selectedRow, -1) : null;
          onSelectionChanged(resolution);
        }
      });
      _table.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(final MouseEvent e) {
          if (GuiUtil.isLeftMouseButton(e) && e.getClickCount() == 2) {
            _showPreviewCallback.invoke(null);
          }
        }
      });
      // Fires when the table becomes part of a showing hierarchy, such as after switching back
      // from the grid.
      _table.addAncestorListener(new AncestorListenerAdapter() {
        @Override
        public void ancestorAdded(final AncestorEvent event) {
          final Resolution selectedResolution = _selectedResolution;
          if (selectedResolution != null) {
            // The index in the unsorted resolution list is a model row and is converted to the
            // view row so it matches while the table is sorted.
            final int row = _table.convertRowIndexToView(getResolutions().indexOf(selectedResolution));
            _table.getSelectionModel().setSelectionInterval(row, row);
            // Scrolling is deferred to a later event instead of running inside the ancestor
            // notification.
            EventDispatchThreadHelper.invokeLater(new Runnable() {
              @Override
              public void run() {
                final Rectangle cellRect = _table.getCellRect(row, 0, true);
                _table.scrollRectToVisible(cellRect);
              }
            });
          } else {
            // With nothing stored, the first row is selected, which fires the selection listener
            // and makes that row's resolution the shared selection.
            _table.getSelectionModel().clearSelection();
            if (_table.getRowCount() > 0) {
              _table.getSelectionModel().setSelectionInterval(0, 0);
            }
          }
        }
      });
    }
    return _table;
  }

  private JGrid getThumbnailView() {
    if (_grid == null) {
      _grid = new JGrid(getResolutions());
      // Preferred viewport of 300 by 200 pixels.
      _grid.setPreferredScrollableViewportSize(new Dimension(300, 200));
      _gridCellRenderer = new ResolutionGridCellRenderer(_context);
      _gridCellRenderer.setPicture(_picture);
      _grid.setCellRenderer(_gridCellRenderer);

      GuiUtil.setGuiTestName(_grid, RESOLUTIONS_GRID);

      // A single instance handles both moves and exits, so it tracks the hovered cell across both.
      final GridMouseListener mouseListener = new GridMouseListener();
      _grid.addMouseListener(mouseListener);
      _grid.addMouseMotionListener(mouseListener);

      _grid.setSingleSelectionMode(true);
      _grid.addSelectionListener(new UnaryProcedure<List<Object>>() {
        @Override
        public void invoke(final List<Object> parameter) {
          // An empty selection list maps to null, which clears the shared selection.
          final Resolution resolution = parameter.isEmpty() ? null : (Resolution) parameter.get(0);
          onSelectionChanged(resolution);
        }
      });
      _grid.addAncestorListener(new AncestorListenerAdapter() {
        @Override
        public void ancestorAdded(final AncestorEvent event) {
          // restore the selected resolution and scroll it into view
          synchronizeGridSelection();
        }
      });
      // Before the grid is laid out its column count is 0 and synchronizing returns false; the
      // first resize that produces columns succeeds and removes this listener.
      _grid.addComponentListener(new ComponentAdapter() {
        @Override
        public void componentResized(final ComponentEvent e) {
          // retry until the grid knows its column count, then stop listening
          if (synchronizeGridSelection()) {
            _grid.removeComponentListener(this);
          }
        }
      });
    }
    return _grid;
  }

  // Applies the shared selection to the grid and schedules scrolling to it; returns true when done
  // and false when a selection exists but the grid has no columns yet. The cell is derived from
  // the list index, for example index 7 with 3 columns gives row 2, column 1.
  private boolean synchronizeGridSelection() {
    final Resolution selectedResolution = _selectedResolution;
    if (selectedResolution != null) {
      _grid.setSelection(Collections.<Object>singletonList(selectedResolution));
      final int index = getResolutions().indexOf(selectedResolution);
      final int columnCount = _grid.getColumnCount();
      if (columnCount > 0) {
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          @Override
          public void run() {
            final int row = index / columnCount;
            final int column = index % columnCount;
            final Rectangle cellRect = _grid.getCellRect(row, column, true);
            _grid.scrollRectToVisible(cellRect);
          }
        });
        return true;
      }
    } else {
      _grid.clearSelection();
      return true;
    }
    // The selection is already set here; only the scroll waits for a later call.
    return false;
  }

  private List<Resolution> getResolutions() {
    if (_resolutions == null) {
      // Resolutions come from the project that owns the media store; since the list is cached,
      // later project changes are not picked up.
      _resolutions = _context.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.MEDIASTORE).getProject().getResolutions();
    }
    return _resolutions;
  }

  public Resolution getSelectedResolution() {
    return _selectedResolution;
  }

  // Returns the selected resolution's PictureResolution for the active view mode: the value in
  // model column col of the selected table row in LIST mode, or the picture's entry for the
  // selected grid resolution in THUMBNAILS mode, where col is ignored. Returns null when the
  // active view was never built or nothing is selected.
  PictureResolution getSelectedValue(final int col)
  {
    final MediaSettingsAgent settingsAgent = _context.requireSpecialist(MediaSettingsAgent.TYPE);
    if (settingsAgent.getViewMode() == MediaSettingsAgent.ViewMode.LIST && _table != null && _tableModel != null)
    {
      final int selectedRow = _table.getSelectedRow();
      if (selectedRow > -1)
      {
        // Row is a view index and is converted to a model index, so it names the same row while
        // the table is sorted.
        return (PictureResolution) _tableModel.getValueAt(_table.convertRowIndexToModel(selectedRow), col);
      }
    }
    else if (settingsAgent.getViewMode() == MediaSettingsAgent.ViewMode.THUMBNAILS && _grid != null)
    {
      final List<Object> data = _grid.getSelectedData();
      if (!data.isEmpty())
      {
        final Resolution resolution = (Resolution) data.iterator().next();
        return _picture.getPictureResolution(resolution);
      }
    }
    return null;
  }

  // Notifies only on a real change, so a view restoring the resolution that is already selected
  // does not notify listeners again.
  private void onSelectionChanged(final Resolution resolution) {
    if (!Objects.equal(_selectedResolution, resolution)) {
      _selectedResolution = resolution;
      for (final UnaryProcedure<Resolution> listener : _selectionListeners) {
        listener.invoke(_selectedResolution);
      }
    }
  }

  public void addSelectionListener(final UnaryProcedure<Resolution> listener) {
    _selectionListeners.add(listener);
  }

  // The table model reloads its own data, while the grid holds no model, so its renderer is
  // reloaded and the grid is repainted.
  public void reload(final Resolution resolution) {
    if (_tableModel != null) {
      _tableModel.reload(resolution);
    }
    if (_grid != null) {
      // _gridCellRenderer is created together with _grid in getThumbnailView, so it is set
      // whenever _grid is.
      _gridCellRenderer.reload(resolution);
      _grid.repaint();
    }
  }

  public void showPreviewCallback(final UnaryProcedure<Void> showPreviewCallback) {
    _showPreviewCallback = showPreviewCallback;
  }

  // Tracks the hovered grid cell so that only the old and new cells are repainted, and tells the
  // renderer whether the pointer is over the cell's preview icon.
  private class GridMouseListener extends MouseAdapter
  {
    private int _rolloverRow = -1;
    private int _rolloverColumn = -1;

    @Override
    public void mouseMoved(final MouseEvent e) {
      final int row = _grid.rowAtPoint(e.getPoint());
      final int column = _grid.columnAtPoint(e.getPoint());
      // The preview flag is updated on every move, so the current cell is repainted even when the
      // pointer stays inside it.
      _gridCellRenderer.setRolloverPreview(isRolloverPreview(row, column, e));
      if (row == _rolloverRow && column == _rolloverColumn) {
        repaint(row, column);
      } else {
        _gridCellRenderer.setRolloverCell(row, column);
        repaint(row, column);
        // Repaints the previously hovered cell to drop its rollover look; repaint ignores the
        // initial -1 position.
        repaint(_rolloverRow, _rolloverColumn);

        _rolloverRow = row;
        _rolloverColumn = column;
      }
    }

    /**
     * The icon sits at the cell's top right, inset by half the cell spacing plus 2 pixels. With a
     * cell ending at x 100, spacing 10 and a 16 by 16 icon, it spans x 77 to 93 and starts 7
     * pixels below the cell's top.
     */
    private boolean isRolloverPreview(final int row, final int column, final MouseEvent e) {
      final Rectangle cellRect = _grid.getCellRect(row, column, true);
      final Dimension previewIconSize = _gridCellRenderer.getPreviewIconSize();
      final int x = (int) (cellRect.getMaxX() - _grid.getCellSpacing() / 2 - previewIconSize.width - 2);
      final int y = cellRect.y + _grid.getCellSpacing() / 2 + 2;
      final Rectangle previewIcon = new Rectangle(x, y, previewIconSize.width, previewIconSize.height);
      return previewIcon.contains(e.getPoint());
    }

    @Override
    public void mouseExited(final MouseEvent e) {
      // Clears the rollover in the renderer and repaints the last hovered cell before forgetting
      // it.
      _gridCellRenderer.setRolloverCell(-1, -1);
      repaint(_rolloverRow, _rolloverColumn);
      _rolloverRow = -1;
      _rolloverColumn = -1;
    }

    /**
     * A row or column of -1 means no cell, so nothing is repainted.
     */
    private void repaint(final int row, final int column) {
      if (row != -1 && column != -1) {
        final Rectangle cellRect = _grid.getCellRect(row, column, true);
        _grid.repaint(cellRect);
      }
    }
  }

  // Empty implementations let the anonymous listeners above override only ancestorAdded.
  private static abstract class AncestorListenerAdapter implements AncestorListener
  {
    @Override
    public void ancestorAdded(final AncestorEvent event) {
    }

    @Override
    public void ancestorRemoved(final AncestorEvent event) {
    }

    @Override
    public void ancestorMoved(final AncestorEvent event) {
    }
  }

  // One label is reused for every icon cell. ImageIcon values show their icon with its description
  // as the tooltip; any other value leaves the cell blank.
  private static class IconRenderer extends JLabel implements TableCellRenderer
  {
    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
      if (value instanceof ImageIcon) {
        final ImageIcon icon = (ImageIcon)value;
        setIcon(icon);
        setToolTipText(icon.getDescription());
      } else {
        setIcon(null);
        setToolTipText(null);
      }
      return this;
    }
  }

  private static class ResolutionTableRowSorter extends TableRowSorter<ResolutionTableModel>
  {
    ResolutionTableRowSorter(final ResolutionTableModel model) {
      super(model);
    }

    @Override
    public Comparator<?> getComparator(final int column) {
      // A comparator supplied by the model for this column wins; null falls back to the sorter's
      // default.
      final Comparator<?> comparator = getModel().getComparator(column);
      if (comparator != null) {
        return comparator;
      } else {
        return super.getComparator(column);
      }
    }

    /**
     * Adds a third click state. Clicking the primary sort column while it is descending clears all
     * sort keys, which restores model order, so repeated clicks cycle through ascending,
     * descending and unsorted.
     */
    @Override
    public void toggleSortOrder(final int column) {
      final List<? extends SortKey> sortKeys = getSortKeys();
      if (!sortKeys.isEmpty()) {
        final SortKey sortKey = sortKeys.get(0);
        if (sortKey.getColumn() != column || sortKey.getSortOrder() != SortOrder.DESCENDING) {
          super.toggleSortOrder(column);
        } else {
          setSortKeys(null);
        }
      } else {
        super.toggleSortOrder(column);
      }
    }
  }
}
