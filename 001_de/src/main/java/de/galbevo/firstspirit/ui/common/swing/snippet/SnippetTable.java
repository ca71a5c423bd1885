package de.galbevo.firstspirit.ui.common.swing.snippet;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.navigate.AutoscrollSupport;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.ui.common.swing.ComponentToolTip;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContextImpl;
import de.galbevo.firstspirit.ui.common.swing.snippet.renderer.DefaultSnippetRenderer;
import de.galbevo.firstspirit.ui.common.swing.snippet.renderer.SnippetRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.dnd.Autoscroll;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The {@code SnippetTable} component is responsible for displaying the snippets of a given model in the snippet grid.<br>
 * The component allows pluggable renderers that determine the size of the snippets and
 * render the snippet content that is displayed in the respective grid cell.
 * <br><br>
 * The component listens on mouse and key events to support selections of single or multiple cells in the grid
 * and paints drop indicators for drop targets. It has the notion of a
 * <em>focus owner</em>, i.e. of a certain cell that has the current keyboard focus.
 * The {@code setFocusOwner(...)} method can be used to set the focus owner explicitly.<br>
 * If a <em>selection</em> shall be retrieved or manually defined, the {@code getSelection()} and {@code setSelection(...)}
 * methods can be used.<br><br>
 *
 * <b>Notes</b>:<br>
 * The {@link SnippetGridModel} and the
 * {@link SnippetRenderer} are mandatory for instances of {@code SnippetTable}
 * and must not be {@code null}.
 */
public class SnippetTable<T> extends JTable implements Autoscroll {
	/**
	 * The class object serves as the logging category.
	 */
	private static final Class<?> LOGGER = SnippetTable.class;

	/**
	 * Broker for the UI. Used by the view modes and the snippet renderers.
	 */
    private final SpecialistsBroker _broker;

	/**
	 * Model for this component.
	 */
	private final SnippetGridModel<T> _model;

    /**
     * NotificationHost for this component. Used for notifications regarding Ui-Changes.
     */
    private final NotificationHostImpl<T> _notificationHost;

	/**
	 * Listener to interact with the column model of this table.
	 */
	private final SnippetGridColumnModelListener _columnModelListener;

	/**
	 * Cell-Renderer to convert the snippets of this table into UI-Components.
	 */
	private final SnippetTableCellRenderer<T> _cellRenderer;

	/**
	 * SelectionModel of this component.
	 */
	private final DefaultListSelectionModel _selectionModel;

	/**
	 * Listener to subscribe to modifications of the underlying model.
	 */
	private final SnippetGridModel.Listener.Adapter _modelListener;

	/**
	 * Manager for auto-scrolling support in drag sessions.
	 */
	private final AutoscrollSupport _autoscrollSupport;

	/**
	 * List of highlighter for the UI.
	 */
	private final List<Highlighter> _highlighters;

	/**
	 * Current view mode of the snippet grid.
	 */
	private SnippetViewMode _mode;
	private int _focusOwner = -1;
	private JComponent _toolTipComponent;
	private int _hoverIndex = -1;
	private DropTarget _dropTarget;
	private boolean _selectionEnabled = true;

