package de.galbevo.firstspirit.manager;

import java.io.Serializable;

/**
 * Values are looked up by key and media type.
 */
public interface ServerInfoResponse extends Serializable {

  /**
   * Returns the response value for a given key.
   */
  Object getValue(String key, String mediaType) throws IllegalArgumentException;

}
