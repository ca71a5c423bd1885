/*
 * Wraps one group DTO, creates and caches bookmark objects for the bookmark DTOs it lists, and
 * tracks unsaved edits with a dirty flag. Bookmark objects come from the first registered factory
 * whose DTO class or bookmark type matches exactly. Edits to the name, the bookmark list or its
 * order only mark the group dirty until save hands the DTO to the agent. Deleting or adopting a
 * bookmark saves at once.
 */
package de.galbevo.firstspirit.client.bookmark;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ProjectAgentImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.server.bookmark.BookmarkDTO;
import de.galbevo.firstspirit.server.bookmark.BookmarkFactories;
import de.galbevo.firstspirit.server.bookmark.BookmarkFactory;
import de.galbevo.firstspirit.server.bookmark.BookmarkGroupDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

/**
 * Generic bookmark container, use {@link BookmarkAgent} to get one.
 *
 */
public class BookmarkGroupImpl implements BookmarkGroup {
  /**
   * Passed to the logger as the source class.
   */
  private static final Class<BookmarkGroupImpl> LOGGER = BookmarkGroupImpl.class;

  /** Holds all created bookmarks */
  private final Map<BookmarkDTO, Bookmark> _cache = Collections.synchronizedMap(new WeakHashMap<BookmarkDTO, Bookmark>());

  /** Current bookmark agent containing this group */
  private final BookmarkAgentImpl _agent;

  /** Raw transfer object formed from the server side */
  private final BookmarkGroupDTO _dto;

  /** Flag to detect modifications not {@link #save() persisted} */
  private boolean _changed;

  public BookmarkGroupImpl(BookmarkAgentImpl agent, BookmarkGroupDTO dto) {
    _agent = agent;
    _dto = dto;
  }

  final BookmarkGroupDTO getDto() {
    return _dto;
  }

  final SpecialistsBroker getBroker() {
    return _agent.getBroker();
  }

  @Override
  public boolean isDefault() {
    return _dto.isDefault();
  }

  @Override
  public boolean isShared() {
    return _dto.isShared();
  }

  @Override
  public boolean isModifiable() {
    // Non-shared groups are always modifiable; shared ones only for a project admin, checked anew
    // on each call.
    if(_dto.isShared()) {
      // shared groups may only be modified by project administrators
      SpecialistsBroker broker = _agent.getBroker();
      User user = broker.requireSpecialist(UserAgent.TYPE).getUser();
      Project project = ((ProjectAgentImpl) broker.requireSpecialist(ProjectAgent.TYPE)).getProject();

      return user.isProjectAdmin(project);
    }

    return true;
  }

  @Override
  public String getIdentifier() {
    return _dto.getIdentifier();
  }

  @Override
  public String getName() {
    // The localized default name is shown only while the default group's stored name still equals
    // its identifier; after a rename the stored name is returned.
    if(isDefault() && Objects.equal(_dto.getIdentifier(), _dto.getName())) {
      return getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.bookmark.BookmarkGroupImpl_Default");
    } else {
      return _dto.getName();
    }
  }

