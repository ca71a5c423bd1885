package de.galbevo.firstspirit.webedit.plugin.status;

import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.webedit.WebeditColor;

import java.util.Collection;

/**
 * A builder for {@link WebeditStatusNote Webedit Status Notes}.
 *
 */
public interface WebeditStatusNoteBuilder {

  /**
   * Sets the {@link de.galbevo.firstspirit.webedit.WebeditColor Webedit Color} to use to draw the border.
   *
   * @param color
   *          the color
   *
   * @return this builder (for chaining)
   */
  WebeditStatusNoteBuilder color(WebeditColor color);

  /**
   * Sets the icon for this {@link WebeditStatusNote}.
   *
   * @param icon
   *          the icon
   *
   * @return this builder (for chaining)
   */
  WebeditStatusNoteBuilder icon(Image<?> icon);

  /**
   * Sets the title for this {@link WebeditStatusNote}.
   *
   * @param title
   *          the title (required!)
   *
   * @return this builder (for chaining)
   */
  WebeditStatusNoteBuilder title(String title);

  /**
   * Sets the text/description for this {@link WebeditStatusNote}.
   *
   * @param text
   *          the text (required!)
   *
   * @return this builder (for chaining)
   */
  WebeditStatusNoteBuilder text(String text);

  /**
   * If set <code>true</code> this {@link WebeditStatusNote} will be opened initially. Otherwise this {@link WebeditStatusNote} needs an explicit user interaction.
   *
   * @param visibleOnLoad
   *          the visibility on webedit load
   *
   * @return this builder (for chaining)
   */
  WebeditStatusNoteBuilder visibleOnLoad(boolean visibleOnLoad);

  /**
   * Adds an {@link WebeditStatusNoteItem} to this {@link WebeditStatusNote}.
   *
   * @param item
   *          the item to add
   *
   * @return this builder (for chaining)
   */
  WebeditStatusNoteBuilder addItem(WebeditStatusNoteItem item);

  /**
   * Sets all {@link WebeditStatusNoteItem WebeditStatusNoteItems}.
   *
   * @param items
   *          the items to set in this {@link WebeditStatusNote}
   *
   * @return this builder (for chaining)
   */
  WebeditStatusNoteBuilder setItems(Collection<? extends WebeditStatusNoteItem> items);

  /**
   * Creates the status note from the builder configuration.
   *
   * @return an immutable {@link WebeditStatusNote} instance to use
   */
  WebeditStatusNote create();
}
