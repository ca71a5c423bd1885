package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.OptionFactory;
import de.galbevo.firstspirit.access.editor.value.OptionModel;

/**
 * Interface for all plugins that supply selection with a provided set of possible inputs (i.e. form fields select, list,
 * radiobutton).
 *
 */
public interface OptionsEditorValue extends ListEditor {

  /**
   * Map key constant for options that have been selected (similar to {@link ListEditorValue#get(Language)}).
   */
  String SELECTION_KEY = "SEL";
  /**
   * Map key constant for the value of the given options.
   */
  String SELECTION_VALUE_KEY = "VALUE";


  /**
   * Returns an option factory that is compatible to this option source, which can be used to create {@link Option} instances that can be
   * set on this source later. The created options will delegate to the source ,resp. its factory, for additional capabilities.
   *
   * @return the option factory
   */
  OptionFactory getOptionFactory();


  /**
   * Returns an {@link OptionModel} object that is linked to the entries within the current options dataset, allowing the user to modify
   * the set or the sequence of the options via the model instead of manipulating the dataset directly.
   *
   * @param lang The language for which the model entries should be created
   *
   * @return the generated option model
   */
  OptionModel getOptionModel(Language lang);

}
