package de.galbevo.firstspirit.webedit.plugin.toolbar;

import de.galbevo.firstspirit.client.plugin.WebeditExecutablePluginItem;
import de.galbevo.firstspirit.client.plugin.toolbar.ToolbarContext;

/**
 * Provides a simple interface for implementing plugins.
 */
public interface ExecutableToolbarActionsItem extends WebeditToolbarItem, WebeditExecutablePluginItem<ToolbarContext> {
  /**
   * Label and icon path are looked up per ToolbarContext, the same context type that execute
   * receives.
   */
  @Override
  String getLabel(ToolbarContext context);

  @Override
  String getIconPath(ToolbarContext context);

  /**
   * Executes the action performed by this item.
   *
   * @param context
   *          the context to execute the item in
   */
  @Override
  void execute(ToolbarContext context);
}
