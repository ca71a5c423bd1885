package de.galbevo.firstspirit.ui.common.swing.snippet.renderer;

import de.galbevo.firstspirit.ui.common.swing.snippet.DropIndicator;
import de.galbevo.firstspirit.ui.common.swing.snippet.Highlights;

import javax.swing.JComponent;

/**
 * Renderer draws the visual presentation of an item to a {@link JComponent} that can be
 * comfortably displayed in each single table cell. {@link de.galbevo.firstspirit.ui.common.swing.snippet.SnippetTable}
 * works with instances of this interface for painting operations and display of visual snippet representation.
 *
 * @see DefaultSnippetRenderer
 */
public interface SnippetRenderer<T> {
	/**
	 * Returns the value for the width of each cell.
	 *
	 * @return width of each cell
	 * @see javax.swing.JTable#setAutoResizeMode(int)
	 */
	public int getWidth();

	/**
	 * Returns the value for the height of each cell.
	 *
	 * @return height of each cell
	 */
	public int getHeight();

	/**
	 * Returns {@code true} if you want to see standard drop cursor after each cell. If your renderer
	 * already draws individual drop target otherwise, it might be a good strategy to disable this
	 * common behavior.
	 *
	 * @return {@code true} to show standard drop cursor after each cell
	 */
	public boolean isDropIndicatorRendering();

	/**
	 * Returns related representing component.
	 *
	 * @param item           item to render
	 * @param selected       {@code true} when item is currently selected
	 * @param hasFocus       {@code true} when entire list or one of its elements has keyboard input focus
	 * @param mouseOver      {@code true} when mouse hovers over related item
	 * @param dragEnabled    {@code true} when drag'n'drop operation is allowed for view instance (including snippet view position or element like thumbnail)
	 * @param dropIndicator  drop position
	 * @param highlights     highlights to render
	 * @return rendering component
	 */
	public JComponent render(final T item, final boolean selected, final boolean hasFocus, final boolean mouseOver, final boolean dragEnabled, final DropIndicator dropIndicator, Highlights highlights);

	/**
	 * Creates a tooltip component for the given item.
	 *
	 * @param item item to create the tooltip for
	 * @return the component or {@code null} if no tooltip should be provided
	 */
	public JComponent createToolTip(final T item);
}
