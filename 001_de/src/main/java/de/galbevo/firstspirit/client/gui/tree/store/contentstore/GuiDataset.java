/*
 * Wraps one content-store dataset as a tree element for the client GUI, answering permission
 * questions and handling saving, previewing and scripting for it. Most checks read the state of
 * the dataset's entity and of its session (release, read-only, NEW, PERSISTENT, NOT_EXISTS), while
 * reading rights and child creation are delegated to the owning GuiContent. Saving runs through
 * writeToServer, which resolves a concurrent change by asking the user to overwrite or discard.
 * After a save, onAfterSave focuses an editor with a preview and reports when the record falls
 * outside the content's filter query. Preview requests are focus events on an editor identifier
 * that carries language, release and channel attachments.
 */
package de.galbevo.firstspirit.client.gui.tree.store.contentstore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.GuiScriptContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.CommandBindings;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.EditorIdentifiers;
import de.galbevo.firstspirit.client.ViewStateActionEvent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.tree.GuiPreviewable;
import de.galbevo.firstspirit.client.gui.tree.Previewable;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractGuiStoreElement;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.access.contentstore.Content2ScriptContextImpl;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.store.access.contentstore.DatasetImpl;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.Focusable;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LanguageIdentifier;
import de.galbevo.firstspirit.ui.views.swing.FormViewFocus;
import de.galbevo.or.ConcurrentChangeException;
import de.galbevo.or.Session;
import de.galbevo.or.query.And;
import de.galbevo.or.query.Constraint;
import de.galbevo.or.query.Equal;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;

