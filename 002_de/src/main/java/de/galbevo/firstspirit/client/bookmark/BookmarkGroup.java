package de.galbevo.firstspirit.client.bookmark;

import java.util.List;

/**
 * Category of bookmarks.<br>
 * <br>
 * Bookmark groups collect related bookmarks at one place with one common name, either for a single user within a project
 * or shared within a project.
 *
 * @see BookmarkAgent
 */
public interface BookmarkGroup extends Comparable<BookmarkGroup> {

  /**
   * Checks for default group. Please note the default group can't be removed.
   *
   * @return {@code true} if this is the default group
   */
  boolean isDefault();

  /**
   * Checks for a shared group regardless of any concrete user
   *
   * @return {@code true} if this group is always in a project context
   */
  boolean isShared();

  /**
   * Checks for mutability of the current group and adding or removing bookmarks. Always {@code true} for
   * non {@link #isShared() shared} groups while {@code false} might be returned for shared groups and non administrators.
   *
   * @return {@code true} if current user is allowed to add and remove bookmarks to the current group
   */
  boolean isModifiable();

  /**
   * Provides the unique identifier of the current group.
   *
   * @return The group identifier
   */
  String getIdentifier();

  /**
   * Provides the name of the group. Please note some generic internationalised name might get returned for the default group.
   *
   * @return The current name
   */
  String getName();

  /**
   * Sets an individual name for this group.
   *
   * @param name The individual group name
   */
  void setName(String name);

  /**
   * Provides all bookmarks available in this group.
   *
   * @param <B> Bookmark type, use {@link Bookmark} for all currently available ones
   * @return Unmodifiable list of actually available bookmarks
   * @see BookmarkGroup#getBookmarks(Class)
   */
  <B extends Bookmark> List<B> getBookmarks();

  /**
   * Provides all bookmarks of specific type available in this group.
   *
   * @param <B> Bookmark type
   * @param type Bookmark type
   * @return Unmodifiable list of actually available bookmarks
   */
  <B extends Bookmark> List<B> getBookmarks(Class<B> type);

  /**
   * Creates an new bookmark of the specified type, configures it and adds it to this group.<br>
   * The bookmark created only sticks permanently after the next call to {@link #save()}. For supported types check the subtypes of {@link Bookmark}.
   *
   * @param <B> Retrieved bookmark type
   * @param type bookmark type
   * @return Created bookmark ready to configure
   * @throws IllegalArgumentException in case of unknown bookmark type
   */
  <B extends Bookmark> B createBookmark(Class<B> type) throws IllegalArgumentException;

  /**
   * Saves this bookmark group and all of its child bookmarks persistently at their server part. Does nothing for unmodified bookmark folders.
   */
  void save();

  /**
   * Removes this folder persistently.
   *
   * @throws UnsupportedOperationException In case of the default folder
   */
  void delete();

  /**
   * Moves an existing bookmark from its current group to this one, see {@link #move(Bookmark, Bookmark)} for reordering inside this group.
   *
   * @param bookmark adopted foreign bookmark
   * @param <B> Adopted bookmark type
   * @throws IllegalArgumentException In case of an unsupported bookmark type
   */
  <B extends Bookmark> void adopt(B bookmark) throws IllegalArgumentException;

  /**
   * Sorts bookmarks in this group. Both bookmarks have to be located in this folder.
   *
   * @param <B> Moved bookmark type
   * @param bookmark The actually moved bookmark
   * @param target The reference bookmark for the new position
   * @throws IllegalArgumentException In case of an unsupported bookmark type
   * @throws java.util.NoSuchElementException In case of one bookmark isn't located in this folder
   */
  <B extends Bookmark> void move(B bookmark, B target) throws IllegalArgumentException;
}