    /**
     * Constructor method to create a snippet table
     *
     * @param broker The broker to use for obtaining specialists.
     * @param model The model to display by the component.
     * @param viewMode The initial view mode.
     */
	SnippetTable(final SpecialistsBroker broker, final SnippetGridModel<T> model,
				 final SnippetViewMode viewMode) {
		// The JTable model is a grid adapter around the snippet model; the getModel override below
		// casts back to it, so it must stay a SnippetTableModel.
		super(new SnippetTableModel<T>(model));
		_broker = broker;
		_model = model;
        _notificationHost = new NotificationHostImpl<T>();

        // disable clipboard context menu
		putClientProperty("FS_COMPONENT_CLIPBOARD_CONTEXT_MENU_DISABLED", Boolean.TRUE);

        setOpaque(false);
		_cellRenderer = new SnippetTableCellRenderer<T>(new DefaultSnippetRenderer<T>(broker, _model), getModel());
		setDefaultRenderer(Object.class, _cellRenderer);

        // disable JTable selection handling (selection is handled by our own selection model)
        setRowSelectionAllowed(false);
        setColumnSelectionAllowed(false);
        setCellSelectionEnabled(false);

        // disable drawing of grid lines
		setShowGrid(false);

		// create our own selection model
		_selectionModel = new DefaultListSelectionModel();
		// The selection model must exist before this call, because setMultiSelectionEnabled
		// dereferences it.
		setMultiSelectionEnabled(true);

		// no table header
		this.setTableHeader(null);

		_columnModelListener = new SnippetGridColumnModelListener(this);
		getColumnModel().addColumnModelListener(_columnModelListener);

		// attach mouse and key handling
		final MouseHandler mouseHandler = new MouseHandler();
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
		addKeyListener(new KeyHandler());
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(final ComponentEvent e) {
				// The column count depends on the width, so it is recomputed on every resize.
				updateColumnCount();
			}
		});

		// initialize content
		setViewMode(viewMode);

		// attach listener to model
		_modelListener = new SnippetGridModel.Listener.Adapter() {
			@Override
			public void onItemAdded(final int index) {
				// set selection and focus to added grid position
				changeSelection(index, false, false);
				setFocusOwner(index);
			}

			@Override
			public void onItemRemoved(int index) {
				// set selection and focus from removed grid position
				int selectIndex = _selectionModel.getLeadSelectionIndex();
				// The lead index is kept if it still points into the shrunk model. Otherwise the
				// item that moved into the removed slot is chosen, else the one before it, else
				// nothing. Example: size 3 after removing index 3 gives 2; removing the only item
				// gives -1.
				if (selectIndex == -1 || selectIndex > _model.size() - 1) {
					if (model.size() > index) {
						selectIndex = index;
					} else if (index > 0 && model.size() > 0) {
						selectIndex = index - 1;
					} else {
						selectIndex = -1;
					}
				}
				changeSelection(selectIndex, false, false);
				setFocusOwner(selectIndex);
			}

            @Override
            public void onItemMoved(final int oldIndex, final int newIndex) {
                // update selection to moved item
                changeSelection(newIndex, false, false);
                setFocusOwner(newIndex);
            }
        };
		model.addListener(_modelListener);

		// clear drop-target if focus is lost
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				// A stale drop indicator must not stay painted once focus is gone.
				setDropTarget((DropTarget)null);
			}
		});

		// create auto-scroll support
		_autoscrollSupport = AutoscrollSupport.install(this);

		_highlighters = new ArrayList<Highlighter>();
	}

    /**
     * Sets selection of this component to be enabled/disabled.
     *
     * @param selectionEnabled If selection of this component selection shall be enabled.
     */
    public void setSelectionEnabled(final boolean selectionEnabled) {
        _selectionEnabled = selectionEnabled;
    }

	/**
	 * Switches multi selection mode grid on or off.
	 *
	 * @param multiSelectionEnabled If selection mode shall be enabled/disabled.
	 */
	public void setMultiSelectionEnabled(final boolean multiSelectionEnabled) {
        _selectionModel.setSelectionMode(multiSelectionEnabled?
				ListSelectionModel.MULTIPLE_INTERVAL_SELECTION: ListSelectionModel.SINGLE_SELECTION);
	}

    /**
     * Obtains the current focus owner of this component.
     *
     * @return Current focus owner. May be {@code null} if no owner is set.
     */
	public T getFocusOwner() {
		final int focusOwner = _focusOwner;
		if (focusOwner != -1) {
			return _model.get(_focusOwner);
		}
		return null;
	}

	/**
	 * Sets the current focus owner of this component.
	 *
	 * @param focusOwner New focus owner
	 */
	public void setFocusOwner(final T focusOwner) {
		setFocusOwner(focusOwner != null? _model.indexOf(focusOwner): -1);
	}

	/**
	 * Sets the current focus owner of this component.
	 *
	 * @param modelIndex Model index of the new focus owner; clamped to the model bounds.
	 */
    private void setFocusOwner(final int modelIndex) {

		// transform index
		int focusOwner = -1;
		// Clamps into the model bounds: with 5 items, 7 becomes 4 and -3 becomes 0. An empty model
		// always yields -1, which also clears the focus.
		if (_model.size() != 0) {
			if (modelIndex < 0) {
				focusOwner = 0;
			} else if (modelIndex > _model.size() - 1) {
				focusOwner = _model.size() - 1;
			} else {
				focusOwner = modelIndex;
			}
		}

		// Check if selection fits selection mode
        if (!_selectionEnabled && focusOwner >= 0) {
			return;
		}

		// Set focus owner and update drawing of tables.
		if (_focusOwner != focusOwner) {
			// The old cell is repainted before the index changes and the new cell after it, so
			// both the removed and the new focus mark are redrawn.
			repaint(_focusOwner);
			_focusOwner = focusOwner;
			repaint(_focusOwner);

			scrollToVisible(focusOwner);
		}
	}

	/**
	 * Scrolls the grid to the row of the given model index.
	 *
	 * @param modelIndex Model index which should be visible.
	 */
	private void scrollToVisible(final int modelIndex) {
		final int row = rowForModelIndex(modelIndex);
		final Rectangle rect = getCellRect(row, 0, true);
        // The cell rectangle is computed now, but the scroll is deferred to the event dispatch
        // thread.
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
                scrollRectToVisible(rect);
            }
        }, true);
	}

	/**
	 * Calculates the grid row for the given model index.
	 *
	 * @param modelIndex Model index.
	 *
	 * @return Grid row containing the model index.
	 */
	private int rowForModelIndex(final int modelIndex) {
        // Integer division over the current column count. With 4 columns, index 9 is in row 2.
        // Index -1 also gives row 0, because Java division truncates toward zero.
        return modelIndex / getModel().getColumnCount();
    }

	/**
	 * Sets currently hovered model.
	 *
	 * @param modelIndex         model which is hovered.
	 */
    private void setHovered(final int modelIndex) {
		// Check if selection fits selection mode
        if (!_selectionEnabled && modelIndex >= 0) {
			return;
		}

		// update drawing of tables.
		if (_hoverIndex != modelIndex) {
			repaint(_hoverIndex);
			_hoverIndex = modelIndex;
			repaint(_hoverIndex);
		}
	}

	/**
	 * Repaints the given model index.
	 *
	 * @param modelIndex Index to repaint.
	 */
    private void repaint(final int modelIndex) {
		if (modelIndex != -1) {
			// transform index to row and column position
            int row = modelIndex / getModel().getColumnCount();
            int column = modelIndex % getModel().getColumnCount();

			// calculate cell rect
			final Rectangle rect = getCellRect(row, column, true);
			repaint(rect);
		}
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

    /**
     * A no-op on purpose: JTable's built-in mouse and key handling calls this overload, and
     * selection is kept only in _selectionModel by model index. The private three-argument
     * overload does the real work.
     */
    @Override
    public void changeSelection(final int rowIndex, final int columnIndex, final boolean toggle,
								final boolean extend) {
        // Method is not supported by SnippetTable!
    }

    @Override
    public String getToolTipText(final MouseEvent e) {

		// transform index to row and column position
		int row = rowAtPoint(e.getPoint());
		int column = columnAtPoint(e.getPoint());

		// calculate model index
        int modelIndex = getModel().getModelIndex(row, column);

		// Only rows that intersect the visible area get a tooltip.
		if (modelIndex != -1 && isRowVisible(row)) {
            final T item = _model.get(modelIndex);
            if (item != null) {
                _toolTipComponent = _cellRenderer.getRenderer().createToolTip(item);

                if (_toolTipComponent != null) {
                    // The tooltip text is only the model index. It is non-null so Swing shows a
                    // tooltip at all, and it differs per cell so the tooltip is refreshed when
                    // moving between cells. The real content is the component stored above, which
                    // createToolTip picks up.
                    return String.valueOf(modelIndex);
                }
			}
        }

		return null;
	}

	/**
	 * Checks if the given row of the tables model is visible in the client area.
	 *
	 * @param row Row to check.
	 *
	 * @return {@code true} if the row intersects the visible area.
	 */
	private boolean isRowVisible(final int row) {
		final Rectangle cellRect = getCellRect(row, 0, true);
		return getVisibleRect().intersects(cellRect);
	}

	@Override
	public JToolTip createToolTip() {
		// The stored component is used once and then reset, so a later tooltip with no renderer
		// component falls back to the plain JTable tooltip.
		final JComponent toolTipComponent = _toolTipComponent;
		if (toolTipComponent == null) {
			return super.createToolTip();
		} else {
			_toolTipComponent = null;
		}

		final ComponentToolTip toolTip = new ComponentToolTip(toolTipComponent, 350);
		toolTip.setComponent(this);
		return toolTip;
	}

	@Override
	public boolean isCellSelected(final int row, final int column) {
        int modelIndex = getModel().getModelIndex(row, column);
		// Selection is looked up by model index in our own selection model, not in JTable's.
		return modelIndex != -1 && _selectionModel.isSelectedIndex(modelIndex);
    }

    /**
     * Checks if the cell is the focus owner while this component has the focus.
     *
     * @param row Row of the cell.
     * @param column Column of the cell.
     * @return {@code true} if the cell is focused.
     */
    public boolean isCellFocused(final int row, final int column) {
        int modelIndex = getModel().getModelIndex(row, column);
        // The focus mark shows only while this component itself has keyboard focus.
        return modelIndex != -1 && modelIndex == _focusOwner && hasFocus();
    }

	/**
	 * Checks if the cell is hovered by mouse.
	 *
	 * @param row Row of the cell.
	 * @param column Column of the cell.
	 * @return {@code true} if the cell is hovered.
	 */
	public boolean isCellHovered(final int row, final int column) {
		final int modelIndex = getModel().getModelIndex(row, column);
		return modelIndex != -1 && modelIndex == _hoverIndex;
	}

    /**
     * Obtain a drop indicator for the cell in a specified row/column.
     *
     * @param row row in the table
     * @param column column in the table.
     *
     * @return Indicator to use to emphasize a current drop position.
     */
    public DropIndicator getDropIndicator(final int row, final int column) {
        final int modelIndex = getModel().getModelIndex(row, column);
            // REPLACE marks the target cell itself. BEFORE is drawn only on the cell whose own
            // index equals the insert index. AFTER is drawn on the cell just before the insert
            // index, if that cell is the target or the target lies outside all cells (index -1).
            if (_dropTarget != null && modelIndex > -1) {
                if(modelIndex == _dropTarget.getInsertIndex()) {
                    if(_dropTarget.isReplace()) {
                        return DropIndicator.REPLACE;
                    } else if(modelIndex == _dropTarget.getIndex()) {
                        // insert index equals the element's own index
                        return DropIndicator.BEFORE;
                    }
                } else if(modelIndex + 1 == _dropTarget.getInsertIndex() && !_dropTarget.isReplace() && (modelIndex == _dropTarget.getIndex() || _dropTarget.getIndex() == -1)) {
                    return DropIndicator.AFTER;
                }
            }
        return DropIndicator.NONE;
    }

    @Override
	public SnippetTableModel<T> getModel() {
		return (SnippetTableModel<T>)super.getModel();
	}

	public SnippetViewMode getViewMode() {
        return _mode;
    }

	public void setViewMode(final SnippetViewMode mode) {
		// The new mode is set up before it becomes current. Afterwards the focus owner is scrolled
		// back into view, since the layout may have changed.
		if (mode != _mode) {
			mode.setUp(this, _broker, _model);
			_mode = mode;
			scrollToVisible(_focusOwner);
		}
	}

    /**
     * Unlike setViewMode, this re-runs the setup of the current mode even when it has not changed.
     */
    void invalidateView() {
        _mode.setUp(this, _broker, _model);
    }

	/**
	 * Set new renderer to use for this snippet table.
	 *
	 * @param specialist
	 * 		The renderer to use for this table
	 */
	public void setRenderer(final SnippetRenderer<T> specialist) {
		_cellRenderer.setRenderer(specialist);
		// The renderer determines the cell size, so the row height and column count follow it.
		setRowHeight(specialist.getHeight());
		setColumnWidth(specialist.getWidth());
	}

	/**
	 * Updates the column count in the model of this component after a change of the width.
	 */
	private void updateColumnCount() {

		final int modelColumnCount;
		final int columnWidth = _columnModelListener.getColumnWidth();
		if (columnWidth > 0) {
			// Integer division of the current width by the cell width. Example: width 1000 and
			// column width 240 give 4 columns. A non-positive column width falls back to one
			// column.
			modelColumnCount = getWidth() / columnWidth;
		} else {
			modelColumnCount = 1;
		}
		if (getModel().getColumnCount() != modelColumnCount) {
			getModel().setColumnCount(modelColumnCount);
		}
	}

	/**
	 * Set new renderer width to use for this table.
	 *
	 * @param width
	 *        Width to use for snippet cells of this table.
	 */
	public void setColumnWidth(int width) {
		_columnModelListener.setColumnWidth(width);
		updateColumnCount();
	}

    /**
     * Adds the given listener to this view.
     *
     * @param listener The listener which should be added.
     */
    public void addViewListener(final ViewListener<T> listener) {
        _notificationHost.addListener(listener);
    }

	/**
	 * Update current selection.
	 *
	 * @param modelIndex
	 *        Model position which is touched by a modification.
	 * @param toggle
	 *        The selection shall be toggled (ctrl mask).
	 * @param extend
	 *        The selection should be extended (shift mask).
	 */
	private void changeSelection(final int modelIndex, final boolean toggle, final boolean extend) {
		// Check if selection fits selection mode
        if (!_selectionEnabled) {
			return;
		}

		// calculate other index to set selection to other model positions depending on value of extended.
		final int otherIndex = extend ? _selectionModel.getLeadSelectionIndex() : modelIndex;

		if (toggle) {
			if (_selectionModel.isSelectedIndex(modelIndex)) {
				_selectionModel.removeSelectionInterval(modelIndex, otherIndex);
			} else {
				_selectionModel.addSelectionInterval(modelIndex, otherIndex);
			}
		} else {
			_selectionModel.setSelectionInterval(modelIndex, otherIndex);
		}

		// notify listeners about selection change
		notifySelectionChange();
	}

	/**
	 * Notifies the view listeners that the selection has changed.
	 */
	private void notifySelectionChange() {
        _notificationHost.onSelectionChanged(getSelection());
		repaint();
	}

	/**
	 * Retrieves the currently selected items.
	 *
	 * @return List of selected items.
	 */
	public List<T> getSelection() {

		// Check if selection is enabled
			if (!_selectionEnabled) {
			return Collections.emptyList();
		}

		// First check if selection is empty, because we support model index which is bigger than model size.
		final int start = _selectionModel.getMinSelectionIndex();
		// The selection model may hold indices beyond the current model size, for example after
		// items were removed. These are filtered out in the loop below, and an empty selection
		// returns early.
		if (start == -1) {
			return Collections.emptyList();
		}

		// list of selected snippets
		final List<T> returnValue = new LinkedList<T>();

		// get max selected index
		final int end = _selectionModel.getMaxSelectionIndex();

		// skip selected indexes that are out of bounds of the model.
		for (int i = start; i <= end; i++) {
			if (_selectionModel.isSelectedIndex(i) && i < _model.size()) {
				returnValue.add(_model.get(i));
			}
		}

		return returnValue;
	}

	/**
	 * Set new selection to snippet grid.
	 *
	 * @param selection Items to select.
	 */
	public void setSelection(final List<T> selection) {
		// Check if selection is enabled
        if (!_selectionEnabled) {
			return;
		}

		// Clear selection from model
		_selectionModel.clearSelection();

		// Select items
		for (T item: selection) {
			int indexOf = _model.indexOf(item);
			if (indexOf != -1) {
				changeSelection(indexOf, true, false);
			}
		}

		// Notify listener that selection has to change
		if (_selectionModel.isSelectionEmpty()) {
			notifySelectionChange();
		}
	}

	/**
	 * Determines the target information for a drop action at the given {@link java.awt.Point}.
	 *
	 * @param location      location to use to determine if drop is allowed
	 * @param allowReplace  If set to {@code true}, dropping an entry can be interpreted as replacing an object.
	 * @return Determined drop target {@link de.galbevo.firstspirit.ui.common.swing.snippet.DropTarget}.
	 */
	DropTarget getDropTarget(final Point location, final boolean allowReplace) {

		// sanity call to determine the real content area
		doLayout();

		if (location != null) {

			// determine the row at the location point
			final int row = rowAtPoint(location);
			final int column = columnAtPoint(location);

			// Calculate model index
            int dropIndex = getModel().getModelIndex(row, column);
            if (dropIndex > -1) { // must be in range
				// retrieve the bounds of the cell where the drop location is
				final Rectangle cellRect = getCellRect(row, column, true);

				// determine if we are working on a vertical layout and assign the right
				// graphic value to work on in either cases
				final boolean vertical = getColumnCount() == 1;
				final int position = vertical ? location.y : location.x;

				// with replacing allowed, the middle third of a cell means replace
				if (allowReplace) {
					// The cell is split into thirds. Example: a cell at y=0 with height 90 inserts
					// before below 30, replaces below 60, and inserts after from 60 on.
					final int upperBoundForInsertionBeforeEntry = vertical
							? cellRect.y + cellRect.height / 3
							: cellRect.x + cellRect.width / 3;
					final int upperBoundForReplacingEntry = vertical
							? cellRect.y + cellRect.height / 3 * 2
							: cellRect.x + cellRect.width / 3 * 2;

					if (position < upperBoundForInsertionBeforeEntry) {
						return new DropTarget(dropIndex, dropIndex, false);
					} else if (position < upperBoundForReplacingEntry) {
						return new DropTarget(dropIndex, dropIndex, true);
					} else {
						return new DropTarget(dropIndex, dropIndex + 1, false);
					}
				} else {
					// Without replacing, the cell is split in halves: before the middle inserts
					// before the cell, after it inserts behind it.
					final int upperBoundForInsertionBeforeEntry = vertical
							? cellRect.y + cellRect.height / 2
							: cellRect.x + cellRect.width / 2;

					if (position < upperBoundForInsertionBeforeEntry) {
						return new DropTarget(dropIndex, dropIndex, false);
					} else {
						return new DropTarget(dropIndex, dropIndex + 1, false);
					}
				}
			} else {
				// A point outside every cell appends at the end, with no target cell (-1).
				return new DropTarget(-1, getModel().getModelSize(), false);
			}
		} else {

			// the location was null, therefore determine a drop target from the current selection
			final int modelSize = getModel().getModelSize();

			// Without a location, for example for a keyboard-driven drop, the insert goes after
			// the highest selected index. If that index is out of range, it goes to the end.
			int selectionIndex = _selectionModel.getMaxSelectionIndex();
			if (selectionIndex >= 0 && selectionIndex < modelSize) {
				// add after selected elements
				return new DropTarget(-1, selectionIndex + 1, false);
			} else {
				// add as last list entry
				return new DropTarget(-1, modelSize, false);
			}
		}
	}

	/**
	 * Sets the drop indicator for this {@code SnippetTable} to draw it where cells should be inserted after a drop action.
	 *
	 * @param dropTarget  Determined target of a drop action {@link DropTarget}. May be {@code null}.
	 */
	public void setDropTarget(final DropTarget dropTarget) {
		_dropTarget = dropTarget;
		repaint();
	}

	@Override
	protected void paintComponent(final Graphics g) {
		super.paintComponent(g);

		// draw drop indicators unless the cell renderer draws them
        if (!_cellRenderer.isDropIndicatorRendering()) {
            paintDropTarget(g);
		}
	}

	/**
	 * Draws the drop target if present. Called by {@link #paintComponent(java.awt.Graphics)}.
	 *
	 * @param g  Graphics object to use for painting.
	 */
	private void paintDropTarget(final Graphics g) {
		for (int row = 0; row < getRowCount(); row++) {
			for (int column = 0; column < getColumnCount(); column++) {
				paintDropTarget(g, row, column);
			}
		}
	}

	/**
	 * Paints the drop target indicator of the given cell if present.
	 *
	 * @param g  Graphics object to use for painting.
	 * @param row  Row of the cell.
	 * @param column  Column of the cell.
	 */
    private void paintDropTarget(Graphics g, int row, int column) {
        // display a drop location indicator?
        final DropIndicator dropIndicator = getDropIndicator(row, column);
        final Rectangle cellRect = getCellRect(row, column, true);
        if (dropIndicator != DropIndicator.NONE) {
            // need to use a copied graphics object
            final Graphics2D g2 = (Graphics2D)g.create();
            int x = cellRect.x;
            int y = cellRect.y;
            final int width = cellRect.width;
            final int height = cellRect.height;

            // fill the rect partly
            final Color prevColor = g2.getColor();
            // Semi-transparent white (alpha 200) lightens the cell under the indicator.
            g2.setColor(new Color(255, 255, 255, 200));
            g2.fillRect(x, y, width, height);
            g2.setColor(prevColor);

            // draw anti-aliased arrows or semi-transparent box
            g2.setColor(FsColors.Generic.BLACKBERRY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if (dropIndicator == DropIndicator.AFTER) {
                x = cellRect.x - 3;
                g2.fillPolygon(new int[]{x + width - 7, x + width - 7, x + width - 3}, new int[]{y + 7, y + 15, y + 11}, 3);

                x = cellRect.x;
                // The bar is clamped so it stays inside the component for cells in the last
                // column.
                g2.fillRect(Math.min(x + width - 1, getWidth() - 2), y + 1, 2, height - 2);
            } else if (dropIndicator == DropIndicator.REPLACE) {
                // draw a rectangle to show the replace
                final Stroke stroke = g2.getStroke();
                g2.setStroke(new BasicStroke(2.0f));

                g2.drawRect(x + 2, y + 2, width - 5, height - 5);
                g2.setStroke(stroke);

                final ImageIcon image = IconLibrary.listsGadgetsDropReplace;
                g2.drawImage(image.getImage(), x + (width - image.getIconWidth()) / 2,
                             y + (height - image.getIconHeight()) / 2, null);
            } else { // BEFORE
                // The bar is clamped to x ≥ 0 so it stays visible for cells in the first column.
                g2.fillRect(Math.max(x - 1, 0), y + 1, 2, height - 2);

                x = cellRect.x + 3;
                g2.fillPolygon(new int[]{x + 7, x + 7, x + 3}, new int[]{y + 7, y + 15, y + 11}, 3);
            }
            // Only the copy from create() is disposed. The caller's Graphics keeps its state.
            g2.dispose();
        }
    }

	@Override
	public Insets getAutoscrollInsets() {
		return _autoscrollSupport.getAutoscrollInsets();
	}

	@Override
	public void autoscroll(final Point point) {
		_autoscrollSupport.autoscroll(point);
	}

    /**
     * Returns the list of highlighters for this component
     *
     * @return The list of highlighters for this component.
     */
    public List<Highlighter> getHighlighters() {
        // A read-only view; changes go through addHighlighter and removeHighlighter, which also
        // repaint.
        return  Collections.unmodifiableList(_highlighters);
    }

    /**
     * Adds a new highlighter to this component
     *
     * @param highlighter The highlighter which should be added.
     */
    public void addHighlighter(final Highlighter highlighter) {
        _highlighters.add(highlighter);
        repaint();
    }

    /**
     * Removes the given highlighter from this component
     *
     * @param highlighter The highlighter which should be removed.
     */
    public void removeHighlighter(final Highlighter highlighter) {
        _highlighters.remove(highlighter);
        repaint();
    }

	/**
	 * Mouse handler for the {@code SnippetTable}.
	 */
	private class MouseHandler extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent e) {

			// On press, an unselected cell is selected only when no modifier is held, so a drag
			// starts from that cell. Ctrl and shift selection is left to mouseClicked.
			if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
				// Obtain column and row position
				int row = rowAtPoint(e.getPoint());
				int column = columnAtPoint(e.getPoint());

				// Transform position to model position
                int modelIndex = getModel().getModelIndex(row, column);
                if (modelIndex != -1) {

					// test if selection must be changed
					if (!isCellSelected(row, column)
							&& !e.isControlDown() && !e.isShiftDown()) {
						changeSelection(modelIndex, e.isControlDown(), e.isShiftDown());
					}

					// check if focus owner has changed or not.
					if (!e.isShiftDown()) {
						setFocusOwner(modelIndex);
					}
				}
			} else if (e.isPopupTrigger()) {
				contextMenuRequested(e);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				contextMenuRequested(e);
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {

			if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
				// Obtain column and row position
				int row = rowAtPoint(e.getPoint());
				int column = columnAtPoint(e.getPoint());

				// Transform position to model position
                int modelIndex = getModel().getModelIndex(row, column);
                if (modelIndex != -1) { // must be a grid cell
					// Perform correct selection operation. Notify listener about selection change.
					changeSelection(modelIndex, e.isControlDown(), e.isShiftDown());

					// check if focus owner has changed or not.
					if (!e.isShiftDown()) {
						setFocusOwner(modelIndex);
					}
				}
			} else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
				// Obtain column and row position
				int row = rowAtPoint(e.getPoint());
                int column = columnAtPoint(e.getPoint());

                // Transform position to model position
                int modelIndex = getModel().getModelIndex(row, column);

                // Double click on a grid-cell notifies listeners to show the snippet
                if (modelIndex != -1) {
                    T item = getModel().getValueAt(row, column);
                    if (item != null) {
                        _notificationHost.onShowRequested(item);
                    }
                }
            }
        }

		@Override
		public void mouseMoved(MouseEvent e) {

			// get row and column of hovered object.
			int row = rowAtPoint(e.getPoint());
			int column = columnAtPoint(e.getPoint());

			// Get model index of hovered object.
			final int modelIndex = getModel().getModelIndex(row, column);

			// set hovered index. Repaints grid here.
			setHovered(modelIndex);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			setHovered(-1);
		}

		/**
		 * Notifies the listeners of the snippet table that the context menu should be shown.
		 *
		 * @param e
		 *            Mouse event which requested the context menu.
		 */
		private void contextMenuRequested(final MouseEvent e) {
			// get row and column of hovered object.
			int row = rowAtPoint(e.getPoint());
            int column = columnAtPoint(e.getPoint());

            // Create context to show context menu
            int x = e.getX();
			int y = e.getY();
            final ExecutionContextImpl context = new ExecutionContextImpl(
                SnippetTable.this,
                x, y, 2, 1,
                e);

            // Get model index of hovered object.
            int modelIndex = getModel().getModelIndex(row, column);
            if (modelIndex != -1) {
                List<T> items = new ArrayList<T>();

                // Check if cell is selected or if selection should be overwritten.
                if (isCellSelected(row, column)) {
                    for (T item: getSelection()) {
                        items.add(item);
                    }
                } else {
                    T item = _model.get(modelIndex);
                    items.add(item);
                    setSelection(items);
                }

                // check if an item is null due to being loaded
                if (items.contains(null)) {
                    Logging.logDebug("Context menu not supported on items currently loaded", LOGGER);
                }
                else {
                    // Show context menu.
                    _notificationHost.onContextMenuRequested(context, items);
                }
			} else {
                // show context menu without content.
                _notificationHost.onContextMenuRequested(context, Collections.<T>emptyList());
            }
        }
    }

	/**
	 * Key handler for the {@code SnippetTable}.
	 */
	private class KeyHandler extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {
			int focusOwner = _focusOwner;

			int columnCount = getModel().getColumnCount();

			// Up key has been hit
			if (e.getKeyCode() == KeyEvent.VK_UP &&
					rowForModelIndex(focusOwner) > 0) {
				setFocusOwner(focusOwner - columnCount);
			}
			// Down key has been hit
			else if (e.getKeyCode() == KeyEvent.VK_DOWN &&
					rowForModelIndex(focusOwner) < getModel().getRowCount() - 1) {
				setFocusOwner(focusOwner + columnCount);
			}
			// Left key has been hit and grid has more then one column
			else if (e.getKeyCode() == KeyEvent.VK_LEFT && columnCount > 1) {
				setFocusOwner(focusOwner - 1);
			}
			// Right
			else if (e.getKeyCode() == KeyEvent.VK_RIGHT && columnCount > 1) {
				setFocusOwner(focusOwner + 1);
			}
			// Home
			else if (e.getKeyCode() == KeyEvent.VK_HOME) {
				setFocusOwner(0);
			}
			// End
			else if (e.getKeyCode() == KeyEvent.VK_END) {
				setFocusOwner(_model.size() - 1);
			}
			// Page up
			else if (e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
				// Moves by whole visible pages. Example: 4 visible rows and 3 columns move 12
				// items. setFocusOwner clamps the result to the model bounds.
				setFocusOwner(focusOwner - getVisibleRows() * columnCount);
			}
			// Page down
			else if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
				setFocusOwner(focusOwner + getVisibleRows() * columnCount);
			}
		}

		@Override
		public void keyTyped(KeyEvent e) {
			// key-typed events carry no key code, only the typed character
			if (e.getKeyChar() == KeyEvent.VK_SPACE ||
					e.getKeyChar() == KeyEvent.VK_ENTER) {
				// Obtain index for selection
				int modelIndex = _focusOwner;

				// Check if there is a focus owner
				if (modelIndex != -1) {
					// Perform correct selection operation. Notify listener about selection change.
					changeSelection(modelIndex, e.getKeyChar() == KeyEvent.VK_SPACE && e.isControlDown(),
							e.getKeyChar() == KeyEvent.VK_SPACE && e.isShiftDown());

					if (e.getKeyChar() == KeyEvent.VK_ENTER) {
						T item = _model.get(modelIndex);
						if (item != null) {
							_notificationHost.onShowRequested(item);
						}
					}
				}
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {

			// Remove hovered snippet on keyboard interaction.
			setHovered(-1);

			// CTRL with A was hit
			if (e.getKeyCode() == KeyEvent.VK_A && e.isControlDown()) {
				// Without shift select all, with shift deselect all
				if (_model.size() > 0 && !e.isShiftDown()) {
					_selectionModel.setSelectionInterval(0, _model.size() - 1);
				} else {
					_selectionModel.clearSelection();
				}

				// notify listeners about selection change
				notifySelectionChange();
			}
		}

		/**
		 * Determines the count of fully visible rows.
		 *
		 * @return Number of visible rows.
		 */
		private int getVisibleRows() {
			// Counts whole rows only, by integer division of the visible height. Example: height
			// 500 with row height 120 gives 4.
			return getVisibleRect().height / getRowHeight();
		}
	}
}
