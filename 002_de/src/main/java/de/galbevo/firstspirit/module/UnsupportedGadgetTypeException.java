package de.galbevo.firstspirit.module;

import de.galbevo.common.HideJavaDoc;

/**
 * This exception is thrown if the Gadget registered for a name does not support
 * the requested UI type.
 *
 */
public class UnsupportedGadgetTypeException extends RuntimeException
{
  private static final long serialVersionUID = 1;

  /** The type which the Gadget should have supported */
  private final Class<?> _type;

  /** The name of the Gadget */
  private String _name;


  /**
   * @param name  The name of the Gadget
   * @param type  The type which the Gadget should have supported
   * @param cause The initial cause
   * @exclude
   */
  @HideJavaDoc
  public UnsupportedGadgetTypeException(final String name, final Class<?> type, final Throwable cause)
  {
    // type is shown via Class.toString, for example "interface com.x.Y".
    super("The Gadget registered for '" + name + "' does not support the UI type '" + type + "'!", cause);
    _name = name;
    _type = type;
  }

  /**
   * The UI type the gadget was asked for and does not support.
   */
  public Class<?> getType()
  {
    return _type;
  }

  /**
   * @return the name
   * @see UnsupportedGadgetTypeException#_name
   */
  public String getName()
  {
    return _name;
  }

}
