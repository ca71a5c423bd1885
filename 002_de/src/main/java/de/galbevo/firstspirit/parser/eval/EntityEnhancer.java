/*
 * Resolves attributes of OR entities that have language variants, trying the name with the
 * evaluator's locale key appended before the plain name. AccessEditorHolder values become the
 * editor's value for that language. The editor is built with the user service and release flag of
 * the GenerationContext held in the evaluator variable "#global". Static helpers read an entity's
 * key, its last-change time and its localized values.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.AccessUtil;
import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.AccessEditorHolder;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.generate.Identifiable;
import de.galbevo.or.ORException;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.Table;

import java.util.Date;
import java.util.List;

public final class EntityEnhancer implements Enhancer {

   @Override
   public Class getEnhancedClass() {
      return Entity.class;
   }

   @Override
   public Object invokeMethod(final String name, final Class clazz, final Object instance, final List argList, final Evaluator evaluator) throws Exception {
      return NO_SUCH_METHOD;
   }

   @Override
   public Object resolveAttribute(final String name, final Class clazz, final Object instance, final Evaluator evaluator) throws Exception {
      // regular entity call
      final String localeCode = evaluator.getLocaleKey();
      final Entity entity = (Entity) instance;

      // For name "title" and locale key "en", the first candidate is "title_en".
      final String langAttribute = name + '_' +localeCode;
      // A candidate is chosen by whether the entity type declares the attribute, not by its value,
      // so a declared localized attribute holding null still wins. The four-argument static get
      // instead falls back to the plain attribute when the localized value is null.
      if(entity.getEntityType().getAttribute(langAttribute)!=null){
         return get(evaluator, langAttribute, entity.getValue(langAttribute), localeCode);
      } else if(entity.getEntityType().getAttribute(name)!=null){
         return get(evaluator, name, entity.getValue(name), localeCode);
      }

      return NO_SUCH_METHOD;
   }

   /**
    * Returns null when there is no key, the lone value for a single-column key, and all values for
    * a composite key.
    */
   public static Object getId(final Evaluator evaluator, final Entity entity) {
      final KeyValue keyValue = entity.getKeyValue();

      if (keyValue == null) {
         return null;
      }

      if (keyValue.size() == 1) {
         return keyValue.getValue(0);
      }

      return keyValue.getValues();
   }

   /**
    * Tries the column "FS_VALID_FROM", then its lower-case spelling. The value is read from the
    * identifier under the column's actual name, must be a Long, and is taken as epoch
    * milliseconds; a missing column or value gives null.
    */
   public static Date getLastChange(final Evaluator evaluator, final Entity entity) {
      final Table t = entity.getEntityType().getTable();
      Column c = t.getColumn("FS_VALID_FROM");
      if (c == null) {
         c = t.getColumn("fs_valid_from");
      }

      if (c == null) {
         return null;
      }

      final Identifier identifier = entity.getIdentifier();
      final Long lastChange = (Long) identifier.getValue(c.getName());

      if (lastChange == null) {
         return null;
      }

      return new Date(lastChange.longValue());
   }

   public static Object get(final Evaluator evaluator, final Entity entity, final String attribute) {
      final String localeCode = evaluator.getLocaleKey();
      // A non-empty locale key tries the localized attribute first; an empty key reads the plain
      // attribute directly.
      if (!localeCode.isEmpty()) {
         return get(evaluator, entity, attribute, localeCode);
      }

      return get(evaluator, attribute, entity.getValue(attribute), localeCode);
   }

   public static Object get(final Evaluator evaluator, final Entity entity, final String attribute, final String localeCode) {
      final String localizedAttribute = attribute + '_' + localeCode;
      final Object o = entity.getValue(localizedAttribute);

      if (o != null) {
         return get(evaluator, localizedAttribute, o, localeCode);
      }

      return get(evaluator, attribute, entity.getValue(attribute), localeCode);
   }

   /**
    * Values that are not AccessEditorHolder instances pass through unchanged, and a null editor
    * gives null.
    */
   private static Object get(final Evaluator evaluator, final String attributeName, final Object value, final String localeCode) {
      if (value instanceof AccessEditorHolder) {
         final AccessEditorHolder editorHolder = (AccessEditorHolder) value;

         final UserService userService = getUserService(evaluator);
         final Language language = AccessUtil.getLanguageForKey(userService.getProject(), localeCode);

         // This check lies outside the try, so an unknown locale key is reported without the
         // attribute-name wrapper.
         if (language == null) {
            throw new RuntimeException("invalid language '" + localeCode + '\'');
         }

         try {
            final EditorValue<?> editor = editorHolder.getAccessEditor(userService, isRelease(evaluator));

            if (editor == null) {
               return null;
            }

            final Object editorValue = editor.get(language);
            final GomFormElement formElement = editor.getForm();

            // With a form element present and the feature toggle on, the value is wrapped together
            // with the form element's name.
            if (formElement != null && TsFeatures.TS_206634.isEnabled()) {
               final String editorName = formElement.name();
               return Identifiable.Wrap.using(null, editorName, editorValue, false);
            }

            return editorValue;
         } catch (final ORException e) {
            // ORException is rethrown as is; any other failure is wrapped in a RuntimeException
            // naming the attribute.
            throw e;
         } catch (final Exception e) {
            throw new RuntimeException("cannot create access editor for attribute '" + attributeName + '\'', e);
         }
      }

      return value;
   }

   private static UserService getUserService(final Evaluator evaluator) {
      return getGenerationContext(evaluator).getUserService();
   }

   private static boolean isRelease(final Evaluator evaluator) {
      return getGenerationContext(evaluator).isRelease();
   }

   private static GenerationContext getGenerationContext(final Evaluator evaluator) {
      // Requires "#global" to hold a GenerationContext: any other type throws ClassCastException,
      // and null fails on the call that follows.
      return (GenerationContext) evaluator.getVariableValue("#global");
   }

}
