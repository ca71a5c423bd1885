package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.SecurityManager;
import de.galbevo.firstspirit.client.io.PublicAccess;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

/**
 * <strong>Internal class:</strong> This base implementation of any {@link Language} is currently
 * just here to organize the delegation to the underlying
 * {@link de.galbevo.firstspirit.server.projectmanagement.LanguageDTO} with side-effects like
 * mutex locking and so forth.
 */
public final class LanguageImpl extends PublicAccess implements Language {

  /**
   * The language DTO.
   */
  private LanguageDTO _dto;

  /**
   * The associated project.
   */
  private ProjectImpl _project;

  /**
   * Creates the public <code>Language</code> object for a
   * <code>LanguageDTO</code> object send from the Server.
   *
   * @param dto The transfer object from which the authorized language will be
   * constructed.
   * @param connection The connection of this language.
   */
  public LanguageImpl(final LanguageDTO dto, final Connection connection) {
    // No project is set here, so writes through this object take no lock and mark no project
    // changed. The access check is passed a null project.
    super(connection);
    this._dto = dto;
  }

  /**
   * Creates the public <code>Language</code> object for a
   * <code>LanguageDTO</code> object send from the Server and a project
   * this language is assigned to.
   *
   * @param dto The transfer object from which the authorized language will be
   * constructed.
   * @param connection The connection of this language.
   * @param project The associated project.
   */
  LanguageImpl(final LanguageDTO dto, final Connection connection, final ProjectImpl project) {
    super(connection);
    this._dto = dto;
    this._project = project;
  }

  @Override
  public String getAbbreviation() {
    return this._dto.getAbbreviation();
  }

  @Override
  public String getName() {
    return this._dto.getName();
  }

  @Override
  public String getDisplayName(final Language language) {
    return this._dto.getDisplayName(language);
  }

  @Override
  public void setDisplayName(final Language language, final String displayName) {
    // Access is checked before the lock is taken, so a denied caller never holds the project lock.
    checkAccess(SecurityManager.Action.CHANGE_PROJECT, _project);
    // writeLock also marks the project changed before the DTO is touched. The finally block
    // releases the lock even if the write throws.
    final Lock lock = writeLock();
    try {
      this._dto.setDisplayName(language, displayName);
    } finally {
      unlock(lock);
    }
  }

  @Override
  public void setName(final String name) {
    checkAccess(SecurityManager.Action.CHANGE_PROJECT, _project);
    final Lock lock = writeLock();
    try {
      this._dto.setName(name);
    } finally {
      unlock(lock);
    }
  }

  @Override
  public String getHTMLEncoding() {
    return this._dto.getHTMLEncoding();
  }

  @Override
  public void setHTMLEncoding(final String encoding) {
    checkAccess(SecurityManager.Action.CHANGE_PROJECT, _project);
    if (encoding != null) {
      // Validates the charset name before locking, so an unknown or malformed name throws and
      // nothing is changed. null skips the check and restores the default encoding.
      Charset.forName(encoding);
    }
    final Lock lock = writeLock();
    try {
      this._dto.setHTMLEncoding(encoding);
    } finally {
      unlock(lock);
    }
  }

  @Override
  public boolean shouldGenerate() {
    return this._dto.shouldGenerate();
  }

  @Override
  public void setGenerate(final boolean shouldGenerate) {
    checkAccess(SecurityManager.Action.CHANGE_PROJECT, _project);
    final Lock lock = writeLock();
    try {
      this._dto.setGenerate(shouldGenerate);
    } finally {
      unlock(lock);
    }
  }

  @Override
  public boolean ignoreValidation() {
    return this._dto.ignoreValidation();
  }

  @Override
  public void setIgnoreValidation(boolean shouldValidate) {
    checkAccess(SecurityManager.Action.CHANGE_PROJECT, _project);
    final Lock lock = writeLock();
    try {
      this._dto.setIgnoreValidation(shouldValidate);
    } finally {
      unlock(lock);
    }
  }

  @Override
  public Locale getLocale() {
    return this._dto.getLocale();
  }

  @Override
  public void setLocale(final Locale locale) {
    checkAccess(SecurityManager.Action.CHANGE_PROJECT, _project);
    final Lock lock = writeLock();
    try {
      this._dto.setLocale(locale);
    } finally {
      unlock(lock);
    }
  }

  @Override
  public boolean isMasterLanguage() {
    return this._dto.isMasterLanguage();
  }

  @Override
  public void setMasterLanguage(final boolean status) {
    checkAccess(SecurityManager.Action.CHANGE_PROJECT, _project);
    final Lock lock = writeLock();
    try {
      this._dto.setMasterLanguage(status);
    } finally {
      unlock(lock);
    }
  }

  @Override
  public boolean equals(final Object o) {
    if (o == null) {
      return false;
    }
    if (o instanceof LanguageImpl) {
      // Equality goes by the DTOs, so two wrappers around DTOs with the same abbreviation are
      // equal.
      return this == o || this._dto.equals(((LanguageImpl)o)._dto);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Derived from the DTO hash, so objects that are equal under equals above get equal hash
    // codes.
    return this._dto.hashCode() - 0xD;
  }

  public int compareTo(final Language other) {
    if (other instanceof LanguageImpl) {
      return this._dto.compareTo(((LanguageImpl)other)._dto);
    }
    // This sorts before any Language that is not a LanguageImpl, including null.
    return -1;
  }

  @Override
  public String toString() {
    return this._dto.getAbbreviation();
  }

  /**
   * Returns the DTO of this language.
   *
   * @return The DTO.
   */
  public LanguageDTO getDTO() {
    return this._dto;
  }

  /**
   * Sets the DTO of this language.
   *
   * @param value The new DTO.
   */
  final void setDto(final LanguageDTO value) {
    // Only checked when assertions are enabled. Otherwise null is accepted.
    assert value != null;
    _dto = value;
  }

  // locks the project and marks it changed; returns null if no project is assigned
  private Lock writeLock() {
    // The lock is taken before setChanged, so the change flag is set while the lock is held. A
    // null result means no project, and unlock accepts it.
    if (_project != null) {
      final Lock lock = _project.writeLock();
      _project.setChanged();
      return lock;
    }
    return null;
  }

  void unlock(final Lock lock) {
    // Tolerates the null lock returned when no project is assigned.
    if (lock != null) {
      lock.unlock();
    }
  }

}
