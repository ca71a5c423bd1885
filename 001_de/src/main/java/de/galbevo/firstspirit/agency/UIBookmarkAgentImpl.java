/*
 * Single enum instance that remembers the selected bookmark group by its identifier rather than by
 * object, and resolves it through the BookmarkAgent on each read. Listeners are held as weak map
 * keys, so a listener that nothing else references can drop out without being removed. setBroker
 * must precede getSelectedGroup, which dereferences the broker. reset clears both the selection
 * and all listeners.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.bookmark.Bookmark;
import de.galbevo.firstspirit.client.bookmark.BookmarkAgent;
import de.galbevo.firstspirit.client.bookmark.BookmarkGroup;
import de.galbevo.firstspirit.client.bookmark.IDProviderBookmark;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.util.WeakHashMap;

public enum UIBookmarkAgentImpl implements UIBookmarkAgent {

  INSTANCE;

  private transient SpecialistsBroker _broker;
  /**
   * Identifier of the selected group; null means the default group is used.
   */
  private transient String _selectedGroup;
  private transient WeakHashMap<SelectionListener, Object> _listeners;

  public void setBroker(final SpecialistsBroker broker) {
    _broker = broker;
  }

  public void reset() {
    _selectedGroup = null;
    if (_listeners != null) {
      _listeners.clear();
      _listeners = null;
    }
  }

  @Override
  public BookmarkGroup getSelectedGroup() {
    final BookmarkAgent bookmarkAgent = _broker.requireSpecialist(BookmarkAgent.TYPE);
    // A stored identifier whose group no longer exists also falls back to the default group.
    if (_selectedGroup != null) {
      final BookmarkGroup group = bookmarkAgent.getGroup(_selectedGroup);
      if (group != null) {
        return group;
      }
    }

    return bookmarkAgent.getDefaultGroup();
  }

  @Override
  public void setSelectedGroup(final BookmarkGroup group) {
    // Selecting the group that is already selected returns early and fires no listeners; a null
    // group throws NullPointerException here.
    if (group.getIdentifier().equals(_selectedGroup)) {
      return;
    }

    _selectedGroup = group.getIdentifier();

    // Read into a local so that a reset nulling the field between the check and the loop cannot
    // cause a NullPointerException.
    final WeakHashMap<SelectionListener, Object> listeners = _listeners;
    if (listeners != null) {
      for (final SelectionListener selectionListener : listeners.keySet()) {
        selectionListener.onSelectionChanged(group);
      }
    }
  }

  @Override
  public void addSelectionListener(final SelectionListener listener) {
    if (_listeners == null) {
      _listeners = new WeakHashMap<SelectionListener, Object>();
    }
    // The map serves as a weak set: the value is unused, and adding the same listener again keeps
    // a single entry.
    _listeners.put(listener, null);
  }

  @Override
  public void open(final Bookmark bookmark, final boolean newTab, final boolean invertOpenInBackground) {
    // Only element bookmarks are supported; any other bookmark type reaches the
    // UnsupportedOperationException below.
    if (bookmark instanceof IDProviderBookmark) {
      final IDProviderBookmark providerBookmark = (IDProviderBookmark) bookmark;

      // A bookmark that fails validation is not opened, and validate may already have offered to
      // delete it.
      if (!validate(providerBookmark)) {
        return;
      }

      final IDProvider element = providerBookmark.getElement();
      ClientUtil.show(element).forceNewTab(newTab).invertOpenInBackground(invertOpenInBackground).execute();
      return;
    }

    throw new UnsupportedOperationException("Bookmark of type " + bookmark.getClass().getName() + " not supported");
  }

  private boolean validate(final IDProviderBookmark bookmark) {
    // Only a bookmark whose element is null is examined; without a broker no question can be
    // asked, so the bookmark counts as valid.
    if (bookmark.getElement() == null && _broker != null) {
      // Bookmarks in a non-modifiable group are rejected without offering removal.
      if (!bookmark.getGroup().isModifiable()) {
        return false;
      }

      final OperationAgent operationAgent = _broker.requireSpecialist(OperationAgent.TYPE);
      final RequestOperation operation = operationAgent.getOperation(RequestOperation.TYPE);
      assert operation != null;
      operation.setKind(RequestOperation.Kind.QUESTION);
      final RequestOperation.Answer yes = operation.addYes();
      operation.addNo();

      final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
      final String question = localizationAgent.getMessage("fs-resource.fs.client.GuiBookmarkHandler_RemoveBookmark");

      // Only the yes answer deletes the bookmark; whatever the answer, the bookmark is not opened.
      final RequestOperation.Answer answer = operation.perform(question);

      if (yes.equals(answer)) {
        bookmark.delete();
      }

      return false;
    }

    return true;
  }
}
