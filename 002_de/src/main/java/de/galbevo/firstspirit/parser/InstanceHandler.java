package de.galbevo.firstspirit.parser;

import de.galbevo.firstspirit.access.template.Evaluator;

import java.util.List;

/**
 * An object proxy used to get properties and to invoke methods on objects.
 */
public interface InstanceHandler {
  /**
   * Get the value of an instance property.
   *
   * @param target the object to get the property value of
   * @param name the property to get
   * @param evaluator an optional {@link Evaluator} if needed
   * @return the value of the property
   * @throws Exception any exception
 */
  Object getProperty(Object target, String name, Evaluator evaluator) throws Exception;

  /**
   * Invoke a method of an instance and return its result.
   * If you cannot find a method, throw a {@link NoSuchMethodException}, if there are more, a {@link NoSuchFieldException}.
   *
   * @param target the object
   * @param name the method to call
   * @param args arguments for the method
   * @param evaluator an optional {@link Evaluator} if needed
   * @return the result of the method call
   * @throws Exception any exception
 */
  Object invokeMethod(Object target, String name, List<Object> args, Evaluator evaluator) throws Exception;
}
