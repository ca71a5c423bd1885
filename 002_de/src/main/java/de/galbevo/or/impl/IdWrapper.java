/*
 * Holds only a numeric id and resolves it in get by looking it up in the caller's id map, so the
 * result depends on what that map holds at call time. Equality and hash use the id alone.
 */
package de.galbevo.or.impl;

import java.util.Map;

public class IdWrapper implements KeyWrapper {
  private static final long serialVersionUID = 0L;
  private final int _id;

  IdWrapper(int id) {
    this._id = id;
  }

  public IdentifierImpl get(Map<Integer, IdentifierImpl> id2identifier) {
    // The int is autoboxed to an Integer key, and the result is whatever the map holds for it.
    return id2identifier.get(_id);
  }

  public int hashCode() {
    return _id;
  }

  public boolean equals(Object o) {
    return o == this || o != null && o.getClass() == IdWrapper.class && _id == ((IdWrapper)o)._id;
  }

  public String toString() {
    return "id="+_id;
  }
}
