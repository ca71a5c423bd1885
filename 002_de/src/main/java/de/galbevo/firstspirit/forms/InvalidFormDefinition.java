package de.galbevo.firstspirit.forms;

import de.galbevo.common.HideJavaDoc;

/**
 * This exception signals, that a given serialized form definition is, well, broken.
 *
 */
public class InvalidFormDefinition extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * The message holds the reason the definition was rejected.
   */
  @HideJavaDoc
  public InvalidFormDefinition( String whyIsItBroke )
  {
    super( whyIsItBroke );
  }
}
