package de.galbevo.or;

import java.util.Map;

/**
 * Class to manage the connection lifecycle
 */
public interface ConnectionManager {
   /**
    * Initializes the connection manager
    *
    * @param connectionProperties The connection properties
    * @param layer                The corresponding layer
    */
   void init(Map<String, String> connectionProperties, Layer layer);

   /**
    * Deinitializes the connection manager
    */
   void deinit();

   /**
    * Gets a connection from the manager
    *
    * @return the jdbc connection
    * @throws ORException the standard object or exception if, e.g. the DB is not accessible
    */
   DBConnection getConnection() throws ORException;
}
