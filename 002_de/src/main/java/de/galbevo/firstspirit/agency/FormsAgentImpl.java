/*
 * Turns form definition strings into Form objects. getForm parses the definition once with
 * GomParser against the broker to reject invalid input, then wraps the string in FormImpl.
 * FormImpl parses the definition again for each model request, and builds new form data from that
 * model with DataBuilder.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.ApiDelegatesFactory;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomParser;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.forms.InvalidFormDefinition;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;

public class FormsAgentImpl
  implements FormsAgent
{
  private final SpecialistsBroker _broker;

  public FormsAgentImpl(SpecialistsBroker broker)
  {
    _broker = broker;
  }

  @Override
  public Form getForm(String formDefinition) throws InvalidFormDefinition
  {
    try
    {
      // The parsed result is discarded; this call only checks that the definition parses.
      GomParser.on(_broker).parseModule(formDefinition);
      return new FormImpl(formDefinition);
    }
    catch (ParsingError e)
    {
      // The stack trace is logged only at trace level; otherwise only the message is logged at
      // debug level.
      if (Logging.isTraceEnabled(FormsAgentImpl.class)) {
        Logging.logTrace(e.getMessage(), e, FormsAgentImpl.class);
      }
      else {
        Logging.logDebug(e.getMessage(), FormsAgentImpl.class);
      }
      // Only the message is passed on; the ParsingError is not attached as the cause.
      throw new InvalidFormDefinition(e.getMessage());
    }
  }

  /**
   * The definition is checked by getForm before the form is created; every getModel and
   * createFormData call parses it again.
   */
  private class FormImpl implements Form
  {
    private String _formDefinition;

    public FormImpl(String formDefinition)
    {
      _formDefinition = formDefinition;
    }

    @Override
    public String getDefinition()
    {
      return _formDefinition;
    }

    @Override
    public GomEditorProvider getModel()
    {
      return GomParser.on(_broker).parseModule(_formDefinition);
    }

    @Override
    public FormData createFormData()
    {
      // Each call builds new DataImpl from a model that has just been parsed.
      final DataImpl data = new DataBuilder(_broker).basedOn(getModel()).toData();
      final DataWrappingFormData formData = new DataWrappingFormData(data);
      return ApiDelegatesFactory.createFormData(formData);
    }

    @Override
    public IdentifiedFormData createFormData(Long id)
    {
      final DataImpl data = new DataBuilder(_broker).basedOn(getModel()).toData();
      final DataWrappingFormData formData = new DataWrappingFormData(data);
      // Same as createFormData, but the id is set on the wrapper before the identified delegate is
      // created.
      formData.setId(id);
      return ApiDelegatesFactory.createIdentifiedFormData(formData);
    }
  }
}
