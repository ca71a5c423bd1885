package de.galbevo.firstspirit.client.bookmark;

/**
 * Base bookmark.<br>
 * <br>
 * Bookmarks are managed by {@link BookmarkGroup}s and {@link BookmarkAgent} implementations.
 *
 */
public interface Bookmark {

  /**
   * Provides the group containing the bookmark.
   *
   * @return the containing group
   */
  BookmarkGroup getGroup();

  /**
   * Provides the name of this bookmark.
   *
   * @return the name
   */
  String getName();

  /**
   * Sets a new name for this bookmark.
   *
   * @param name New name
   */
  void setName(String name);

  /**
   * Saves any changes persistently.
   *
   * @see #getGroup()
   * @see BookmarkGroup#save()
   * @see BookmarkGroup#getBookmarks()
   */
  void save();

  /**
   * Deletes the bookmark.
   */
  void delete();

}
