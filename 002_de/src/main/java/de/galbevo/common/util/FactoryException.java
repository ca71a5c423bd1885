package de.galbevo.common.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * This exception is thrown when code throws an exception when invoked by a {@link Factory factory}.
 *
 */
public class FactoryException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * The default exception message format.
   * <br>Placeholders:
   * <table>
   * <tr><td>%type%</td><td>The class name of the type that should have been created.</td></tr>
   * <tr><td>%factory%</td><td>The class name of the factory.</td></tr>
   * </table>
   */
  public static final String DEFAULT_FALLBACK_FORMAT = "Creation of an instance of '%type%' by '%factory%' failed!";

  /**
   * Creates a new exception using a {@link #DEFAULT_FALLBACK_FORMAT default fallback message}.
   *
   * @param factory The factory having thrown the exception.
   * @param cause The throwable being cause of the exception (i.e. the exception the factory threw).
   */
  public FactoryException(Factory factory, Throwable cause) {
    // The type is found by reflection on the factory's class. If no matching create method exists,
    // this constructor throws IllegalStateException.
    this(determineType(factory), factory, cause);
  }

  /**
   * Creates a new exception using a {@link #DEFAULT_FALLBACK_FORMAT default fallback message}.
   *
   * @param type The class of object that should have been created.
   * @param factory The factory having thrown the exception.
   * @param cause The throwable being cause of the exception (i.e. the exception the factory threw).
   */
  public FactoryException(Class<?> type, Factory factory, Throwable cause) {
    this(type.getName(), factory, cause);
  }

  /**
   * Creates a new exception using a {@link #DEFAULT_FALLBACK_FORMAT default fallback message}.
   *
   * @param typeName The class name of the type that should have been created.
   * @param factory The factory having thrown the exception.
   * @param cause The throwable being cause of the exception (i.e. the exception the factory threw).
   */
  public FactoryException(String typeName, Factory factory, Throwable cause) {
    // A null type name is printed as "<NULL>". A null factory throws NullPointerException here,
    // before the message is built.
    super(
      DEFAULT_FALLBACK_FORMAT
        .replace("%type%", typeName != null ? typeName : "<NULL>")
        .replace("%factory%", factory.getClass().getName())
      ,
      cause
    );
  }

  /**
   * Creates a new exception with the given message.
   *
   * @param message The exception message.
   * @param cause The throwable being cause of the exception (i.e. the exception the factory threw).
   */
  public FactoryException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Creates a new exception with the given message.
   *
   * @param message The exception message.
   */
  public FactoryException(String message) {
    super(message);
  }

  /**
   * Creates a new exception being caused by a specific {@link Throwable}.
   *
   * @param cause The throwable being cause of the exception (i.e. the exception the factory threw).
   */
  public FactoryException(Throwable cause) {
    super(cause);
  }

  /**
   * Picks the first public, non-static, non-abstract, one-argument method named "create" and uses
   * its return type. The order of getMethods() is unspecified, so with several such overloads the
   * choice is not fixed.
   */
  private static Class<?> determineType(Factory factory) {
    for (final Method method: factory.getClass().getMethods()) {
      final int modifiers = method.getModifiers();
      final Class<?>[] parameterTypes = method.getParameterTypes();

      // For methods, the volatile modifier bit marks bridge methods. Excluding it skips the erased
      // bridge, whose return type is Object, and keeps the method with the concrete return type.
      if ("create".equals(method.getName()) &&
        Modifier.isPublic(modifiers) &&
        !Modifier.isStatic(modifiers) &&
        !Modifier.isVolatile(modifiers) &&
        !Modifier.isAbstract(modifiers) &&
        parameterTypes.length == 1
      ) {
        return method.getReturnType();
      }
    }

    // This is thrown while the FactoryException is being constructed, so the caller gets
    // IllegalStateException instead.
    throw new IllegalStateException("Class '" + factory.getClass().getName() + "' does not conform to the Factory interface!");
  }
}
