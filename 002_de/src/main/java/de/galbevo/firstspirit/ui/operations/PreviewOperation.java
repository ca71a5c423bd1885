package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.OperationType;

/**
 * This operation allows performing a preview by the correct parameters
 *
 * @see OperationFactory
 */
public interface PreviewOperation {
  /**
   * The {@code OperationType} which represents this operation type.
   */
  OperationType<PreviewOperation> TYPE = new OperationType<PreviewOperation>() {};

  /**
   * Set the IDProvider, which will be previewed
   *
   * @param element the IDProvider
   * @throws OperationSetupException if the element cannot be used for the preview
   */
  void setElement(IDProvider element) throws OperationSetupException;

  /**
   * open the preview with the given parameters of this operation
   */
  void perform();
}
