package de.galbevo.firstspirit.server.statistic;

import java.util.Comparator;
import java.util.Locale;

/**
 * Comparator class for MethodStatistic
 */
public class MethodStatisticComparator implements Comparator<MethodStatistic>
{

  /**
   * The values are single-bit constants, but compare matches them exactly, so combined flags fall
   * through to the default.
   */
  private int _type = -1;

  /**
   * Comperator type for comparing by name
   */
  public static final int COMPARE_BY_NAME = 1;

  /**
   * Comperator type for comparing by requests
   */
  public static final int COMPARE_BY_REQUESTS = 2;

  /**
   * Comperator type for comparing by average time
   */
  public static final int COMPARE_BY_AVERAGE_TIME = 4;

  /**
   * Comperator type for comparing by total time
   */
  public static final int COMPARE_BY_TOTAL_TIME = 8;

  /**
   * Comperator type for comparing by maximum time
   */
  public static final int COMPARE_BY_MAX_TIME = 16;

  /**
   * Comperator type for comparing by minimum time
   */
  public static final int COMPARE_BY_MIN_TIME = 32;


  /**
   * Instantiates a new methodstatistic comperator  with a comprator type
   *
   * @param type The comperator typ
   */
  public MethodStatisticComparator(int type)
  {
    super();
    _type = type;
  }


  /**
   * {@inheritDoc} Compares two methostatistics regarding their comperator type.
   */
  @Override
  public int compare(MethodStatistic lStat, MethodStatistic rStat)
  {
    switch (_type)
    {
      case COMPARE_BY_NAME:
        // Lower-casing with a fixed locale keeps the order the same regardless of the default
        // locale, for example Turkish dotted and dotless i.
        return lStat.getName().toLowerCase(Locale.ENGLISH).compareTo(rStat.getName().toLowerCase(Locale.ENGLISH));
      case COMPARE_BY_REQUESTS:
        return Long.compare(lStat.getRequests(), rStat.getRequests());
      case COMPARE_BY_AVERAGE_TIME:
        return Long.compare(lStat.getAverageDuration(), rStat.getAverageDuration());
      case COMPARE_BY_TOTAL_TIME:
        return Long.compare(lStat.getTotalDuration(), rStat.getTotalDuration());
      case COMPARE_BY_MAX_TIME:
        return Long.compare(lStat.getMaxDuration(), rStat.getMaxDuration());
      case COMPARE_BY_MIN_TIME:
        // A statistic with no calls has Long.MAX_VALUE as its minimum, so it sorts after every
        // statistic that has calls.
        return Long.compare(lStat.getMinDuration(), rStat.getMinDuration());
      default:
        // An unknown type sorts by total duration, the same as COMPARE_BY_TOTAL_TIME.
        return Long.compare(lStat.getTotalDuration(), rStat.getTotalDuration());
    }
  }

}
