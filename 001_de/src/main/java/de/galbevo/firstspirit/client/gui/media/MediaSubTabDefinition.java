package de.galbevo.firstspirit.client.gui.media;

import de.galbevo.firstspirit.access.Language;

/**
 * Describes one sub tab of a media tab: the file it shows, its language (null for a language
 * independent medium) and its title.
 */
public class MediaSubTabDefinition {

  private final MediaFileAccessor _accessor;
  /**
   * Null until set. Null also stands for a language-independent medium.
   */
  private Language _language;
  /**
   * Null until set.
   */
  private String _title;

  public MediaSubTabDefinition(final MediaFileAccessor accessor) {
    _accessor = accessor;
  }

  public MediaFileAccessor getAccessor() {
    return _accessor;
  }

  public Language getLanguage() {
    return _language;
  }

  public void setLanguage(final Language language) {
    _language = language;
  }

  public String getTitle() {
    return _title;
  }

  public void setTitle(final String title) {
    _title = title;
  }
}
