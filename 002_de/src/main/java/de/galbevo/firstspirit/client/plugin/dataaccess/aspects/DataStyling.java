package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import java.awt.Color;

/**
 * Interface that allows to style the data access items being shown in the tree.
 *
 */
public interface DataStyling<D>
{
	/**
	 * The session aspect to style data specific elements.
	 *
	 * @see DataAccessSession#getAspect(SessionAspectType)
	 */
	static final SessionAspectType<DataStyling> TYPE = SessionAspectType.create( DataStyling.class );

	/**
	 * Determines how to construct the font used to display the name of the given data object in the tree. The return
	 * value must be a valid bit mask in the range of:
	 * <ul>
	 *   <li>{@link java.awt.Font#BOLD} for bold</li>
	 *   <li>{@link java.awt.Font#PLAIN} for plain styling</li>
	 *   <li>{@link java.awt.Font#ITALIC} for italic styling</li>
	 * </ul>
	 * which are bitwise-combinable (for {@code java.awt.Font.BOLD | java.awt.Font.ITALIC}
	 *
	 * @param data the data object to determine the font style for.
	 * @return The font style as a bit mask.
	 */
	int getTextFontStyle( D data );

  /**
   * Returns the color for the label of tree entry of the given data object.
   *
   * @param data the data object to determine the label color for.
   * @return The color for the label.
   */
  Color getTextColor( D data );

	/**
	 * Returns the color of the border for the node tree item specified by the given data object.
	 *
	 * @param data the data object to determine the border color for.
	 * @return The border color for the node.
	 */
	Color getBorderColor( D data );
}
