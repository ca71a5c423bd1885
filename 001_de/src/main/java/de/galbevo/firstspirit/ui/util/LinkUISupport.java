package de.galbevo.firstspirit.ui.util;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.agency.FormsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.InvalidFormDefinition;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperation;

import java.util.Collections;

/**
 * Link-Editor UI Support methods.
 */
public enum LinkUISupport {
  /**
   * An enum with no constants, used as a holder for static methods that cannot be instantiated.
   */
  ;

  /**
   * Edits the given link using a Form editor.
   * If the link template is missing or the form or ruleset definition is invalid, an according error message
   * will be shown by this function.
   *
   * @param link    The link to edit.
   * @param language The language to edit the link in.
   * @param modified Whether the link is considered as modified before the editing process has started. I.e. if the changes on link have to be actually persisted.
   * @param storeType The store type on which the edit operation is executed.
   * @param broker the SpecialistsBroker
   *
   * @return Whether modifications to the link were made.
   */
  public static boolean edit(final Link link,
                             final Language language,
                             final boolean modified,
                             final Store.Type storeType,
                             final SpecialistsBroker broker) {
    final OperationAgent operationAgent = broker.requireSpecialist(OperationAgent.TYPE);

    final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
    // get the form from the link template
    final LinkTemplate linkTemplate = link.getTemplate();
    // A link whose template cannot be resolved is reported by template name and counts as
    // unmodified.
    if (linkTemplate == null) {
      final String message = localizationAgent.
        getMessage("de.galbevo.firstspirit.client.views.ContentView.SectionContent.TemplateNotFound",
          link.getTemplateName());
      showErrorMessage(message, broker);
      return false;
    }

    final Form form;
    try {
      // A bad form definition is reported to the user instead of propagating; the link is left
      // untouched.
      form = broker.requireSpecialist(FormsAgent.TYPE).getForm(linkTemplate.getGomSource());
    } catch (InvalidFormDefinition e) {
      final String message = localizationAgent.getMessage("fs-resource.fs.ui.operations.ShowFormDialogOperation_InvalidFormDefinition", e.getMessage());
      showErrorMessage(message, broker);
      return false;
    }

    final ShowFormDialogOperation operation = operationAgent.getOperation(ShowFormDialogOperation.TYPE);
    // Checked only when assertions are enabled; otherwise a missing operation fails at the next
    // call.
    assert operation != null;

    // The prefix is a fixed string and is not localized.
    operation.setTitle("Link: " + linkTemplate.getDisplayName(language));
    operation.setUiStyle(storeType);

    final FormData formData = link.getFormData();

    operation.setFormData(formData);
    // Passing true lets the dialog treat the link as changed even when the user edits nothing, so
    // the changes still get persisted.
    operation.setModified(modified);
    operation.setRuleset(linkTemplate.getRulesetDefinition());
    operation.setValidation(true);
    operation.setDefaults(linkTemplate.getFormDefaults());

    try {
      // Edits the link in one language only.
      final FormData outData = operation.perform(form, Collections.singletonList(language));
      // A null result means the dialog was closed without a result, so the link keeps its previous
      // form data.
      if (outData == null) {  // no result, nothing to store
        return false;
      }
      link.setFormData(outData);
      return true;
    } catch (ShowFormDialogOperation.InvalidRulesetDefinition e) {
      final String message =
          localizationAgent.getMessage("fs-resource.fs.ui.operations.ShowFormDialogOperation_InvalidRulesetDefinition", e.getMessage());
      showErrorMessage(message, broker);
      return false;
    }
  }


  /**
   * Sets up an {@code Error UIOperation} and delivers a user feedback.
   *
   * @param message the error message for the user
   */
  private static void showErrorMessage(final String message, final SpecialistsBroker broker) {
    final OperationAgent operationAgent = broker.requireSpecialist(OperationAgent.TYPE);
    final RequestOperation operation = operationAgent.getOperation(RequestOperation.TYPE);
    assert operation != null;

    operation.setKind(RequestOperation.Kind.ERROR);
    // Unlike CommonMessages, an explicit OK button is added and no title is set.
    operation.addOk();
    operation.perform(message);
  }
}
