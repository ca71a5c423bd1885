package de.galbevo.firstspirit.parser.eval;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringEnhancerTest {

  @Test
  public void quoteJSEscapesBackslash() {
    assertEquals("C:\\\\dir\\\\\\'x\\'", StringEnhancer.quoteJS(null, "C:\\dir\\'x'"));
  }
}
