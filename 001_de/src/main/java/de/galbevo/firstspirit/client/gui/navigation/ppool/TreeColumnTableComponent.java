/*
 * Shows a content-entries tree with a narrow strip of four action columns on its right, kept in
 * step so that table row i always belongs to tree row i. The tree's own scroll bars are pulled out
 * of its scroll pane and placed around both parts. The vertical bar also scrolls the hidden-bar
 * pane of the columns, and the horizontal bar sits below. Table rows are rebuilt from the tree's
 * visible rows on every expand, collapse or refresh(). Mouse movement over the tree highlights
 * column 0 of the matching table row. What each column renders and does comes from a
 * TreeTableColumnsConfigurator.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool;

import de.galbevo.common.function.BinaryProcedure;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.TooltipWindowManager;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

public class TreeColumnTableComponent extends JComponent {
	private final TreeTableColumns _treeColumns;

	public TreeColumnTableComponent(final ContentEntriesTree<?> delegatingTree, final SpecialistsBroker broker,
			final TreeTableColumnsConfigurator tableColumnsConfigurator) {
		this.setLayout(new BorderLayout(0, 0));

		// Both bar policies are ALWAYS so each bar exists and can be moved out below. The scroll
		// pane still holds both bars as its own, so it keeps updating them from the viewport and
		// scrolls when they are dragged, wherever they are placed.
		final WheelingScrollPane scrollPane = new WheelingScrollPane(delegatingTree, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		// the scrollbars are taken out of the tree's scroll pane and placed around tree and columns
		final JScrollBar hScrollBar = scrollPane.getHorizontalScrollBar();
		hScrollBar.getParent().remove(hScrollBar);
		final JScrollBar vScrollBar = scrollPane.getVerticalScrollBar();
		vScrollBar.getParent().remove(vScrollBar);
		scrollPane.setBorder(null);
		this.add(scrollPane, BorderLayout.CENTER);

		final JPanel wrapper = new JPanel(new BorderLayout(0, 0));
		this._treeColumns = new TreeTableColumns(delegatingTree, broker, tableColumnsConfigurator);
		// The wrapper sits in BorderLayout.EAST, which sizes it by preferred width, so the pane
		// reports the table's own width (four columns of at most 20 pixels each) instead of its
		// scroll-pane default.
		final WheelingScrollPane columnsScrollPane = new WheelingScrollPane(_treeColumns,
				JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
			@Override
			public Dimension getPreferredSize() {
				final Dimension preferredSize = super.getPreferredSize();
				preferredSize.width = _treeColumns.getPreferredSize().width;
				return preferredSize;
			}
		};
		columnsScrollPane.getViewport().setOpaque(false);
		columnsScrollPane.setBorder(BorderFactory.createEmptyBorder());
		wrapper.add(columnsScrollPane, BorderLayout.CENTER);
		wrapper.add(vScrollBar, BorderLayout.EAST);

		// Keeps the detached horizontal bar exactly as wide as the tree's pane, with its own
		// preferred height. FlowLayout sizes children by preferred size, so setPreferredSize is
		// what actually resizes it. The work is deferred so it runs after the layout pass that
		// caused the resize.
		scrollPane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(final ComponentEvent e) {
				EventDispatchThreadHelper.invokeLater(new Runnable() {
					@Override
					public void run() {
						final Dimension size = new Dimension(e.getComponent().getWidth(), hScrollBar.getPreferredSize().height);
						hScrollBar.setPreferredSize(size);
						hScrollBar.setSize(size);
						hScrollBar.revalidate();
						hScrollBar.repaint();
					}
				});
			}
		});
		// The columns pane never shows its vertical bar, but that bar still drives its viewport.
		// Copying the tree's value works because both have equal row heights and no table header.
		vScrollBar.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(final AdjustmentEvent e) {
				columnsScrollPane.getVerticalScrollBar().setValue(vScrollBar.getValue());
			}
		});

		this.add(wrapper, BorderLayout.EAST);

		// Left-aligned with no gaps, so the bar starts at the left edge under the tree.
		final JPanel wrapper2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		wrapper2.add(hScrollBar);
		this.add(wrapper2, BorderLayout.SOUTH);

		// Wheel turns over the columns go to the tree's pane. Its vertical bar then moves the
		// columns through the adjustment listener above, so both scroll by the same amount.
		_treeColumns.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(final MouseWheelEvent e) {
				for (final MouseWheelListener listener : scrollPane.getMouseWheelListeners()) {
					listener.mouseWheelMoved(e);
				}
			}
		});

		// Expanding or collapsing changes which tree rows are visible, so table rows must be
		// rebuilt to stay aligned.
		delegatingTree.addTreeExpansionListener(new TreeExpansionListener() {
			@Override
			public void treeExpanded(final TreeExpansionEvent event) {
				_treeColumns.updateModel();
			}

			@Override
			public void treeCollapsed(final TreeExpansionEvent event) {
				_treeColumns.updateModel();
			}
		});
	}

	/**
	 * Rebuilds the table rows from the tree's currently visible rows, for tree changes that fire
	 * no expansion event.
	 */
	public void refresh() {
		if (_treeColumns != null) {
			_treeColumns.updateModel();
		}
	}

	private static class TreeTableColumns extends JTable {

		private final ContentEntriesTree<?> _tree;
		private final TreeTableColumnsConfigurator _tableColumnsConfigurator;

		private ContentEntryTableModel _model;
		/**
		 * Tree row whose column-0 cell is highlighted; -1 means none.
		 */
		private int _lastTreeMouseRow = -1;
		/**
		 * Holds the flyout window manager. It is created on the first flyout request and read by
		 * updateModel to hide an open flyout.
		 */
		private AtomicReference<TooltipWindowManager> _windowManager = new AtomicReference<TooltipWindowManager>();

		TreeTableColumns(final ContentEntriesTree<?> tree, final SpecialistsBroker broker,
				final TreeTableColumnsConfigurator treeTableColumnsConfigurator) {
			this._tree = tree;
			this._tableColumnsConfigurator = treeTableColumnsConfigurator;

			final MouseAdapter treeMouseAdapter = new MouseAdapter() {
				@Override
				public void mouseMoved(final MouseEvent e) {
					int row = -1;
					final int x = e.getX();
					final int y = e.getY();
					// getRowForLocation returns -1 when the point is beside a node's label rather
					// than on it, such as in blank space or indentation.
					row = _tree.getRowForLocation(x, y);
					if (row == -1) {
						// Falls back to probing the same y horizontally, first on the side of the
						// pointer. Example: visible width 400 gives relationX 200. A pointer at
						// x=300 probes x=200,210,…,390 first, then x=0,10,…,190.
						final Rectangle visibleRectBounds = _tree.getVisibleRect().getBounds();
						final int relationX = visibleRectBounds.width / 2;
						if (x > relationX) {
							row = searchRow(y, row, relationX, true);
							if (row == -1) {
								row = searchRow(y, row, relationX, false);
							}
						} else {
							row = searchRow(y, row, relationX, false);
							if (row == -1) {
								row = searchRow(y, row, relationX, true);
							}
						}
					}
					// Acts only when the row changes: the old cell is cleared before the new one
					// is marked, and only those cells are repainted.
					if (_lastTreeMouseRow != row) {
						if (_lastTreeMouseRow != -1) {
							resetReficonHighlight();
						}
						if (row != -1) {
							final TableCellRenderer current = getCellRenderer(row, 0);
							if (current != null && current instanceof HoverRenderer) {
								((HoverRenderer) current).setHighlight(row);
								repaint(getCellRect(row, 0, false));
							}
						}
					}
					_lastTreeMouseRow = row;
				}

				@Override
				public void mouseExited(final MouseEvent e) {
					resetReficonHighlight();
					_lastTreeMouseRow = -1;
				}
			};
			_tree.addMouseMotionListener(treeMouseAdapter);
			_tree.addMouseListener(treeMouseAdapter);

			_model = new ContentEntryTableModel();
			this.setModel(_model);
			this.setShowGrid(false);
			// Equal row heights keep each table row level with its tree row, and the vertical
			// scroll sync relies on this.
			this.setRowHeight(tree.getRowHeight());
			this.setTableHeader(null);
			// Selection background equals the tree background, so selected rows do not stand out.
			this.setSelectionBackground(tree.getBackground());
			this.setFocusable(false);
			final TableColumnModel columnModel = this.getColumnModel();
			// setModel created four columns from the model; capping each at 20 pixels keeps the
			// strip narrow.
			for (int i = 0; i < columnModel.getColumnCount(); i++) {
				final TableColumn column = this.getColumnModel().getColumn(i);
				column.setMaxWidth(20);
			}
			final UnaryFunction<IDProvider, Object> elementProvider = treeTableColumnsConfigurator
					.getOpenGraphElementProvider();
			final UnaryProcedure<IDProvider> openGraphHandler = treeTableColumnsConfigurator.getOpenGraphHandler();
			// Column 0 is the only column whose class is JButton, so these defaults apply to it
			// alone. Editor and renderer are separate instances.
			this.setDefaultEditor(JButton.class, new OpenGraphButtonRenderer(broker, false, elementProvider, openGraphHandler));
			this.setDefaultRenderer(JButton.class, new OpenGraphButtonRenderer(broker, false, elementProvider, openGraphHandler));

			final HoverRenderer.HoverMouseAdapter mouseListener = new HoverRenderer.HoverMouseAdapter(this);
			this.addMouseListener(mouseListener);
			this.addMouseMotionListener(mouseListener);

			final UnaryFunction<IDProvider, Object> removeElementProvider = treeTableColumnsConfigurator
					.getRemoveElementProvider();
			// Column 1 renders with no action. Its editor passes the clicked node and click point
			// to removeActionCalled, and only for ContentEntryTreeNode values.
			this.getColumnModel().getColumn(1)
					.setCellRenderer(new RemoveElementButtonRenderer(broker, removeElementProvider));

			this.getColumnModel().getColumn(1)
					.setCellEditor(new RemoveElementButtonRenderer(broker, removeElementProvider, new BinaryProcedure<Object, Point>() {
						@Override
						public void invoke(final Object value, final Point point) {
							if (value instanceof ContentEntryTreeNode) {
								((ContentEntryTreeNode) value).removeActionCalled(point);
							}
						}
					}));

			// Column 2 gets no editor; the model marks it as not editable.
			this.getColumnModel().getColumn(2).setCellRenderer(treeTableColumnsConfigurator.getReferencesCellRenderer());
			// Toggles the flyout for a row: a visible window is hidden; otherwise the flyout
			// component is built for that row's node and shown.
			final BinaryProcedure<Integer, JComponent> showFlyoutProcedure = new BinaryProcedure<Integer, JComponent>() {

				@Override
				public void invoke(final Integer row, final JComponent component) {

					if (_windowManager.get() == null) {
						_windowManager.set(TooltipWindowManager.createInstance(tree, false));
					}
					final TooltipWindowManager tooltipWindowManager = _windowManager.get();
					if (tooltipWindowManager.getWindow().isVisible()) {
						tooltipWindowManager.setVisible(false);
					} else {
						final TreePath treePath = _tree.getPathForRow(row);
						final Rectangle treeVisibleRect = _tree.getVisibleRect();
						final Rectangle pathBounds = _tree.getPathBounds(treePath);

						// The context area covers the row's full height across the tree's visible
						// width, the table's visible width and 3 more pixels. Example: 300 + 80 +
						// 3 gives a width of 383.
						tooltipWindowManager.contextArea(new Rectangle(
								0, pathBounds.y, treeVisibleRect.width + getVisibleRect().width + 3, pathBounds.height));
						tooltipWindowManager.offset(21);

						final Runnable closeCallBack = new Runnable() {
							@Override
							public void run() {
								tooltipWindowManager.setVisible(false);
							}
						};
						// The cast requires every tree node to be a ContentEntryTreeNode;
						// updateModel relies on the same rule.
						final ContentEntryTreeNode node = (ContentEntryTreeNode) treePath.getLastPathComponent();
						final JComponent flyoutComp = _tableColumnsConfigurator.createFlyoutComponent(closeCallBack, node);
						tooltipWindowManager.enableKeyEvents(true);
						final Point point = tree.getLocationOnScreen();
						point.translate(-6, pathBounds.y - 1);
						tooltipWindowManager.component(flyoutComp);
						tooltipWindowManager.setVisible(true);
					}
				}
			};
			final UnaryFunction<IDProvider, Object> flyoutElementProvider = treeTableColumnsConfigurator.getFlyoutElementProvider();
			// Column 3 uses the flyout toggle and the configurator's flyout element provider for
			// both rendering and editing.
			this.getColumnModel().getColumn(3)
					.setCellRenderer(new FlyoutCellRenderer(showFlyoutProcedure, flyoutElementProvider));
			this.getColumnModel().getColumn(3)
					.setCellEditor(new FlyoutCellRenderer(showFlyoutProcedure, flyoutElementProvider));
		}

		/**
		 * Reads _lastTreeMouseRow, so callers must run it before they overwrite that field.
		 */
		private void resetReficonHighlight() {
			final TableCellRenderer current = getCellRenderer(_lastTreeMouseRow, 0);
			if (current != null && current instanceof HoverRenderer) {
				((HoverRenderer) current).setHighlight(-1);
				repaint(getCellRect(_lastTreeMouseRow, 0, false));
			}
		}

		/**
		 * The incoming row is overwritten by each probe, and the method returns -1 if no probe
		 * hits a node. If relationX is 0 (visible width under 2), neither loop runs and the
		 * passed-in row is returned.
		 */
		private int searchRow(final int y, int row, final int relationX, final boolean toTheRight) {
			if (toTheRight) {
				for (int i = 0; i < relationX; i += 10) {
					row = _tree.getRowForLocation(relationX + i, y);
					if (row != -1) {
						break;
					}
				}
			} else {
				for (int i = relationX; i > 0; i -= 10) {
					row = _tree.getRowForLocation(relationX - i, y);
					if (row != -1) {
						break;
					}
				}
			}
			return row;
		}

		/**
		 * Hides an open flyout first, because its row may move or vanish. Then it collects one
		 * node per visible tree row in row order and hands the list to the model.
		 */
		public void updateModel() {
			final TooltipWindowManager tooltipWindowManager = _windowManager.get();
			if (tooltipWindowManager != null) {
				if (tooltipWindowManager.getWindow().isVisible()) {
					tooltipWindowManager.setVisible(false);
				}
			}
			final List<ContentEntryTreeNode> arrayList = new ArrayList<>();
			for (int row = 0; row < _tree.getRowCount(); row++) {

				final TreePath treePath = _tree.getPathForRow(row);
				final Object lastPathComponent = treePath.getLastPathComponent();

				final ContentEntryTreeNode guiElement = (ContentEntryTreeNode) lastPathComponent;
				arrayList.add(guiElement);
			}
			_model.update(arrayList);
		}

		/**
		 * Exposes the tree whose rows this table mirrors.
		 */
		JTree getTree() {
			return this._tree;
		}

	}

	/**
	 * Every cell in a row returns that row's whole tree node, and each column's renderer or editor
	 * decides what to show from it.
	 */
	private static class ContentEntryTableModel extends AbstractTableModel {

		private List<ContentEntryTreeNode> _entries = new ArrayList<ContentEntryTreeNode>();

		@Override
		public int getRowCount() {
			return _entries.size();
		}

		@Override
		public Class<?> getColumnClass(final int columnIndex) {
			// Column 0 reports JButton so the JButton-class defaults apply to it; the other
			// columns fall back to the superclass type.
			switch (columnIndex) {
			case 0:
				return JButton.class;
			default:
				return super.getColumnClass(columnIndex);
			}
		}

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {
			return _entries.get(rowIndex);
		}

		@Override
		public boolean isCellEditable(final int rowIndex, final int columnIndex) {
			// Every column except 2 is editable, so clicks in columns 0, 1 and 3 reach their cell
			// editors.
			return columnIndex >= 0 && columnIndex != 2;
		}

		public void update(final List<ContentEntryTreeNode> entries) {
			// Keeps the given list itself and then signals a full data change, so the table
			// re-reads row count and cells.
			_entries = entries;
			fireTableDataChanged();
		}
	}

	/**
	 * Supplies what the columns need: the references renderer, the flyout component, and the
	 * element providers and handler for the open-graph, remove and flyout cells.
	 */
	public interface TreeTableColumnsConfigurator {
		public TableCellRenderer getReferencesCellRenderer();

		public JComponent createFlyoutComponent(Runnable closeCallBack, ContentEntryTreeNode node);

		public UnaryFunction<IDProvider, Object> getOpenGraphElementProvider();

		public UnaryProcedure<IDProvider> getOpenGraphHandler();

		public UnaryFunction<IDProvider, Object> getRemoveElementProvider();

		public UnaryFunction<IDProvider, Object> getFlyoutElementProvider();
	}

}
