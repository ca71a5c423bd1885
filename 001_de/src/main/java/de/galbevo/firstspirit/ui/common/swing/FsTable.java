package de.galbevo.firstspirit.ui.common.swing;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.common.gui.AutofitTableColumns;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.DropMode;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Table with some convenience functionality.
 *
 */
public class FsTable extends JTable {
    /**
     * Margin in pixels used when packing columns and when offsetting tooltips.
     */
    public static final int CELL_MARGIN = 4;

    /**
     * Creates a new table with the given data model and some formatting options depending on the given parameters.
     *
     * @param dataModel The data model.
     * @param supportDragAndDrop If {@code true} is given, this table supports custom drag and drop.
     * @return The table.
     */
    public static FsTable create(final TableModel dataModel, final boolean supportDragAndDrop) {
        // This overload forwards to the constructor that applies the same settings.
        return new FsTable(dataModel, supportDragAndDrop);
    }

    /**
     * Creates a new table with some formatting options depending on the given parameters.
     *
     * @param supportDragAndDrop If {@code true} is given, this table supports custom drag and drop.
     * @return The table.
     */
    public static FsTable create(final boolean supportDragAndDrop) {
        // This builds the same setup as the model and drag-and-drop constructor, but uses the
        // table's default model.
        final FsTable table = new FsTable();
        table.setFillsViewportHeight(true);
        table.setPreferredScrollableViewportSize(new Dimension(200, 200));
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.getTableHeader().setReorderingAllowed(false);
        table.setRowHeight(19);
        Renderer.setDefaultRenderer(table);

        if (supportDragAndDrop) {
            table.setDragEnabled(true);
            // ON_OR_INSERT_ROWS lets a drop land either on a row or between rows.
            table.setDropMode(DropMode.ON_OR_INSERT_ROWS);
        }

        return table;
    }

    private boolean _editable = true;
    private Color _editableForeground;

    /**
     * If <code>false</code> the table is only displayed. No rendering operation takes place,
     * only a empty renderer is returned by {@link #getCellRenderer(int, int)}.
     */
    private boolean _renderingEnabled = true;
    /**
     * The renderer used by {@link #getCellRenderer(int, int)} if {@link #_renderingEnabled} is <code>false</code>.
     */
    private DefaultTableCellRenderer _nullRenderer;

    /**
     * Creates a new table with default settings.
     */
    public FsTable() {
        setEditable(true);
        setFillsViewportHeight(true);
        setPreferredScrollableViewportSize(new Dimension(200, 200));
        // The other constructors use AUTO_RESIZE_ALL_COLUMNS.
        setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        getTableHeader().setReorderingAllowed(false);
        Renderer.setDefaultRenderer(this);
        GuiUtil.setGuiTestName(this, FsTable.class.getName());
    }

    /**
     * Creates a new table with default settings.
     *
     * @param dataModel The tables data model.
     */
    public FsTable(final TableModel dataModel) {
        // This constructor sets only editability and the test name. It keeps the JTable defaults
        // for layout, header and renderers.
        super(dataModel);
        setEditable(true);
        GuiUtil.setGuiTestName(this, FsTable.class.getName());
    }

    /**
     * Creates a new table with default settings.
     *
     * @param dataModel The tables data model.
     * @param supportDragAndDrop If {@code true} is given, this table supports custom drag and drop.
     */
    public FsTable(final TableModel dataModel, final boolean supportDragAndDrop) {
        super(dataModel);

        setEditable(true);
        setFillsViewportHeight(true);
        setPreferredScrollableViewportSize(new Dimension(200, 200));
        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        getTableHeader().setReorderingAllowed(false);
        setRowHeight(19);
        Renderer.setDefaultRenderer(this);

        if (supportDragAndDrop) {
            setDragEnabled(true);
            setDropMode(DropMode.ON_OR_INSERT_ROWS);
        }

        GuiUtil.setGuiTestName(this, FsTable.class.getName());
    }

    /**
     * Sets if the table is editable.
     *
     * @param editable If <code>true</code> the table can be edited.
     */
    public final void setEditable(boolean editable) {
        // The first switch to non-editable remembers the current foreground color. Switching back
        // restores it, and later non-editable switches keep that first remembered color.
        _editable = editable;

        if (_editable) {
            if (_editableForeground != null) {
                setForeground(_editableForeground);
            }
        } else {
            if (_editableForeground == null) {
                _editableForeground = getForeground();
            }
            // A non-editable table is shown with the look and feel's inactive text color.
            setForeground(UIManager.getColor("textInactiveText"));
        }
    }

    /**
     * Supports tool tips for columns, if the table model supports tool tips for columns.
     */
    @Override
    protected JTableHeader createDefaultTableHeader() {
        return new JTableHeader(columnModel) {
            @Override
            public String getToolTipText(final MouseEvent e) {
                String tip = null;
                // The check is against getModel(), but the cast uses the dataModel field. Both
                // refer to the table's current model.
                if (getModel() instanceof ColumnToolTipProvider) {
                    final Point p = e.getPoint();
                    final int index = columnModel.getColumnIndexAtX(p.x);
                    // The view column index is converted to the model index so tooltips stay
                    // correct when columns are hidden or moved.
                    final int realIndex = columnModel.getColumn(index).getModelIndex();
                    tip = ((ColumnToolTipProvider) dataModel).getColumnToolTipText(realIndex);
                }
                return tip;
            }
        };
    }

