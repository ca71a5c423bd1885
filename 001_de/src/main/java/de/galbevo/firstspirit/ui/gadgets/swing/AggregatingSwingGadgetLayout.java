/*
 * Arranges the visible children of a Swing container into rows of columns, where each column pairs
 * an optional label with an editor. Per-component constraints are kept in a map. createGrid walks
 * the children in order, holds a label until the next editor claims it, and starts a new row when
 * the next column would not fit the visible width or when a component asks to break. The grid is
 * cached until invalidateLayout; its calculate step spreads spare width over the editors.
 * layoutContainer then places each part row by row, and toolbar mode uses a fixed row height with
 * vertically centred editors.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.LineBreakable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Dieser LayoutManager ermoeglicht die grafische Darstellung des {@link SwingGadget}.
 * Dabei koennen Gadgets nach einer vorgegebenen Logik in Zeilen und Spalten
 * dargestellt werden.
 */
class AggregatingSwingGadgetLayout implements LayoutManager2 {

	/**
	 * Die Default-{@code constraints} koennen die zu beachtenden Regeln fuer
	 * die Anordnung eines Elements verbindlich vorgeben, so dass diese im
	 * Layout-Manager direkt abgefragt werden koennen.
	 */
	private static final SwingGadgetConstraints DEFAULT_CONSTRAINTS = new SwingGadgetConstraints();

	/**
	 * Abstand zwischen Spalten und zwischen Zeilen des Grids.
	 */
	private static final int GRID_SPACE = 10;

	/**
	 * Feste Zeilenhoehe in der {@link SwingFormViewMode#TOOLBAR Toolbar}-Darstellung.
	 */
	private static final int TOOLBAR_ROW_HEIGHT = 29;

	/**
	 * Vertikaler Abstand zwischen Zeilen in der {@link SwingFormViewMode#TOOLBAR Toolbar}-Darstellung.
	 */
	private static final int TOOLBAR_ROW_SPACE = 1;

	/**
	 * Anzahl an Pixel, die ein Editor inklusive Label mindestens breit ist, sofern seine Breite nicht fixiert ist.
	 */
	private static final int MINIMUM_EDITOR_WIDTH = 200;

	/**
	 * Anzahl an Pixel, die ein Editor inklusive Label hoechstens breit wird, sofern er nicht horizontal fuellt und seine Breite nicht fixiert ist.
	 */
	private static final int PREFERRED_EDITOR_WIDTH = 500;

	private final SwingFormViewMode _viewMode;
	/**
	 * Holds one private clone per component, so outside changes to a passed constraints object do
	 * not affect the layout.
	 */
	private final Map<Component, SwingGadgetConstraints> _constraints;
	/**
	 * Cached layout; null until the first size or layout request after an invalidation.
	 */
	private Grid _grid;

	/**
	 * Flag, falls das Layout als Tab benutzt wird.
	 */
	private boolean _isForTab;

	/**
	 * Erstellt einen neuen SwingGadgetLayout.
	 */
	AggregatingSwingGadgetLayout(final SwingFormViewMode viewMode) {
		_viewMode = viewMode;
		_constraints = new HashMap<Component, SwingGadgetConstraints>();
	}

	/**
	 * Setzt das {@link #_isForTab} Attribut auf {@code true}.
	 */
	public void beForTab() {
		this._isForTab = true;
	}
	
	/**
	 * Gibt zurueck, ob das Layout {@link #beForTab() als Tab verwendet} wird.
	 */
	public boolean isForTab() {
		return this._isForTab;
	}

	/**
	 * Returns a copy, so callers cannot alter the stored rules. As a side effect, an unknown
	 * component is registered with default constraints.
	 */
	public SwingGadgetConstraints getConstraints(final Component comp) {
		return (SwingGadgetConstraints) lookupConstraints(comp).clone();
	}

