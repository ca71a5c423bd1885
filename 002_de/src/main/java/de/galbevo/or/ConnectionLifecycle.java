package de.galbevo.or;

import java.sql.Connection;

/**
 * This interface contains lifecycle methods for a connection like locking and shutdown.
 */
public interface ConnectionLifecycle {
   void shutdown();

   /**
    * Returns a boolean, so callers must check it rather than assume the lock is held.
    */
   boolean lock();

   void unlock();

   boolean isLocked();

   Connection getPlainSqlConnection();
}
