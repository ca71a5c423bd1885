package de.galbevo.firstspirit.client.plugin.toolbar;

import de.galbevo.firstspirit.client.plugin.Item;

import javax.swing.Icon;

/**
 * This interface represents a FirstSpirit client toolbar item.
 *
 * To create a FirstSpirit {@link de.galbevo.firstspirit.client.plugin.toolbar.ToolbarItem} use the
 * <code>toolbar-item</code> tag and set its name in the <code>class</code> attribute to the fully-
 * qualified name of a class implementing this interface.
 *
 *
 * @see de.galbevo.firstspirit.access.plugin.PluginItem
 */
public interface JavaClientToolbarItem extends Item<ToolbarContext> {
	/**
	 * Returns the label of this toolbar item.
	 *
	 * @param toolbarContext the context.
	 * @return the label.
	 */
	String getLabel(ToolbarContext toolbarContext);

	/**
	 * Returns whether this toolbar item should be enabled depending on the current context.
	 *
	 * @param toolbarContext the context.
	 * @return true if this toolbar item should be enabled.
	 */
	boolean isEnabled(ToolbarContext toolbarContext);

	/**
	 * Returns whether this toolbar item should be visible depending on the current context.
	 *
	 * @param toolbarContext the context.
	 * @return true if this toolbar item should be visible.
	 */
	boolean isVisible(ToolbarContext toolbarContext);

	/**
	 * Returns the icon of this toolbar item.
	 *
	 * @param toolbarContext the context.
	 * @return the icon.
	 */
	Icon getIcon(ToolbarContext toolbarContext);

	/**
	 * Returns the pressed icon of this toolbar item.
	 *
	 * @param toolbarContext the context.
	 * @return the icon.
	 */
	Icon getPressedIcon(ToolbarContext toolbarContext);

	/**
	 * Returns the roll-over icon of this toolbar item.
	 *
	 * @param toolbarContext the context.
	 * @return the icon.
	 */
	Icon getRollOverIcon(ToolbarContext toolbarContext);
}
