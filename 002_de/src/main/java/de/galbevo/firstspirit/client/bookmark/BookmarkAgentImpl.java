/*
 * Caches the bookmark groups of the current project and user, loads them lazily from the bookmark
 * manager and keeps them in step with server events. getGroups fills each cache on first use under
 * its own lock. User and project events then reload the matching cache, and notifyingUpdate
 * compares old and new DTOs to tell listeners which groups were added, changed or deleted. Groups
 * call back into save and delete to persist their DTO.
 */
package de.galbevo.firstspirit.client.bookmark;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.BookmarkManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.server.bookmark.BookmarkGroupDTO;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.event.UserEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Default implementation of a bookmark agent caching and managing client side related bookmark information.
 *
 * @see BookmarkAgent
 */
public class BookmarkAgentImpl implements BookmarkAgent {

  /** Identifies the surrounding broker */
  private final SpecialistsBroker _broker;

  /** Listeners getting informed about relevant changes */
  private final ArrayList<BookmarkListener> _listeners;

  /**
   * Separate locks let the project and user caches be loaded or refreshed independently; each
   * guards its matching list field.
   */
  private final Object _userLock = new Object();
  private final Object _projectLock = new Object();

  private final BookmarkManager _manager;

  /**
   * Currently cached user related information
   */
  private List<BookmarkGroup> _user;

  /**
   * Currently cached project related information
   */
  private List<BookmarkGroup> _project;

  public BookmarkAgentImpl(SpecialistsBroker broker, ServerConnection connection) {
    _listeners = new ArrayList<>();
    _broker = broker;

    _manager = connection.getManager(BookmarkManager.class);

    EventManager eventManager = connection.getManager(EventManager.class);
    // The registered listeners are wrappers holding this agent only weakly (see UserEvents), so
    // the registration itself does not keep the agent reachable.
    eventManager.addCollectableEventListener(new TypeEventFilter<>(Event.EventType.USER),
        new UserEvents(this), this);
    eventManager.addCollectableEventListener(new TypeEventFilter<>(Event.EventType.PROJECT),
        new ProjectEvents(this), this);
  }

  public SpecialistsBroker getBroker() {
    return _broker;
  }

  @Override
  public BookmarkGroup getDefaultGroup() {
    // Groups arrive project first, then user, so the first default in that order wins. With none
    // at all the call throws instead of returning null.
    for(BookmarkGroup group : getGroups()) {
      if(group.isDefault()) {
        return group;
      }
    }

    throw new IllegalStateException("Default bookmark group not found");
  }

  @Override
  public BookmarkGroup getGroup(String identifier) {
    for(BookmarkGroup group : getGroups()) {
      // Returns null when no group's identifier equals the argument.
      if(group.getIdentifier().equals(identifier)) {
        return group;
      }
    }
    return null;
  }

  @Override
  public List<BookmarkGroup> getGroups() {
    // A fresh list is built on each call, with project groups followed by user groups, so callers
    // may change it without touching the caches.
    List<BookmarkGroup> list = new ArrayList<>();

    synchronized(_projectLock) {
      // A null cache means it is not loaded yet; once loaded it stays non-null and is replaced
      // only by onEvent.
      if(_project == null) {
        List<BookmarkGroup> loaded = new ArrayList<>();
        for(BookmarkGroupDTO dto : _manager.getGroups(getProjectId())) {
          loaded.add(get(dto));
        }
        _project = loaded;
      }
      list.addAll(_project);
    }

    synchronized(_userLock) {
      if(_user == null) {
        List<BookmarkGroup> loaded = new ArrayList<>();
        for(BookmarkGroupDTO dto : _manager.getGroups(getUserId(), getProjectId())) {
          loaded.add(get(dto));
        }
        _user = loaded;
      }
      list.addAll(_user);
    }

    return list;
  }

  @Override
  public BookmarkGroup createGroup(String name) {
    // The new group is wrapped but not added to either cache. The cached lists pick it up through
    // an event refresh or, if not yet loaded, on the first getGroups.
    return get(_manager.createGroup(getUserId(), getProjectId(), name));
  }

  @Override
  public BookmarkGroup createSharedGroup(String name) {
    return get(_manager.createGroup(getProjectId(), name));
  }

  public void save(BookmarkGroupDTO dto) {
    _manager.save(getUserId(), getProjectId(), dto);

    // inform listeners about the saved group
    BookmarkGroup group = get(dto);
    notifyChange(group);
  }

  public void delete(BookmarkGroupDTO dto) {
    // No listener is notified here; the deletion reaches listeners only when a later refresh no
    // longer lists the group.
    _manager.delete(getUserId(), getProjectId(), dto);
  }

  private BookmarkGroup get(BookmarkGroupDTO dto) {
    return new BookmarkGroupImpl(this, dto);
  }

  private long getProjectId() {
    return _broker.requireSpecialist(ProjectAgent.TYPE).getId();
  }

  private long getUserId() {
    return _broker.requireSpecialist(UserAgent.TYPE).getUser().getId();
  }

  @Override
  public void addListener(BookmarkListener listener) {
    _listeners.add(listener);
  }

