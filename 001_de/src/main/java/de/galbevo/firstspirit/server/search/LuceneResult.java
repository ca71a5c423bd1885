package de.galbevo.firstspirit.server.search;

import java.io.Closeable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.lucene.document.Document;

/**
 * Iterator like interface, that allows to walk on the search result.
 */
public interface LuceneResult extends Closeable, Iterator<Document> {

  /**
   * The score of the current document.
   * @return the score
   * @throws NoSuchElementException If there is no current document.
   */
  public float getScore() throws NoSuchElementException;

  /**
   * Closes the result.
   */
  @Override
  public void close();

  /**
   * @return the number of results
   */
  public int getTotalResults();

}
