/*
 * Contract for recording old ids and their new ids, reporting status and log messages, and
 * exposing the mapping and keyed attributes; addId may throw IdMappingException.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.common.util.Dict;

public interface IdContext {


  void setStatus(String status);


  void setStatus(String status, boolean logMessage);


  void addOldId(long oldId);


  void addId(long oldId, long newId) throws IdMappingException;


  long getNewId(long oldId);


  long getNewId(long oldId, boolean calculate);


  void log(String message);


  Dict<Long, Long> getIdMapping();

  Object getAttribute(String key);

}
