package de.galbevo.firstspirit.client.access.editor.lists;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;

import java.util.Collection;

/**
 * Collection of index records, each identified by a string.
 */
public interface Index extends Collection<Index.Record> {

  @ApiDoc(comment = "Create a record from the given identifier.", since = "5.2.13")
  Record create(String identifier);

  /**
   * Creates a session of the data source the records of this index come from.
   */
  <T> DataAccessSession<T> createSession(BaseContext context);

  interface Record {

    @ApiDoc(comment = "The identifier of this record.", since = "5.2.11")
    String getIdentifier();
  }

}
