package de.galbevo.firstspirit.ui.views.aspects.navigationbar;

import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;

import java.awt.Color;

import javax.swing.Icon;

/**
 * The small bar of items and buttons beside the tabs of a view.
 */
public interface Navigationbar
{
	/**
	 * Elements appear left to right in the order they are added.
	 */
	void addItem(Item.Model model);

	void addButton(Button.Model model);

	/**
	 * Adds a small gap after the elements added so far.
	 */
	void addSpacer();

	/**
	 * null draws no line; the gap around the bar stays the same.
	 */
	void setBorderColor(Color color);

	//-------------------------------------------
	// NESTS
	//-------------------------------------------

	/**
	 * Handle to a clickable item (text and/or icon), handed to its model through setTool.
	 */
	public interface Item
	{
		/**
		 * Where the icon stands relative to the text.
		 */
		public enum IconPosition
		{
			LEFT,
			RIGHT
		}

		void setText(String text);

		void setIcon(Icon icon);

		void setTooltipText(String tooltipText);

		void setIconPosition(IconPosition iconPosition);

		public interface Model
		{
			/**
			 * Gives the model its item when it is added to a bar, so it can set text and icon.
			 */
			void setTool(Item tool);

			void onActivation(ExecutionContext executionContext);
		}
	}
}
