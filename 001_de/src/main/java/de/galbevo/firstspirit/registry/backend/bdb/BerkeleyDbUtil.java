package de.galbevo.firstspirit.registry.backend.bdb;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.Transaction;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.registry.RegistryException;

/**
 * Utility methods that may be useful for
 * other components using the database backend.
 *
 */
public class BerkeleyDbUtil {
  private static final Class<?> LOGGER = BerkeleyDbUtil.class;

  /**
   * Converts a database exception to a registry exception.
   *
   * @param e database exception to convert
   * @return  {@code RegistryException} wrapping the passed exception object
   */
  public static RegistryException wrapDatabaseException(final DatabaseException e) {
    // The original exception is kept as the cause and its text is repeated in the message.
    return new RegistryException("Database error - " + e, e);
  }

  /**
   * Closes a database.
   *
   * @param db the database to close
   */
  public static void safeClose(final Database db) {
    // Errors on close are logged, not thrown, so these helpers suit finally blocks without hiding
    // the primary exception; null arguments are ignored.
    try {
      if (db != null) {
        db.close();
      }
    } catch (final DatabaseException e) {
      Logging.logError("Error closing db - " + e, e, LOGGER);
    }
  }

  /**
   * Closes a database cursor.
   *
   * @param cursor the cursor to close
   */
  public static void safeClose(final Cursor cursor) {
    try {
      if (cursor != null) {
        cursor.close();
      }
    } catch (final DatabaseException e) {
      Logging.logError("Error closing cursor - " + e, e, LOGGER);
    }
  }

  /**
   * Closes a database environment.
   *
   * @param env the environment to close
   */
  public static void safeClose(final Environment env) {
    try {
      if (env != null) {
        env.close();
      }
    } catch (final DatabaseException e) {
      Logging.logError("Error closing environment - " + e, e, LOGGER);
    }
  }

  /**
   * Aborts a transaction, ignoring database errors.
   *
   * @param txn transaction or {@code null}
   */
  public static void safeAbort(final Transaction txn) {
    try {
      if (txn != null) {
        // Abort failures are swallowed without logging, unlike the close helpers above.
        txn.abort();
      }
    } catch (final DatabaseException ignored) {
    }
  }

  /**
   * Returns the BDB internal {@link Transaction} for a given
   * registry transaction.
   *
   * @param transaction registry transaction
   * @return BDB transaction
   */
  public static Transaction getBdbTransaction(final de.galbevo.firstspirit.registry.Transaction transaction) {
    // Only transactions created by this backend carry a BDB transaction; any other type, including
    // null, is rejected.
    if (!(transaction instanceof BerkeleyTransaction)) {
      throw new IllegalArgumentException("Not a berkeley db transaction: " + transaction);
    }
    return ((BerkeleyTransaction)transaction).getTransaction();
  }
}
