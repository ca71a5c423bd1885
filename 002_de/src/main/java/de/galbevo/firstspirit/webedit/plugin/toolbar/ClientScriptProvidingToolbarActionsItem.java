package de.galbevo.firstspirit.webedit.plugin.toolbar;

import de.galbevo.firstspirit.client.plugin.toolbar.ToolbarContext;
import de.galbevo.firstspirit.webedit.plugin.ClientScriptProvidingItem;

/**
 * Provides a simple interface for implementing plugins by an external script.
 */
public interface ClientScriptProvidingToolbarActionsItem extends WebeditToolbarItem, ClientScriptProvidingItem<ToolbarContext> {
  /**
   * These overrides narrow the generic item methods to ToolbarContext, so implementations get the
   * toolbar context directly.
   */
  @Override
  String getIconPath(ToolbarContext context);

  @Override
  String getLabel(ToolbarContext context);

  @Override
  String getScript(ToolbarContext context);
}
