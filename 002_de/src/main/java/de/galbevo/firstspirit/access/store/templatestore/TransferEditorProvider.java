package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;

/**
 * Interface for classes that allows information for a transfer editor.
 */
public interface TransferEditorProvider
{
  /**
   * Only the name is settable. getTransferEditor returns the form element for it.
   */
  String getTransferEditorName();
  GomFormElement getTransferEditor();
  void setTransferEditorName(String transferEditorName);
}
