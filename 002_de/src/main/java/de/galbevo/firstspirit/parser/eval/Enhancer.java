package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Evaluator;

import java.util.List;

/**
 * An enhancer adds method like and attribute access to objects
 * where the implementation does not provide them. The enhanced object
 * does not need to implement these methods.
 */
public interface Enhancer {

  /**
   * An enum gives a single sentinel value that no template value can equal by accident.
   */
  enum NoSuchMethodSentinel {
    /** Used as special indicator of invocation failure. */
    NO_SUCH_METHOD
  }

  /**
   * Method and attribute names that enhancers match against the requested name.
   */
  String IS_NULL = "isNull";
  String EMPTY = "empty";
  String TYPE = "type";
  String SET = "set";
  String GET = "get";
  String PLUS = "plus";
  String MULTIPLY = "mult";
  String MINUS = "minus";
  String DIVIDE = "div";
  String MODULO = "modulo";
  String COMPARE = "compareTo";
  String PRINT = "print";
  String EQUALS = "equals";
  String TO_STRING = "toString";
  String IS_CASE = "isCase";

  /**
   * Special value returned by <code>invokeMethod()</code> and
   * <code>resolveAttribute()</code> if <code>name</code> is not
   * a valid method or attribute on the object.
   */
  Object NO_SUCH_METHOD = NoSuchMethodSentinel.NO_SUCH_METHOD;

  /**
   * Returns the class whose instances this enhancer enhances.
   *
   * @return the class that instances of this enhancer will enhance
   */
  Class getEnhancedClass();

  /**
   * Invoke a method on enhanced object and return the result.
   * {@link Enhancer#NO_SUCH_METHOD} is returned if the method is not supported.
   * @param name the name of the method
   * @param clazz the "preliminary" class of the invoked object
   * @param instance the instance to invoke the method on
   * @param argList the arguments to pass to the method
   * @param evaluator the current evaluator
   * @return the result of the method invocation
   * @throws Exception if the method could not be invoked
   */
  Object invokeMethod(String name, Class clazz, Object instance, List argList, Evaluator evaluator) throws Exception;

  /**
   * Resolves a more or less fake attribute on the enhanced object
   * and return its value. If no such attribute exists
   * {@link Enhancer#NO_SUCH_METHOD} should be returned. Returning null instead of {@link Enhancer#NO_SUCH_METHOD}
   * should only be used if the attribute to resolve exists but has null value.
   *
   * @param name the name of the attribute to resolve
   * @param clazz the "preliminary" class of the object to resolve against
   * @param instance the object to resolve
   * @param evaluator the current evaluator
   * @return the value of the attribute or <code>NO_SUCH_METHOD</code>
   * @throws Exception if the attribute could not be resolved
   */
  Object resolveAttribute(String name, Class clazz, Object instance, Evaluator evaluator) throws Exception;

}
