package de.galbevo.firstspirit.client.search.sources;

import static org.junit.Assert.assertTrue;

import de.galbevo.common.util.Pair;

import java.util.Date;

import org.junit.Test;

public class SearchPeriodFilterTest {

  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms. Because DAY is long, products such as 15 * DAY are
   * computed in long.
   */
  private static final long DAY = 24L * 60 * 60 * 1000;

  @Test
  public void lastWeekIsTheWeekBeforeThisOne() {
    final SearchPeriodFilter<Pair<Date, Date>> filter = new SearchPeriodFilter<>("period");
    filter.setPeriod(SearchPeriodFilter.Period.LAST_WEEK);
    final long now = System.currentTimeMillis();
    final Pair<Date, Date> range = filter.get();
    // The bounds leave a day of slack on each side for day boundaries and for the time between now
    // and get.
    final long from = range.getKey().getTime();
    // last week starts 7 to 13 days before today
    assertTrue(range.toString(), from > now - 15 * DAY && from <= now - 6 * DAY);
  }
}
