/*
 * Immutable holder that wraps one Language, which may be null, as the EditorialLanguageModel value
 * given to listeners.
 */
package de.galbevo.firstspirit.client.gui.model;

import de.galbevo.firstspirit.access.Language;

public class EditorialLanguageModelImpl implements EditorialLanguageModel {
  private final Language _language;

  public EditorialLanguageModelImpl(final Language language) {
    _language = language;
  }

  @Override
  public Language getLanguage() {
    return _language;
  }
}
