package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.OperationType;

/**
 * This operation allows displaying a given element.
 * The usage of this operation may have no effect in client interfaces that do not show any interface for interacting
 * with elements.
 */
public interface DisplayElementOperation {
  /**
   * The {@code OperationType} which represents this operation type.
   */
  OperationType<DisplayElementOperation> TYPE = new OperationType<DisplayElementOperation>() {};

  /**
   * set the UI language currently used in the active client space and context
   *
   * @param language The language to set
   */
  void setLanguage(Language language);

  /**
   * Provides access to additional configurations that can be applied to this operation.
   * As those additionally configurable properties may differ, depending on the client-interface type,
   * one may access the configurator for those client-specific properties (See
   * {@link ClientSpecificConfigurator})
   *
   * @param configuratorClass The sub type of {@link ClientSpecificConfigurator} to be obtained.
   * @param <C>               The configurator type
   * @return Instance of the passed configurator-type
   * @throws IllegalArgumentException Will be thrown if the passed {@code configuratorType} is not (or not yet)
   *                                  supported by the client.
   */
  <C extends ClientSpecificConfigurator> C getConfigurator(Class<C> configuratorClass) throws IllegalArgumentException;

  /**
   * Perform the operation with the previously set {@link #setLanguage(Language) language} and the element which is provided.
   *
   * @param element the element to display
   * @throws OperationSetupException should an insufficient setup of this operation occur.
   */
  void perform(IDProvider element) throws OperationSetupException;

  /**
   * A marker interface for all sub-types, each applicable for a specific client-interface
   */
  interface ClientSpecificConfigurator {
    // Marker interface for ClientSpecificConfigurators. Used by implementations of this operation to
    // ensure that they get passed an actual sub-type
  }
}
