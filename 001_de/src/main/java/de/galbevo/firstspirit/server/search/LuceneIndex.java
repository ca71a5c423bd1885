/*
 * Declares the operations on a Lucene index: adding and deleting documents, searching by term or
 * by query with sort order, listing all documents, counting and rewriting queries, and flushing
 * and closing.
 */
package de.galbevo.firstspirit.server.search;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

public interface LuceneIndex {

  /**
   * "id" is the same literal as IndexFields.ID.
   */
  public static final String UNIQUE_DOCUMENT_ID = "id";

  public void add(final Document d) throws IOException;

  public Document search(final String term) throws IOException;

  public LuceneResult search(final Query query, final Sort sort, final boolean reverse) throws IOException;

  public void delete(final String uid) throws IOException;

  public void close() throws IOException;

  public boolean isClosed();

  public void flush();

  public Query rewrite(final Query query) throws IOException;

  public int size() throws IOException;

  public LuceneResult all() throws IOException;

  public void deleteAll() throws IOException;

}