import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class GuiDataset extends AbstractGuiStoreElement implements GuiPreviewable {

  /**
   * Help key taken from the feature metadata registered for Dataset; it is shared by all instances
   * and handed to the superclass constructor.
   */
  private final static String HELP_KEY = StoreElements.getFeatures(Dataset.class).help();

  private final DatasetImpl _dataset;
  private final GuiContent _guiContent;

  public GuiDataset(final GuiContent guiContent, final Dataset dataset) {
    super(dataset, IconLibrary.CONTENTSTORE_CONTENT, HELP_KEY);
    _guiContent = guiContent;
    // The constructor needs a DatasetImpl; any other Dataset implementation fails here with a
    // ClassCastException.
    _dataset = (DatasetImpl)dataset;

    // The host comes from the owning content node, so the dataset and its content share it.
    setGuiHost(guiContent.getHost());
  }

  public DatasetImpl getDataset() {
    return _dataset;
  }

  public GuiContent getGuiContent() {
    return _guiContent;
  }

  @Override
  public IDProvider getStoreElement() {
    return getDataset();
  }

  @Override
  public boolean canRead() {
    // Reading rights follow the owning content node, not the dataset itself.
    return getGuiContent().canRead();
  }

  @Override
  public boolean canDelete() {
    // The base rule must allow deletion first. In a release session only entities that the session
    // lists as released-deleted for this entity type may go. Outside release, a read-only schema
    // or session forbids it. Example: in a release session a key in that set returns true, even
    // though the session is read-only, and a key not in the set returns false.
    if(super.canDelete()) {
      final Dataset dataset = getDataset();
      final Schema schema = dataset.getTableTemplate().getSchema();
      final Entity entity = dataset.getEntity();
      final Session session = entity.getSession();

      // special case for release sessions
      if(session.isRelease()) {
        // any entitites not part of the release may not be deleted
        final Set<KeyValue> releasedDeleted = session.getReleasedDeleted(entity.getEntityType().getName());
        if(!releasedDeleted.contains(entity.getKeyValue())) {
          return false;
        }
      }

      // check readonly before releasesession -> release sessions are always readonly
      boolean readOnly = schema.isReadOnly() || session.isReadOnly();
      // The read-only result is ignored in a release session, because that case was already
      // decided by the released-deleted check above.
      if(readOnly && !session.isRelease()) {
        return false;
      }

      return true;
    }
    return false;
  }

  @Override
  public boolean canSeeMetaData() {
    return false;
  }

  @Override
  public boolean canChangeMetaData() {
    return false;
  }

  @Override
  public boolean canRename() {
    return false;
  }

  @Override
  protected boolean isReadOnly() {
    // Read-only and release state come from the entity's session, not from the schema.
    return getDataset().getEntity().getSession().isReadOnly();
  }

  @Override
  protected boolean isRelease() {
    return getDataset().getEntity().getSession().isRelease();
  }

  @Override
  public boolean canCreateLeaf() {
    if (isRelease()) {
      return false;
    }

    // A dataset without content, or with content whose schema is read-only, cannot get new leaves.
    final Content2 content = getDataset().getContent();
    return super.canCreateLeaf() && content != null && !content.getSchema().isReadOnly();
  }

  @Override
  public boolean canCreateFolder() {
    return false;
  }

  @Override
  public StoreElement createChild() throws LockException, ElementDeletedException, UploadRejectedException {
    if(!isRelease()) {
      // Creation is delegated to the content node with a null argument. In a release session
      // nothing is created and null is returned.
      return getGuiContent().createChild(null);
    }
    return null;
  }

  @Override
  public boolean delete() {
    // Deletion is done by GuiContentUtil with this node's broker, and its result is returned
    // unchanged.
    return GuiContentUtil.deleteEntity(getBroker(), getDataset());
  }

  @Override
  public boolean hasChanges() {
    // brand new datasets appear untainted, but 'write' must be enabled, nonetheless
    return getDataset().getEntity().getState() == Entity.PersistentState.NEW || super.hasChanges();
  }

  /**
   * Returns false only when no editor identifier can be found. Otherwise it sends a
   * focus-and-preview event, runs the filter check and returns true.
   */
  @Override
  protected boolean onAfterSave(final long id, final Store.Type storeType, final PreviewableView view) {
    EditorIdentifier editorIdentifier = null;

    // preview only certain views as result of saving/committing, namely:
    //  a) either the selected view
    final Dataset dataset = getDataset();
    // requestControl must yield a control for this dataset; requireNonNull throws a
    // NullPointerException otherwise.
    final EditorialViewControlAgent.UIControl control = Objects.requireNonNull(getControlAgent().requestControl(dataset));

    final Focusable focusable = control.getAspect(Focusable.TYPE);
    if(focusable != null) {
      // if focus/editorID is of interest, query FormViewFocus specifically, because it might be determined lazily
      final Object focus = focusable.getFocus();
      if(focus instanceof FormViewFocus) {
        editorIdentifier = ((FormViewFocus)focus).focusedEditor;
      }
    }

    // or b) the most recent view in the current language
    if(editorIdentifier == null) {
      // The fallback identifier is derived from the dataset, the release flag and the current
      // preview language, with the two remaining arguments null.
      editorIdentifier = EditorIdentifiers.derive(dataset, isRelease(), getPreviewLanguage(), null, null);
    }

    // or c) give up
    if(editorIdentifier == null) {
      return false;
    }

    // These qualifiers mark the focus request as internal and as one that should trigger a
    // preview.
    final EnumSet<FocusEvents.Qualifier> qualifiers = EnumSet.of(
      FocusEvents.Qualifier.TREAT_INTERNAL,
      FocusEvents.Qualifier.TRIGGER_PREVIEW
    );

    final ViewStateActionEvent event =
      FocusEvents.requestOn(editorIdentifier, FocusEvents.Source.EDITOR)
        .demandElement().focus(true).qualifiers(qualifiers).toEvent();
    // The event is processed by the ActionEventsAgent, with null passed as the second argument.
    getBroker().requireSpecialist(ActionEventsAgent.TYPE).process(event, null);

    // check if the current dataset conforms to global content filter
    // if not, give user feedback, as the saved entity will not be part of the opened list
    final Content2 content = dataset.getParent();
    // With no parent content, or no params, the filter check is skipped.
    final Content2Params content2Params = content != null ? content.getContent2Params() : null;
    if(content2Params != null && content2Params.hasQuery()) {
      final Entity entity = dataset.getEntity();
      // The filter query is built for the user's display language.
      final Select select = content2Params.getSelect(getBroker().requireSpecialist(UIAgent.TYPE).getDisplayLanguage());
      final Constraint constraint = select.getConstraint();
      // One can now query the dataset and its content with the global content filter and the fs_id.
      final And and = new And(constraint, new Equal("fs_id", entity.getValue("fs_id")));
      select.setConstraint(and);
      // An empty result triggers an informational message only; the save itself stays in place.
      if(entity.getSession().executeQuery(select).isEmpty()) {
        final RequestOperation operation = Objects.requireNonNull(getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
        operation.setKind(RequestOperation.Kind.INFO);
        operation.perform(getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.tree.store.contentstore.ContentGuiXmlPanel_filter_mismatch"));
      }
    }

    return true;
  }

  @Override
  public void writeToServer(final String comment, final boolean recursive) {
    // Captured before the write, so the log message below reflects whether the dataset was new
    // when saving began.
    final boolean isNew = getDataset().isNew();
    try {
      super.writeToServer(comment, recursive);
    } catch (final ConcurrentChangeException e) {
      final SpecialistsBroker broker = getBroker();
      final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
      final OperationAgent operationAgent = broker.requireSpecialist(OperationAgent.TYPE);

      final RequestOperation requestOperation = Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
      requestOperation.setKind(RequestOperation.Kind.ERROR);
      final Entity entity = _dataset.getEntity();
      // NOT_EXISTS here means the record is gone. The code logs an error for a new dataset and a
      // warning otherwise, rolls back the entity with its relations, shows a message and aborts.
      if (entity.getState() == Entity.PersistentState.NOT_EXISTS) {
        if (isNew) {
          Logging.logError("Failure saving new dataset", e, getClass());
        } else {
          Logging.logWarning("Failure saving changes to dataset as it does not exist", e, getClass());
        }
        entity.rollbackWithRelations();
        final String message = localizationAgent.getMessage("firstspirit.client.gui.tree.store.contentstore.AbstractGuiXmlPanel.recordDeleted");
        requestOperation.perform(message);
        // AbortException ends the save flow for the caller.
        throw new AbortException();
      }

      // Only the overwrite answer is kept for comparison, so any other result of the dialog takes
      // the discard path.
      final RequestOperation.Answer overwrite = requestOperation.addAnswer(localizationAgent.getMessage("fs-resource.fs.client.gui.AbstractGuiXmlPanel_overwriteChanges"));
      requestOperation.addAnswer(localizationAgent.getMessage("fs-resource.fs.client.gui.AbstractGuiXmlPanel_discardLocalChanges"));
      final RequestOperation.Answer answer = requestOperation.perform(localizationAgent.getMessage("firstspirit.client.gui.tree.store.contentstore.AbstractGuiXmlPanel.concurrentChange"));
      if(overwrite.equals(answer)) {
        // Overwrite rolls back the whole session and then stores again with the same comment and
        // recursion flag.
        entity.getSession().rollback();
        store(comment, recursive);
      } else {
        // Discard rolls back the entity with relations, clears cached dataset data, reverts the
        // editor control, then aborts the save.
        entity.rollbackWithRelations();
        _dataset.clearCachedData();
        final EditorialViewControlAgent.UIControl control = getControlAgent().requireControl(_dataset);
        control.revertChanges();
        throw new AbortException();
      }
    }
  }

  @Override
  public boolean canPreviewView() {
    // we can only preview datasets and only if they have been saved before
    return canRead() &&
           getDataset().getEntity().getState() == Entity.PersistentState.PERSISTENT &&
           getDataset().getPreviewable() != null;
  }

  // --- preview access ---------------------------------------------------------------------------------------------

  public Language getPreviewLanguage() {
    // Uses the language carried by the current previewable view's identifier when there is one;
    // otherwise it falls back to the project's master language.
    final PreviewableView previewableView = getPreviewableView();
    if (previewableView != null) {
      final View.Identifier identifier = previewableView.getIdentifier();
      if (identifier instanceof LanguageIdentifier) {
        return ((LanguageIdentifier)identifier).getLanguage();
      }
    }

    return getBroker().requireSpecialist(LanguageAgent.TYPE).getMasterLanguage();
  }

  @Override
  public void preview(final int modifiers) {
    // Each shorter overload fills in defaults and delegates to the full one; here only the
    // language is added.
    preview(modifiers, getPreviewLanguage());
  }

  public void preview(final int modifiers, final Language language) {
    final User user = getHost().getUserService().getUser();
    // Log display mode is derived from the user logged into the host; template set and params stay
    // null, and the release flag is taken from the session.
    final Previewable.DisplayLogMode displayLogMode = Previewable.DisplayLogMode.forUser(user);
    preview(modifiers, language, null, isRelease(), null, displayLogMode);
  }

  @Override
  public void preview(final int modifiers, final Language language, final TemplateSet templateSet, final boolean release, final Map<String, Object> params, final Previewable.DisplayLogMode displayLogMode) {
    // Does nothing when the dataset has no previewable.
    if(_dataset.getPreviewable() != null) {
      final CommandBindings bindings = determineBindings(modifiers).create();
      final EnumSet<FocusEvents.Qualifier> qualifiers = determineQualifiers(modifiers);
      // Whatever the modifiers yield, the request is always marked preview-only and must-follow.
      qualifiers.add(FocusEvents.Qualifier.PREVIEW_ONLY);
      qualifiers.add(FocusEvents.Qualifier.MUST_FOLLOW);

      final Content2 content = getGuiContent().getContent();
      // Without content the schema uid stays null and is passed to the identifier as such.
      final String schemaUid = content != null ? content.getSchema().getUid() : null;
      FocusEvents.appendDisplayLog(qualifiers, displayLogMode);

      // The editor identifier addresses the content node by id in the content store, together with
      // its schema, the entity's technical id and the entity type name.
      final EditorIdentifier.Builder idBuilder =
          EditorIdentifier.on(getGuiContent().getId(), Store.Type.CONTENTSTORE).schema(schemaUid).entity(ContentUtil.getTechnicalId(_dataset.getEntity())).entityType(_dataset.getEntity().getEntityType().getName());
      EditorIdentifier.Attachments.LANGUAGE.attach(idBuilder, language);
      EditorIdentifier.Attachments.RELEASE.attach(idBuilder, release);
      // A channel is attached only when a template set is given.
      if (templateSet != null) {
        EditorIdentifier.Attachments.CHANNEL.attach(idBuilder, templateSet.getId());
      }

      final EnumSet<FocusEvents.PreviewMode> modes = EnumSet.of(
        FocusEvents.PreviewMode.FULL_QUALIFIED,
        FocusEvents.PreviewMode.SINGLE_SIGN_ON
      );
      // The target tab is the one UIViewAgent reports for the preview language.
      final FocusEvents.RequestBuilder request =
        FocusEvents.requestOn(idBuilder.build(), FocusEvents.Source.EXTERNAL)
          .tab(getBroker().requireSpecialist(UIViewAgent.TYPE).getIdentifier(language))
          .focus(true).qualifiers(qualifiers).modes(modes).bindings(bindings)
          .demandElement().doNotDiscard();

      getActionProcessor().process(request.toEvent());
    }
  }

  @Override
  public void previewExternally(final FocusCoordinator.Model model) {
    // The previewable is fetched again and null-checked, even though canPreviewView already
    // required it.
    if (canPreviewView()) {
      final de.galbevo.firstspirit.access.store.Previewable previewable = _dataset.getPreviewable();
      if (previewable != null) {
        getPreviewHost(previewable, model).showExternalPreview();
      }
    }
  }

  @Override
  public void refresh(final boolean invalidateControl) {
    // The content node is refreshed first with false, then this node with the caller's flag.
    getGuiContent().refresh(false);
    super.refresh(invalidateControl);
  }

  // --- scripting --------------------------------------------------------------------------------------------------

  @Override
  public GuiScriptContext getScriptContext(final GuiHost host, final Script script) {
    final DatasetImpl dataset = getDataset();

    // The selection provider returns this dataset's entity each time it is asked, so scripts
    // always see this single record as selected.
    Content2ScriptContextImpl.SelectionProvider selectionProvider = new Content2ScriptContextImpl.SelectionProvider() {
      @Override
      public Entity getSelection() {
        return dataset.getEntity();
      }
    };

    return new Content2ScriptContextImpl(host, script, dataset, selectionProvider);
  }

  @Override
  public Object getProperty(final String key) {
    // Text and tooltip for the new-leaf action share one localized message; the icon key gives the
    // dataset icon, and all other keys go to the superclass.
    if ("ACTION_NEW_LEAF_TEXT".equals(key) || "ACTION_NEW_LEAF_TOOLTIP".equals(key)) {
      return getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.tree.store.contentstore.GuiDataset_CreateDataset");
    } else if ("ACTION_NEW_LEAF_ICON".equals(key)) {
      return IconLibrary.CONTENTSTORE_DATASET;
    }

    return super.getProperty(key);
  }

  @Override
  public void removeLock() throws LockException {
    final Entity entity = getDataset().getEntity();
    // An entity that was never saved has nothing to unlock on the server, so the lock is removed
    // by deleting it.
    if (entity.getState() == Entity.PersistentState.NEW) {
      // unlocking is effectively same as removing the element
      delete();
    } else {
      super.removeLock();
    }
  }

  @Override
  public int hashCode() {
    // Mixes the owning content node's hash, times 7, into the base hash.
    return super.hashCode() + getGuiContent().hashCode() * 7;
  }

  @Override
  public boolean equals(final Object obj) {
    // Besides base equality, both nodes must have equal parents, compared null-safely.
    return obj instanceof GuiDataset &&
           super.equals(obj) &&
           NullSafe.equal(this.getParent(), ((GuiDataset)obj).getParent());
  }
}
