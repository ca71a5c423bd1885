package de.galbevo.firstspirit.client.plugin.contextmenu;

import de.galbevo.firstspirit.client.plugin.GroupingPluginItem;

import java.util.List;

/**
 * Plugin item for which to create a context menu entry that has no direct function, but leads to sub-entries.
 * <p>
 * For more details, refer to the corresponding documentation for extensions of the FirstSpirit Client.
 */
public interface GroupingContextMenuItem extends JavaClientContextMenuItem,
    GroupingPluginItem<ContextMenuContext, JavaClientContextMenuItem>
{
  /**
   * Returns a {@code List} of the sub-entries for this plugin item.
   *
   * @param context The menu context.
   * @return The sub-entries as a {@code List}.
   */
  @Override
  List<? extends JavaClientContextMenuItem> getSubItems( ContextMenuContext context );
}
