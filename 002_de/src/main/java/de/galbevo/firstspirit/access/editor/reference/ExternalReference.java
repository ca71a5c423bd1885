/*
 * Points to an external target given as a URL string and a category, and tells an editor value
 * when the URL changes. It belongs to no store, and its entry is built from the category and URL
 * alone.
 */
package de.galbevo.firstspirit.access.editor.reference;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.access.editor.AbstractEditorValue;
import de.galbevo.firstspirit.server.reference.ExternalReferenceEntry;

public class ExternalReference extends AbstractReference {
  private String _url;
  private final String _category;
  private final AbstractEditorValue _editorValue;

  public ExternalReference(final AbstractEditorValue editorValue, final Language language, final String url, final String category) {
    super(language);

    _editorValue = editorValue;
    _url = url;
    // A null category becomes "url", so getCategory never returns null.
    _category = category == null || "url".equals(category) ? "url" : category;
  }

  @Override
  public String getTypeName() {
    return EXTERNAL_LINK;
  }

  @Override
  public Object getReferencedObject() {
    return _url;
  }

  @Override
  public String getRemoteName() {
    return null;
  }

  @Override
  public boolean isRemote() {
    return false;
  }

  @Override
  public void setReferencedObject(final Object value) {
    if (value == null || value instanceof String) {
      // The editor value is notified before the field changes. Null is accepted and clears the
      // URL, which then makes isBroken true.
      _editorValue.changeReference(this, value);
      _url = (String)value;
    } else {
      throw new IllegalArgumentException();
    }
  }

  @Override
  public String getReferenceString() {
    return _url;
  }

  public String getCategory() {
    return _category;
  }

  @Override
  public Store.Type getReferencedStoreType() {
    // No store type, because the target lies outside the stores.
    return null;
  }

  /**
   * @param release the release flag
   * @param userService the user service
   * @return the reference entry
   */
  @Override
  public ReferenceEntry getReferenceEntry(UserService userService, final boolean release) {
    // The userService argument is not used.
    return new ExternalReferenceEntry(_category, _url, release);
  }

  @Override
  public String toString() {
    return super.toString() + '{' + _url + '}';
  }

}
