package de.galbevo.firstspirit.forms;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.forms.rules.ContainerType;

/**
 * 'Checker'-interface for validating content and structure of FormData.
 *
 */
public interface FormValidator
{
  /**
   * Performs a (deep) validation of all (nested) field values within the given FormData.
   *
   * @param formData FormData to validate, must not be {@code null}
   * @param parentType The context type for applying rules of type EXISTS, NOT_EMPTY an FUZZY_EXISTS/SOFT_NOT_EMPTY.
   * @param template The template of the form the Form) is based upon.
   * @param languages an Iterable of all languages to perform validation for.
   *
   * @return true, if validation was successful, false otherwise.
   */
  boolean validate( FormData formData, ContainerType parentType, Template template, Iterable<Language> languages );


  /**
   * Use only for fatal errors. Will stop all further processing
   * for the client this form validator belongs to.
   */
  void reportBroken();
}
