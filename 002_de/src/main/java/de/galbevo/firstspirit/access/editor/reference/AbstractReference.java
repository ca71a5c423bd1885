/*
 * Base for references that stores the language and a lazily created list of change listeners.
 * Subclasses supply the target, and isBroken treats a null target as broken. Some subclasses route
 * setReferencedObject through changeReference, which hands the new value to every registered
 * listener.
 */
package de.galbevo.firstspirit.access.editor.reference;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.access.editor.ReferenceChangeSupport;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractReference implements Reference {
  public static final Reference[] EMPTY_REFERENCE_ARRAY = new Reference[0];

  private final Language _language;

  /**
   * Stays null until the first addChangeSupport call, and changeReference refuses to run while it
   * is null.
   */
  private List<ReferenceChangeSupport> _changeSupport;

  AbstractReference(final Language language) {
    _language = language;
  }

  @Override
  public Language getLanguage() {
    return _language;
  }

  @Override
  public boolean isBroken() {
    return getReferencedObject() == null;
  }

  public void addChangeSupport(final ReferenceChangeSupport changeSupport) {
    if (_changeSupport == null) {
      _changeSupport = new LinkedList<>();
    }
    _changeSupport.add(changeSupport);
  }

  /**
   * Only IDProvider values are accepted. Each listener is called in registration order, and any
   * other value raises IllegalStateException.
   */
  public void changeReference(final Object newValue) {
    if (_changeSupport == null) {
      throw new IllegalStateException("change support not set for ' " + this + '\'');
    }

    if (newValue instanceof IDProvider) {
      for (final ReferenceChangeSupport rcs : _changeSupport) {
        rcs.changeReference(this, (IDProvider)newValue);
      }
    } else {
      throw new IllegalStateException("change support for " + IDProvider.class.getSimpleName() + " only, got '" + newValue.getClass() + "'");
    }
  }

  @Override
  @Deprecated
  public ReferenceEntry getReferenceEntry() {
    return null;
  }

  @Override
  public ReferenceEntry getReferenceEntry(UserService userService, final boolean release) {
      return null;
  }
}
