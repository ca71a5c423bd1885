package de.galbevo.or.impl;

import java.io.Serializable;
import java.util.Map;

/**
 * Represents the key of an entity, which can be resolved to its identifier.
 */
public interface KeyWrapper extends Serializable {
  /**
   * Resolves this key to its identifier; the map lets keys that only hold an id be looked up.
   */
  IdentifierImpl get(final Map<Integer, IdentifierImpl> id2identifier);
}