    /**
     * Selects the rows with the given indices.
     */
    public void selectRows(final int[] rowIndices) {
        // Any previous selection is replaced, not extended.
        selectionModel.clearSelection();

        final int rowCount = dataModel.getRowCount();
        for (final int ndx : rowIndices) {
            // Indices beyond the end select the last row, and negative indices select the first
            // row. Duplicates simply reselect the same row.
            if (ndx >= rowCount) {
                selectionModel.addSelectionInterval(rowCount - 1, rowCount - 1);
            } else if (ndx < 0) {
                selectionModel.addSelectionInterval(0, 0);
            } else {
                selectionModel.addSelectionInterval(ndx, ndx);
            }
        }
    }

    /**
     * Packs the columns of this table to their optimal width.
     */
    public void packColumns() {
        AutofitTableColumns.packAllColumns(this, CELL_MARGIN);
        // The table is invalidated so the new column widths are taken into account in the next
        // layout.
        invalidate();
    }

    /**
     * Sets a fixed width for a column.
     */
    public void fixHeaderWidth(final int col) {
        final TableColumn tc = columnModel.getColumn(col);
        // The header width plus an 8 pixel margin. Equal minimum and maximum widths, together with
        // disabling resize, fix the column at that width.
        final int colWidth = AutofitTableColumns.computeHeaderWidth(this, col, tc) + 8;
        tc.setResizable(false);
        tc.setMinWidth(colWidth);
        tc.setMaxWidth(colWidth);
    }

    /**
     * Returns if a cell is editable.
     *
     * @param row The row of the cell.
     * @param column The column of the cell.
     */
    @Override
    public boolean isCellEditable(final int row, final int column) {
        // Both the table-wide flag and the model's per-cell rule must allow editing.
        return _editable && super.isCellEditable(row, column);
    }

    /**
     * Sets the actual value (related to column and row) to the underlying DataModel.
     *
     * @param value  The value to set.
     * @param row    The row to set.
     * @param column The column to set.
     */
    @Override
    public void setValueAt(final Object value, final int row, final int column) {
        // Writes are ignored while the table is not editable, and also for the index -1 that Swing
        // uses for no row or no column.
        if (_editable && (row != -1) && (column != -1)) {
            super.setValueAt(value, row, column);
        }
    }

    /**
     * If <code>false</code> is given, no rendering operation is executed on this JTable.
     *
     * @param enableRendering Indicates if rendering shall be enabled.
     */
    public void setRenderingEnabled(final boolean enableRendering) {
        // A repaint is only scheduled when the flag actually changes. It runs on the event
        // dispatch thread, so this method may be called from any thread.
        if (_renderingEnabled != enableRendering) {
            _renderingEnabled = enableRendering;

            EventDispatchThreadHelper.invokeLater(new Runnable() {
                @Override
                public void run() {
                    repaint(getVisibleRect());
                }
            });
        }
    }

    /**
     * When rendering is disabled an empty renderer is returned.
     */
    @Override
    public TableCellRenderer getCellRenderer(final int row, final int column) {
        if (!_renderingEnabled) {
            // A single empty renderer is created lazily and reused.
            if (_nullRenderer == null) {
                _nullRenderer = new DefaultTableCellRenderer();
            }
            return _nullRenderer;
        }
        return super.getCellRenderer(row, column);
    }

    /**
     * When rendering is disabled the {@link #_nullRenderer} returns its renderer component without a value (i.e.
     * a simple <tt>JLabel</tt> instance).
     */
    @Override
    public Component prepareRenderer(final TableCellRenderer renderer, final int row, final int column) {
        // When rendering is disabled, the cell is prepared with a null value, so it shows only
        // selection and background, without the cell's content.
        if (renderer.equals(_nullRenderer)) {
            return renderer.getTableCellRendererComponent(this, null, isCellSelected(row, column), false, row, column);
        }

        return super.prepareRenderer(renderer, row, column);
    }

    @Override
    public Point getToolTipLocation(MouseEvent event) {
        final String text = getToolTipText(event);
        if (text != null && !text.isEmpty()) {
            final int row = rowAtPoint(event.getPoint());
            final int column = columnAtPoint(event.getPoint());
            final Rectangle rectangle = getCellRect(row, column, true);
            // The tooltip is placed slightly up and to the left of the cell's top-left corner, so
            // it overlays the cell text.
            rectangle.translate(-CELL_MARGIN, -2); // Minus (not plus)!
            return rectangle.getLocation();
        } else {
            return super.getToolTipLocation(event);
        }
    }

    /**
     * Stops the cell editing, if the table is within edit mode.
     */
    public void stopCellEditing() {
        // Does nothing when no cell is being edited.
        if (cellEditor != null) {
            cellEditor.stopCellEditing();
        }
    }

}
