/*
 * Specialist type for the bookmark UI: it tracks which bookmark group is selected, notifies
 * registered listeners when that changes, and opens a bookmark in the client, optionally in a new
 * tab.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.client.bookmark.Bookmark;
import de.galbevo.firstspirit.client.bookmark.BookmarkGroup;

public interface UIBookmarkAgent {

  SpecialistType<UIBookmarkAgent> TYPE = new SpecialistType<UIBookmarkAgent>(null) {};

  BookmarkGroup getSelectedGroup();

  void setSelectedGroup(BookmarkGroup group);

  interface SelectionListener {
    void onSelectionChanged(BookmarkGroup group);
  }

  void addSelectionListener(SelectionListener listener);

  void open(Bookmark bookmark, boolean newTab, boolean invertOpenInBackground);

}
