package de.galbevo.firstspirit.access.search;

import java.io.Serializable;
import java.util.List;

/**
 * While {@link ResultEntry} objects denote a match on a store element, a Result is a list of ResultEntries.
 * <p>
 * The class provides them and some more meta data about this Result.
 *
 */
public interface Result
    extends Serializable
{

  /**
   * Returns a list of ResultEntries describing the matches on this result.
   *
   *
   * @return a list of {@link ResultEntry}s.
   */
   List<ResultEntry> getResults();

  /**
   * Returns the number of search hits found so far.
   *
   * @return the number of search hits found so far.
   */
   long getCount();

  /**
   * Returns the expected number of matches.
   *
   *
   * @return the expected number of matches.
   */
   long getExpectedCount();

  /**
   * Returns the progress of this search result.
   *
   *
   * @return the progress of searching.
   */
   long getProgress();

  /**
   * Returns whether this search result is finished.
   *
   * @return true, if this result is finished, otherwise false.
   */
   boolean isFinished();

  /**
   * Returns the current {@link ResultEntry} of this search result.
   *
   * @return the current {@link ResultEntry}.
   */
   ResultEntry getCurrentElement();

}
