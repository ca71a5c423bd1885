package de.galbevo.common.io;

import java.io.IOException;

/**
 * This interface may be used to ensure that all
 * resources allocated by this instance will be
 * released.
 */
public interface Disposable {

  /**
   * Releases all underlying system resources.
   *
   * @throws java.io.IOException if the Disposable could not be fully disposed
   */
  void dispose() throws IOException;
}
