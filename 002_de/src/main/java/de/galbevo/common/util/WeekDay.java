/*
 * Lists the weekdays in Calendar order with localized names, and reorders them to start at the
 * default locale's first day of the week, caching both lookups in static fields.
 */
package de.galbevo.common.util;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public enum WeekDay {
  SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;

  private static DateFormatSymbols _dfs;
  private static int _firstDayOfWeek = -1;

  public String toString() {
    if (_dfs == null) {
      _dfs = new DateFormatSymbols();
    }
    return _dfs.getWeekdays()[ordinal() + 1];
  }

  public static WeekDay[] getSortedWeekDays() {
    final WeekDay[] values = values();

    if (_firstDayOfWeek == -1) {
      // Calendar numbers Sunday as 1, so a Monday-first locale gives 1 and the loop below yields
      // values[1] to values[6] and then values[0], that is MONDAY to SUNDAY.
      _firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek() - 1;
    }

    if (_firstDayOfWeek == 0) {
      return values;
    } else {
      // create new sorted array
      final WeekDay[] result = new WeekDay[7];
      for (int i = 0; i < 7; i++) {
        result[i] = values[(i + _firstDayOfWeek) % 7];
      }
      return result;
    }
  }
}
