package de.galbevo.firstspirit.client.plugin.contextmenu;

import de.galbevo.firstspirit.client.plugin.JavaClientExecutablePluginItem;

/**
 * Plugin item for which to create a context menu entry that is associated with a functional action.
 * <p>
 * For more details, refer to the corresponding documentation for extensions of the FirstSpirit Client.
 */
public interface ExecutableContextMenuItem extends JavaClientContextMenuItem, JavaClientExecutablePluginItem<ContextMenuContext>
{
  /**
   * Executes the specified operation on the element selected in the context menu.
   *
   * @param context The menu context.
   */
  @Override
  void execute( ContextMenuContext context );
}
