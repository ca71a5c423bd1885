/*
 * Tracks which editor element holds the client's focus and publishes it as a "focus" model. An
 * accepted focus request clears the signer and qualifier sets, stores the new focus and its
 * options, and builds a fresh ModelFacade snapshot. Focus responses from the editor or preview
 * then add their source as a signer and rebuild the snapshot. User settings and project model
 * changes set the inline preview flags, which decide whether a new focus is marked editor-only or
 * preview-only. getHandleTypes and getModelTypes create the dispatchers that getHandle and
 * onModelChange delegate to, so they must run first.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandleDispatcher;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ActionReceiver;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelOwner;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.RegistrationListener;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.DatasetProvider;
import de.galbevo.firstspirit.client.CommandBindings;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.FocusUtil;
import de.galbevo.firstspirit.client.control.ProjectHandler;
import de.galbevo.firstspirit.client.control.UserSettingsHandler;
import de.galbevo.firstspirit.client.control.UserSettingsModel;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents.Qualifier;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents.Request;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents.Response;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents.Source;
import de.galbevo.firstspirit.store.access.VirtualStoreElement;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;

import java.util.Collection;
import java.util.EnumSet;

public class FocusCoordinator implements ModelOwner, ModelChangeListener, ActionHandler, RegistrationListener {
  private static final Class<FocusCoordinator> LOGGER = FocusCoordinator.class;
  private ActionProcessor _actionProcessor;

  @Override
  public void registered(ActionProcessor actionProcessor) {
    _actionProcessor = actionProcessor;
    // Starts every registration with empty signer and qualifier sets; the last built model is
    // kept.
    resetFlags();
  }

  @Override
  public void unregistered(ActionProcessor actionProcessor) {
    // Only the stored processor clears the reference, so unregistering from a different processor
    // leaves it in place.
    if(actionProcessor.equals(_actionProcessor)) {
      _actionProcessor = null;
    }
  }

  /**
   * Read-only view of the focus state, handed to listeners registered through enrolForDispatch.
   */
  public static interface Model {
    ModelType TYPE = new ModelType("focus");

    EditorIdentifier getFocus();

    /**
     * Indicator if editor have to find the corresponding element if there is no open editor on this element
     */
    boolean demandsElement();

    /**
     * Indicator if editor have to relock the current revision after opening element
     */
    boolean shouldRetainRevision();

    /**
     * Indicator if editor has to lock the element
     */
    boolean requestsLock();

    /**
     * Whether the focus event carries the given flag.
     */
    boolean contains(FocusEvents.Qualifier flag);

    boolean isSignedBy(FocusEvents.Source source);


    /**
     * Get the information whether the focus view can be focused
     * @return false only if the focus view must not be focused
     */
        boolean isFocusable();

    /**
     * Returns the preview modes.
     */
    EnumSet<FocusEvents.PreviewMode> getPreviewModes();

    /**
     * Returns bindings which bind applications to the preview frame.
     */
    CommandBindings getBindings();

    EnumSet<FocusEvents.PreviewMode> getModes();

    EnumSet<FocusEvents.Qualifier> getQualifiers();

    Object getTabKey();

    boolean isNewTab();

    boolean isWaitingForResponse();
  }

  public static void enrolForDispatch(ModelChangeDispatcher dispatcher, final ModelChangeReceiver<Model> receiver) {
    ModelChangeDispatcher.ModelUnit unit = new ModelChangeDispatcher.ModelUnit() {
      @Override
      public void onModelChange(ActionProcess process, ModelChangeEvent modelChangeEvent) {
        // Compares by reference, so only events carrying this TYPE constant reach the receiver and
        // the cast below cannot fail for them.
        if(modelChangeEvent.getType() == Model.TYPE) {
          Model model = (Model) modelChangeEvent.getModel();
          receiver.onModelChange(process, model);
        }
      }
    };

    dispatcher.register(Model.TYPE, unit);
  }

  @Override
  public Model getModel() {
    // Stays null until the first accepted request or valid response builds a ModelFacade.
    return _model;
  }

  @Override
  public ModelType getModelType() {
    return Model.TYPE;
  }

  /**
   * Copies most coordinator fields when constructed. isSignedBy, isFocusable and
   * isWaitingForResponse read the coordinator's live fields, so an older facade reflects later
   * signatures and resets.
   */
  private class ModelFacade implements Model {
    private EditorIdentifier focus;
    private EnumSet<FocusEvents.Qualifier> qualifiers;
    private EnumSet<FocusEvents.PreviewMode> modes;
    private CommandBindings bindings;
    private Object tabKey;
    private boolean demandElement;
    private boolean requestsLock;
    private boolean newTab;
    private boolean shouldRetainRevision;

    ModelFacade() {
      focus = _focus;
      // _qualifiers is never null, so copyOf is safe here; the copy keeps the snapshot unchanged
      // when the live set is later edited or replaced.
      qualifiers = EnumSet.copyOf(_qualifiers);
      // EnumSet.copyOf throws on null, so a request without preview modes yields null modes
      // instead of an empty set.
      modes = _previewModes == null ? null : EnumSet.copyOf(_previewModes);
      bindings = _previewBindings == null ? null : _previewBindings;
      tabKey = _tabKey;
      newTab = _newTab;
      demandElement = _demandElement;
      requestsLock = _requestLock;
      shouldRetainRevision = _shouldRetainRevision;
    }

    @Override
    public EditorIdentifier getFocus() {
      return focus;
    }

    @Override
    public boolean demandsElement() {
      return demandElement;
    }

    @Override
    public boolean shouldRetainRevision() {
      return shouldRetainRevision;
    }

    @Override
    public boolean requestsLock() {
      return requestsLock;
    }

    @Override
    public boolean contains(FocusEvents.Qualifier flag) {
      return qualifiers != null && qualifiers.contains(flag);
    }

    @Override
    public boolean isSignedBy(FocusEvents.Source source) {
      return hasSigned(source);
    }

    @Override
    public boolean isFocusable() {
      return _focusable;
    }

    @Override
    public EnumSet<FocusEvents.PreviewMode> getPreviewModes() {
      return modes;
    }

    @Override
    public CommandBindings getBindings() {
      return bindings;
    }

    @Override
    public EnumSet<FocusEvents.PreviewMode> getModes() {
      return modes;
    }

    @Override
    public EnumSet<FocusEvents.Qualifier> getQualifiers() {
      return qualifiers;
    }

    @Override
    public Object getTabKey() {
      return tabKey;
    }

    @Override
    public boolean isNewTab() {
      return newTab;
    }

    @Override
    public boolean isWaitingForResponse() {
      // Worked case with inline preview on: an editor request leaves signers {EDITOR} with no
      // EDITOR_ONLY, so the first clause is true and the result is true; once the preview
      // responds, signers {EDITOR, PREVIEW} make both clauses false. With EDITOR_ONLY set and
      // EDITOR signed, both clauses are false right away.
      EnumSet<FocusEvents.Source> signers = _signers;
      EnumSet<FocusEvents.Qualifier> qualifiers = _qualifiers;

      assert signers != null;
      assert qualifiers != null;

      // reads the coordinator's current state, not the snapshot taken on creation
      return _inlinePreview
          && (!signers.contains(FocusEvents.Source.PREVIEW) && !qualifiers.contains(FocusEvents.Qualifier.EDITOR_ONLY)
          || !qualifiers.contains(FocusEvents.Qualifier.PREVIEW_ONLY) && !signers.contains(FocusEvents.Source.EDITOR));
    }
  }

  /**
   * These three flags are recomputed from the user settings and current project by
   * updateInlinePreviewFlags.
   */
  protected boolean _followInlineBrowser;
  protected boolean _followNavigation;
  protected boolean _inlinePreview;

  protected Connection _connection;
  protected Project _project;
  private UserSettingsModel _userSettingsModel;
  private Model _model;
  private EditorIdentifier _focus;
  /**
   * Replaced rather than cleared by resetFlags, so a facade built earlier then sees the new empty
   * set.
   */
  private EnumSet<FocusEvents.Source> _signers = EnumSet.noneOf(FocusEvents.Source.class);
  private EnumSet<FocusEvents.Qualifier> _qualifiers = EnumSet.noneOf(FocusEvents.Qualifier.class);
  private boolean _focusable;
  private EnumSet<FocusEvents.PreviewMode> _previewModes;
  private CommandBindings _previewBindings;
  private boolean _shouldRetainRevision;
  private boolean _demandElement;
  private Object _tabKey;
  private boolean _newTab;
  private boolean _requestLock;
  /**
   * Set by the follow-resistance action; while true, a focus that did not come from the preview
   * gets EDITOR_ONLY even if the inline preview follows navigation.
   */
  private boolean _followResistance;

  private ActionHandleDispatcher _actionHandler;
  private ModelChangeDispatcher _modelChangeDispatcher;

  private boolean hasSigned(FocusEvents.Source source) {
    return _signers.contains(source);
  }

  @Override
  public Handle<?> getHandle(ActionProcess actionProcess, ActionEvent actionEvent) {
    // Needs getHandleTypes to have run first, since that creates _actionHandler.
    return _actionHandler.getHandle(actionProcess, actionEvent);
  }

  @Override
  public Collection<ActionEventType> getHandleTypes() {
    // Each call builds a new dispatcher, so only the three receivers registered below are active
    // afterwards.
    _actionHandler = new ActionHandleDispatcher();

    FocusEvents.enrolForRequest(_actionHandler, new ActionReceiver<Handle<?>, Request>() {
      @Override
      public Handle<?> onAction(ActionProcess process, Request request) {
        return handleFocusRequest(process, request);
      }
    });

    FocusEvents.enrolForResponse(_actionHandler, new ActionReceiver<Handle<?>, Response>() {
      @Override
      public Handle<?> onAction(ActionProcess process, Response response) {
        return handleFocusResponse(process, response);
      }
    });

    FocusEvents.enrolForFollowResistance(_actionHandler, new ActionReceiver<Handle<?>, Boolean>() {
      @Override
      public Handle<?> onAction(ActionProcess process, Boolean enable) {
        // A null payload counts as disabling resistance.
        return handleFollowResistance(enable != null && enable);
      }
    });

    return _actionHandler.getHandleTypes();
  }

  protected Handle<?> handleFollowResistance(boolean followResistance) {
    _followResistance = followResistance;
    return Handle.done();
  }

  /**
   * Accepts a response only when it targets the current focus and its source has not signed yet,
   * so duplicate responses from one source are ignored. An accepted response adds the signer,
   * narrows focusability, rebuilds the model and reports the change.
   */
  protected Handle<?> handleFocusResponse(ActionProcess process, Response response) {
    EditorIdentifier editorId = response.getEditorId();
    boolean sameFocus = sameFocus(_focus, editorId);
    EnumSet<FocusEvents.Source> signers = _signers;
    assert signers != null;
    boolean hasSigned = signers.contains(response.getSource());

    if(sameFocus && !hasSigned) {
      if(Logging.isTraceEnabled(LOGGER)) {
        Logging.logTrace("received valid response " + response.toDebugString(), LOGGER);
      }

      signers.add(response.getSource());
      // Focusability can only drop: an accepted request sets it true, an editor response with
      // false makes it false, and a later preview response with true leaves it false.
      _focusable = _focusable && response.isFocusable();
      _model = new ModelFacade();
      process.markChanged(this);
    } else if(Logging.isTraceEnabled(LOGGER)) {
      String state = "(" + (sameFocus ? "same | " : " | ") + (hasSigned ? "signed" : "") + ")";
      Logging.logTrace("ignored response " + state + " " + response.toDebugString(), LOGGER);
    }

    return Handle.done();
  }

  /**
   * Returns false if either side is null and true for equal identifiers. Otherwise identifiers
   * with the same editor name still match when the current one resolves to a VirtualStoreElement
   * equal to the node the other resolves to.
   */
  private boolean sameFocus(EditorIdentifier current, EditorIdentifier coming) {
    if(current == null || coming == null) {
      return false;
    }

    if(current.equals(coming)) {
      return true;
    }

    // if both are pointing to the same store element:
    if(Objects.equal(current.getEditorName(), coming.getEditorName())) {
      GuiHost guiHost = LookUp.getNotNull(GuiHost.class);
      UserService userService = guiHost.getUserService();
      IDProvider currentNode = FocusUtil.retrieveNode(userService, current);
      // Only virtual store elements are compared by resolved node; any other pair of unequal
      // identifiers counts as a different focus.
      if(currentNode instanceof VirtualStoreElement) {
        IDProvider comingNode = FocusUtil.retrieveNode(userService, coming);
        if(currentNode.equals(comingNode)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Requests with TRIGGER_PREVIEW or REFRESH_PREVIEW skip every discard check. A discardable
   * request for a different element is dropped while the current focus awaits a signature, when it
   * is a plain focus loss that demands no element, or when it has no store type.
   */
  private Handle<?> handleFocusRequest(ActionProcess process, Request request) {
    Source source = request.getSource();
    EditorIdentifier editorId = request.getEditorId();

    boolean triggerPreview = request.getQualifiers().contains(Qualifier.TRIGGER_PREVIEW);
    boolean refreshPreview = request.getQualifiers().contains(Qualifier.REFRESH_PREVIEW);

    final EditorIdentifier focus = _focus;

    if(!refreshPreview && !triggerPreview) {
      if(focus != null && focus.equals(editorId)) {
        if(!request.hasGainedFocus()) {
          // A focus loss on the element that is already focused clears the focus, since a null id
          // leads to _focus being set to null below.
          editorId = null;
        }
      } else if(!request.mustNotBeDiscarded()) {
        if(focus != null) {
          // A non-null focus is only set by an accepted request, which also builds the model, so
          // the model exists here.
          Model model = getModel();
          assert model != null;

          if(model.isWaitingForResponse()) {
            if(Logging.isTraceEnabled(LOGGER)) {
              // Names the source that has not signed, assuming exactly one is missing, for the
              // trace message only.
              Source notSigned = _signers.contains(Source.PREVIEW) ? Source.EDITOR : Source.PREVIEW;
              Logging.logTrace("discarding request " + request.toDebugString(), LOGGER);
              Logging.logTrace("awaiting signature (" + notSigned + ")" + focus.toDebugString(), LOGGER);
            }
            return Handle.done();
          }
        }

        if(!request.hasGainedFocus() && !request.demandsElement()) {
          if(Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("discarding focus loss on " + request.toDebugString(), LOGGER);
          }
          return Handle.done();
        }

        if(editorId != null && editorId.getStoreType() == null) {
          if(Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("discarding non store focus on " + request.toDebugString(), LOGGER);
          }
          return Handle.done();
        }
      }
    }

    if(Logging.isTraceEnabled(LOGGER)) {
      Logging.logTrace("accepting new focus " + request.toDebugString(), LOGGER);
    }

    // New sets replace the old ones before the new focus is signed, so nothing carries over from
    // the previous focus.
    resetFlags();

    EnumSet<FocusEvents.Source> signers = _signers;
    EnumSet<FocusEvents.Qualifier> qualifiers = _qualifiers;

    if(editorId == null) {
      _focus = null;
    } else {
      EditorIdentifier.Builder idBuilder = EditorIdentifier.basedUpon(editorId);
      if(idBuilder.hasEntity()) {
        // Entity-based ids are completed with schema and entity type before the focus is built.
        checkForSchemaAndEntityType(idBuilder);
      }

      _focus = idBuilder.build();
      _demandElement = request.demandsElement();
      _requestLock = request.requestsLock();

      _focusable = true;
      _previewModes = request.getModes();
      _previewBindings = request.getBindings();
      _tabKey = request.getTabKey();
      _newTab = request.isNewTab();
      _shouldRetainRevision = request.shouldRetainRevision();

      qualifiers.addAll(request.getQualifiers());

      // An external source signs for both editor and preview, so no response is awaited for its
      // focus.
      if(Source.EXTERNAL.equals(source)) {
        signers.add(Source.EDITOR);
        signers.add(Source.PREVIEW);
      } else {
        signers.add(source);
      }

      // Preview focus gets PREVIEW_ONLY unless the client follows the inline browser or
      // MUST_FOLLOW is set. Other sources get EDITOR_ONLY only with inline preview on and
      // navigation not followed or resistance active; for example inline preview on, following
      // navigation and no resistance yields no EDITOR_ONLY.
      if(Source.PREVIEW.equals(source)) {
        if(!_followInlineBrowser && !qualifiers.contains(Qualifier.MUST_FOLLOW)) {
          qualifiers.add(Qualifier.PREVIEW_ONLY);
        }
      } else {
        if(_inlinePreview && (!_followNavigation || _followResistance)
            && !qualifiers.contains(Qualifier.MUST_FOLLOW)) {
          qualifiers.add(Qualifier.EDITOR_ONLY);
        }
      }

      // SHOW_EXTERNAL counts as a preview signature, so the preview's response is not awaited.
      if(qualifiers.contains(Qualifier.SHOW_EXTERNAL)) {
        signers.add(Source.PREVIEW);
      }
    }

    _model = new ModelFacade();
    // Removed after the snapshot is built, so listeners see these one-shot qualifiers for this
    // change only, while the live set used by isWaitingForResponse and later requests drops them.
    qualifiers.remove(Qualifier.TRIGGER_PREVIEW);
    qualifiers.remove(Qualifier.REFRESH_PREVIEW);
    qualifiers.remove(Qualifier.SHOW_EXTERNAL);

    process.markChanged(this);

    return Handle.done();
  }

  /**
   * Acts only when schema or entity type is missing and a store type is known. The store element
   * is resolved in the release or current store given by the RELEASE attachment. A dataset
   * provider supplies schema uid and entity type name; without one the entity is set to -1L.
   */
  private void checkForSchemaAndEntityType(EditorIdentifier.Builder idBuilder) {
    if(!idBuilder.hasSchema() || !idBuilder.hasEntityType()) {
      GuiHost guiHost = LookUp.getNotNull(GuiHost.class);

      boolean isRelease = EditorIdentifier.Attachments.RELEASE.get(idBuilder);
      UserService userService = guiHost.getUserService();

      Store.Type storeType = idBuilder.getStoreType();
      if(storeType != null) {
        Store store = userService.getStore(storeType, isRelease);
        IDProvider idProvider = store.getStoreElement(idBuilder.getElementId());
        DatasetProvider datasetProvider = ContentUtil.determineDatasetProvider(userService, idProvider, null, isRelease);
        if(datasetProvider == null) {
          idBuilder.entity(-1L);
        } else {
          idBuilder.schema(datasetProvider.getSchema().getUid())
              .entityType(datasetProvider.getEntityType().getName());
        }
      }
    }
  }

  /**
   * Assigns new empty sets instead of clearing, so facades and callers holding the old sets keep
   * their contents.
   */
  private void resetFlags() {
    _qualifiers = EnumSet.noneOf(Qualifier.class);
    _signers = EnumSet.noneOf(Source.class);
  }

  @Override
  public Collection<ModelType> getModelTypes() {
    // Rebuilt on each call, like the action dispatcher, replacing earlier registrations.
    _modelChangeDispatcher = new ModelChangeDispatcher();

    UserSettingsHandler.enrolForDispatchModel(_modelChangeDispatcher, new ModelChangeReceiver<UserSettingsModel>() {
      @Override
      public void onModelChange(ActionProcess process, UserSettingsModel model) {
        _userSettingsModel = model;
        // A null settings model leaves the preview flags at their previous values until the next
        // update.
        if (_userSettingsModel != null) {
          updateInlinePreviewFlags();
        }
      }
    });

    ProjectHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<ProjectHandler.Model>() {
      @Override
      public void onModelChange(ActionProcess process, ProjectHandler.Model model) {
        if (model != null) {
          _project = model.getCurrentProject();
          updateInlinePreviewFlags();
        }
      }
    });

    return _modelChangeDispatcher.getModelTypes();
  }

  private void updateInlinePreviewFlags() {
    // Each flag is false without a settings model; otherwise it is read for the current project,
    // which is null until a project model arrives.
    _inlinePreview = _userSettingsModel != null && _userSettingsModel.isInlineContentsPreviewActive(_project);
    _followInlineBrowser = _userSettingsModel != null && _userSettingsModel.clientFollowsInlinePreview(_project);
    _followNavigation = _userSettingsModel != null && _userSettingsModel.inlinePreviewFollowsClient(_project);
  }

  @Override
  public void onModelChange(ActionProcess process, ModelChangeEvent modelChangeEvent) {
    // Needs getModelTypes to have run first, since that creates _modelChangeDispatcher.
    _modelChangeDispatcher.onModelChange(process, modelChangeEvent);
  }
}
