package de.galbevo.firstspirit.server.mediamanagement.exif.formatter;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class ExifDateValueFormatterTest {

  /** The day of a dotted date is the day of the month. */
  @Test
  public void parsesDottedDate() {
    // Calendar months count from zero, hence Calendar.JUNE; the hour in the input has one digit.
    final Calendar expected = new GregorianCalendar(2020, Calendar.JUNE, 15, 3, 4, 5);

    assertEquals(expected.getTime(), new ExifDateValueFormatter().format("15.06.2020 3:04:05", null));
  }
}
