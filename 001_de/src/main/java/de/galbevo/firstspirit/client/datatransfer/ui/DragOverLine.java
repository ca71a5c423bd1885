package de.galbevo.firstspirit.client.datatransfer.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Two-pixel black bar marking the column boundary where a dragged thumbnail would be inserted into
 * the drop zone table.
 */
public class DragOverLine extends JPanel {

	private final int						_dragAutoscrollDistance	= 20;
	private final int						_dragAutoscrollUnit		= 10;

	private final int								_thumbNailwidth;
	private final DropZone.DropZoneTable	_table;

	public DragOverLine(final DropZone.DropZoneTable parent,
	                    final int thumbNailwidth) {
		_table = parent;
		_thumbNailwidth = thumbNailwidth;
		setSize(2, parent.getHeight());
		setBackground(Color.BLACK);
		setOpaque(true);
	}

	@Override
	protected void paintComponent(final Graphics g) {
		super.paintComponent(g);
	}

	public void updateLocation(final Point location) {
		final int newColIndex = _table.getColumnForLocation(location);
		// Index equal to the column count is allowed so the line can sit after the last column.
		if (newColIndex <= _table.getColumnCount()) {
			// Boundary x is index times thumbnail width, e.g. column 3 at width 80 gives x 240.
			setDragLineLocation(newColIndex * _thumbNailwidth, 0);
		}

		final Rectangle visible = _table.getVisibleRect();
		final Rectangle scrollTo = new Rectangle(location, new Dimension(1, 1));
		// Left and top edges compare against the visible origin, and the right and bottom checks
		// below compare against the visible far edges.
		if (location.getX() < visible.getX() + getDragAutoscrollDistance()) {
			scrollTo.translate(-_dragAutoscrollUnit, 0);
		} else if (location.getX() > visible.getMaxX() - getDragAutoscrollDistance()) {
			scrollTo.translate(_dragAutoscrollUnit, 0);
		}

		if (location.getY() < visible.getY() + getDragAutoscrollDistance()) {
			scrollTo.translate(0, -_dragAutoscrollUnit);
		} else if (location.getY() > visible.getMaxY() - getDragAutoscrollDistance()) {
			scrollTo.translate(0, _dragAutoscrollUnit);
		}

		// Scrolls only when one of the edge checks moved the target rectangle.
		if (!scrollTo.getLocation().equals(location)) {
			_table.scrollRectToVisible(scrollTo);
		}
	}

	private void setDragLineLocation(final int x, final int y) {
		setDragLineLocation(new Point(x, y));
	}

	private void setDragLineLocation(final Point location) {
		setLocation(location);
	}

	/**
	 * Returns the column index nearest to the given point, based on the thumbnail width.
	 *
	 * @param location Point to calculate its column index for.
	 * @return The column index for the given point.
	 */
	public int getColumnForLocation(final Point location) {
		// Rounds to the nearest boundary, e.g. x 130 at width 80 gives 1.625, so index 2.
		final double currentCol = location.getX() / _thumbNailwidth;
		return (int) Math.round(currentCol);
	}

	public int getDragAutoscrollDistance() {
		return _dragAutoscrollDistance;
	}

	public int getDragAutoscrollUnit() {
		return _dragAutoscrollUnit;
	}
}
