package de.galbevo.firstspirit.client.bookmark;

/**
 * Listener informed in case of bookmark group changes.
 *
 * @see BookmarkAgent#addListener(BookmarkListener)
 * @see BookmarkAgent#removeListener(BookmarkListener)
 */
public interface BookmarkListener {

  /**
   * Called when a new bookmark group relevant to the current user and project got added.
   *
   * @param group Newly added bookmark group made available to current client
   */
  void onBookmarkGroupCreated(BookmarkGroup group);

  /**
   * Called when bookmark group details changed persistently.
   *
   * @param group Bookmark group got persistently changed
   */
  void onBookmarkGroupChanged(BookmarkGroup group);

  /**
   * Called when a bookmark group relevant for the current user and project got deleted.
   *
   * @param group Deleted bookmark group
   */
  void onBookmarkGroupDeleted(BookmarkGroup group);

}
