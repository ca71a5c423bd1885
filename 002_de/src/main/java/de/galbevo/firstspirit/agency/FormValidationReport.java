package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * Describes the validation result of one form definition.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public interface FormValidationReport extends Serializable {

  /**
   * @return Gadgets which validation result exists.
   */
  Set<String> getGadgets();

  /**
   * The validation result for the specified {@code gadget}.
   * @param gadget the gadget
   * @param displayLanguage the display language for the messages
   * @return the validation messages, never {@code null}
   */
  Collection<String> getMessages(String gadget, Language displayLanguage);
}
