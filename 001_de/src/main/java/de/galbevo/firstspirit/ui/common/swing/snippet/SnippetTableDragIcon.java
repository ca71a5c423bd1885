/*
 * Builds the drag image for a snippet table. The constructor records the rectangle of each
 * selected cell. paintIcon repaints the whole table once per rectangle, clipped to that cell and
 * shifted by one more offset step each time, so the selected cells appear as a diagonal stack. The
 * rectangles are a snapshot taken at construction. getIconWidth and getIconHeight instead read the
 * table's selection each time they are called and widen the icon by one step per extra selected
 * item.
 */
package de.galbevo.firstspirit.ui.common.swing.snippet;

import de.galbevo.firstspirit.client.datatransfer.DragIcons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

public class SnippetTableDragIcon implements DragIcons.DragIcon {
	private static final int STACK_OFFSET = 15;

	private final SnippetTable<?> _snippetTable;
	private final List<Rectangle> _selectionRectangles;
	/**
	 * Vertical step between stacked cells. It is capped at STACK_OFFSET but never exceeds one row
	 * height.
	 */
	private final int _yStackOffset;

	public SnippetTableDragIcon(final SnippetTable<?> snippetTable) {
		_snippetTable = snippetTable;
		_selectionRectangles = new ArrayList<Rectangle>();
		for (int row = 0; row < _snippetTable.getRowCount(); row++) {
			for (int column = 0; column < _snippetTable.getColumnCount(); column++) {
				if (_snippetTable.isCellSelected(row, column)) {
					final Rectangle rect = _snippetTable.getCellRect(row, column, true);
					_selectionRectangles.add(rect);
				}
			}
		}
		// For example, a row height of 12 gives a step of 12, while a row height of 40 gives 15.
		_yStackOffset = Math.min(_snippetTable.getRowHeight(), STACK_OFFSET);
	}

	@Override
	public DragIcons.DragIconSettings getSettings() {
		return new DragIcons.DragIconSettings(0.85f, 0.7f);
	}

	@Override
	public int getIconWidth() {
		final int columnWidth = getColumnWidth(_snippetTable);
		final int size = _snippetTable.getSelection().size();
		if (size > 1) {
			// For example, 3 selected items with a first-column width of 100 give 100 + 2 * 15 =
			// 130.
			return columnWidth + (size - 1) * STACK_OFFSET;
		} else {
			return columnWidth;
		}
	}

	@Override
	public int getIconHeight() {
		final int rowHeight = _snippetTable.getRowHeight();
		final int size = _snippetTable.getSelection().size();
		if (size > 1) {
			return rowHeight + (size - 1) * _yStackOffset;
		} else {
			return rowHeight;
		}
	}

	@Override
	public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
		// paint the selected cells as an offset stack
		final boolean doublebuffered = _snippetTable.isDoubleBuffered();
		// Double buffering is forced on while painting, and the previous flag is restored once the
		// loop ends.
		_snippetTable.setDoubleBuffered(true);
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (int i = 0; i < _selectionRectangles.size(); i++) {
			final Rectangle rectangle = _selectionRectangles.get(i);
			final int ox = i * STACK_OFFSET;
			final int oy = i * _yStackOffset;
			// The translation moves the cell's own top-left corner to (x + ox, y + oy). The clip
			// set next, in translated coordinates, limits paintAll to that single cell.
			final int tx = x - rectangle.x + ox;
			final int ty = y - rectangle.y + oy;
			g.translate(tx, ty);
			g.setClip(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
			_snippetTable.paintAll(g);
			// The translation is undone so the next iteration starts from the caller's origin.
			// Each pass sets a fresh clip.
			g.translate(-tx, -ty);
		}
		_snippetTable.setDoubleBuffered(doublebuffered);
	}

	private static int getColumnWidth(final SnippetTable<?> snippetTable) {
		// The first column's width is used as the width of one stacked cell.
		return snippetTable.getColumnModel().getColumn(0).getWidth();
	}
}
