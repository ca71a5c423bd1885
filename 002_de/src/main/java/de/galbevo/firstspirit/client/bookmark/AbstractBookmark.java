/*
 * Wraps a bookmark DTO together with the group holding it and sends every persistence step through
 * that group. Name changes and group moves mark the group dirty, save persists the whole group,
 * and delete asks the group to drop this DTO.
 */
package de.galbevo.firstspirit.client.bookmark;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.server.bookmark.BookmarkDTO;

/**
 * Superclass of bookmarks backed by a data transfer object.
 *
 * @param <DTO> The data transfer storage type
 */
abstract class AbstractBookmark<DTO extends BookmarkDTO> implements Bookmark {
  /**
   * Group containing this bookmark.
   */
  private BookmarkGroupImpl _group;

  /**
   * Data transfers storage type
   */
  private final DTO _dto;

  public AbstractBookmark(BookmarkGroupImpl group, DTO dto) {
    _group = group;
    _dto = dto;
  }

  @Override
  final public BookmarkGroupImpl getGroup() {
    return _group;
  }

  /**
   * Only a real change marks dirty. Because markDirty goes through getGroup after the assignment,
   * the group receiving the bookmark is the one flagged.
   */
  final void setGroup(BookmarkGroupImpl group) {
    if(!group.equals(_group)) {
      _group = group;
      markDirty();
    }
  }

  final DTO getDto() {
    return _dto;
  }

  @Override
  public String getName() {
    return getDto().getName();
  }

  @Override
  public void setName(String name) {
    // Setting an equal name, null included, leaves the group clean.
    if(!Objects.equal(getName(), name)) {
      getDto().setName(name);
      markDirty();
    }
  }

  @Override
  public void save() {
    getGroup().save();
  }

  @Override
  public void delete() {
    getGroup().delete(_dto);
  }

  void markDirty() {
    getGroup().markDirty();
  }

  @Override
  public boolean equals(Object obj) {
    // Two bookmarks are equal only when both group and DTO are equal, so the same DTO under
    // another group counts as different.
    return obj instanceof AbstractBookmark &&
        Objects.equal(getGroup(), ((AbstractBookmark) obj).getGroup()) &&
        Objects.equal(getDto(), ((AbstractBookmark) obj).getDto());
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(0x1A7).append(getGroup()).append(getDto()).toHashCode();
  }
}
