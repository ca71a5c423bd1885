/*
 * Checked I/O failure that carries a store element and the reference entries given with it, so a
 * catcher can read both along with the message.
 */
package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.ReferenceEntry;

import java.io.IOException;

public class ElementReferencedException extends IOException {
  private static final long serialVersionUID = -415629938198584042L;

  /**
   * Transient, so a deserialized copy of this exception returns null from getStoreElement, unlike
   * the references field.
   */
  private final transient StoreElement _storeElement;

  private final ReferenceEntry[] _references;

  public ElementReferencedException(String message, StoreElement storeElement, ReferenceEntry[] references) {
    super(message);
    _storeElement = storeElement;
    _references = references;
  }

  public StoreElement getStoreElement() {
    return _storeElement;
  }

  public ReferenceEntry[] getReferences() {
    return _references;
  }
}
