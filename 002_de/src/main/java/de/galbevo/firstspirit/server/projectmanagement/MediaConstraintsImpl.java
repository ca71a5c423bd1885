/*
 * Exposes a project's media upload limits through a MediaConstraintsDTO. Each setter checks
 * CHANGE_PROJECT access on the project, takes the project's write lock, updates the DTO, marks the
 * project changed and releases the lock in a finally block. Getters read the DTO without locking.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.firstspirit.access.SecurityManager;
import de.galbevo.firstspirit.access.project.MediaConstraints;
import de.galbevo.firstspirit.server.mediamanagement.MediaConstraintsDTO;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.locks.Lock;

final class MediaConstraintsImpl implements MediaConstraints {
  private final ProjectImpl _project;

  private MediaConstraintsDTO _dto;

  MediaConstraintsImpl(ProjectImpl project, MediaConstraintsDTO dto) {
    _project = project;
    _dto = dto;
  }

  MediaConstraintsDTO getDTO() {
    return _dto;
  }

  public long getMaxFileSize() {
    return _dto.getMaxFileSize();
  }

  public void setMaxFileSize(long maxFileSize) {
    _project.checkAccess(SecurityManager.Action.CHANGE_PROJECT, _project);
    final Lock lock = _project.writeLock();
    try {
      // The argument is multiplied by 1024 before storing, while getMaxFileSize returns the stored
      // value unscaled: after setMaxFileSize(5), the getter returns 5120.
      _dto.setMaxFileSize(maxFileSize * 1024L);
      _project.setChanged();
    } finally {
      lock.unlock();
    }
  }

  public long getMaxImageSize() {
    return _dto.getMaxImageSize();
  }

  public void setMaxImageSize(long maxImageSize) {
    _project.checkAccess(SecurityManager.Action.CHANGE_PROJECT, _project);
    final Lock lock = _project.writeLock();
    try {
      _dto.setMaxImageSize(maxImageSize * 1024L);
      _project.setChanged();
    } finally {
      lock.unlock();
    }
  }

  public Set<String> getAllowedExtensions() {
    // Callers get a read-only view, so changes must go through setAllowedExtensions.
    return Collections.unmodifiableSet(_dto.getAllowedFileNameExtensions());
  }

  public void setAllowedExtensions(Set<String> allowedFileExtensions) {
    _project.checkAccess(SecurityManager.Action.CHANGE_PROJECT, _project);
    final Lock lock = _project.writeLock();
    try {
      _dto.setAllowedFileNameExtensions(allowedFileExtensions);
      _project.setChanged();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Swaps the DTO without an access check, lock or change mark.
   */
  void setDto(MediaConstraintsDTO dto) {
    _dto = dto;
  }
}
