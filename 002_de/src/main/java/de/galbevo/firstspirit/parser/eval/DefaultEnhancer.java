/*
 * Fallback enhancer for Object that answers NO_SUCH_METHOD to every method call and attribute
 * lookup, whatever the name or arguments.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Evaluator;

import java.util.List;

public final class DefaultEnhancer implements Enhancer {

  /**
   * The single shared instance; the private constructor stops any other from being created outside
   * this class.
   */
  static final DefaultEnhancer INSTANCE = new DefaultEnhancer();

  private DefaultEnhancer() {
  }

  @Override public Class getEnhancedClass() {
    return Object.class;
  }

  @Override public Object invokeMethod(final String name, final Class clazz, final Object instance, final List argList, final Evaluator evaluator) throws Exception {
    return NO_SUCH_METHOD;
  }

  @Override public Object resolveAttribute(final String name, final Class clazz, final Object instance, final Evaluator evaluator) throws Exception {
    return NO_SUCH_METHOD;
  }

}
