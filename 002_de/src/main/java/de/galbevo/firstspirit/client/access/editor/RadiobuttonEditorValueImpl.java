/*
 * Lets a radio button value answer the ENTRY property with the selected option's raw value. It
 * does so when that value is a String or null, and hands every other property or value type to the
 * single-select base class.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.RadiobuttonEditorValue;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomRadiobutton;
import de.galbevo.firstspirit.store.access.ValueValidationSupporting;
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;

/**
 * A radio buttons list editor value.
 */
public class RadiobuttonEditorValueImpl extends AbstractSingleSelectEditorValue implements RadiobuttonEditorValue {

  @Override
  public GomRadiobutton getForm() {
    return (GomRadiobutton) super.getForm();
  }

  @Override
  protected Object getProperty(Option option, String property, Language language) throws ValueValidationSupporting.PropertiesNotSupportedException,
                                                                                         ValueValidationSupporting.UnsupportedPropertyException {
    // For example, ENTRY with an option whose value is "red" returns "red", and a null option or
    // null value returns null; an option holding a non-string value falls through to the base
    // class.
    if (GadgetProperty.ENTRY.hasName(property)) {
      final Object value = option == null ? null : option.getValue();
      if (value == null || value instanceof String) {
        // special treatment on radiobutton entries
        return value;
      }
    }

    return super.getProperty(option, property, language);
  }

}
