/*
 * Wraps a fixed IdentifierImpl as a KeyWrapper; get ignores the lookup map and returns it, and
 * hashing and equality delegate to it.
 */
package de.galbevo.or.impl;

import java.util.Map;

public class IdentifierWrapper implements KeyWrapper {
  
  private static final long serialVersionUID = 0;
  
  private final IdentifierImpl _identifier;
  
  IdentifierWrapper(IdentifierImpl identifier) {
    _identifier = identifier;
  }
  
  @Override
  public IdentifierImpl get(Map<Integer, IdentifierImpl> id2identifier) {
    return _identifier;
  }
  
  @Override
  public int hashCode() {
    return _identifier.hashCode();
  }
  
  @Override
  public boolean equals(Object o) {
    // Exact class comparison means instances of subclasses never equal this wrapper.
    return o == this || (o != null && o.getClass() == IdentifierWrapper.class
        && _identifier.equals(((IdentifierWrapper)o)._identifier));
  }
  
  @Override
  public String toString() {
    return String.valueOf(_identifier);
  }
  
}
