package de.galbevo.common.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NotifyingDateTest {

  @Test
  @SuppressWarnings("deprecation")
  public void setHoursChangesTheTime() {
    final NotifyingDate date = new NotifyingDate(0);
    // The hour is set and read back in the default time zone.
    date.setHours(5);
    assertEquals(5, date.getHours());
  }
}