  @Override
  public void removeListener(BookmarkListener listener) {
    _listeners.remove(listener);
  }

  public void onEvent(UserEvent event) {
    // Events for other users are ignored. An unloaded cache is left null so that the next
    // getGroups loads it fresh instead.
    if(event.getOperation() == UserEvent.Operation.USER_BOOKMARKS_CHANGED && event.getUserId() == getUserId()) {
      synchronized(_userLock) {
        if(_user != null) {
          _user = notifyingUpdate(_user, _manager.getGroups(getUserId(), getProjectId()));
        }
      }
    }
  }

  public void onEvent(ProjectEvent event) {
    // Same rule as the user event handler, applied to the project cache and the current project
    // id.
    if(event.getOperation() == ProjectEvent.Operation.BOOKMARKS_CHANGED && event.getProjectId() == getProjectId()) {
      synchronized(_projectLock) {
        if(_project != null) {
          _project = notifyingUpdate(_project, _manager.getGroups(getProjectId()));
        }
      }
    }
  }

  /**
   * Updates a cached list of bookmark groups with the new DTO but also informs
   * {@link BookmarkAgent#addListener(BookmarkListener) listeners} appropriately.
   *
   * @param local Currently locally cached list of bookmark groups
   * @param updated Newly received bookmark group overview
   * @return Synchronised bookmark group list
   */
  private List<BookmarkGroup> notifyingUpdate(List<BookmarkGroup> local, List<BookmarkGroupDTO> updated) {
    // Working copy: each matched entry is removed from it, so whatever remains at the end is a
    // group the server no longer has.
    List<BookmarkGroup> localOld = new ArrayList<>(local);
    ArrayList<BookmarkGroup> localNew = new ArrayList<>();

    // Example: local [A, B], server [A', C], where A' equals A but fails deepEquals. A is matched
    // and removed, and a change fires for A'. C has no match, so an add fires. B is left over and
    // gets a delete. The result is [A', C].
    for(BookmarkGroupDTO update : updated) {
      boolean found = false;

      Iterator<BookmarkGroup> iterator = localOld.iterator();
      // Every server DTO gets a new wrapper even when unchanged, so the returned list never reuses
      // the old group objects.
      BookmarkGroup userUpdate = get(update);
      localNew.add(userUpdate);

      while(iterator.hasNext()) {
        BookmarkGroup entry = iterator.next();

        // equals identifies the same group; deepEquals below then decides whether its content
        // differs.
        if(!((BookmarkGroupImpl) entry).getDto().equals(update)) {
          // not the same group, keep searching
          continue;
        }

        iterator.remove();
        found = true;

        if(!((BookmarkGroupImpl) entry).getDto().deepEquals(update)) {
          notifyChange(userUpdate);
        }

        break;
      }

      if(!found) {
        notifyAdd(userUpdate);
      }
    }

    // anything left locally but no longer available at the server
    for(BookmarkGroup removed : localOld) {
      notifyDelete(removed);
    }

    return localNew;
  }

  private void notifyDelete(BookmarkGroup removed) {
    for(BookmarkListener listener : _listeners) {
      // A listener that throws is logged and skipped, so the remaining listeners still receive the
      // event; the same holds for add and change.
      try {
        listener.onBookmarkGroupDeleted(removed);
      } catch(Exception e) {
        Logging.logWarning("Listener invocation failed: " + e, e, BookmarkAgentImpl.class);
      }
    }
  }

  private void notifyAdd(BookmarkGroup userUpdate) {
    for(BookmarkListener listener : _listeners) {
      try {
        listener.onBookmarkGroupCreated(userUpdate);
      } catch(Exception e) {
        Logging.logWarning("Listener invocation failed: " + e, e, BookmarkAgentImpl.class);
      }
    }
  }

  private void notifyChange(BookmarkGroup userUpdate) {
    for(BookmarkListener listener : _listeners) {
      try {
        listener.onBookmarkGroupChanged(userUpdate);
      } catch(Exception e) {
        Logging.logWarning("Listener invocation failed: " + e, e, BookmarkAgentImpl.class);
      }
    }
  }

  /**
   * Forwards events only while the weakly held agent is still reachable; once it is collected,
   * events are dropped silently.
   */
  private static class UserEvents extends WeakReference<BookmarkAgentImpl> implements EventListener<UserEvent> {
    UserEvents(BookmarkAgentImpl referent) {
      super(referent);
    }

    @Override
    public void onEvent(UserEvent event) {
      BookmarkAgentImpl bookmarkAgent = get();
      if(bookmarkAgent != null) {
        bookmarkAgent.onEvent(event);
      }
    }
  }

  /**
   * Same forwarding as UserEvents, for project events.
   */
  private static class ProjectEvents extends WeakReference<BookmarkAgentImpl> implements EventListener<ProjectEvent> {
    ProjectEvents(BookmarkAgentImpl referent) {
      super(referent);
    }

    @Override
    public void onEvent(ProjectEvent event) {
      BookmarkAgentImpl bookmarkAgent = get();
      if(bookmarkAgent != null) {
        bookmarkAgent.onEvent(event);
      }
    }
  }

}