  @Override
  public void setName(String name) {
    // Unlike the bookmark setName, this marks dirty even when the name is unchanged.
    _dto.setName(name);
    markDirty();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <B extends Bookmark> List<B> getBookmarks() {
    return (List<B>) getBookmarks(Bookmark.class);
  }

  @Override
  public <B extends Bookmark> List<B> getBookmarks(Class<B> type) {
    List<B> bookmarks = new ArrayList<>();

    // Bookmarks keep the DTO list order. A DTO whose bookmark could not be created maps to null,
    // which isInstance rejects, so it is left out.
    for(BookmarkDTO dto : _dto.getBookmarks()) {
      Bookmark bookmark = get(dto);
      if(type.isInstance(bookmark)) {
        bookmarks.add(type.cast(bookmark));
      }
    }

    return Collections.unmodifiableList(bookmarks);
  }

  private Bookmark get(BookmarkDTO dto) {
    // Keys are DTOs held weakly, so an entry can drop away once nothing else references its DTO. A
    // failed creation caches null, so later lookups return null without retrying.
    if(!_cache.containsKey(dto)) {
      try {
        Bookmark bookmark = create(dto);
        _cache.put(dto, bookmark);
      } catch(IllegalArgumentException e) {
        Logging.logError("Failure creating bookmark", e, LOGGER);
        _cache.put(dto, null);
      }
    }

    return _cache.get(dto);
  }

  private Bookmark create(final BookmarkDTO dto) throws IllegalArgumentException {
    for(BookmarkFactory<?,?> factory : BookmarkFactories.get()) {
      @SuppressWarnings("unchecked") BookmarkFactory<BookmarkDTO, Bookmark> typedFactory = (BookmarkFactory<BookmarkDTO, Bookmark>) factory;
      // The match needs exact class equality, so a DTO subclass without its own factory is
      // rejected.
      if(dto.getClass().equals(factory.getDtoType())) {
        return typedFactory.create(this, typedFactory.getDtoType().cast(dto));
      }
    }

    throw new IllegalArgumentException("Unknown bookmark type '" + dto.getClass().getName() + "'");
  }

  @Override
  @SuppressWarnings("unchecked")
  public <B extends Bookmark> B createBookmark(Class<B> type) {
    for(BookmarkFactory<?,?> factory : BookmarkFactories.get()) {
      // The same exact-class rule applies to the bookmark type. The new DTO is appended at the end
      // of the list and persists only after save.
      if(type.equals(factory.getType())) {
        BookmarkDTO dto = factory.createDto();
        B bookmark = (B) create(dto);

        _dto.getBookmarks().add(dto);
        _cache.put(dto, bookmark);
        markDirty();

        return bookmark;
      }
    }

    throw new IllegalArgumentException("Unknown bookmark type '" + type.getName() + "'");
  }

  @Override
  public void save() {
    // Unchanged groups are not sent. The flag is cleared only after the agent save returns, so a
    // save that throws leaves the group dirty.
    if(_changed) {
      _agent.save(_dto);
      _changed = false;
    }
  }

  @Override
  public void delete() {
    if(isDefault()) {
      throw new UnsupportedOperationException("Not allowed to delete a default bookmark folder");
    } else {
      _agent.delete(_dto);
    }
  }

  /**
   * Used by bookmark delete and by adopt. A DTO not listed here is ignored; otherwise the group is
   * saved immediately.
   */
  void delete(BookmarkDTO dto) {
    if(_dto.getBookmarks().contains(dto)) {
      _dto.getBookmarks().remove(dto);
      _cache.remove(dto);
      markDirty();
      save();
    }
  }

  @Override
  public <B extends Bookmark> void adopt(B bookmark) {
    if(!(bookmark instanceof AbstractBookmark)) {
      throw new IllegalArgumentException("Unsupported bookmark type '" + bookmark.getClass().getName() + "'");
    }

    @SuppressWarnings("unchecked") AbstractBookmark<BookmarkDTO> abstractBookmark = (AbstractBookmark<BookmarkDTO>) bookmark;
    BookmarkGroupImpl currentGroup = abstractBookmark.getGroup();

    // Group equality is by DTO, so a bookmark already in an equal group is left alone.
    if(equals(currentGroup)) {
      // nothing todo
      return;
    }

    BookmarkDTO dto = abstractBookmark.getDto();

    // The old group drops and saves first. setGroup then marks this group dirty through the
    // bookmark, which is what lets the save below persist.
    currentGroup.delete(dto);
    abstractBookmark.setGroup(this);

    _dto.getBookmarks().add(dto);
    _cache.put(dto, bookmark);

    save();
  }

  @Override
  public <B extends Bookmark> void move(B bookmark, B target) {
    if(!(bookmark instanceof AbstractBookmark)) {
      throw new IllegalArgumentException("Unsupported bookmark type '" + bookmark.getClass().getName() + "'");
    }

    if(!(target instanceof AbstractBookmark)) {
      throw new IllegalArgumentException("Unsupported bookmark type '" + target.getClass().getName() + "'");
    }

    // moving a bookmark onto itself changes nothing
    if(bookmark.equals(target)) {
      return;
    }

    BookmarkDTO sourceDto = ((AbstractBookmark<?>) bookmark).getDto();
    BookmarkDTO targetDto = ((AbstractBookmark<?>) target).getDto();

    List<BookmarkDTO> bookmarks = _dto.getBookmarks();
    if(!bookmarks.contains(sourceDto)) {
      throw new NoSuchElementException("Bookmark to move not contained in group");
    }

    // Example: with [A, B, C], moving C onto A takes index 0 and gives [C, A, B]. Moving A onto C
    // takes index 2, removes A to get [B, C], then inserts at 2, giving [B, C, A]. So moving up
    // lands before the target and moving down lands after it.
    int targetIndex = bookmarks.indexOf(targetDto);
    if(targetIndex == -1) {
      throw new NoSuchElementException("Target bookmark not contained in group");
    }

    bookmarks.remove(sourceDto);
    bookmarks.add(targetIndex, sourceDto);

    // Reordering is only marked dirty; it persists on the next save.
    markDirty();
  }

  void markDirty() {
    _changed = true;
  }

  @Override
  public boolean equals(Object obj) {
    // Equality and hash use only the DTO, not the agent.
    if(!(obj instanceof BookmarkGroupImpl)) {
      return false;
    }

    BookmarkGroupImpl group = (BookmarkGroupImpl) obj;
    return Objects.equal(getDto(), group.getDto());
  }

  @Override
  public int hashCode() {
    return getDto().hashCode();
  }

  @Override
  public int compareTo(BookmarkGroup other) {
    // Non-shared groups sort before shared ones, then by name ignoring case; for example, a
    // personal "zeta" comes before a shared "Alpha".
    if(isShared() == other.isShared()) {
      return getName().compareToIgnoreCase(other.getName());
    } else {
      return isShared() ? 1 : -1;
    }
  }

}
