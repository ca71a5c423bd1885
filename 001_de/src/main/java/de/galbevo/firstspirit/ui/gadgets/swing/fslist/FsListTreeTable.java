package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.util.AbstractList;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.client.common.WeakListeners;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.renderer.FormDataCellRendererWrapper;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.treetable.TreeTableModel;

/**
 * UI component showing the entries of an FS list. It is a specialization of a JXTreeTable, as the presentation
 * differs little, while the data model differs a lot.
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
class FsListTreeTable extends JXTreeTable implements FsListOverviewComponent {
	/**
	 * Repaint interval in ms.
	 */
	private static final int REPAINT_INTERVAL = 250;
	/**
	 * Time in ms of the last repaint request.
	 */
	private long _lastRepaintRequest;
	private FsListTreeTableModel _model;
	private MyAdjustmentListener _adjustmentListener;
	private MyMouseAdapter _mouseListener;
	private MyKeyAdapter _keyListener;
	private RepaintTimer _repaintTimer;
	/**
	 * Value adjusting flag to check, whether FsListTreeTableModel should not be repainting.
	 */
	private boolean _valueAdjusting;
	/**
	 * Cached reference to the nearest ScrollPane around this Table.
	 */
	private JScrollPane _nearestScrollPane;
	private static final int DRAG_AUTOSCROLL_DISTANCE = 20;
	private static final int DRAG_AUTOSCROLL_UNIT = 10;
	/**
	 * The drag line to show the position rows are moved to .
	 */
	private JPanel _dragLine;

	private boolean _mouseDragged;

	/**
	 * Guards the one-time listener registration.
	 */
	private AtomicBoolean _initialized = new AtomicBoolean();

	/**
	 * Constructor
	 *
	 * @param fsListDataModel the model to show
	 */
	FsListTreeTable(final FsListTreeTableModel fsListDataModel) {
		super(fsListDataModel);
		_model = fsListDataModel;
		_lastRepaintRequest = System.currentTimeMillis();
		this.setFillsViewportHeight(true);
		this.setDragEnabled(false);
	}

	@Override
	public String getToolTipText(final MouseEvent mouseEvent) {
		final int col = columnAtPoint(mouseEvent.getPoint());
		if (col > -1) {
			return super.getToolTipText(mouseEvent);
		}
		return this.getToolTipText();
	}

	@Override
	public boolean getAutoCreateColumnsFromModel() {
		// Columns are never created from the model automatically; the column factory supplies
		// them.
		return false;
	}

	@findbugs.SuppressWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
	public void scrollRowToVisible(final int row) {
		final TableColumnExt firstVisibleColumn = this.getFirstVisibleColumn();
		if (firstVisibleColumn == null) {
			return;
		}
		// Only the row's vertical extent is used; the horizontal bounds are replaced by the
		// visible ones so scrolling to a row never scrolls sideways.
		final Rectangle cellRect = this.getCellRect(row, firstVisibleColumn.getModelIndex(), false);
		if (cellRect != null) {
			final Rectangle visibleRect = this.getVisibleRect();
			cellRect.x = visibleRect.x;
			cellRect.width = visibleRect.width;
			this.scrollRectToVisible(cellRect);
		}
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		final Container viewport = this.getParent();
		if (!(viewport instanceof JViewport)) {
			return false;
		}

		return getPreferredSize().height < viewport.getHeight();
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		final Container viewport = this.getParent();
		if (!(viewport instanceof JViewport)) {
			return false;
		}
		// An empty table stretches to the viewport width only if its preferred width is smaller.
		if (this.getModel().getRowCount() == 0) {
			return getPreferredSize().width < viewport.getWidth();
		}
		return super.getScrollableTracksViewportWidth();
	}

	@Override
	public Component prepareRenderer(final TableCellRenderer renderer, final int row, final int column) {
		// highlight selected rows of editable tables in boldface
		final Component comp = super.prepareRenderer(renderer, row, column);
		if (comp != null) {
			Font font = comp.getFont();
			if (font == null) {
				font = getFont();
			}
			if (font != null) { // really this is just paranoia
				// Bold is derived only when the current boldness differs from "selected and
				// editable", so a non-bold renderer font on a selected row of an editable table
				// gets the bold style added.
				if (font.isBold() != (this.isRowSelected(row) && this.isEditable())) {
					comp.setFont(font.deriveFont(font.getStyle() | Font.BOLD));
				}
			}
		}
		return comp;
	}

	@Override
	@findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
	public void setTreeTableModel(final TreeTableModel treeModel) {
		// the model is expected to be a FsListTreeTableModel
		_model = (FsListTreeTableModel) treeModel;
		super.setTreeTableModel(_model);
	}

	@Override
	public FsListTreeTableModel getTreeTableModel() {
		return (FsListTreeTableModel) super.getTreeTableModel();
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<FormData> getValues() {
		return new AbstractList<FormData>() {
			@Override
			public FormData get(final int index) {
				return getTreeTableModel().get(index);
			}

			@Override
			public int size() {
				return getTreeTableModel().size();
			}
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setValues(final List<IdProvidingFormData> values) {
		// Replaces all entries: the model is cleared before the new values are added.
		getTreeTableModel().clear();
		getTreeTableModel().addAll(values);
	}

	@Override
	public List<IdProvidingFormData> getSelection() {
		final ListSelectionModel selectionModel = this.getSelectionModel();
		final int start = selectionModel.getMinSelectionIndex();
		// Empty selection yields an empty list; otherwise only indices between min and max that
		// are selected are collected in ascending order.
		if (start == -1) return Collections.<IdProvidingFormData>emptyList();
		final int end = selectionModel.getMaxSelectionIndex();
		if (start == end) {
			// optimization for a very common case (provides a tiny performance benefit)
			return Collections.singletonList(getTreeTableModel().get(start));
		}
		final List<IdProvidingFormData> result = new ArrayList<IdProvidingFormData>();
		for (int i = start; i <= end; i++) {
			if (selectionModel.isSelectedIndex(i)) {
				result.add(getTreeTableModel().get(i));
			}
		}
		return result;
	}

	public String getStringAt(final int row, final int column) {
		final StringBuilder result = new StringBuilder();
		final TableCellRenderer renderer = this.getCellRenderer(row, column);
		if (renderer instanceof FormDataCellRendererWrapper) {
			// Renderer column indices are shifted by one for the model's string value, with column
			// 0 clamped to 0.
			final int columnIndex = column - 1;
			final String valueAt = getTreeTableModel().getStringValueAt(row, columnIndex < 0 ? 0 : columnIndex);
			result.append(' ');
			result.append(valueAt);
			result.append(' ');
		}
		return result.toString();
	}

	/**
	 * Creates the listeners which suspend repainting during value adjustments and attaches them to every
	 * enclosing JScrollPane. The first enclosing JScrollPane is remembered as the nearest one.
	 *
	 * @param table the table whose parents are searched for JScrollPanes
	 */
	private void installScrollPaneAdjustmentListenerIfAbsent(final JXTable table) {
		_adjustmentListener = new MyAdjustmentListener();
		_mouseListener = new MyMouseAdapter();
		this.addMouseMotionListener(_mouseListener);
		_keyListener = new MyKeyAdapter();
		Container parent = table.getParent();
		// loop will continue until no parent of the component exists anymore
		while (parent != null) {
			if (parent instanceof JScrollPane) {
				// Every enclosing JScrollPane gets listeners, but only the innermost is kept for
				// the row count calculation.
				if (_nearestScrollPane == null) {
					_nearestScrollPane = (JScrollPane) parent;
				}
				this.prepareScrollPane((JScrollPane) parent, table);
			}
			parent = parent.getParent();
		}
	}

	/**
	 * Adds weak listeners to the vertical scroll bar, the scroll pane and this table.
	 *
	 * @param scrollPane JScrollPane, which is a parent of the FsListTreeTable.
	 * @param table the table the weak listeners are bound to
	 */
	private void prepareScrollPane(final JScrollPane scrollPane, final JXTable table) {
		//noinspection ConstantConditions
		final JScrollBar vsb = scrollPane.getVerticalScrollBar();

		// The listeners are wrapped by WeakListeners and bound to a component; the strong
		// references are kept in the fields of this table.
		vsb.addAdjustmentListener(WeakListeners.create(AdjustmentListener.class, _adjustmentListener, table));
		vsb.addMouseListener(WeakListeners.create(MouseListener.class, _mouseListener, vsb));
		this.addKeyListener(WeakListeners.create(KeyListener.class, _keyListener, table));
		scrollPane.addMouseWheelListener(WeakListeners.create(MouseWheelListener.class, _mouseListener, scrollPane));
	}

	private RepaintTimer getRepaintTimer() {
		if (_repaintTimer == null) {
			_repaintTimer = new RepaintTimer(this);
		}
		return _repaintTimer;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (!getRepaintTimer().isRunning()) {
			getRepaintTimer().start();

		}
		// Listeners are registered only on the first addNotify; later re-adds only restart the
		// timer, so listeners are not attached twice.
		if (_initialized.compareAndSet(false, true)) {
			addAncestorListener(new AddNotifyAncestorListener(this));
			installScrollPaneAdjustmentListenerIfAbsent(this);
			addFocusListener(new FocusAdapter() {
				public void focusLost(final FocusEvent e) {
					removeDragLine();
				}
			});
		}
	}

	@Override
	public void removeNotify() {
		// The timer is terminated and dropped; getRepaintTimer creates a new one on the next
		// addNotify.
		super.removeNotify();
		if (_repaintTimer != null) {
			_repaintTimer.stop();
		}
		_repaintTimer = null;
	}

	private void setValueAdjusting(final boolean adjusting) {
		_valueAdjusting = adjusting;
	}

	boolean isValueAdjusting() {
		return _valueAdjusting;
	}

	long getLastRepaintRequest() {
		return _lastRepaintRequest;
	}

	void setLastRepaintRequest(final long lastRepaintRequest) {
		_lastRepaintRequest = lastRepaintRequest;
	}

	private JScrollPane getNearestScrollPane() {
		return _nearestScrollPane;
	}

	Rectangle getRowBounds(final int row, final boolean includeSpacings) {
		final TreePath pathForRow = this.getPathForRow(row);
		return getPathBounds(pathForRow, includeSpacings);
	}

	@findbugs.SuppressWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
	Rectangle getPathBounds(final TreePath path, final boolean includeSpacings) {
		final int rowForPath = this.getRowForPath(path);
		final TableColumnExt firstVisibleColumn = this.getFirstVisibleColumn();
		if (firstVisibleColumn == null) {
			return null;
		}
		final Rectangle bounds = this.getCellRect(rowForPath, firstVisibleColumn.getModelIndex(), includeSpacings);
		if (bounds != null) {
			final Insets insets = this.getInsets();
			bounds.x += insets.left;
			bounds.y += insets.top;
		}
		return bounds;
	}

	@findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST_OF_RETURN_VALUE")
	TableColumnExt getFirstVisibleColumn() {
		final List<TableColumn> columns = this.getColumns();
		for (final TableColumn column : columns) {
			final TableColumnExt tableColumnExt = ((TableColumnExt) column);
			if (tableColumnExt.isVisible()) {
				return tableColumnExt;
			}
		}
		return null;
	}

	public int getVisibleRowForLocation(final Point location) {
		if (location.y < 0) {
			return 0;
		} else if (location.y > (this.getTreeTableModel().size() * rowHeight)) {
			return this.getTreeTableModel().size();
		} else {
			return (location.y + (rowHeight / 2)) / rowHeight;
		}
	}

	public boolean isValidDropLocation(final Point location) {
		if (location == null || location.x < 0 || location.y < 0) {
			return false;
		} else if (location.x > getWidth() || location.y > (getVisibleRect().height)) {
			return false;
		} else {
			return true;
		}
	}

	private void moveDragLine(final int x, final int y) {
		this.moveDragLine(new Point(x, y));
	}

	private void moveDragLine(final Point location) {
		if (_dragLine == null) {
			_dragLine = new DragPanel();
			// The line is 2 px high and as wide as the table at the time it is created.
			_dragLine.setSize(getWidth(), 2);
			_dragLine.setBackground(Color.GRAY);
			_dragLine.setOpaque(true);
			this.add(_dragLine);
		}
		_dragLine.setLocation(location);
	}

	public void removeDragLine() {
		if (_dragLine != null) {
			this.remove(_dragLine);
			// Repaints the area the line covered so it disappears from screen.
			this.repaint(_dragLine.getBounds());
			_dragLine = null;
		}
	}

	public void updateDragLineLocation(final Point location) {
		if (location == null || !getVisibleRect().contains(location)) {
			removeDragLine();
			return;
		}
		final int newRowIndex = getVisibleRowForLocation(location);
		if (newRowIndex == -1) {
			removeDragLine();
			return;
		}
		// Row index equal to getRowCount() is allowed so the line can be drawn below the last row.
		if (newRowIndex <= getRowCount()) {
			this.moveDragLine(0, newRowIndex * getRowHeight());
		}
		// use scrollRectToVisible if necessary
		final Rectangle visible = getVisibleRect();
		final Rectangle scrollTo = new Rectangle(location, new Dimension(1, 1));
		// Near an edge the target rectangle is shifted by DRAG_AUTOSCROLL_UNIT so
		// scrollRectToVisible moves the view; if it was not shifted no scrolling is requested.
		if (location.getX() < visible.getX() + DRAG_AUTOSCROLL_DISTANCE) {
			scrollTo.translate(-DRAG_AUTOSCROLL_UNIT, 0);
		} else if (location.getX() > visible.getMaxX() - DRAG_AUTOSCROLL_DISTANCE) {
			scrollTo.translate(DRAG_AUTOSCROLL_UNIT, 0);
		}
		if (location.getY() < visible.getY() + DRAG_AUTOSCROLL_UNIT) {
			scrollTo.translate(0, -DRAG_AUTOSCROLL_UNIT);
		} else if (location.getY() > visible.getMaxY() - DRAG_AUTOSCROLL_DISTANCE) {
			scrollTo.translate(0, DRAG_AUTOSCROLL_UNIT);
		}
		if (!scrollTo.getLocation().equals(location)) {
			this.scrollRectToVisible(scrollTo);
		}
	}

	@Override
	public void changeSelection(final int rowIndex, final int columnIndex, final boolean toggle, final boolean extend) {
		// We don't want to change the selection when the user is doing a DnD
		if (!_mouseDragged) {
			super.changeSelection(rowIndex, columnIndex, toggle, extend);
		}
	}

	private static class RepaintTimer extends Timer implements ActionListener {
		private static final long serialVersionUID = 1L;
		public static final int INITIAL_DELAY = REPAINT_INTERVAL;
		private int _nearestRowAtTop;
		private int _visibleRowCount;
		private FsListTreeTable _treeTable;

		private RepaintTimer(final FsListTreeTable treeTable) {
			super(REPAINT_INTERVAL, null);
			_treeTable = treeTable;
			this.setCoalesce(true);
			this.setInitialDelay(INITIAL_DELAY);
			this.addActionListener(this);
			this.setRepeats(true);
		}

		public void actionPerformed(final ActionEvent e) {
			// While not showing the timer only suspends and keeps its table, so it can be
			// restarted by the ancestor listener.
			if (!_treeTable.isShowing()) {
				suspend();
				return;
			}

			final int visibleRowCount = this.calculateVisibleRowCount();
			final int nearestRowAtTop = this.getNearestRowAtTop(_treeTable);
			_treeTable.setVisibleRowCount(visibleRowCount);
			if (this.shouldRepaint(nearestRowAtTop, visibleRowCount)) {
				updateTreeTableModel(visibleRowCount, nearestRowAtTop);
			}
		}

		private int calculateVisibleRowCount() {
			final JScrollPane nearestScrollPane = _treeTable.getNearestScrollPane();
			int calcVisibleRowCount = -1;
			if (nearestScrollPane != null) {
				final boolean hScrollBarVisible = nearestScrollPane.getHorizontalScrollBar().isVisible();
				// One extra row is added while the horizontal scroll bar is visible; with height
				// 200, rowHeight 20 and the bar shown this gives 11.
				calcVisibleRowCount = _treeTable.getVisibleRect().height / _treeTable.getRowHeight() + (hScrollBarVisible ? 1 : 0);
			}
			// The count never shrinks: the larger of the table's current visible row count and the
			// calculated one is returned, and -1 (no scroll pane) leaves the current value.
			return _treeTable.getVisibleRowCount() < calcVisibleRowCount ? calcVisibleRowCount : _treeTable.getVisibleRowCount();
		}

		private void updateTreeTableModel(final int visibleRowCount, final int nearestRowAtTop) {
			_nearestRowAtTop = nearestRowAtTop;
			_visibleRowCount = visibleRowCount;
			final FsListTreeTableModel treeTableModel = _treeTable.getTreeTableModel();
			treeTableModel.setVisibleRowCount(_visibleRowCount);
			treeTableModel.setNearestRowAtTop(_nearestRowAtTop);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// the timer may have been stopped in the meantime
					final FsListTreeTable treeTable = _treeTable;
					if (treeTable != null) {
						final FsListColumnFactory columnFactory = (FsListColumnFactory) treeTable.getColumnFactory();
						columnFactory.packColumns(treeTable);
						treeTable.setLastRepaintRequest(System.currentTimeMillis());
					}
				}
			});
		}

		private boolean shouldRepaint(final int nearestRowAtTop, final int visibleRowCount) {
			// Repaints at most once per REPAINT_INTERVAL after the last request, never while a
			// scroll bar, wheel or key adjustment is running, and only when the top row or the
			// visible row count changed since the last update.
			return _treeTable.getLastRepaintRequest() + REPAINT_INTERVAL < System.currentTimeMillis() &&
					!_treeTable.isValueAdjusting() &&
					(_nearestRowAtTop != nearestRowAtTop || _visibleRowCount != visibleRowCount);
		}

		/**
		 * @param table The table whose row height is used.
		 * @return Find closest (top) row seen on screen for current table.
		 */
		private int getNearestRowAtTop(final JTable table) {
			final int rowHeight = table.getRowHeight();
			final Rectangle visibleRect = _treeTable.getVisibleRect();
			// Rounds up unless the top row is almost hidden: with rowHeight 20 and visibleRect.y
			// 5, (5 + 18) / 20 = 1, so a row showing only its lower 15 px is not counted as the
			// top row; at y 1, (1 + 18) / 20 = 0.
			return (visibleRect.y + (rowHeight - 2)) / rowHeight;
		}

		/**
		 * Will permanently terminate this timer.
		 */
		public void stop() {
			this.suspend();
			_treeTable = null;
		}

		/**
		 * Stops the timer without releasing the tree table, so it can be started again.
		 */
		public void suspend() {
			super.stop();
		}
	}

	private class MyAdjustmentListener implements AdjustmentListener {
		/**
		 * Will set a flag that should prohibit Repainting, while an adjustment event caused by a scroll bar on the screen is fired.
		 */
		public void adjustmentValueChanged(final AdjustmentEvent e) {
			setValueAdjusting(e.getValueIsAdjusting());
		}
	}

	private class MyMouseAdapter implements MouseListener, MouseWheelListener, MouseMotionListener, ActionListener {
		/**
		 * QUIET_TIME must exceed DELAY so a pause between wheel notches does not end the
		 * adjustment early.
		 */
		public static final int QUIET_TIME = 350;
		public static final int DELAY = 100;

		private final Timer _serialEventDispatcher = new Timer(DELAY, this);
		/**
		 * Use to keep track of last seen mouse wheel event.
		 */
		private long _lastSeenWheelEvent;

		private MyMouseAdapter() {
			_serialEventDispatcher.setCoalesce(true);
			_serialEventDispatcher.setRepeats(true);

		}

		/**
		 * Set a state to make the <code>FsListTreeTableModel</code> stop repainting.
		 * <br>{@inheritDoc}
		 */
		public void mousePressed(final MouseEvent e) {
			if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
				// -1 marks the top row as unknown, so the first timer tick after the adjustment
				// ends sees a change and updates the model.
				_model.setNearestRowAtTop(-1);
				setValueAdjusting(true);
			}
		}

		/**
		 * Resets a state to make the <code>FsListTreeTableModel</code> start repainting.
		 * <br>{@inheritDoc}
		 */
		public void mouseReleased(final MouseEvent e) {
			if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
				// Setting the request time to now delays the next repaint by at least
				// REPAINT_INTERVAL after the button is released.
				_lastRepaintRequest = System.currentTimeMillis();
				setValueAdjusting(false);
			}
		}

		public void mouseClicked(final MouseEvent e) {
		}

		public void mouseEntered(final MouseEvent e) {
		}

		public void mouseExited(final MouseEvent e) {
		}

		/**
		 * Keeps track of the last mouse wheel event and suspends repainting while the wheel is moved.
		 * <br>{@inheritDoc}
		 */
		public void mouseWheelMoved(final MouseWheelEvent e) {
			if (!_serialEventDispatcher.isRunning()) {
				_serialEventDispatcher.start();
			}
			_lastSeenWheelEvent = e.getWhen();
			_model.setNearestRowAtTop(-1);
			setValueAdjusting(true);
		}

		/**
		 * Compares the current system time with {@link #_lastSeenWheelEvent} to determine, if scrolling with
		 * mouse wheel is over, i.e. no wheel event was seen for {@link #QUIET_TIME} ms.
		 * <br>{@inheritDoc}
		 */
		public void actionPerformed(final ActionEvent e) {
			// The wheel timer polls every DELAY ms and ends the adjustment only after QUIET_TIME
			// ms without a wheel event, since wheel scrolling has no release event.
			if (_lastSeenWheelEvent + QUIET_TIME < System.currentTimeMillis()) {
				_lastRepaintRequest = System.currentTimeMillis();
				setValueAdjusting(false);
				_serialEventDispatcher.stop();
			}
		}

		public void mouseDragged(final MouseEvent e) {
			_mouseDragged = true;
		}

		public void mouseMoved(final MouseEvent e) {
			_mouseDragged = false;
		}
	}

	/**
	 * Trigger the switch from repainting to caching, when user presses one of the keys
	 * PageUp, PageDown or Arrow Left.
	 */
	private class MyKeyAdapter extends KeyAdapter {
		/**
		 * Will set a flag that should prohibit Repainting while one of the accepted keys is pressed.
		 */
		public void keyPressed(final KeyEvent e) {
			if (this.accept(e.getKeyCode())) {
				_model.setNearestRowAtTop(-1);
				setValueAdjusting(true);
			}
		}

		public void keyReleased(final KeyEvent e) {
			if (this.accept(e.getKeyCode())) {
				_lastRepaintRequest = System.currentTimeMillis();
				setValueAdjusting(false);
			}
		}

		private boolean accept(final int keyCode) {
			switch (keyCode) {
				case KeyEvent.VK_LEFT:
				case KeyEvent.VK_PAGE_UP:
				case KeyEvent.VK_PAGE_DOWN: {
					return true;
				}
				default:
					return false;
			}
		}
	}

	/**
	 * This panel draws a nice line.
	 */
	private static class DragPanel extends JPanel {
		@Override
		protected void paintComponent(final Graphics g) {
			final Graphics2D g2 = (Graphics2D) g.create();

			final AlphaComposite alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC, 0.6f);
			g2.setComposite(alphaComposite);
			super.paintComponent(g);
		}
	}

	private static class AddNotifyAncestorListener implements AncestorListener {
		private final FsListTreeTable _fsListTreeTable;

		public AddNotifyAncestorListener(final FsListTreeTable fsListTreeTable) {
			_fsListTreeTable = fsListTreeTable;
		}

		public void ancestorAdded(final AncestorEvent event) {
			// Suspends while hidden and restarts when shown; rollover is enabled the first time
			// the table is shown.
			if (!_fsListTreeTable.isShowing()) {
				_fsListTreeTable.getRepaintTimer().suspend();
			} else {
				if (!_fsListTreeTable.isRolloverEnabled()) {
					_fsListTreeTable.setRolloverEnabled(true);
				}
				if (!_fsListTreeTable.getRepaintTimer().isRunning()) {
					_fsListTreeTable.getRepaintTimer().start();
				}
			}
		}

		public void ancestorRemoved(final AncestorEvent event) {
			if (!_fsListTreeTable.isShowing()) {
				_fsListTreeTable.getRepaintTimer().suspend();
			} else if (!_fsListTreeTable.getRepaintTimer().isRunning()) {
				_fsListTreeTable.getRepaintTimer().start();
			}
		}

		public void ancestorMoved(final AncestorEvent event) {
		}
	}
}
