package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Previewable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Optional;

/**
 * Convenient base class for {@link PreviewUrlAgent.PreviewUrlBuilder} implementation.
 */
abstract class AbstractPreviewUrlBuilder<T> implements PreviewUrlAgent.PreviewUrlBuilder<T> {

  private Language _language;
  private UserService _userService;
  private boolean _fullQualifiedMode;
  private boolean _webeditMode;

  static final String JUMP_URL_PREFIX = "/jump?url=";

  AbstractPreviewUrlBuilder(final UserService userService) {
    _userService = userService;
  }

  abstract T self();

  @Override
  public T language(final Language language) {
    this._language = language;
    return self();
  }

  @Override
  public T fullQualified() {
    this._fullQualifiedMode = true;
    return self();
  }

  @Override
  public T forWebedit() {
    this._webeditMode = true;
    return self();
  }

  Language getLanguageToRender(final Project project) {
    // With no language set, this falls back to the project's master language.
    return Optional.ofNullable(_language).orElse(project.getMasterLanguage());
  }

  /**
   * Returns the given flags, modified with the mode flag for a full qualified URL.
   *
   * @param modeFlags the flags to be modified
   * @return the updated mode flags
   */
  int asFullQualified(final int modeFlags) {
    // Sets bit value 4 and leaves other bits as they are; applying it twice changes nothing.
    return modeFlags | Previewable.PREVIEWMODE_FULL_QUALIFIED;
  }

  /**
   * Returns the given flags, modified with the mode flag for WebEdit.
   *
   * @param modeFlags the flags to be modified
   * @return the updated mode flags
   */
  int asWebedit(final int modeFlags) {
    return modeFlags | Previewable.PREVIEWMODE_WEBEDIT;
  }

  /**
   * Returns the mode flags according to the current builder configuration.
   *
   * @return the mode flags
   */
  int getModeFlags() {
    // Webedit only gives 8, full qualified only gives 4, both give 12.
    int flags = 0;

    if (_webeditMode) {
      flags = asWebedit(flags);
    }

    if (_fullQualifiedMode) {
      flags = asFullQualified(flags);
    }

    return flags;
  }

  static String encodeUrl(final String url) {
    try {
      return URLEncoder.encode(url, "UTF-8");
    } catch (final UnsupportedEncodingException e) {
      // UTF-8 is a charset every Java runtime must support, so this exception is not expected
      // here.
      throw new IllegalStateException(e);
    }
  }

  public boolean isFullQualifiedMode() {
    return _fullQualifiedMode;
  }

  public boolean isWebeditMode() {
    return _webeditMode;
  }

  UserService getUserService() {
    return _userService;
  }
}
