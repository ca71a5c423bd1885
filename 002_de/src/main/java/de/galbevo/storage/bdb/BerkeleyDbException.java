/*
 * A DatabaseException type for this package, built from a message and optionally a cause.
 */
package de.galbevo.storage.bdb;

import com.sleepycat.je.DatabaseException;

public class BerkeleyDbException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public BerkeleyDbException(final String message) {
    super(message);
  }

  public BerkeleyDbException(final String message, final Throwable throwable) {
    super(message, throwable);
  }
}
