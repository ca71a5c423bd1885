/*
 * A Swing table that can blank its cells on demand, places tooltips at the corner of the hovered
 * cell, and lets rows be reordered by drag and drop. A drag starts in dragGestureRecognized, which
 * asks the DndHandler for a Transferable of the selected rows. The table is its own DropTarget, so
 * dragEnter and dragOver check the row flavor, draw a two-pixel line at the nearest row boundary
 * and autoscroll. drop passes the Transferable, or a delegate, to the DndHandler. The default
 * handler selects the target row and calls the ReorderHandler. The TransferEvent and Point
 * overloads do the same for callers outside AWT drag and drop.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.DragHandler;
import de.galbevo.firstspirit.client.datatransfer.DragImageHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.client.ui.FsBasicTableUI;
import de.galbevo.firstspirit.ui.common.swing.ColumnToolTipProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Provides automatic tooltip position handling and graceful handling of dangling
 * tooltips.
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class EnhancedJTable extends JTable
    implements DropTargetListener, DragGestureListener
{
    private static final long serialVersionUID = -2400318349505289276L;

    /**
     * Name registered for GUI tests; it is the same for every instance.
     */
    private static final String GUI_TEST_IDENTIFIER = EnhancedJTable.class.getName();

    /**
     * Written by getToolTipText and read by getToolTipLocation, so it relies on the text being
     * asked for before the location for the same mouse event.
     */
    private boolean _shouldHideToolTip;

    /**
     * Lazily created child panel used as the drop indicator; null whenever no indicator is shown.
     */
    private JPanel _dragLine;

    /**
     * Setting this to null stops drags from starting and makes every drop fall into the reject
     * branch.
     */
    public transient DndHandler _dndHandler = new DefaultDndHandler();

    /**
     * May stay null; the default handler then only changes the selection.
     */
    private ReorderHandler _reorderHandler;

    /**
     * Kept here rather than passed to JTable, so only dragGestureRecognized consults it.
     */
    private boolean _dragEnabled;

    /**
     * Width in pixels of the band along each visible edge in which dragging autoscrolls.
     */
    private int _dragAutoscrollDistance = 20;

    /**
     * Pixels by which the scroll target is pushed past the pointer when autoscrolling.
     */
    private int _dragAutoscrollUnit = 10;

    /**
     * Used by both drop methods when the DndHandler does not support the incoming Transferable.
     */
    private Transferable _delegateTranferable;
    /**
     * Created only when a drag starts in this table; disposed on drop, or on exit while a drag
     * line exists.
     */
    private DragImageHandler _dragImageHandler;
    private boolean _renderingEnabled = true;
    private DefaultTableCellRenderer _nullRenderer;

    /**
     * The DropTarget registers itself on this table as it is constructed, so no reference to it
     * needs to be kept.
     */
    public EnhancedJTable(final TableModel model) {
        super(model);
        setUI(new FsBasicTableUI());
        Renderer.setDefaultRenderer(this);
        new DropTarget(this, this);
        GuiUtil.setGuiTestName(this, GUI_TEST_IDENTIFIER);
    }

    /**
     * Acts only on a real change, and repaints just the visible area through a queued invocation.
     */
    public void setRenderingEnabled(boolean enableRendering) {
        if (_renderingEnabled != enableRendering) {
            _renderingEnabled = enableRendering;
            // deferred(!!!) repaint...
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                @Override
                public void run() {
                    repaint(getVisibleRect());
                }
            });
        }
    }

    @Override
    public TableCellRenderer getCellRenderer(final int row, final int column) {
        // While rendering is off, every cell shares one plain renderer, and prepareRenderer hands
        // it a null value, so cells show as empty but keep their selection colour.
        if (!_renderingEnabled) {
            if (_nullRenderer == null) {
                _nullRenderer = new DefaultTableCellRenderer();
            }
            return _nullRenderer;
        }

        // Falls back to the Object renderer when no renderer is found for the column or class.
        final TableCellRenderer result = super.getCellRenderer(row, column);
        if (result != null) {
            return result;
        }

        return getDefaultRenderer(Object.class);
    }

    @Override
    public Component prepareRenderer(final TableCellRenderer renderer, final int row, final int column) {
        // Identity with the shared blank renderer is what selects the empty-cell path; focus is
        // always passed as false.
        if (renderer.equals(_nullRenderer)) {
            return renderer.getTableCellRendererComponent(this, null, isCellSelected(row, column), false, row, column);
        }

        return super.prepareRenderer(renderer, row, column);
    }

    /**
     * Returns the tooltip text for the given mouse <code>event</code>.
     *
     * @param event the mouse event
     * @return the tooltip text
     */
    @Override
    public String getToolTipText(final MouseEvent event) {
        final String result = super.getToolTipText(event);
        // A null text marks the tooltip as hidden, so getToolTipLocation returns null for this
        // event.
        _shouldHideToolTip = result == null;
        return result;
    }

    /**
     * Returns the position for the tool tip, slightly offset from the top left
     * corner of the cell under the given mouse <code>event</code>.
     *
     * @param event the mouse event
     * @return the tool tip location or null if the tool tip should be hidden
     */
    @Override
    public Point getToolTipLocation(final MouseEvent event) {
        if (_shouldHideToolTip) {
            return null;
        }
        // Both indices are -1 when the pointer is outside the rows or columns, for example below
        // the last row; no location is then given.
        final int row = rowAtPoint(event.getPoint());
        final int column = columnAtPoint(event.getPoint());
        if (row != -1 && column != -1) {
            final Rectangle rect = getCellRect(row, column, false);
            final Point p = rect.getLocation();
            // A cell whose rectangle starts at (100, 40) yields a tooltip at (97, 38), just above
            // and left of the cell.
            p.x -= 3;
            p.y -= 2;
            return p;
        }
        return null;
    }

    @Override
    public void setDragEnabled(final boolean b) {
        // Stored locally without calling JTable's setter, so JTable's own drag support is not
        // switched on here.
        _dragEnabled = b;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        final Container viewport = getParent();
        if (!(viewport instanceof JViewport)) {
            return false;
        }
        // Stretches the table to the viewport height when its rows are shorter, so the area below
        // the last row belongs to the table.
        return getPreferredSize().height < viewport.getHeight();
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        final Container viewport = getParent();
        if (!(viewport instanceof JViewport)) {
            return false;
        }
        // An empty table tracks the width only if its preferred width fits; otherwise JTable's
        // default rule applies.
        if (getModel().getRowCount() == 0) {
            return getPreferredSize().width < viewport.getWidth();
        }
        return super.getScrollableTracksViewportWidth();
    }

    /**
     * Creates and returns a <b>safe</b> default column model.
     *
     * @return The column model.
     */
    @Override
    protected TableColumnModel createDefaultColumnModel() {
        return new SafeTableColumnModel();
    }

    @Override
    protected JTableHeader createDefaultTableHeader() {
        // The header shows column tooltips only when the model implements ColumnToolTipProvider.
        return new JTableHeader(columnModel) {
            @Override
            public String getToolTipText(final MouseEvent e) {
                if (EnhancedJTable.this.getModel() instanceof ColumnToolTipProvider) {
                    final Point p = e.getPoint();
                    final int index = columnModel.getColumnIndexAtX(p.x);
                    if (index == -1) {
                        return null;
                    }
                    // Converts the view column to the model column, so a moved column still gets
                    // its own tooltip; if model column 2 was dragged to the left edge, view index
                    // 0 maps to 2.
                    final int realIndex = columnModel.getColumn(index).getModelIndex();
                    return ((ColumnToolTipProvider) dataModel).getColumnToolTipText(realIndex);
                }
                return null;
            }
        };
    }

    // DropTarget listener implementation
    @Override
    public void dragEnter(final DropTargetDragEvent dtde) {
        // Only the row flavor is accepted, so drags of other data are refused at entry.
        if (!dtde.getTransferable().isDataFlavorSupported(SelectedRowsTransferable.DATA_FLAVOR)) {
            dtde.rejectDrag();
            return;
        }
        dtde.acceptDrag(dtde.getDropAction());
    }

    @Override
    public void dragExit(final DropTargetEvent dte) {
        // The drag image is disposed only when a drag line existed, since both belong to an active
        // drag over this table.
        if (_dragLine != null) {
            removeDragLine();
            repaint();
            _dragLine = null;
            if (_dragImageHandler != null) {
                _dragImageHandler.dispose();
            }
        }
    }

    @Override
    public void dragOver(final DropTargetDragEvent event) {
        if (!event.getTransferable().isDataFlavorSupported(SelectedRowsTransferable.DATA_FLAVOR)) {
            event.rejectDrag();
            return;
        }

        final Point location = event.getLocation();

        // The line is placed in table coordinates while the image is moved in screen coordinates,
        // hence the converted copy of the point.
        updateDragLineLocation(location);

        final Point imageLoc = new Point(location);
        SwingUtilities.convertPointToScreen(imageLoc, this);
        if (_dragImageHandler != null) {
            _dragImageHandler.moveDragImage(imageLoc);
        }

        event.acceptDrag(event.getDropAction());
    }

    /**
     * Same steps as the AWT dragOver for callers that deliver a TransferEvent; it uses
     * _dragImageHandler without the null check made there.
     */
    public void dragOver(final TransferEvent event) {
        if (!event.getTransferable().isDataFlavorSupported(SelectedRowsTransferable.DATA_FLAVOR)) {
            event.reject();
            return;
        }

        final Point location = event.getLocation();

        updateDragLineLocation(location);

        final Point imageLoc = new Point(location);
        SwingUtilities.convertPointToScreen(imageLoc, this);
        _dragImageHandler.moveDragImage(imageLoc);

        event.accept(event.getAction());
    }

    public void updateDragLineLocation(final Point location) {
        // The line sits on the row boundary nearest the pointer. With a row height of 16 and y =
        // 37, the boundary is 2 and the line goes to y = 32.
        final int newRowIndex = getRowForLocation(location);

        // Allows the boundary below the last row; beyond it the line keeps its last position.
        if (newRowIndex <= getRowCount()) {
            setDragLineLocation(0, newRowIndex * getRowHeight());
        }

        final Rectangle visible = getVisibleRect();
        final Rectangle scrollTo = new Rectangle(location, new Dimension(1, 1));

        // Near an edge, a 1x1 rectangle is pushed one unit beyond the pointer so that
        // scrollRectToVisible moves the viewport. The right and bottom tests use the far edges of
        // the visible area.
        if (location.getX() < (visible.getX() + getDragAutoscrollDistance())) {
            scrollTo.translate(-1 * _dragAutoscrollUnit, 0);
        } else if (location.getX() > (visible.getMaxX() - getDragAutoscrollDistance())) {
            scrollTo.translate(_dragAutoscrollUnit, 0);
        }
        if (location.getY() < (visible.getY() + getDragAutoscrollDistance())) {
            scrollTo.translate(0, -1 * _dragAutoscrollUnit);
        } else if (location.getY() > (visible.getMaxY() - getDragAutoscrollDistance())) {
            scrollTo.translate(0, _dragAutoscrollUnit);
        }

        // Scrolls only when the target moved, that is when the pointer is inside one of the edge
        // bands. With visible y from 100 to 300, distance 20 and unit 10, y = 290 moves the target
        // to 300, just past the visible bottom.
        if (!scrollTo.getLocation().equals(location)) {
            scrollRectToVisible(scrollTo);
        }
    }

    private void setDragLineLocation(final int x, final int y) {
        setDragLineLocation(new Point(x, y));
    }

    /**
     * The panel gets the table width at creation, 2 pixels tall, and is added as a child of the
     * table; later width changes do not resize it.
     */
    private void setDragLineLocation(final Point location) {
        if (_dragLine == null) {
            _dragLine = new JPanel();
            _dragLine.setSize(getWidth(), 2);
            _dragLine.setBackground(Color.BLACK);
            _dragLine.setOpaque(true);
            add(_dragLine);
        }
        _dragLine.setLocation(location);
    }

    /**
     * Only valid while a drag line exists.
     */
    public Point getDragLineLocation() {
        return _dragLine.getLocation();
    }

    /**
     * Divides by the single getRowHeight value, so it matches row boundaries only when all rows
     * have that height. With a height of 20, y = 25 gives 1 and y = 31 gives 2.
     */
    public int getRowForLocation(final Point location) {
        final double currentRow = location.getY() / getRowHeight();
        return (int) Math.round(currentRow);
    }

    @Override
    public void drop(final DropTargetDropEvent event) {
        final Transferable tr = event.getTransferable();

        // A supported Transferable is handled directly and the drop reported complete.
        if (_dndHandler != null && _dndHandler.isTransferableSupported(tr)) {
            // Disposes the image created in dragGestureRecognized. There is none when the drag
            // began in another table, because _dragImageHandler is only set there.
            if (_dragImageHandler != null) {
                _dragImageHandler.dispose();
            }
            _dndHandler.handleDrop(tr, event);
            removeDragLine();
            event.getDropTargetContext().dropComplete(true);
        } else if (_dndHandler != null && _delegateTranferable != null) {
            _dndHandler.handleDrop(_delegateTranferable, event);
            removeDragLine();
            event.getDropTargetContext().dropComplete(true);
        } else {
            // With neither, the line is removed and the drop rejected.
            removeDragLine();
            event.rejectDrop();
        }
    }

    /**
     * Same three cases as the event overload, without a drop context to complete or reject.
     */
    public void drop(final Transferable tr, final Point location) {
        if (_dndHandler != null && _dndHandler.isTransferableSupported(tr)) {
            if (_dragImageHandler != null) {
                _dragImageHandler.dispose();
            }
            _dndHandler.handleDrop(tr, location);
            removeDragLine();
        } else if (_dndHandler != null && _delegateTranferable != null) {
            _dndHandler.handleDrop(_delegateTranferable, location);
            removeDragLine();
        } else {
            removeDragLine();
        }
    }

    /**
     * Safe to call repeatedly; it does nothing once the line is gone.
     */
    public void removeDragLine() {
        if (_dragLine != null) {
            remove(_dragLine);
            _dragLine = null;
            repaint();
        }
    }

    @Override
    public void dropActionChanged(final DropTargetDragEvent dtde) {
        // Only a move keeps the drag alive; copy or link actions are rejected.
        if (dtde.getDropAction() != DnDConstants.ACTION_MOVE) {
            dtde.rejectDrag();
        }
    }

    /**
     * When a drag is recognized, creates a <code>Transferable</code>
     * for the selected rows using the current <code>DndHandler</code>
     * and starts the drag with it.
     */
    @Override
    public void dragGestureRecognized(final DragGestureEvent dge) {
        // No drag starts without local drag enablement, a handler, a selection, and the handler's
        // approval of the selected rows.
        if (!_dragEnabled || _dndHandler == null || getSelectedRow() == -1
            || !_dndHandler.isDragEnabled(getSelectedRows())) {
            return;
        }
        final Transferable transferable = _dndHandler.createTransferable(getSelectedRows());
        // A null Transferable from the handler cancels the drag, and no image handler is created.
        if (transferable != null) {

            _dragImageHandler = new DragImageHandler(dge);
            // On a Mac the drag starts with a transparent one-pixel image at a fixed offset;
            // elsewhere no image is passed. In both cases the DragImageHandler draws the visible
            // image in dragOver.
            if (OsUtil.isAnyMac()) {
                dge.startDrag(null, IconLibrary.transparent1x1.getImage(), DragHandler.MAC_OS_DRAG_POINT_OFFSET,
                    transferable, null);
            } else {
                dge.startDrag(null, transferable);
            }
        }
    }

    public DndHandler getDndHandler() {
        return _dndHandler;
    }

    public void setDndHandler(final DndHandler dndHandler) {
        _dndHandler = dndHandler;
    }

    public ReorderHandler getReorderHandler() {
        return _reorderHandler;
    }

    public void setReorderHandler(final ReorderHandler reorderHandler) {
        _reorderHandler = reorderHandler;
    }

    public int getDragAutoscrollDistance() {
        return _dragAutoscrollDistance;
    }

    /**
     * Distance from the edge of the visible area within which a drag
     * triggers autoscrolling.
     */
    public void setDragAutoscrollDistance(final int dragAutoscrollDistance) {
        _dragAutoscrollDistance = dragAutoscrollDistance;
    }

    public int getDragAutoscrollUnit() {
        return _dragAutoscrollUnit;
    }

    public void setDragAutoscrollUnit(final int dragAutoscrollUnit) {
        _dragAutoscrollUnit = dragAutoscrollUnit;
    }

    /**
     * Consulted only by the drop methods, and kept until replaced.
     */
    public void setDelegateTransferable(Transferable transferable) {
        _delegateTranferable = transferable;

    }

    /**
     * Used by <code>SelectedRowsTransferable</code> to put rows indexes
     * into <code>Transferable</code> object.
     */
    private static class TransferableIntArrayData {
        /**
         * Holds the array reference as passed.
         */
        private int[] _selectedRows;

        TransferableIntArrayData(final int[] selectedRows) {
            _selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return _selectedRows;
        }
    }

    /**
     * Default implementation of <code>DndHandler</code> interface.
     * It always returns that drag is enabled and creates
     * <code>SelectedRowsTransferable</code> to put selected rows into it.
     * It handles drop by altering selection of the table it is applied to.
     */
    private class DefaultDndHandler implements DndHandler {
        @Override
        public Transferable createTransferable(final int[] rows) {
            return new SelectedRowsTransferable(rows);
        }

        @Override
        public void handleDrop(final Transferable transferable, final Point location) {
            try {
                final TransferableIntArrayData data =
                    (TransferableIntArrayData) transferable.getTransferData(SelectedRowsTransferable.DATA_FLAVOR);
                final ListSelectionModel selectionModel = getSelectionModel();

                final int[] oldIndices = data.getSelectedRows();

                // Rounds the drop position to a row boundary, as getRowForLocation does.
                final double currentRow = location.getY() / getRowHeight();
                int newRowIndex = (int) Math.round(currentRow);

                int fallingIndexFix = 0;

                // Each moved row above the boundary shifts it up by one once the rows are taken
                // out. Moving rows 1 and 2 to boundary 5 gives 5 - 2 = 3.
                for (final int oldRowIndex : oldIndices) {
                    if (newRowIndex > oldRowIndex) {
                        fallingIndexFix++;
                    }
                }

                newRowIndex -= fallingIndexFix;

                // Targets outside the existing rows, including -1 from a drop above the table, are
                // ignored.
                if (newRowIndex < getRowCount() && newRowIndex > -1) {
                    // Adds the target row to the current selection rather than replacing it.
                    selectionModel.addSelectionInterval(newRowIndex, newRowIndex);
                    // we have to be careful with the row and indexing -> if first row
                    // gets selected, the abs coords are 0,0
                    scrollRectToVisible(getCellRect(newRowIndex, 0, true));

                    if (_reorderHandler != null) {
                        // Receives the original indices and the already adjusted target index.
                        _reorderHandler.reorder(oldIndices, newRowIndex);
                    }
                }
            } catch (final UnsupportedFlavorException e) {
                // Failures are only logged; the caller still reports the drop as complete.
                Logging.logError(e.toString(), e, DefaultDndHandler.class);
            } catch (final IOException e) {
                Logging.logError(e.toString(), e, DefaultDndHandler.class);
            }
        }

        /**
         * Same computation as the Point overload, with the location taken from the event.
         */
        @Override
        public void handleDrop(final Transferable transferable, final DropTargetDropEvent event) {
            try {
                final TransferableIntArrayData data =
                    (TransferableIntArrayData) transferable.getTransferData(SelectedRowsTransferable.DATA_FLAVOR);
                final ListSelectionModel selectionModel = getSelectionModel();

                final int[] oldIndices = data.getSelectedRows();

                final Point location = event.getLocation();
                final double currentRow = location.getY() / getRowHeight();
                int newRowIndex = (int) Math.round(currentRow);

                int fallingIndexFix = 0;

                for (final int oldRowIndex : oldIndices) {
                    if (newRowIndex > oldRowIndex) {
                        fallingIndexFix++;
                    }
                }

                newRowIndex -= fallingIndexFix;

                if (newRowIndex < getRowCount() && newRowIndex > -1) {
                    selectionModel.addSelectionInterval(newRowIndex, newRowIndex);
                    // we have to be careful with the row and indexing -> if first row
                    // gets selected, the abs coords are 0,0
                    scrollRectToVisible(getCellRect(newRowIndex, 0, true));

                    if (_reorderHandler != null) {
                        _reorderHandler.reorder(oldIndices, newRowIndex);
                    }
                }
            } catch (final UnsupportedFlavorException e) {
                Logging.logError(e.toString(), e, DefaultDndHandler.class);
            } catch (final IOException e) {
                Logging.logError(e.toString(), e, DefaultDndHandler.class);
            }
        }

        @Override
        public boolean isDragEnabled(final int[] rows) {
            // Every selection may be dragged.
            return true;
        }

        @Override
        public boolean isTransferableSupported(final Transferable transferable) {
            // Null-safe; decides whether drop uses this Transferable or the delegate.
            return transferable != null && transferable.isDataFlavorSupported(SelectedRowsTransferable.DATA_FLAVOR);
        }
    }

    /**
     * <code>Transferable</code> implementation that uses
     * <code>TransferableIntArrayData</code> and <code>DataFlavor</code>.
     */
    public static class SelectedRowsTransferable implements Transferable {
        /**
         * Data flavor used to store list of selected rows.
         */
        public static final DataFlavor DATA_FLAVOR =
            new DataFlavor(TransferableIntArrayData.class, "Draggable Table Rows");

        /**
         * Wraps the row array passed to the constructor; the same wrapper is returned on every
         * request.
         */
        private TransferableIntArrayData _selectedRows;

        SelectedRowsTransferable(final int[] rows) {
            _selectedRows = new TransferableIntArrayData(rows);
        }

        @Override
        public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            // Only the row flavor is served; any other flavor throws.
            if (DATA_FLAVOR.equals(flavor)) {
                return _selectedRows;
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { DATA_FLAVOR };
        }

        @Override
        public boolean isDataFlavorSupported(final DataFlavor flavor) {
            return DATA_FLAVOR.equals(flavor);
        }
    }

    /**
     * Interface describing methods that <code>EnhancedJTable</code>
     * requires to enable drag and drop between tables and between
     * table and outside world.
     */
    public interface DndHandler {
        /**
         * Return if the drag is enabled for rows that are provided in
         * arguement array.
         */
        boolean isDragEnabled(int[] rows);

        /**
         * Returning null cancels the drag.
         */
        Transferable createTransferable(int[] rows);

        /**
         * Checked by drop first; false falls back to the delegate Transferable.
         */
        boolean isTransferableSupported(Transferable transferable);

        /**
         * Called by the event variant of drop, which then reports the drop complete.
         */
        void handleDrop(Transferable transferable, DropTargetDropEvent event);

        /**
         * Called by the Point variant of drop.
         */
        void handleDrop(Transferable transferable, Point location);
    }

    /**
     * Interface for the class that is responsible for the actual change in the underlying
     * model.
     */
    public interface ReorderHandler {
        /**
         * Called by the default handler with the original view indices and the target index
         * counted after the moved rows above it are removed.
         */
        void reorder(int[] selectedRows, int moveToRowIndex);
    }
}
