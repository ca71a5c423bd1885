package de.galbevo.firstspirit.client.access.editor.lists;

import de.galbevo.common.ApiDoc;

import java.util.Collection;

/**
 * Collection of index records, each identified by a string.
 */
public interface Index extends Collection<Index.Record> {

  @ApiDoc(comment = "Create a record from the given identifier.", since = "5.2.13")
  Record create(String identifier);

  interface Record {

    @ApiDoc(comment = "The identifier of this record.", since = "5.2.11")
    String getIdentifier();
  }

}
