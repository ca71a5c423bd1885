package de.galbevo.common.json;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JsonTokenerTest {

  @Test(timeout = 10000)
  public void skipsABlockComment() throws JsonException {
    // The timeout catches a comment-skipping loop that never ends.
    assertEquals("a", new JsonTokener("/* note */ \"a\"").nextValue());
  }
}
