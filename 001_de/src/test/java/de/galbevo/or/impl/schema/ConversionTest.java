package de.galbevo.or.impl.schema;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class ConversionTest {

  @Test
  public void longConvertsBackToTheSameDate() {
    final Date date = new Date(1579046400000L);
    final Object millis = Conversion.convert(date, Long.class, null, "d");

    // Converting a Date to Long and back must give an equal Date.
    assertEquals(date, Conversion.convert(millis, Date.class, null, "d"));
  }
}
