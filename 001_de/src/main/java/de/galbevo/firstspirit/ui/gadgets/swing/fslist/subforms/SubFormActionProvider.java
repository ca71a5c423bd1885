package de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms;

import de.galbevo.firstspirit.ui.gadgets.swing.fslist.GadgetAction;

import java.util.List;

/**
 * An SubFormActionProvider is responsible for creation of GadgetAction related
 * to a specific SubForm
 *
 */
public interface SubFormActionProvider {
  /**
   * Gets all actions that may be executed on a subform.
   *
   * @param subFormId the identifier of the specific subform.
   *
   * @return a list of GadgetAction
   */
  List<GadgetAction> getSubFormActions(Long subFormId);

  /**
   * Tells whether the actions for the given subform must be rebuilt.
   */
  boolean needsUpdate(Long subFormId);

  /**
   * Called from DefaultSubForm on confirmed tear-down, after which the provider is dropped.
   */
  void tearDown();
}
