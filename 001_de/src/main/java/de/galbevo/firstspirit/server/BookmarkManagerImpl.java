/*
 * Stores bookmark groups per user and project, plus shared groups per project, as XML files under
 * the host's base directory, with an in-memory cache in front. A key pairs a user id with a
 * project id, and a null user id selects the project's shared groups. Reads take the key's read
 * lock and return a copy of the cached list. Every change takes the key's write lock, edits a copy
 * from getGroups and hands the whole list to the private save, which updates the cache, rewrites
 * the file and fires a user or project event. Files holding plain legacy bookmark lists are turned
 * into a "#default" group when loaded.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.Bookmark;
import de.galbevo.firstspirit.client.DatasetBookmark;
import de.galbevo.firstspirit.client.IDBookmark;
import de.galbevo.firstspirit.common.ClassMapper;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.BookmarkManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.bookmark.BookmarkDTO;
import de.galbevo.firstspirit.server.bookmark.BookmarkGroupDTO;
import de.galbevo.firstspirit.server.bookmark.IDProviderBookmarkDTO;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.event.ProjectEventImpl;
import de.galbevo.firstspirit.server.event.UserEvent;
import de.galbevo.firstspirit.server.event.UserEventImpl;
import de.galbevo.firstspirit.server.export.IdContext;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.store.access.StoreElementDTO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BookmarkManagerImpl extends AbstractManager implements BookmarkManager {
  private static final Class<BookmarkManagerImpl> LOGGER = BookmarkManagerImpl.class;

  /**
   * Cached group lists keyed by (userId, projectId); on a miss the value comes from load, which
   * reads the file for that key or builds a default list.
   */
  private final CachingFactory<Pair<Long, Long>, List<BookmarkGroupDTO>> _cache;
  /**
   * One read-write lock per (userId, projectId) key, created on first request; every method that
   * reads or changes a key's groups goes through the lock returned here.
   */
  private final CachingFactory<Pair<Long, Long>, ReentrantReadWriteLock> _locks = CachingFactory.create(
      new UnaryFunction<ReentrantReadWriteLock, Pair<Long, Long>>() {
        @Override
        public ReentrantReadWriteLock invoke(final Pair<Long, Long> parameter) {
          return new ReentrantReadWriteLock();
        }
      }, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.WEAK
  );

  public BookmarkManagerImpl() {
    _cache = CachingFactory.create(
        new UnaryFunction<List<BookmarkGroupDTO>, Pair<Long, Long>>() {
          @Override
          public List<BookmarkGroupDTO> invoke(final Pair<Long, Long> parameter) {
            return load(parameter.getKey(), parameter.getValue());
          }
        }, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.SOFT
    );
  }

  @Override
  public String getName() {
    return "BookmarkManager";
  }

  @Override
  public Class<?> getManagerInterface() {
    return BookmarkManager.class;
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler() {
    return null;
  }

  @Override
  public List<BookmarkGroupDTO> getGroups(final long userId, final long projectId) {
    // Boxing the primitive userId makes this key differ from the shared-groups key (null,
    // projectId) built in the single-argument overload.
    final Pair<Long, Long> key = Pair.create(userId, projectId);
    final ReentrantReadWriteLock lock = _locks.get(key);
    final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    readLock.lock();

    try {
      final List<BookmarkGroupDTO> dtos = _cache.get(key);
      // The copy lets callers add or remove groups without touching the cached list; the group
      // objects themselves are the same instances as in the cache.
      return new ArrayList<BookmarkGroupDTO>(dtos);
    } finally {
      readLock.unlock();
    }
  }

  public List<BookmarkGroupDTO> getGroups(final long projectId) {
    // Shared groups live under a null user id, so they are cached and locked apart from every
    // user's own groups.
    final Pair<Long, Long> key = Pair.create((Long) null, projectId);
    final ReentrantReadWriteLock lock = _locks.get(key);
    final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    readLock.lock();

    try {
      final List<BookmarkGroupDTO> dtos = _cache.get(key);
      return new ArrayList<BookmarkGroupDTO>(dtos);
    } finally {
      readLock.unlock();
    }
  }

  public BookmarkGroupDTO createGroup(final long userId, final long projectId, final String name) {
    final Pair<Long, Long> key = Pair.create(userId, projectId);
    final ReentrantReadWriteLock lock = _locks.get(key);
    final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    writeLock.lock();
    try {
      final String identifier = UUID.randomUUID().toString();
      final BookmarkGroupDTO group = new BookmarkGroupDTO(identifier);
      group.setName(name);
      // This works while the write lock is held because a thread holding the write lock of a
      // ReentrantReadWriteLock may also take its read lock; the private save then takes the same
      // write lock again reentrantly. This relies on _locks handing back the same lock object for
      // an equal key.
      final List<BookmarkGroupDTO> groups = getGroups(userId, projectId);
      groups.add(group);
      save(userId, projectId, groups);
      return group;
    } finally {
      writeLock.unlock();
    }
  }

  public BookmarkGroupDTO createGroup(final long projectId, final String name) {
    final Pair<Long, Long> key = Pair.create((Long) null, projectId);
    final ReentrantReadWriteLock lock = _locks.get(key);
    final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    writeLock.lock();
    try {
      final String identifier = UUID.randomUUID().toString();
      // The second constructor argument marks the group as shared, which later routes save and
      // delete to the (null, projectId) key.
      final BookmarkGroupDTO group = new BookmarkGroupDTO(identifier, true);
      group.setName(name);
      final List<BookmarkGroupDTO> groups = getGroups(projectId);
      groups.add(group);
      save(null, projectId, groups);
      return group;
    } finally {
      writeLock.unlock();
    }
  }

  public void save(final long userId, final long projectId, final BookmarkGroupDTO group) {
    // The group's own shared flag, not the caller's userId, picks the list to change, so for a
    // shared group the userId is ignored.
    final Long userIdKey = group.isShared() ? null : userId;
    final Pair<Long, Long> key = Pair.create(userIdKey, projectId);
    final ReentrantReadWriteLock lock = _locks.get(key);

    final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    writeLock.lock();

    try {
      final List<BookmarkGroupDTO> groups = group.isShared() ? getGroups(projectId) : getGroups(userId, projectId);
      // Finding the group relies on BookmarkGroupDTO equality; a group that is not in the list is
      // skipped silently, with no file write and no event.
      final int index = groups.indexOf(group);

      if (index > -1) {
        groups.set(index, group);
        save(userIdKey, projectId, groups);
      }
    } finally {
      writeLock.unlock();
    }
  }

  public void delete(final long userId, final long projectId, final BookmarkGroupDTO group) {
    final Long userIdKey = group.isShared() ? null : userId;
    final Pair<Long, Long> key = Pair.create(userIdKey, projectId);
    final ReentrantReadWriteLock lock = _locks.get(key);

    final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    writeLock.lock();

    try {
      final List<BookmarkGroupDTO> groups = group.isShared() ? getGroups(projectId) : getGroups(userId, projectId);

      // When the group is absent, remove returns false and nothing is written or fired.
      if (groups.remove(group)) {
        save(userIdKey, projectId, groups);
      }
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public void importBookmarks(final long userId, final long projectId, final List<?> list, final IdContext context) {
    // An empty list gives no way to tell its format, so it is ignored rather than overwriting the
    // stored groups.
    if (list.isEmpty()) {
      return;
    }

    // Only the first element is checked to tell the group format from legacy bookmarks; a list
    // whose first element is neither is ignored.
    final Object firstEntry = list.get(0);

    // groups
    if (firstEntry instanceof BookmarkGroupDTO) {
      @SuppressWarnings("unchecked") final List<BookmarkGroupDTO> groups = (List<BookmarkGroupDTO>) list;
      for (BookmarkGroupDTO group : groups) {
        for (BookmarkDTO bookmark : group.getBookmarks()) {
          bookmark.onImport(context);
        }
      }
      // Replaces the user's whole stored list with the imported groups after each bookmark has
      // rewritten its references through the IdContext.
      save(userId, projectId, groups);
    }

    // legacy
    else if (firstEntry instanceof Bookmark) {
      // Legacy bookmarks are written to the file in their old form; they become groups only when
      // load next reads that file.
      importLegacyBookmarks(userId, projectId, (List<Bookmark>) list, context);
    }
  }

  private List<BookmarkGroupDTO> load(final Long userId, final long projectId) {
    List<BookmarkGroupDTO> groups = null;
    final String filename = getFilename(userId, projectId);
    // A result that is not a List falls through to the defaults below.
    final Object load = XmlSerializer.load(filename, true, ClassMapper.getInstance());

    if (load instanceof List) {
      final List<?> list = (List<?>) load;

      if (!list.isEmpty()) {
        final Object firstEntry = list.get(0);

        // groups
        if (firstEntry instanceof BookmarkGroupDTO) {
          groups = (List<BookmarkGroupDTO>) list;
        }

        // legacy
        else if (userId != null) {
          // Legacy content is converted only for a user key; for the shared key groups stays null
          // and yields an empty list. The converted groups are cached but not written back until
          // the next save.
          final List<Bookmark> legacyBookmarks = (List<Bookmark>) list;
          groups = createDefaultStructure();

          final BookmarkGroupDTO defaultGroup = groups.get(0);
          final List<BookmarkDTO> dtos = convertLegacyBookmarks(projectId, legacyBookmarks);
          defaultGroup.getBookmarks().addAll(dtos);
        }
      }
    }

    // Defaults: a user gets one empty "#default" group, the shared key gets an empty list.
    if (groups == null) {
      if (userId != null) {
        groups = createDefaultStructure();
      }
      else {
        groups = new ArrayList<BookmarkGroupDTO>();
      }
    }

    return groups;
  }

  private void save(final Long userId, final long projectId, final List<BookmarkGroupDTO> groups) {
    final Pair<Long, Long> key = Pair.create(userId, projectId);
    final ReentrantReadWriteLock lock = _locks.get(key);
    final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    writeLock.lock();
    try {
      // The cache is updated before the file is written, so if writing fails the cache holds the
      // new list while the file keeps the old one, and no event is fired.
      _cache.put(key, groups);
      final String filename = getFilename(userId, projectId);


      try {
        XmlSerializer.save(groups, filename, true);

        // A user key fires a user event and the shared key a project event, so listeners learn
        // whose bookmarks changed.
        if (userId != null) {
          getManager(EventManager.class).fireEvent(new UserEventImpl(userId, UserEvent.Operation.USER_BOOKMARKS_CHANGED));
        } else {
          getManager(EventManager.class).fireEvent(new ProjectEventImpl(projectId, ProjectEvent.Operation.BOOKMARKS_CHANGED));
        }
      } catch (IOException e) {
        Logging.logError("Failure saving bookmarks", e, LOGGER);
      }
    } finally {
      writeLock.unlock();
    }
  }

  private static List<BookmarkGroupDTO> createDefaultStructure() {
    final List<BookmarkGroupDTO> groups = new ArrayList<BookmarkGroupDTO>();
    // "#default" is the group that load fills with converted legacy bookmarks.
    final BookmarkGroupDTO defaultGroup = new BookmarkGroupDTO("#default");
    groups.add(defaultGroup);
    return groups;
  }

  private void importLegacyBookmarks(final long userId, final long projectId, final List<Bookmark> bookmarks,
                                     final IdContext context) {
    final Pair<Long, Long> key = Pair.create(userId, projectId);
    final ReentrantReadWriteLock lock = _locks.get(key);
    final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    writeLock.lock();
    try {

      for (Bookmark bookmark : bookmarks) {
        final Long oldId = bookmark.getElementId();
        // Each element id is replaced by the id the IdContext maps it to.
        final long newId = context.getNewId(oldId);
        bookmark.setElementId(newId);
      }

      // Dropping the cache entry makes the next getGroups run load, which converts the file
      // written below into groups.
      _cache.remove(key);
      final String filename = getFilename(userId, projectId);

      try {
        XmlSerializer.save(bookmarks, filename, true);
      } catch (IOException e) {
        Logging.logError("Failure importing legacy bookmarks", e, LOGGER);
      }
    } finally {
      writeLock.unlock();
    }
  }

  private List<BookmarkDTO> convertLegacyBookmarks(final long projectId, final List<Bookmark> bookmarks) {
    final List<BookmarkDTO> convertedBookmarks = new ArrayList<BookmarkDTO>();
    try {

      for (Bookmark bookmark : bookmarks) {
        if (bookmark instanceof IDBookmark) {
          final IDBookmark idBookmark = (IDBookmark) bookmark;
          final StoreManager storeManager = getManager(StoreManager.class);

          // find IdProvider
          for (Store.Type type : Store.Type.values()) {
            try {
              final StoreElementDTO element = storeManager.getElement(projectId, type.getName(), idBookmark.getElementId(), false);

              if (element != null) {
                final IDProviderBookmarkDTO dto = new IDProviderBookmarkDTO(type, element.getId());
                dto.setName(idBookmark.getDescription());
                convertedBookmarks.add(dto);
                break;
              }
            } catch (ElementNotFoundException ignored) {
              // not in this store, try the next one
            }
          }
        } else if (bookmark instanceof DatasetBookmark) {
          final DatasetBookmark datasetBookmark = (DatasetBookmark) bookmark;
          // Dataset bookmarks need no lookup: the element id and key value are copied straight
          // into the new bookmark.
          final IDProviderBookmarkDTO dto = new IDProviderBookmarkDTO(datasetBookmark.getElementId().longValue(), datasetBookmark.getKeyValue());
          dto.setName(datasetBookmark.getDescription());
          convertedBookmarks.add(dto);
        }
      }
    } catch (IOException e) {
      // An IOException from any lookup ends the whole conversion; bookmarks converted before it
      // are still returned.
      Logging.logError("Failure converting bookmarks", e, LOGGER);
    }

    return convertedBookmarks;
  }

  private String getFilename(final Long userId, final long projectId) {
    final String dir = getHost().getBaseDir().getPath() + File.separator + "data" + File.separator + "bookmarks" +
        File.separator;

    // Example: userId 7 and projectId 12 give "bookmarks.7.12.xml", while the shared groups of
    // project 12 use "bookmarks.12.xml", both in data/bookmarks below the host's base directory.
    if (userId != null) {
      return dir + "bookmarks." + userId + "." + projectId + ".xml";
    }

    return dir + "bookmarks." + projectId + ".xml";
  }
}