	/**
	 * Lazily stores a copy of the defaults, so later lookups for the same component return the
	 * same instance.
	 */
	private SwingGadgetConstraints lookupConstraints(final Component comp) {
		SwingGadgetConstraints constraints = this._constraints.get(comp);
		if (constraints == null) {
			constraints = (SwingGadgetConstraints) DEFAULT_CONSTRAINTS.clone();
			this._constraints.put(comp, constraints);
		}
		return constraints;
	}

	public void setConstraints(final Component comp, final SwingGadgetConstraints constraints) {
		this._constraints.put(comp, (SwingGadgetConstraints) constraints.clone());
	}

	private void removeConstraints(final Component comp) {
		this._constraints.remove(comp);
	}

	private Grid createGrid(final Container parent) {
		final Grid grid = new Grid(parent);
		final Component[] children = parent.getComponents();
		if (children != null && children.length > 0) {
			// calculate first label width
			final int parentVisibleWidth = grid.visibleWidth() - grid.insets().left - grid.insets().right;
			// Stays -1 if no visible label fills horizontally. Otherwise it becomes the widest
			// such preferred width, which every first-column filling label then uses so the
			// editors line up.
			int firstLabelWidth = -1;
			for (final Component child : children) {
				if (child.isVisible()) {
					final SwingGadgetConstraints c = lookupConstraints(child);
					if (c.isLabel) {
						if (c.fillsHorizontally) {
							firstLabelWidth = Math.max(child.getPreferredSize().width, firstLabelWidth);
						}
					}
				}
			}
			grid.firstLabelWidth(firstLabelWidth);

			// process components
			Row row = grid.createRow();
			Component labelComponent = null;
			for (int i = 0; i < children.length; i++) {
				final Component child = children[i];
				// A hidden child drops any pending label, so a label is never paired with an
				// editor that follows a hidden component.
				if (!child.isVisible()) {
					labelComponent = null;
					continue;
				}

				final SwingGadgetConstraints c = lookupConstraints(child);

				if (c.isLabel) {
					// store label
					labelComponent = child;
				} else {
					// create editor and label
					final Editor editor = new Editor(child);
					// The editor has no column yet, so labelWidth() is 0 here and this is
					// max(component minimum, 200). The label's width is added next.
					int columnWidth = editor.minWidth();

					Label label = null;
					if (labelComponent != null) {
						final SwingGadgetConstraints labelC = lookupConstraints(labelComponent);
						label = new Label(labelComponent, labelC.fillsHorizontally);
						columnWidth += label.width();
					}

					// ensure we can put label and editor into the current row
					final boolean rowWidthExceeded = !row.columns().isEmpty() && row.minWidth() +
							columnWidth + GRID_SPACE > parentVisibleWidth;

					if (rowWidthExceeded) {
						// create a new row
						row = grid.createRow();
					}

					row.createColumn(label, editor);
					labelComponent = null;
				}

				// Uses the flag of the current child, label or editor. Skipping this for the last
				// child avoids a trailing empty row.
				if (c.breaks && i < children.length - 1) {
					// add a new row
					row = grid.createRow();
				}
			}
		}

		// Runs even without children; the grid then has no rows and its width is just the insets.
		grid.calculate();

		return grid;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void invalidateLayout(final Container target) {
		// Dropping the cache makes the next size or layout call rebuild the rows from the current
		// children and parent width.
		this._grid = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dimension maximumLayoutSize(final Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addLayoutComponent(final String name, final Component comp) {
		// do nothing
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addLayoutComponent(final Component comp, final Object constraints) {
		// Also rejects null, since instanceof is false for null.
		if (!(constraints instanceof SwingGadgetConstraints)) {
			throw new IllegalArgumentException("Constraints must be of type " + SwingGadgetConstraints.class.getSimpleName() + "!");
		}

		// set component constraints
		setConstraints(comp, (SwingGadgetConstraints) constraints);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void layoutContainer(final Container parent) {
		// Holding the AWT tree lock keeps the children stable while bounds are assigned.
		synchronized (parent.getTreeLock()) {
			final Grid grid = getGrid(parent);

			// Each row starts at the left inset; the first row starts at the top inset.
			final Rectangle rect = new Rectangle(0, grid.insets().top, 0, 0);

			for (final Row row : grid.rows()) {
				final int rowHeight = row.height();
				// In toolbar mode every row is 29 px high; otherwise the row takes its tallest
				// part.
				final int fixedHeight = this._viewMode == SwingFormViewMode.TOOLBAR ? TOOLBAR_ROW_HEIGHT : rowHeight;
				rect.x = grid.insets().left;

				for (final Column column : row.columns()) {

					final Label label = column.label();
					if (label != null) {
						rect.width = label.width();
						// Labels stretch to the full row height, while editors keep their
						// preferred height below.
						rect.height = fixedHeight;
						setBounds(label.component(), rect);

						rect.x += rect.width;
					}

					final Editor editor = column.editor();
					rect.width = editor.width();
					rect.height = editor.height();
					final int rowY = rect.y;
					if (this._viewMode == SwingFormViewMode.TOOLBAR) {
						// Centres the editor in the toolbar row. Example: row 29, editor 21 gives
						// an offset of (29-21)/2 = 4.
						rect.y = rowY + (fixedHeight - editor.height()) / 2;
					}
					setBounds(editor.component(), rect);
					// Restores the row top so the next column's label is not shifted by the
					// centring offset.
					rect.y = rowY;

					// The gap goes only between columns; a label and its editor touch.
					rect.x += rect.width + GRID_SPACE;
				}

				final int rowSpace = this._viewMode == SwingFormViewMode.TOOLBAR ? TOOLBAR_ROW_SPACE : GRID_SPACE;
				// In toolbar mode the rows advance by 29+1. Otherwise they advance by the row
				// height plus 10.
				rect.y += fixedHeight + rowSpace;
			}
		}
	}

	/**
	 * Validating a JComponent right after resizing lets its own children lay out at the new size.
	 */
	private static void setBounds(final Component component, final Rectangle rect) {
		component.setBounds(rect.x, rect.y, rect.width, rect.height);
		if(component instanceof JComponent) {
			component.validate();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dimension minimumLayoutSize(final Container parent) {
		synchronized (parent.getTreeLock()) {
			final Grid grid = getGrid(parent);
			// The minimum size is the widest row minimum plus insets, and the height of all rows
			// with gaps.
			return new Dimension(grid.minWidth(), grid.height());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dimension preferredLayoutSize(final Container parent) {
		synchronized (parent.getTreeLock()) {
			final Grid grid = getGrid(parent);
			// A tab reports the width after spare space was distributed; otherwise only the
			// minimum width is reported.
			return new Dimension(isForTab() ?grid.width(): grid.minWidth(), grid.height());
		}
	}

	private Grid getGrid(final Container parent) {
		if (this._grid == null) {
			this._grid = createGrid(parent);
		}
		return this._grid;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeLayoutComponent(final Component comp) {
		// Removing the entry keeps the map from holding components that have left the container.
		removeConstraints(comp);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getLayoutAlignmentX(final Container target) {
		return 0.5f;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getLayoutAlignmentY(final Container target) {
		return 0.5f;
	}

	/**
	 * Ordered rows plus the grid-wide first-label width and the calculated overall width.
	 */
	private class Grid {
		private final LinkedList<Row> _rows;
		private final Container _parent;
		private int _firstLabelWidth;
		/**
		 * Set by calculate, which createGrid always calls before returning the grid.
		 */
		private int _width;

		Grid(final Container parent) {
			this._rows = new LinkedList<Row>();
			this._parent = parent;
		}

		List<Row> rows() {
			return this._rows;
		}

		Row createRow() {
			final Row row = new Row(this);
			rows().add(row);
			return row;
		}

		int firstLabelWidth() {
			return this._firstLabelWidth;
		}

		void firstLabelWidth(final int firstLabelWidth) {
			this._firstLabelWidth = firstLabelWidth;
		}

		Insets insets() {
			return this._parent.getInsets();
		}

		int minWidth() {
			int minWidth = 0;

			for (final Row row : rows()) {
				minWidth = Math.max(row.minWidth(), minWidth);
			}
			minWidth += insets().left + insets().right;

			return minWidth;
		}

		int width() {
			return this._width != -1 ? this._width : minWidth();
		}

		/**
		 * Prefers the visible rectangle, which can be narrower than the component when only part
		 * of it is shown. Falls back to the full width when that rectangle is empty.
		 */
		int visibleWidth() {
			if (this._parent instanceof JComponent) {
				int width = ((JComponent) this._parent).getVisibleRect().width;
				if (width > 0) {
					return width;
				}
			}
			return this._parent.getWidth();
		}

		/**
		 * Adds GRID_SPACE only between rows, then the top and bottom insets. Example: rows 30 and
		 * 40 give 80 before insets.
		 */
		int height() {
			int height = 0;

			final Iterator<Row> rows = rows().iterator();
			while (rows.hasNext()) {
				final Row row = rows.next();
				height += row.height();
				if (rows.hasNext()) {
					height += GRID_SPACE;
				}
			}
			height += insets().top + insets().bottom;

			return height;
		}

		/**
		 * Every row must be calculated before its width() reflects distributed space; the widest
		 * row plus insets becomes the grid width.
		 */
		public void calculate() {
			int width = 0;

			for (final Row row : rows()) {
				row.calculate();
				width = Math.max(row.width(), width);
			}

			this._width = width + insets().left + insets().right;
		}
	}

	private class Row {
		private final LinkedList<Column> _columns;
		private final Grid _parent;
		/**
		 * -1 means not yet calculated, so width() falls back to minWidth().
		 */
		private int _width;

		Row(final Grid parent) {
			this._columns = new LinkedList<Column>();
			this._parent = parent;
			this._width = -1;
		}

		Grid parent() {
			return this._parent;
		}

		List<Column> columns() {
			return this._columns;
		}

		Column createColumn(final Label label, final Editor editor) {
			final Column column = new Column(this, label, editor);
			this._columns.add(column);
			return column;
		}

		/**
		 * Sums the column minimums with GRID_SPACE between them. Example: columns of 200 and 300
		 * give 510.
		 */
		int minWidth() {
			int width = 0;

			final Iterator<Column> columnIterator = columns().iterator();
			while (columnIterator.hasNext()) {
				width += columnIterator.next().minWidth();
				if (columnIterator.hasNext()) {
					width += GRID_SPACE;
				}
			}

			return width;
		}

		int width() {
			return this._width != -1 ? this._width : minWidth();
		}

		/**
		 * The tallest preferred height of any label or editor; toolbar rows are never lower than
		 * 29.
		 */
		int height() {
			int maxHeight = 0;
			// Mindesthoehe in der Toolbar
			if (_viewMode == SwingFormViewMode.TOOLBAR) {
				maxHeight = TOOLBAR_ROW_HEIGHT;
			}
			for (final Column column : columns()) {
				final Label label = column.label();
				if (label != null) {
					maxHeight = Math.max(label.height(), maxHeight);
				}
				maxHeight = Math.max(column.editor().height(), maxHeight);
			}

			return maxHeight;
		}

		void calculate() {
			final int maxWidth = parent().visibleWidth();
			final int minWidth = minWidth();
			// Spare width for this row. Example: visible 800, insets 5+5, row min 510 gives rest
			// 280. With no spare width, editors keep their minimums.
			int rest = maxWidth - minWidth - parent().insets().left - parent().insets().right;

			if (rest > 0) {
				// The LinkedHashMap keeps column order and maps each non-filling editor to the
				// room it may still grow, max minus min.
				final Map<Column, Integer> hFillNo = new LinkedHashMap<Column, Integer>();
				final List<Column> hFillYes = new LinkedList<Column>();

				// split columns into two groups, that do and do not want to fill horizontally
				for (final Column column : columns()) {
					// only sort those editors whose width is not fixed
					final SwingGadgetConstraints editorConstraints = lookupConstraints(column.editor().component());
					// Fixed-width editors take no share of the spare width.
					if (!editorConstraints.widthFixed) {
						if (editorConstraints.fillsHorizontally) {
							hFillYes.add(column);
						} else {
							final Editor editor = column.editor();
							hFillNo.put(column, editor.maxWidth() - editor.minWidth());
						}
					}
				}

				// first, fill components that do not want to fill horizontally
				int i = 0;
				for (final Map.Entry<Column, Integer> entry : hFillNo.entrySet()) {
					// Divides what is left by the editors still to be served, so space an editor
					// cannot take passes on. Example: rest 280 with capacities 50 and 1000 gives
					// 50, leaving 230; the second editor then gets 230.
					final int diffPerEditor = rest / (hFillNo.size() - i);
					final Integer maxDiff = entry.getValue();
					final int effectiveDiff = Math.min(diffPerEditor, maxDiff);
					entry.getKey().editor().width(entry.getKey().editor().minWidth() + effectiveDiff);
					rest -= effectiveDiff;
					i++;
				}

				// second, if there is still space left and some editors that ...
				if (!hFillYes.isEmpty()) {
					// Filling editors split the remainder equally with integer division. Example:
					// 230 over 3 editors gives 76 each, and 2 px stay unused.
					final int diffPerEditor = rest / hFillYes.size();

					// ... do want to fill horizontally
					for (final Column column : hFillYes) {
						final Editor editor = column.editor();
						editor.width(editor.minWidth() + diffPerEditor);
					}
				}
			}

			// calculate row width
			int width = 0;

			// The row width is the sum of the column widths, using assigned editor widths, plus
			// the gaps.
			final Iterator<Column> columnIterator = columns().iterator();
			while (columnIterator.hasNext()) {
				width += columnIterator.next().width();
				if (columnIterator.hasNext()) {
					width += GRID_SPACE;
				}
			}

			this._width = width;
		}
	}

	/**
	 * Pairs an editor with an optional label inside one row; its width is simply the sum of the
	 * two.
	 */
	private static class Column {
		private final Row _parent;
		private final Label _label;
		private final Editor _editor;

		Column(final Row parent, final Label label, final Editor editor) {
			this._parent = parent;
			this._label = label;
			this._editor = editor;

			// Back-references let a label or editor find its column index and, through the row,
			// the grid.
			this._editor.parent(this);

			if (this._label != null) {
				this._label.parent(this);
			}
		}

		Row parent() {
			return this._parent;
		}

		/**
		 * Linear search of the row; only index 0 matters for label alignment.
		 */
		int index() {
			return parent().columns().indexOf(this);
		}

		public Label label() {
			return this._label;
		}

		public Editor editor() {
			return this._editor;
		}

		int width() {
			int width = editor().width();

			final Label label = label();
			if (label != null) {
				width += label.width();
			}

			return width;
		}

		int minWidth() {
			int minWidth = editor().minWidth();

			final Label label = label();
			if (label != null) {
				minWidth += label.width();
			}

			return minWidth;
		}
	}

	/**
	 * Common base for labels and editors: the wrapped component, its preferred height, and the
	 * owning column once attached.
	 */
	private abstract static class ColumnPart {
		private final Component _component;
		private Column _parent;

		ColumnPart(final Component component) {
			this._component = component;
		}

		Component component() {
			return this._component;
		}

		int height() {
			return component().getPreferredSize().height;
		}

		Column parent() {
			return this._parent;
		}

		void parent(final Column column) {
			this._parent = column;
		}
	}

	private static class Label extends ColumnPart {
		private final boolean _fillsHorizontally;

		Label(final Component label, final boolean fillsHorizontally) {
			super(label);
			this._fillsHorizontally = fillsHorizontally;
		}

		/**
		 * A filling label in the first column takes the grid-wide width so editors align across
		 * rows. Any other label uses its preferred width.
		 */
		int width() {
			final Column parent = parent();
			if (this._fillsHorizontally && parent != null && parent.index() == 0) {
				return parent.parent().parent().firstLabelWidth();
			} else {
				return component().getPreferredSize().width;
			}
		}
	}

	private class Editor extends ColumnPart {
		private int _width;

		Editor(final Component editor) {
			super(editor);
			this._width = -1;
		}

		/**
		 * Returns 0 until the editor is attached to a column, which changes minWidth() and
		 * maxWidth() before and after attachment.
		 */
		int labelWidth() {
			final Column parent = parent();
			if (parent != null) {
				final Label label = parent.label();
				if (label != null) {
					return label.width();
				}
			}

			return 0;
		}

		/**
		 * A non-fixed editor plus its label is at least 200 wide. Example: a label of 80 gives the
		 * editor at least 120, unless the component's minimum is larger.
		 */
		int minWidth() {
			final SwingGadgetConstraints constraints = lookupConstraints(component());
			if (constraints.widthFixed) {
				return component().getPreferredSize().width;
			} else {
				return Math.max(component().getMinimumSize().width, MINIMUM_EDITOR_WIDTH - labelWidth());
			}
		}

		/**
		 * A fixed width cannot grow, and a filling editor has no cap. Otherwise label plus editor
		 * are capped at 500, the same value as PREFERRED_EDITOR_WIDTH, or at the component's
		 * maximum if smaller.
		 */
		int maxWidth() {
			final SwingGadgetConstraints constraints = lookupConstraints(component());
			if (constraints.widthFixed) {
				return minWidth();
			} else if (constraints.fillsHorizontally) {
				return Integer.MAX_VALUE;
			} else {
				return Math.min(component().getMaximumSize().width, 500 - labelWidth());
			}
		}

		/**
		 * -1 until Row.calculate assigns a width; until then the minimum is used.
		 */
		int width() {
			return this._width != -1 ? this._width : minWidth();
		}

		void width(final int width) {
			this._width = width;
		}
	}

	/**
	 * Plain flags read directly by the layout. The defaults describe an editor that fills
	 * horizontally, breaks the row, and is not fixed.
	 */
	static class SwingGadgetConstraints implements Cloneable, Serializable {
		private static final long serialVersionUID = -1L;

		public boolean fillsHorizontally = true;
		public boolean breaks = true;
		public boolean isLabel = false;
		public boolean widthFixed = false;

		/**
		 * A label never breaks the row, so it stays in front of its editor; it fills only when
		 * auto-resize is on.
		 */
		static SwingGadgetConstraints forLabel(final boolean autoResizeEnabled) {
			final SwingGadgetConstraints c = new SwingGadgetConstraints();
			c.fillsHorizontally = autoResizeEnabled;
			c.breaks = false;
			c.isLabel = true;
			c.widthFixed = false;
			return c;
		}

		/**
		 * Toolbar mode forces no filling, no breaking and a fixed width. Comparison mode forces
		 * filling and breaking and never fixes the width. Otherwise the GOM element decides when
		 * it implements the relevant type, and the flag defaults to true when it does not.
		 */
		static SwingGadgetConstraints forGadget(final SwingGadget swingGadget, final GomElement gom, final boolean comparisonMode, final SwingFormViewMode viewMode) {
			final SwingGadgetConstraints c = new SwingGadgetConstraints();
			c.fillsHorizontally = viewMode != SwingFormViewMode.TOOLBAR && (comparisonMode || !(gom instanceof GomFormElement) || ((GomFormElement) gom).fillsHorizontally());
			c.breaks = viewMode != SwingFormViewMode.TOOLBAR && (comparisonMode || !(gom instanceof LineBreakable) || ((LineBreakable) gom).breaks());
			c.isLabel = false;
			final WidthFixable widthFixable = swingGadget.getAspect(WidthFixable.TYPE);
			c.widthFixed = viewMode == SwingFormViewMode.TOOLBAR || (!comparisonMode && widthFixable != null && widthFixable.isWidthFixed());
			return c;
		}

		@Override
		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError();
			}
		}
	}
}
