package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 * Describes the validation result of an {@link IDProvider element}.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public interface ElementValidationReport extends Serializable {

  /**
   * @return <code>true</code>, if all validated {@link IDProvider elements} are valid
   * @throws IllegalStateException if validation result is no longer valid
   */
  boolean isValid();

  /**
   * @return {@code IDProvider} of the elements which validation result exists.
   * @deprecated use getElement(SpecialistsBroker) instead
   */
  @Deprecated
  IDProvider getElement() throws UnsupportedOperationException;

  /**
   * @return {@code IDProvider} of the elements which validation result exists.
   * @throws java.util.NoSuchElementException It is not guaranteed that the element identifier will be found. For example
   * it is not possible to open a form definition with a form data store id. E.g. several cms pages can share a format
   * definition whereas every cms page has an own instance of form data with an own FormDataStore in which a
   * ElementValidationReport is also stored. If this {@link ElementValidationReport} is contained in more than one
   * FormDataStore it is not possible to determine the element identifier.
   */
  IDProvider getElement(SpecialistsBroker broker) throws java.util.NoSuchElementException;

  /**
   * Returns validation result for given {@code scope}.
   * @param scope the scope
   * @return The validation report
   * @throws IllegalStateException if the life cycle of this element result is broken
   */
  MultiFormValidationReport getReport(ValidationAgent.ValidationScope scope);
}
