/*
 * Reads header values for the evaluator's locale. The language code, upper-cased under
 * Locale.ENGLISH so that "de" becomes "DE", serves as the key together with an attribute name. The
 * name "self" selects the document used by empty, equals, print and toString.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.template.EmptyTemplateDocument;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.HeaderValue;
import de.galbevo.firstspirit.access.template.TemplateDocument;

import java.util.List;
import java.util.Locale;

public class HeaderValueEnhancer implements Enhancer {

   @Override
   public Class getEnhancedClass() {
      return HeaderValue.class;
   }

   @Override
   public Object resolveAttribute(final String name, final Class clazz, final Object instance, final Evaluator evaluator) throws Exception {
      if ("isEmpty".equals(name) || "empty".equals(name)) {
         // Empty means there is no document or the value is the EmptyTemplateDocument instance.
         return isEmpty(getValue(evaluator, (HeaderValue) instance));
      } else {
         // Any other name is passed to getValue as is and its result, null included, is returned,
         // so this method never yields NO_SUCH_METHOD.
         return ((HeaderValue) instance).getValue(evaluator.getLocale().getLanguage().toUpperCase(Locale.ENGLISH), name);
      }
   }

   @Override
   public Object invokeMethod(final String name, final Class clazz, final Object instance, final List argList, final Evaluator evaluator) throws Exception {
      // print takes no arguments and returns null; equals takes exactly one argument and compares
      // it with the "self" document.
      if (argList.size() == 0 && "print".equals(name)) {
         print(evaluator, (HeaderValue) instance);
         return null;
      } else if (argList.size() == 1 && "equals".equals(name)) {
         return Objects.equal(getValue(evaluator, (HeaderValue) instance), argList.get(0));
      }

      return NO_SUCH_METHOD;
   }

   private boolean isEmpty(final TemplateDocument value) {
      return value == null || EmptyTemplateDocument.INSTANCE.equals(value);
   }

   public static java.lang.String toString(final Evaluator evaluator, final HeaderValue headerValue) throws Exception {
      return getValueNotNull(evaluator, headerValue).toString();
   }

   public static void print(final Evaluator evaluator, final HeaderValue headerValue) throws Exception {
      getValueNotNull(evaluator, headerValue).print(evaluator);
   }

   private static TemplateDocument getValueNotNull(final Evaluator evaluator, final HeaderValue headerValue) {
      // EmptyTemplateDocument.INSTANCE is the fallback given to Objects.nvl for a missing value,
      // so toString and print need no null check.
      return Objects.nvl(getValue(evaluator, headerValue), EmptyTemplateDocument.INSTANCE);
   }

   private static TemplateDocument getValue(final Evaluator evaluator, final HeaderValue headerValue) {
      return headerValue.getValue(evaluator.getLocale().getLanguage().toUpperCase(Locale.ENGLISH), "self");
   }

}
