package de.galbevo.common.parser;

import java.io.Serializable;

/**
 * The base interface for parsing tokens.
 */
public interface Token extends Serializable
{
  /**
   * Returns this token's {@link Enum} type.
   */
  Enum<?> getType();

  /**
   * The value of the token.
   */
  Object getValue();

  /**
   * The token's text (in string form).
   */
  String getText();
}
