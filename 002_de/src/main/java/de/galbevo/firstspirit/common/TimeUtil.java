package de.galbevo.firstspirit.common;

/**
 * Time related helpers.
 */
public final class TimeUtil
{
  private TimeUtil()
  {
    // utility class
  }

  /**
   * Prints a duration given in milliseconds (a number or a numeric string) in the form
   * [-]H:MM:SS.mmm. A value that is not a number is printed as it is.
   *
   * @param millis the duration in milliseconds
   * @return the printed duration
   */
  public static String printDuration(final Object millis)
  {
    if (millis instanceof Number)
    {
      // longValue truncates, so 1500.9 is printed like 1500.
      return StringUtil.getDurationString(((Number) millis).longValue());
    }
    try
    {
      // trim lets padded strings like " 1500 " pass; null becomes "null", fails to parse and is
      // returned as that text.
      return StringUtil.getDurationString(Long.parseLong(String.valueOf(millis).trim()));
    }
    catch (final NumberFormatException e)
    {
      return String.valueOf(millis);
    }
  }
}
