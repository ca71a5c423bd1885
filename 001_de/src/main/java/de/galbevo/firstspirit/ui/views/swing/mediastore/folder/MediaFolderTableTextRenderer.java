/*
 * Renders a media folder table cell as one label inside an opaque panel. For an IDProvider value
 * the injected formatter supplies the text, the element's own colour or release state picks the
 * text colour, and its lock states pick bold or italic. Any other value gives a blank cell. The
 * background depends on selection first and then on the hovered row set through setRolloverCell.
 * The single panel is returned for every cell, so each call resets colours, text and font style.
 * TableCell lets a LazyLoader repaint one cell.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.ui.views.swing.common.LazyLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A table cell renderer for item names.
 */
public class MediaFolderTableTextRenderer extends JPanel implements TableCellRenderer, MediaFolderTableRenderer {
	private static final Color DEFAULT_BACKGROUND = Color.white;
	private static final Color DEFAULT_FOREGROUND = FsColors.Font.DEEPGREY;
	private static final Color ROLLOVER_BACKGROUND = GUIResources.getColor(Store.Type.MEDIASTORE, "basic");
	private static final Color SELECTED_BACKGROUND = GUIResources.getColor(Store.Type.MEDIASTORE, "basic");
	private static final Color SELECTED_FOREGROUND = Color.BLACK;

	/**
	 * Turns an IDProvider into the label text; the caller supplies it.
	 */
	private UnaryFunction<String, IDProvider> _formatter;

	/** The label used to represent a table cell. */
	private final JLabel _label;

	/** The row the mouse pointer is hovering over, or -1. */
	private int _rolloverRow = -1;
	/** The column the mouse pointer is hovering over, or -1. */
	private int _rolloverColumn = -1;

	MediaFolderTableTextRenderer(UnaryFunction<String, IDProvider> formatter) {
		super(new BorderLayout(0, 0));
		_formatter = formatter;
		// A single space rather than an empty string gives the label a normal line height before
		// any text is set.
		_label = new JLabel(" ");
		_label.setFont(_label.getFont().deriveFont(12f));
		_label.setOpaque(true);
		setOpaque(true);
		_label.setBackground(DEFAULT_BACKGROUND);
		setBackground(DEFAULT_BACKGROUND);
		add(_label, BorderLayout.CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Only the row is compared, so the whole hovered row is highlighted whatever the column.
		final boolean isRollover = row == _rolloverRow;

		setBackground(getBackground(isSelected, isRollover));

		_label.setBackground(getBackground(isSelected, isRollover));
		_label.setForeground(value instanceof IDProvider ? getForeground((IDProvider)value, isSelected) : DEFAULT_FOREGROUND);

		// Starts from PLAIN on every call so that bold or italic from the previous cell does not
		// carry over to this one.
		int fontStyle = Font.PLAIN;
		if (value instanceof IDProvider) {
			IDProvider element = (IDProvider)value;
			_label.setText(_formatter.invoke(element));
			// The styles are OR-ed, so an element that is locked and write-locked shows bold
			// italic.
			if (element.isLocked()) {
				fontStyle |= Font.BOLD;
			}
			if (element.getWriteLock()) {
				fontStyle |= Font.ITALIC;
			}
		} else {
			_label.setIcon(null);
			_label.setText(" ");
		}
		// deriveFont(int) replaces only the style and keeps the 12pt size set in the constructor.
		_label.setFont(_label.getFont().deriveFont(fontStyle));

		return this;
	}

	private static Color getBackground(boolean isSelected, boolean isRollover) {
		if (isSelected) {
			return SELECTED_BACKGROUND;
		} else if (isRollover) {
			return ROLLOVER_BACKGROUND;
		}
		return DEFAULT_BACKGROUND;
	}

	/**
	 * The first match wins: the element's own colour, then the "changed" colour for an unreleased
	 * element that supports release, then black when selected, else deep grey. For example, a
	 * selected unreleased element without its own colour gets the "changed" colour, not black.
	 */
	private static Color getForeground(IDProvider element, boolean isSelected) {
		if (element.getColor() != null) {
			return element.getColor();
		}
		if (element.isReleaseSupported() && element.getReleaseStatus() != IDProvider.RELEASED) {
			return GUIResources.getColor("changed");
		}
		if (isSelected) {
			return SELECTED_FOREGROUND;
		}
		return DEFAULT_FOREGROUND;
	}

	@Override
	public Dimension getPreviewIconSize() {
		// Returns null because this renderer draws no preview icon.
		return null;
	}

	@Override
	public void clearCache() {
	}

	@Override
	public Pair<Integer, Integer> getRolloverCell() {
		// Both indices must be set. For example, row 3 with column -1 gives null.
		if (_rolloverRow > -1 && _rolloverColumn > -1) {
			return Pair.create(_rolloverRow, _rolloverColumn);
		}
		return null;
	}

	@Override
	public void setRolloverCell(int row, int col) {
		_rolloverRow = row;
		_rolloverColumn = col;
	}

	@Override
	public void setPreviewLanguage(Language language) {
	}

	/**
	 * Ties a lazily loaded result to one table cell. The provider id is its identifier, and
	 * repaint covers only that cell's rectangle, including its spacing.
	 */
	static class TableCell implements LazyLoader.Fragment {
		private final JTable _table;
		private final int _row;
		private final int _column;
		private final long _providerId;

		TableCell(JTable table, long providerId, int row, int column) {
			_table = table;
			_providerId = providerId;
			_row = row;
			_column = column;
		}

		@Override
		public Object getIdentifier() {
			return _providerId;
		}

		@Override
		public void repaint() {
			final Rectangle rect = _table.getCellRect(_row, _column, true);
			_table.repaint(rect);
		}
	}

}
