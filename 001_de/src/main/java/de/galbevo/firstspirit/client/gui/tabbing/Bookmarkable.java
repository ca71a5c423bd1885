package de.galbevo.firstspirit.client.gui.tabbing;

/**
 * Implemented by components that can be bookmarked.
 */
public interface Bookmarkable {
  /**
   * Action to create a bookmark.
   */
  void createBookmark();
}
