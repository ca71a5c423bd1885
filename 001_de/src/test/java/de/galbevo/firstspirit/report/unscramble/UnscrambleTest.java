package de.galbevo.firstspirit.report.unscramble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnscrambleTest {

  @Test
  public void traceWithoutAtLinesIsReturnedAsItIs() {
    final String trace = "java.lang.Exception: outer\nCaused by: java.lang.Error: inner";
    assertEquals(trace, Unscramble.normalizeText(trace));
  }
}
