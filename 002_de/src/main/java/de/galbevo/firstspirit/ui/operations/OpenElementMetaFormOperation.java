package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.RemoteFormData;

/**
 * The {@code OpenElementMetaFormOperation} allows opening the meta form of an selected element
 * in the same way as when doubleclicking on the selected element in the project tree.
 * Additionally, this operation allows the context menu to be configured for the metaform, which is opened.
 *
 * @see OperationFactory
 */
public interface OpenElementMetaFormOperation {
  /**
   * The {@code OperationType} which represents this operation type.
   */
  OperationType<OpenElementMetaFormOperation> TYPE = new OperationType<OpenElementMetaFormOperation>() {};

  /**
   * Adjust the shown field of the information set
   *
   * @param field is the field to be shown
   */
  void setField(String field);

  /**
   * Set the metaform data to be displayed, which is just a way to override any datasource for the selected data element which is looked up internally.
   *
   * @param formData the respective metaform data source
   */
  void setFormData(final FormData formData);

  /**
   * Sets the {@code openEditable} field, which must be {@code false} if
   * the metaform should be opened read-only, or it has to be {@code true}
   * if it should be opened in a editing mode.
   *
   * @param openEditable whether to open the meta-form editable or not
   */
  void setOpenEditable(final boolean openEditable);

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
  @HideJavaDoc
  <C extends ClientSpecificConfigurator> C getConfigurator(Class<C> configuratorClass) throws IllegalArgumentException;

  /**
   * Perform the operation using the previously set {@link #setField(String) field} and the {@link IDProvider}
   * whose metaform is to be opened.
   *
   * @param element The element that will provide the metaform data.
   * @return A {@link RemoteFormData} that allows for further customizations to be applied to the form.
   * @throws OperationSetupException should an insufficient setup of this operation occur.
   */
  RemoteFormData perform(final IDProvider element) throws OperationSetupException;

  /**
   * A marker interface for all sub-types, each applicable for a specific client-interface
   */
  @HideJavaDoc
  interface ClientSpecificConfigurator {
    // Marker interface for ClientSpecificConfigurators. Used by implementations of this operation to
    //  ensure that they get passed an actual sub-type

  }
}
