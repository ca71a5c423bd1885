/*
 * Exposes the entries of a Dict as attributes, using the attribute name as the key, and offers no
 * methods.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.access.template.Evaluator;

import java.util.List;

public class DictEnhancer implements Enhancer {

  @Override public Class getEnhancedClass() {
    return Dict.class;
  }

  @Override public Object resolveAttribute(final String name, final Class clazz, final Object instance, final Evaluator evaluator) throws Exception {
    final Dict<String, ?> dict = (Dict<String, ?>) instance;
    final Object object = dict.get(name);
    // A null that isSet reports as set is returned as null, which tells a key bound to null apart
    // from an absent key; an absent key yields NO_SUCH_METHOD.
    if (object == null && !dict.isSet(name)) {
      return NO_SUCH_METHOD;
    }
    return object;
  }

  @Override public Object invokeMethod(final String name, final Class clazz, final Object instance, final List argList, final Evaluator evaluator) throws Exception {
    return NO_SUCH_METHOD;
  }

}
