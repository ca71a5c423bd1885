package de.galbevo.firstspirit.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RomanTest {

  @Test
  public void convertsBothWays() {
    assertEquals("MCMXCIV", Roman.toString(1994));
    // Parsing accepts lower-case numerals.
    assertEquals(1994, Roman.parse("mcmxciv"));
  }

  @Test(expected = NumberFormatException.class)
  public void rejectsZero() {
    // Zero has no Roman numeral.
    Roman.toString(0);
  }

  @Test(expected = NumberFormatException.class)
  public void rejectsUnknownNumeral() {
    Roman.parse("XIZ");
  }
}
