package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.RemoteFormData;

/**
 * The {@code OpenElementDataFormOperation} allows the selected data provider to be opened within a form in the same way
 * as when doubleclicking on the selected element.
 * <p/>
 * The form that opens this datasource is identical to a normal datasource form.
 * Therefore, this operation supports the configuration parameters, exclusive for the normal datasource form
 * (see {@link #setFormData(FormData formData)}, see {@link #setOpenEditable(boolean openEditable)}).
 *
 * @see OperationFactory
 */
public interface OpenElementDataFormOperation {
  /**
   * The {@code OperationType} which represents this operation type.
   */
  OperationType<OpenElementDataFormOperation> TYPE = new OperationType<OpenElementDataFormOperation>() {};

  /**
   * Sets the language to configure in the data form, which is built
   *
   * @param language language object to determine language of datasource.
   */
  void setLanguage(Language language);

  /**
   * Adjust the shown field of the information set
   *
   * @param field is the field to be shown
   */
  void setField(String field);

  /**
   * Set the datasource to be displayed, which is just a way to override any datasource for the selected data element which is looked up internally.
   *
   * @param formData the respective data source
   */
  void setFormData(final FormData formData);

  /**
   * Sets the {@code openEditable} field, which must be {@code false} if
   * the element should be opened read-only, or it has to be {@code true}
   * if it should be opened in editing mode.
   *
   * @param openEditable whether to open the data-form editable or not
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
   * Perform the operation using the previously set {@link #setField(String) field} and the {@link de.galbevo.firstspirit.access.store.pagestore.DataProvider}
   * which is generally supposed to describe a datasource.
   *
   * @param element The element that will provide the {@link FormData} when performing this operation.
   * @return A {@link RemoteFormData} thats allows for further customizations to be applied to the form
   * @throws OperationSetupException should an insufficient setup of this operation occur.
   */
  RemoteFormData perform(final DataProvider element) throws OperationSetupException;

  /**
   * A marker interface for all sub-types, each applicable for a specific client-interface
   */
  @HideJavaDoc
  interface ClientSpecificConfigurator {
    // Marker interface for ClientSpecificConfigurators. Used by implementations of this operation to
    //  ensure that they get passed an actual sub-type
  }
}
