package de.galbevo.firstspirit.client.bookmark;

import de.galbevo.firstspirit.agency.SpecialistType;

import java.util.List;

/**
 * Central management component for {@link Bookmark}s organised in {@link BookmarkGroup}s.
 */
public interface BookmarkAgent {
  /**
   Specialist type of this instance.
   */
  SpecialistType<BookmarkAgent> TYPE = new SpecialistType<BookmarkAgent>() {};

  /**
   * Provides the default bookmark group.
   *
   * @return The default bookmark group containing uncategorised bookmarks
   * @throws IllegalStateException if no default group is available
   */
  BookmarkGroup getDefaultGroup();

  /**
   * Provides a project dependent bookmark group with a specific identifier.
   *
   * @param identifier The bookmark group identifier
   * @return The individual bookmark group or {@code null}
   */
  BookmarkGroup getGroup(String identifier);

  /**
   * Provides all project dependent bookmark groups including the default one.
   *
   * @return All available bookmark groups
   */
  List<BookmarkGroup> getGroups();

  /**
   * Creates a new bookmark folder for categorising bookmarks by the current user.
   *
   * @param name Name of the folder
   * @return A new bookmark folder containing user bookmarks
   */
  BookmarkGroup createGroup(String name);

  /**
   * Creates a new project spanning bookmarks folder for categorising bookmarks regardless of some concrete user.
   *
   * @param name Name of the folder
   * @return A new bookmark folder containing project shared bookmarks
   */
  BookmarkGroup createSharedGroup(String name);

  /**
   * Adds a listener informed about changes in available bookmark groups.
   *
   * @param listener Recipient of bookmark group changes
   */
  void addListener(BookmarkListener listener);

  /**
   * Removes a listener informed about changes in available bookmark groups.
   *
   * @param listener Recipient of bookmark group changes
   */
  void removeListener(BookmarkListener listener);
}
