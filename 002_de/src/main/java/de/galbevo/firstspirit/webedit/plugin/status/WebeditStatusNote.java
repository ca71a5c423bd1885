package de.galbevo.firstspirit.webedit.plugin.status;

import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.webedit.WebeditColor;

import java.util.Collection;

/**
 * A status note shown for an element in Webedit, built via WebeditStatusNoteBuilder. The title is
 * never null, empty or blank and the icon may be null. Items exclude marker items, which are added
 * automatically.
 */
public interface WebeditStatusNote {

  /**
   * The {@link de.galbevo.firstspirit.webedit.WebeditColor Webedit Color} to use as border.
   *
   * @return the color
   */
  WebeditColor getColor();

  /**
   * The icon for this {@link WebeditStatusNote}.
   *
   * @return the icon, may be <code>null</code>
   */
  Image<?> getIcon();

  /**
   * The title for this {@link WebeditStatusNote}.
   *
   * @return the title, never <code>null</code> or empty or blank!
   */
  String getTitle();

  /**
   * The text/description for this {@link WebeditStatusNote}.
   *
   * @return the text
   */
  String getText();

  /**
   * If <code>true</code> this {@link WebeditStatusNote} will be opened initially.
   *
   * @return <code>true</code>, if this {@link WebeditStatusNote} shall be opened initially, <code>false</code> otherwise
   */
  boolean isVisibleOnLoad();

  /**
   * All {@link WebeditStatusNoteItem Items} within this {@link WebeditStatusNote}.
   *
   * @return a collection of all {@link WebeditStatusNoteItem Items} (without marker items; those will be added automatically).
   */
  Collection<? extends WebeditStatusNoteItem> getItems();
}
