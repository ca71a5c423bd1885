/*
 * Arranges a container's children into a grid whose column count is how many cells fit across the
 * view width. Callers set the cell and view sizes, then call channel. When the grid shape or the
 * component set changed, channel rebuilds the columns, rows and each child's constraints;
 * otherwise it only resizes the rows. Adding, removing or re-constraining a component marks the
 * layout stale, so the next channel call rebuilds it.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BorderFactory;

/**
 * A special {@link TableLayout} implementation that synchronizes the container's view size and relevant dimensions to the layout.
 */
public class FloatingTableLayout extends TableLayout {

	private static final long serialVersionUID = 1L;

	private Dimension _cellSize;
	private Dimension _viewSize;
	/**
	 * Set by every add, remove or constraint change; channel reads and clears it.
	 */
	private boolean _invalid;

	public void setCellSize(final Dimension cellSize) {
		_cellSize = cellSize;
	}

	public void setViewSize(final Dimension viewportSize) {
		_viewSize = viewportSize;
	}

	@Override
	public void removeLayoutComponent(final Component component) {
		super.removeLayoutComponent(component);
		_invalid = true;
	}

	@Override
	public void addLayoutComponent(final Component component, final Object o) {
		super.addLayoutComponent(component, o);
		_invalid = true;
	}

	@Override
	public void addLayoutComponent(final String s, final Component component) {
		super.addLayoutComponent(s, component);
		_invalid = true;
	}

	@Override
	public void setConstraints(final Component component, final TableLayoutConstraints tableLayoutConstraints) {
		super.setConstraints(component, tableLayoutConstraints);
		_invalid = true;
	}

	/**
	 * Implements the layout logic to create a table layout based on the container's view size and the cell size.
	 *
	 * @param container the container to support
	 *
	 * @return <tt>true</tt> if the layout succeeded
	 */
	public boolean channel(final Container container) {
		final Dimension cellSize = _cellSize;
		final Dimension viewSize = _viewSize;

		// With either size missing or not positive, channel does nothing and returns false.
		if (cellSize == null || cellSize.width <= 0 || cellSize.height <= 0 || viewSize == null || viewSize.width <= 0 || viewSize.height <= 0) {
			return false;
		}

		boolean compChanged = false;
		if (_invalid) {
			compChanged = true;
			_invalid = false;
		}

		synchronized (container.getTreeLock()) {
			// Example: view width 700 and cell width 200 give 3 columns; fewer components than
			// that shrink the count, and it never drops below 1.
			int columnCount = viewSize.width / cellSize.width;
			final int componentCount = container.getComponentCount();

			if (componentCount < columnCount) {
				columnCount = componentCount;
			}
			if (columnCount <= 0) {
				columnCount = 1;
			}
			final int rowCount = (int) Math.ceil((double) componentCount / (double) columnCount);

			if (getNumColumn() != columnCount || getNumRow() != rowCount || compChanged) {
				setColumn(new double[0]);
				setRow(new double[0]);

				for (int x = 0; x < columnCount; x++) {
					// Every column but the last is one pixel wider, leaving room for the right
					// border drawn below.
					insertColumn(x, cellSize.width + ((x + 1 < columnCount) ? 1 : 0));
				}

				for (int y = 0; y < rowCount; y++) {
					// Rows share the view height but are never shorter than a cell.
					insertRow(y, Math.max(viewSize.height / rowCount, cellSize.height));
				}

				final int mod = columnCount * rowCount;
				// Example: 7 components in 3 columns give 3 rows and 9 slots, so diff is 2 and the
				// first two components span rows 0 and 1.
				final int diff = mod - componentCount;
				int x = 0;
				int y = 0;
				int s = 0;
				for (int i = 0; i < componentCount; i++) {
					final Component component = container.getComponent(i);
					removeLayoutComponent(component);
					final TableLayoutConstraints constraints = new TableLayoutConstraints(x, y);
					// the first components span two rows to fill the empty slots of the last row
					if (y == 0 && s < diff) {
						constraints.row2++;
						s++;
					}
					addLayoutComponent(component, constraints);

					if (component instanceof HomepageReport) {
						((HomepageReport) component).setBorder(BorderFactory.createMatteBorder(1, 0, 0, x + 1 < columnCount ? 1 : 0, new Color(0xA2A3A6)));
					}

					if (x + 1 == columnCount) {
						// After row 0, the next row starts at column diff, because the spanning
						// components already fill the slots before it.
						x = y == 0 ? diff : 0;
						y++;
					} else {
						x++;
					}
				}
			} else {
				for (int y = 0; y < rowCount; y++) {
					setRow(y, Math.max(viewSize.height / rowCount, cellSize.height));
				}
			}

			invalidateLayout(container);
		}

		return true;
	}

}
