package de.galbevo.firstspirit.parser.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParserTest {

  @Test
  public void operatorAfterTighterOneBindsToTheWholeLeftSide() {
    assertEquals("((1 - (2 * 3)) + 4)",
        CombinedExpression.toStringWithParenthesis(Parser.parseExpression("1 - 2 * 3 + 4")));
  }
}
