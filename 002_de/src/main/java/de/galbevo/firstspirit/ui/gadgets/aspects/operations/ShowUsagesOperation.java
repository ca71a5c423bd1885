package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.OperationType;

/**
 * Shows a Usages GUI which lists all Usages of the given element
 */
@SuppressWarnings({"unchecked", "unused"})
public interface ShowUsagesOperation {

  /**
   * Describes the show usages operation.
   */
  OperationType<ShowUsagesOperation> TYPE = new OperationType<ShowUsagesOperation>() {
  };

  /**
   * Shows the usages of the given element.
   * 
   * @param element  the element which usages are requested.
   */
  void perform(IDProvider element);

}
