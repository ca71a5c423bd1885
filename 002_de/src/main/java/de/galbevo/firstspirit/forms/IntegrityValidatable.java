package de.galbevo.firstspirit.forms;

import de.galbevo.firstspirit.forms.rules.Validation;

import java.util.Set;

/**
 * Validate interface for integrity checks.
 *
 */
public interface IntegrityValidatable<T>
{
  /**
   * <p>Checks a {@link Validation.Severity#HARD} rule against all fields within the given value, which must be an instance of the generic type {@link T}.</p>
   *
   * @param value {@link T} value to check
   *
   * @return a set of {@link Validation.Severity#HARD} validations, which can be validated. In case of {@link FormData} these are all fields within the content.
   */
  Set<Validation> validateIntegrity( T value );
}
