package de.galbevo.firstspirit.server.logging;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegExLogFilterTest {

  /** A search text with an opening brace is matched literally. */
  @Test
  public void exactlyMatchesOpeningBrace() {
    // matches() needs the whole input to match, so the pattern must allow text around "a{b".
    assertTrue(RegExLogFilter.exactly("a{b")._pattern.matcher("x a{b y").matches());
  }
}
