package de.galbevo.common;

import java.util.Collection;

/**
 * An interface for index. It can be initialized with set of entries or byte
 * array and then ask for mightContain(entry). An exact invariant: if index
 * initialized with entries return TRUE on any of them, index initialized with
 * toByteArray must contain them also.
 * 
 * 
 */
public interface ResourcesIndex {

  /**
   * Any entry given here must later get a true result from mightContain, including after a round
   * trip through toByteArray and init(byte[]).
   */
  void init(Collection<String> entries);

  void init(byte[] bytes);

  byte[] toByteArray();

  /**
   * A false result means the entry is absent; a true result is not certain.
   */
  boolean mightContain(String entry);
}
