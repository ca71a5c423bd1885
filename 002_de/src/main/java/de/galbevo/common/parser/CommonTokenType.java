package de.galbevo.common.parser;

/**
 * Common token types.
 */
public enum CommonTokenType
{
  EOF("EOF"), EOLN("EOLN"),
  DOT("."), DOTDOT(".."),
  COMMA(","), COLON(":"), BACKSLASH("\\"),
  LEFT_PARENTHESIS("("), RIGHT_PARENTHESIS(")"),
  LEFT_BRACKET("["), RIGHT_BRACKET("]"),
  LEFT_BRACE("{"), RIGHT_BRACE("}"),
  SINGLE_QUOTE("'"), DOUBLE_QUOTE("\""),
  NOT("!"),
  AND("&&"), OR("||"), IMPLIES("=>"), // NOTE: No bitwise operators (&, |)!
  LESS("<"), GREATER(">"),
  EQUAL("=="), NEQUAL("!="),
  LTEQUAL("<="), GTEQUAL(">="),
  MOD("%"), MULT("*"), ADD("+"), MINUS("-"),
  DIV("/"),
  SPACE(" "), TAB("\t");

  private final String _text;
  private final Token _token;

  private CommonTokenType(String text) {
    _text = text;
    // Each constant owns one shared token whose type is the constant and whose value is its text.
    _token = new SimpleToken(this, text);
  }

  /**
   * The text of this type.
   */
  public String text() {
    return _text;
  }

  /**
   * Retrieve a token instance for this {@link CommonTokenType}.
   */
  public Token token() {
    return _token;
  }
}
