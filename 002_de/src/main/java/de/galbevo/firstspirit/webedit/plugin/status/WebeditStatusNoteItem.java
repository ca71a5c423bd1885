package de.galbevo.firstspirit.webedit.plugin.status;

import de.galbevo.firstspirit.client.plugin.Item;

/**
 * A sub-item within a {@link WebeditStatusNote WebeditStatusNote's} expandable part.
 *
 */
public interface WebeditStatusNoteItem extends Item<WebeditStatusNoteContext> {
  /**
   * Both overrides only narrow the context type to WebeditStatusNoteContext.
   */
  @Override
  boolean isEnabled(WebeditStatusNoteContext context);

  @Override
  boolean isVisible(WebeditStatusNoteContext context);
}
