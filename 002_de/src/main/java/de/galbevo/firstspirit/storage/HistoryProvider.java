package de.galbevo.firstspirit.storage;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.ImmutableDate;
import de.galbevo.common.util.ElementProvider;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.HashCodeBuilder;

import java.util.Date;
import java.util.List;

/**
 * Represents a provider for element's revision history.
 *
 */
public interface HistoryProvider
{
  /**
   * Returns all revisions.
   */
  public final static int ALL_REVISIONS = 0;
  /**
   * Default starting date
   */
  public final static Date EVER_SINCE = new ImmutableDate(-1);
  /**
   * Default ending date
   */
  public final static Date UNTIL_NOW = new ImmutableDate(Long.MAX_VALUE);

  /**
   * Returns the revisions history of this storeelement, starting with the newest revision descending to the initial revision.
   */
  @ApiDoc(comment = "Returns the revisions history of this storeelement, starting with the newest revision descending to the initial revision.", since = "4.0.34")
  List<Revision> getHistory();

  /**
   * Returns a list of revisions of this store element in descending order.
   *
   * @param fromDate start date of the time interval or {@link HistoryProvider#UNTIL_NOW}
   * @param toDate end date of the time interval or {@link HistoryProvider#EVER_SINCE}
   * @param maxRevisions limits the number of returned revisions to this value. If zero, all revisions in the time interval are returned.
   * @param filter a filter for the returned revisions
   * @return a list of {@link Revision}s in descending order
   */
  @ApiDoc(comment = "Returns a list of revisions of this store element in descending order.", since = "4.0.40")
  List<Revision> getHistory(Date fromDate, Date toDate, int maxRevisions, Filter<Revision> filter);

  /**
   * Return an {@link ElementProvider<Revision>} on this HistoryProvider.
   *
   * @return the ElementProvider based on this HistoryProvider instance
   */
  @ApiDoc(comment = "Return an ElementProvider<Revision> on this HistoryProvider.", since = "4.0.49")
  ElementProvider<Revision> asRevisionProvider();

  static class RevisionProvider implements ElementProvider<Revision>
  {
    private final HistoryProvider _provider;
    private Integer _hashCode;

    public RevisionProvider(final HistoryProvider provider)
    {
      _provider = provider;
    }

    @Override
    public List<Revision> getElements(final Revision first, final Revision last, final int max, final Filter<Revision> filter)
    {
      // The history runs newest first, so the first revision gives the upper time bound and the
      // last gives the lower one.
      final Date before = first == null ? UNTIL_NOW : new Date(first.getCommitOrCreationTime());
      final Date after = last == null ? EVER_SINCE : new Date(last.getCommitOrCreationTime());
      // Maps the provider's -1 for "no limit" to ALL_REVISIONS (0), which getHistory reads as
      // returning everything.
      final int maxCount = (max == -1 ? HistoryProvider.ALL_REVISIONS : max);

      return this._provider.getHistory(before, after, maxCount, filter);
    }

    @Override
    public boolean equals(final Object obj)
    {
      if (obj instanceof RevisionProvider)
      {
        return _provider.equals(((RevisionProvider)obj)._provider);
      }

      return false;
    }

    @Override
    public int hashCode()
    {
      if (_hashCode == null)
      {
        // Computed lazily and kept, which assumes the provider's own hash never changes.
        _hashCode = new HashCodeBuilder(185).append(_provider).toHashCode();
      }

      return _hashCode;
    }
  }
}
