package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.InvalidFormDefinition;

/**
 * Parses form definitions into Form objects.
 */
public interface FormsAgent {

  public static final SpecialistType<FormsAgent> TYPE = new SpecialistType<FormsAgent>() {};

  /**
   * Returns the parsed type-description of the Form identified by {@code formDefinition}.
   *
   * @param formDefinition The Form definition
   * @return The Form type data
   * @throws InvalidFormDefinition in case of an invalid form definition
   */
  Form getForm(String formDefinition) throws InvalidFormDefinition;
}
