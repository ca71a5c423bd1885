/*
 * Wraps an identifier that is already resolved as a KeyWrapper. get ignores the map and returns
 * the held identifier, and hashCode and equals delegate to it, so wrappers of equal identifiers
 * match as map keys.
 */
package de.galbevo.or.impl;

import java.util.Map;

public class IdentifierWrapper implements KeyWrapper {
  private static final long serialVersionUID = 0L;
  private final IdentifierImpl _identifier;

  IdentifierWrapper(IdentifierImpl identifier) {
    this._identifier = identifier;
  }

  public IdentifierImpl get(Map<Integer, IdentifierImpl> id2identifier) {
    return _identifier;
  }

  public int hashCode() {
    return _identifier.hashCode();
  }

  public boolean equals(Object o) {
    // The exact class is required, so an IdWrapper never equals an IdentifierWrapper.
    return o == this || o != null && o.getClass() == IdentifierWrapper.class && _identifier.equals(((IdentifierWrapper)o)._identifier);
  }

  public String toString() {
    return String.valueOf(_identifier);
  }
}
