package de.galbevo.firstspirit.client.plugin.contextmenu;

import de.galbevo.firstspirit.client.plugin.Item;

import javax.swing.Icon;

/**
 * Common superinterface of the different types of client plugins for which plug-in items must be added to a context menu.
 * <p>
 * For more details, refer to the corresponding documentation for extensions of the FirstSpirit Client.
 *
 * @see Item for the basic properties of a {@link Item plug-in item}
 */
public interface JavaClientContextMenuItem extends Item<ContextMenuContext>
{
  /**
   * Returns a label for the plug-in item, displayed as entry in the context menu of FirstSpirit.
   *
   * @param context The menu context.
   * @return The label for the menu item.
   */
  String getLabel( ContextMenuContext context );

  /**
   * Returns an icon for the plug-in item, displayed next to the label of the menu item.
   *
   * @param context The menu context.
   * @return The icon for the menu item.
   */
  Icon getIcon( ContextMenuContext context );

  /**
   * Gets whether the menu item with this plug-in item is enabled.
   *
   * @param context The menu context.
   * @return {@code true} if activated.
   */
  @Override
  boolean isEnabled( ContextMenuContext context );

  /**
   * Decides whether the entry is shown at all. isEnabled only decides whether a shown entry can be
   * chosen.
   */
  @Override
  boolean isVisible( ContextMenuContext context );
}
