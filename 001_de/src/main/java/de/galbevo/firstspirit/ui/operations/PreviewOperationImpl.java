/*
 * Requests a preview of an element by sending a focus request to the action-events agent.
 * setElement must come first: it resolves the element to its previewable form and keeps it only if
 * that is a page reference or a dataset. Otherwise it clears the element and throws. perform then
 * targets the kept element, or nothing if none was kept.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Previewables;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Entity;

import java.util.EnumSet;
import java.util.Objects;

public class PreviewOperationImpl implements PreviewOperation {

  private final SpecialistsBroker _broker;
  private IDProvider _element;

  public PreviewOperationImpl(final SpecialistsBroker broker) {
    _broker = broker;
  }

  public void setElement(final IDProvider element) throws OperationSetupException {
    // Null is rejected at once, before any resolution is attempted.
    Objects.requireNonNull(element, "Must not give null as element argument to this operation.");
    _element = Previewables.getPreviewableElement(element);
    if(!supported(_element)) {
      // Cleared before throwing, so a later perform falls back to the empty target instead of an
      // unsupported element.
      _element = null;
      // The message names the element by UID when it has one and otherwise by name, using the
      // argument rather than the resolved element.
      if(element.hasUid()) {
        throw new OperationSetupException("cannotPreview",
            _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.ui.operations.PreviewOperation_ElementDoesNotSupportPreview", element.getUid()));
      } else {
        throw new OperationSetupException("cannotPreview",
            _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.ui.operations.PreviewOperation_ElementDoesNotSupportPreview", element.getName()));
      }
    }
  }

  public void perform() {
    final EditorIdentifier.Builder editor;
    if(_element == null) {
      editor = EditorIdentifier.onNothing();
    } else {
      editor = EditorIdentifier.on(_element.getId(), _element.getStore().getType());
      // Datasets are further identified by their entity's technical id and entity type name.
      if(_element instanceof Dataset) {
        final Entity dataDoe = ((Dataset)_element).getEntity();
        editor.entity(ContentUtil.getTechnicalId(dataDoe));
        editor.entityType(dataDoe.getEntityType().getName());
      }
    }
    final FocusEvents.RequestBuilder requestBuilder = FocusEvents.requestOn(editor.build(), FocusEvents.Source.EDITOR);
    requestBuilder.qualifiers(EnumSet.of(
        FocusEvents.Qualifier.REFRESH_PREVIEW,
        FocusEvents.Qualifier.TREAT_INTERNAL,
        FocusEvents.Qualifier.PREVIEW_ONLY,
        FocusEvents.Qualifier.MUST_FOLLOW));
    // The element is demanded on the request before it is turned into an event and processed.
    requestBuilder.demandElement();
    ActionEventsAgent agent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
    agent.process(requestBuilder.toEvent(), null);
  }

  private boolean supported(final IDProvider element) {
    return element instanceof PageRef || element instanceof Dataset;
  }
}
