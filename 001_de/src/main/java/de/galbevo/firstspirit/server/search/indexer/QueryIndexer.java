package de.galbevo.firstspirit.server.search.indexer;

import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.server.search.IndexException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Indexer for a {@link Query}.
 *
 */
public class QueryIndexer extends AbstractElementIndexer<Query>
{
  /** {@inheritDoc} */
  @Override
  public void index(final Query query, final Document oldDoc, final Document newDoc) throws IndexException
  {
    // selectStmt
    addField(newDoc, "selectStmt", null, query.getSelectStatementAsString(), Field.Store.NO, Field.Index.ANALYZED);
    // the query's table
    addField(newDoc, "table", query.getResultTableName());
  }
}
