/*
 * Gives templates access to FormData fields. Attribute access reads a field's value in the
 * evaluator's language. The get method returns a FormField for an explicit language, or, under a
 * GenerationContext evaluator, the value for that context's language. With a FormValuePreprocessor
 * evaluator, values pass through it together with the field's editor from the form: at once for
 * plain values, and on each later get for returned fields.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.generate.FormValuePreprocessor;
import de.galbevo.firstspirit.parser.LanguageProvider;

import java.util.List;

public class FormDataEnhancer implements Enhancer {

  @Override
  public Class<?> getEnhancedClass() {
    return FormData.class;
  }

  @Override
  public Object resolveAttribute(final String name, final Class clazz, final Object instance, final Evaluator evaluator) {
    try {
      // With a null object, the language comes only from a LanguageProvider evaluator and is
      // otherwise null. A NoSuchFormFieldException becomes NO_SUCH_METHOD instead of an error.
      final Language language = resolveLanguage(null, evaluator);
      final FormData formData = (FormData) instance;
      return getFormDataValue(name, language, formData, evaluator);
    } catch (NoSuchFormFieldException e) {
      return NO_SUCH_METHOD;
    }
  }

  /**
   * An explicit Language argument wins, then the evaluator's own language, else null. A first
   * argument that is not a Language therefore falls back to the evaluator's language.
   */
  private static Language resolveLanguage(final Object object, final Evaluator evaluator) {
    if (object instanceof Language) {
      return (Language) object;
    } else if (evaluator instanceof LanguageProvider) {
      return ((LanguageProvider) evaluator).getLanguage();
    }
    return null;
  }

  @Override
  public Object invokeMethod(final String name, final Class clazz, final Object instance, final List argList, final Evaluator evaluator) throws Exception {
    // Accepts get(language, "field") and get("field"), the latter only when the evaluator is a
    // GenerationContext. Any other name, argument count or argument type yields NO_SUCH_METHOD,
    // and a NoSuchFormFieldException is not caught here.
    if ("get".equals(name) && !argList.isEmpty()) {
      if (argList.size() == 2 && argList.get(1) instanceof String) {
        final String fieldName = (String) argList.get(1);
        final Language language = resolveLanguage(argList.get(0), evaluator);
        return resolveFormField((FormData) instance, evaluator, fieldName, language);
      } else if (evaluator instanceof GenerationContext && argList.size() == 1 && argList.get(0) instanceof String) {
        final String fieldName = (String) argList.get(0);
        final Language language = ((GenerationContext) evaluator).getLanguage();
        return getFormDataValue(fieldName, language, (FormData) instance, evaluator);
      }
    }
    return NO_SUCH_METHOD;
  }

  private Object getFormDataValue(final String name, final Language language, final FormData formData, final Evaluator evaluator) {
    // Takes the field's raw value; the preprocessor also receives the editor found in the form
    // under the same name.
    final Object value = formData.get(language, name).get();
    if (evaluator instanceof FormValuePreprocessor) {
      final GomEditorProvider form = formData.getForm();
      return ((FormValuePreprocessor) evaluator).preprocessFormValue(value, form.findEditor(name), language);
    }
    return value;
  }

  private static Object resolveFormField(final FormData formData, final Evaluator evaluator, final String fieldName, final Language language) {
    final FormField<?> formField = formData.get(language, fieldName);
    if (evaluator instanceof FormValuePreprocessor) {
      final GomFormElement editor = formData.getForm().findEditor(fieldName);
      return new EnhancedFormField(formField, editor, language, (FormValuePreprocessor) evaluator);
    }
    return formField;
  }

  /**
   * Decorates a FormField so that only get() runs the value through the preprocessor, using the
   * editor and language captured at creation. set, validate and the state queries go straight to
   * the wrapped field, so they work on raw values.
   */
  private static class EnhancedFormField implements FormField<Object> {

    private final FormField _formField;
    private final GomFormElement _editor;
    private final Language _language;
    private final FormValuePreprocessor _preprocessor;

    EnhancedFormField(final FormField<?> formField, final GomFormElement editor, final Language language, final FormValuePreprocessor preprocessor) {
      _formField = formField;
      _editor = editor;
      _language = language;
      _preprocessor = preprocessor;
    }

    @Override
    public String getName() {
      return _formField.getName();
    }

    @Override
    public Class<Object> getType() {
      return _formField.getType();
    }

    @Override
    public boolean isSet() {
      return _formField.isSet();
    }

    @Override
    public boolean isEmpty() {
      return _formField.isEmpty();
    }

    @Override
    public boolean isDefault() {
      return _formField.isDefault();
    }

    @Override
    public Object get() {
      final Object value = _formField.get();
      return _preprocessor.preprocessFormValue(value, _editor, _language);
    }

    @Override
    public void set(final Object value) throws InappropriateValueException, UnsupportedOperationException {
      _formField.set(value);
    }

    @Override
    public void setToDefault() throws UnsupportedOperationException {
      _formField.setToDefault();
    }

    @Override
    public void validate(final Object value) throws InappropriateValueException {
      _formField.validate(value);
    }
  }

}
