package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.util.FactoryException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

/**
 * create and getPersistence convert between an Option and its persisted form. getOptionModel
 * accepts a null broker and a null language.
 */
public interface OptionFactory extends LabelFactory<Option> {
  /**
   * Returns an Option instance created from a persist string.
   *
   * @param persist given persisted representation of an option.
   * @return Option instance.
   */
  Option create(final Object persist) throws FactoryException;

  /**
   * Returns a persistable representation of an Option.
   *
   * @param option Option to be transformed.
   * @return persist string as output.
   */
  String getPersistence(final Option option);

  /**
   * Returns an option model. The model may be used for further fine grained control.
   *
   * @param broker    the SpecialistsBroker (may be null)
   * @param language  a Language, the model is used for (may be null)
   * @param truncated if set to true, the query is truncated with the default server setting
   * @return Option model
   */
  OptionModel getOptionModel(final SpecialistsBroker broker, final Language language, final boolean truncated);
}
