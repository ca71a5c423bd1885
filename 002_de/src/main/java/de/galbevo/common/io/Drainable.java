package de.galbevo.common.io;

import java.io.IOException;

/**
 * Implementations of this interface provide a method to
 * push all data to the underlying streams.
 */
public interface Drainable {

  /**
   * Drains all data to the underlying streams.
   *
   * @throws java.io.IOException if data could not be written
   */
  void drain() throws IOException;
}
