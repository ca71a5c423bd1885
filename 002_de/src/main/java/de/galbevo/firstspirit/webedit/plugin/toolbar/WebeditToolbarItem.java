/*
 * Narrows the generic item contract to the toolbar context, so enabled and visible checks each
 * receive a ToolbarContext.
 */
package de.galbevo.firstspirit.webedit.plugin.toolbar;

import de.galbevo.firstspirit.client.plugin.Item;
import de.galbevo.firstspirit.client.plugin.toolbar.ToolbarContext;

/**
 * A tool bar item.
 */
public interface WebeditToolbarItem extends Item<ToolbarContext> {
  @Override
  boolean isEnabled(ToolbarContext context);

  @Override
  boolean isVisible(ToolbarContext context);
}
