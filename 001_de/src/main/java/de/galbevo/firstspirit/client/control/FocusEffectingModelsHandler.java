/*
 * Turns editor tab and sub-tab selections, and preview events from the server, into focus request
 * events handed to the registered action processor. getModelTypes builds a dispatcher whose
 * receivers store the user settings, connection, current project, selected tab and view selection
 * in fields. onModelChange only forwards to that dispatcher, so getModelTypes must run before any
 * model change arrives. Settings and project changes recompute the flags and rebuild the server
 * preview listener, which needs both a connection and a project. Editor selections go through
 * handleCurrentTabSelection and server previews through the listener, and both end in
 * notifyEditorFocusChange.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.RegistrationListener;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.CommandBindings;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.tabbing.ElementTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.GuiStoreElements;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiContent;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiContentUtil;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.PreviewEvent;
import de.galbevo.firstspirit.server.event.PreviewEventFilter;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LanguageIdentifier;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * This class notifies the client gui by previewing via FocusEvent. According to the change to view selected.
 */
public class FocusEffectingModelsHandler implements ModelChangeListener, RegistrationListener {


	/**
	 * Not a logger object but the class passed to Logging.logWarning.
	 */
	protected final static Class<FocusEffectingModelsHandler>
		LOGGER = FocusEffectingModelsHandler.class;

	/**
	 * Set by registered, and cleared by unregistered only when the same processor is passed; while
	 * it is null, processAction drops events with a warning.
	 */
	private ActionProcessor _processor;
	private ModelChangeDispatcher _modelChangeDispatcher;

	/**
	 * updateFollowBrowserListener casts this to ServerConnection to reach the event manager and
	 * the session id.
	 */
	private Connection _connection;
	private Project _project;

	/**
	 * These four flags are recomputed together in updateInlinePreviewFlags and are all false while
	 * no settings model is known.
	 */
	private boolean _followExternBrowser; // from user settings model
	private boolean _followInlineBrowser; // from user settings model
	/**
	 * When true, notifyEditorFocusChange puts the sub tab key into the request.
	 */
	private boolean _followNavigation; // from user settings model
	private boolean _inlinePreview; // from user settings model
	/**
	 * Listener currently added to the server event manager; it is removed before any replacement
	 * is added, so at most one is registered at a time.
	 */
	private EventListener<PreviewEvent> _followBrowserListener;
	/**
	 * Last preview event that produced a focus request; an equal event arriving later is ignored.
	 */
	private PreviewEvent _lastPreviewEvent;
	private TabContext _selectedTab;
	/**
	 * Sub tab identifier last forwarded; handleTabSelection compares it with the view selection
	 * model so that a sub tab is sent only when it changed.
	 */
	private View.Identifier _lastSubTabKey;

	private UserSettingsModel _userSettingsModel;
	private EditorialSubTabHandler.ViewSelectionModel _viewSelectionModel;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registered(final ActionProcessor processor) {
		_processor = processor;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unregistered(final ActionProcessor processor) {
		// A processor other than the held one leaves the field untouched.
		if (processor.equals(_processor)) {
			_processor = null;
		}
	}

	/**
	 * Forwards the given {@link ActionEvent}s to the registered {@link ActionProcessor} of this handler.
	 *
	 * @param event the action event
	 */
	private void processAction(final ActionEvent event) {
		if (_processor == null) {
			Logging.logWarning("Could not fire event: no ActionProcessor set!", LOGGER);
		}
		else {
			_processor.process(event);
		}
	}

	@Override
	public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
		// _modelChangeDispatcher is created only in getModelTypes; a model change delivered before
		// that call throws NullPointerException.
		_modelChangeDispatcher.onModelChange(process, event);
	}

	@Override
	public Collection<ModelType> getModelTypes() {
		// Each call creates a new dispatcher and enrols new receivers, replacing the previous
		// ones.
		_modelChangeDispatcher = new ModelChangeDispatcher();

		// looking for user settings, wanna know whether the inline preview should be turned on or off
		UserSettingsHandler.enrolForDispatchModel(_modelChangeDispatcher,
				new ModelChangeReceiver<UserSettingsModel>() {

					@Override
					public void onModelChange(final ActionProcess process, final UserSettingsModel model) {
						_userSettingsModel = model;
						// A null settings model is stored, but the flags and the listener keep
						// their previous state because both updates are skipped.
						if (_userSettingsModel != null) {
							updateInlinePreviewFlags();
							// Forcing makes the listener be removed and re-added according to the
							// new flags.
							updateFollowBrowserListener(true);
						}
					}
				});

		// connection handler gives a change after connection is established
		ConnectionHandler.enrolForDispatch(_modelChangeDispatcher,
				new ModelChangeReceiver<Connection>() {
					@Override
					public void onModelChange(final ActionProcess process, final Connection model) {
						_connection = model;
					}
				});

		// project handler gives a change after project selection connection is made
		ProjectHandler.enrolForDispatch(_modelChangeDispatcher,
				new ModelChangeReceiver<ProjectHandler.Model>() {
					@Override
					public void onModelChange(final ActionProcess process, final ProjectHandler.Model model) {
						if (model != null) {
							// Compared before assigning, so flags and listener are rebuilt only on
							// a real project switch, not when the same project is sent again.
							boolean changed = !Objects.equal(_project, model.getCurrentProject());
							_project = model.getCurrentProject();
							if (changed) {
								updateInlinePreviewFlags();
								updateFollowBrowserListener(true);
							}
						}
					}
				});

		// editorial tabs handler tells what tabs are currently visible
		EditorialTabsHandler.enrolForDispatch(_modelChangeDispatcher,
				new ModelChangeReceiver<EditorialTabsHandler.EditorialTabsModel>() {

					@Override
					public void onModelChange(final ActionProcess process, final EditorialTabsHandler.EditorialTabsModel model) {
						handleTabSelection(model);
					}
				});

		// editorial sub tabs handler tells what subtab is currently selected
		EditorialSubTabHandler.enrolForDispatch(_modelChangeDispatcher,
				new ModelChangeReceiver<EditorialSubTabHandler.ViewSelectionModel>() {

					@Override
					public void onModelChange(final ActionProcess process, final EditorialSubTabHandler.ViewSelectionModel model) {
						handleSubTabSelection(model);
					}
				});

		return _modelChangeDispatcher.getModelTypes();
	}

	/**
	 * The project-dependent settings are read for the current _project, which can still be null
	 * before a project is chosen.
	 */
	private void updateInlinePreviewFlags() {
		_followExternBrowser = _userSettingsModel != null && _userSettingsModel.followExternBrowser();
		_inlinePreview = _userSettingsModel != null && _userSettingsModel.isInlineContentsPreviewActive(_project);
		_followInlineBrowser = _userSettingsModel != null && _userSettingsModel.clientFollowsInlinePreview(_project);
		_followNavigation = _userSettingsModel != null && _userSettingsModel.inlinePreviewFollowsClient(_project);
	}

	protected void handleSubTabSelection(final EditorialSubTabHandler.ViewSelectionModel model) {
		_viewSelectionModel = model;
		// A null model or identifier still triggers a request, just with no sub tab key; a
		// LanguageIdentifier also adds its language as an attachment.
		_lastSubTabKey = model != null ? model.getRecentIdentifier() : null;
		Map<String, Object> attributes = new HashMap<String, Object>();
		attachLanguage(attributes);
		handleCurrentTabSelection(attributes, _lastSubTabKey);
	}

	private void attachLanguage(final Map<String, Object> attributes) {
		if (_lastSubTabKey instanceof LanguageIdentifier) {
			attributes.put(EditorIdentifier.Attachments.LANGUAGE.getName(), ((LanguageIdentifier) _lastSubTabKey).getLanguage());
		}
	}


	private void handleTabSelection(final EditorialTabsHandler.EditorialTabsModel model) {
		_selectedTab = model.getSelectedTab();
		// While a deep select is pending nothing is sent, though the selected tab is already
		// stored above.
		if (!model.hasPendingDeepSelect()) {
			View.Identifier tabKey = null;
			Map<String, Object> attributes = null;
			View.Identifier currentSubTab = _viewSelectionModel != null ? _viewSelectionModel.getRecentIdentifier() : null;
			// For example, switching tabs while the sub tab stays the same sends a null key and
			// null attributes, so only the element itself is focused.
			if (!Objects.equal(_lastSubTabKey, currentSubTab)) { // sub tab changed since last tab selection
				_lastSubTabKey = currentSubTab;
				tabKey = currentSubTab;
				attributes = new HashMap<String, Object>();
				attachLanguage(attributes);
			}
			handleCurrentTabSelection(attributes, tabKey);
		}
	}

	private void handleCurrentTabSelection(final Map<String, Object> attributes, final View.Identifier subTabKey) {
		// Only tabs whose configuration is an ElementTabConfiguration produce a request; passing
		// -1 makes notifyEditorFocusChange work out the entity id itself.
		if (_selectedTab != null) {
			TabConfiguration tabConfiguration = _selectedTab.getConfig();
			if (tabConfiguration instanceof ElementTabConfiguration) {
				GuiStoreElement guiStoreElement = ((ElementTabConfiguration) tabConfiguration).getGuiStoreElement();
				notifyEditorFocusChange(guiStoreElement, FocusEvents.Source.EDITOR, attributes, -1L, subTabKey);
			}
		}
	}

	/**
	 * The identifier is built from the element id and store type, the release-store flag, the user
	 * service revision when the store has one, each extra attribute, and the entity id. It is then
	 * wrapped in a focus request with the full-qualified and single-sign-on preview modes and the
	 * browser bindings.
	 */
	private void notifyEditorFocusChange(final GuiStoreElement guiStoreElement, final FocusEvents.Source source, final Map<String, Object> attributes, long entityId, final View.Identifier subTabKey) {
		EditorIdentifier.Builder idBuilder = EditorIdentifier.on(guiStoreElement.getId(), guiStoreElement.getStoreType());
		EditorIdentifier.Attachments.RELEASE.attach(idBuilder, GuiStoreElements.isElementFromReleaseStore(guiStoreElement));
		Store store = guiStoreElement.getStore();
		Revision temporalRevision = store != null ? store.getUserService().getRevision() : null;
		if (temporalRevision != null) EditorIdentifier.Attachments.REVISION.attach(idBuilder, temporalRevision.getId());
		if (attributes != null)
			for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
				idBuilder.attach(attribute.getKey(), attribute.getValue());
			}
		// For example, an external preview with entity id 42 keeps 42, while an editor selection
		// passes -1 and takes the id from GuiContentUtil; a negative result attaches no entity.
		if (entityId == -1L) {
			entityId = GuiContentUtil.determineEntityId(guiStoreElement);
		}
		if (entityId > -1L) {
			idBuilder.entity(entityId);
		}
		FocusEvents.RequestBuilder request = FocusEvents.requestOn(idBuilder.build(), source).focus(true).
				modes(EnumSet.of(FocusEvents.PreviewMode.FULL_QUALIFIED, FocusEvents.PreviewMode.SINGLE_SIGN_ON)).
				bindings(CommandBindings.browser().create());
		// External requests get EDITOR_ONLY, and editor requests get PREVIEW_ONLY and
		// TREAT_INTERNAL. GuiContent always adds PREVIEW_ONLY, so an external request for content
		// carries both EDITOR_ONLY and PREVIEW_ONLY.
		EnumSet<FocusEvents.Qualifier> qualifiers = EnumSet.noneOf(FocusEvents.Qualifier.class);
		if (FocusEvents.Source.EXTERNAL.equals(source)) {
			qualifiers.add(FocusEvents.Qualifier.EDITOR_ONLY);
		}
		else {
			qualifiers.add(FocusEvents.Qualifier.PREVIEW_ONLY);
			qualifiers.add(FocusEvents.Qualifier.TREAT_INTERNAL);
		}
		if (guiStoreElement instanceof GuiContent) {
			qualifiers.add(FocusEvents.Qualifier.PREVIEW_ONLY);
		}
		request.qualifiers(qualifiers);
		// The sub tab is added only when the settings say the inline preview follows the client.
		if (_followNavigation && subTabKey != null) {
			request.tab(subTabKey);
		}
		processAction(request.toEvent());

	}

	private void updateFollowBrowserListener(final boolean force) {
		// With force false, an existing listener is kept as is; the callers shown always pass
		// true.
		if (!force && _followBrowserListener != null) {
			return; // don't need to update
		}
		// Until a connection and a project are known, and the connection is up, the method returns
		// without touching the listener.
		if (_connection == null || _project == null) {
			return;
		}
		final ServerConnection serverCon = (ServerConnection) _connection;
		if (!_connection.isConnected()) {
			return;
		}
		EventManager eventManager = serverCon.getManager(EventManager.class);
		if (_followBrowserListener != null) {
			eventManager.removeEventListener(_followBrowserListener);
		}
		// When following the external browser is off, the old listener has already been removed
		// and no new one is added.
		if (_followExternBrowser) {
			_followBrowserListener = new EventListener<PreviewEvent>() {

				@Override
				public void onEvent(final PreviewEvent event) {
					// Duplicates are detected with equals against the last event that led to a
					// request.
					if (_lastPreviewEvent != null && _lastPreviewEvent.equals(event)) {
						Logging.logWarning("ignoring duplicate preview event '" + event + '\'', LOGGER);
						return;
					}
					// The element is looked up in the store and by the id that the event carries;
					// if it or its GUI element is missing, no request is sent and
					// _lastPreviewEvent is left unchanged.
					IDProvider previewElement = _project.getUserService().getStore(event.getPreviewStore(), false).getStoreElement(event.getPreviewId());
					if (previewElement != null) {
						GuiStoreElement guiStoreElement = LookUp.getNotNull(GuiHost.class).getGuiStoreElement(previewElement);
						if (guiStoreElement != null) {
							Map<String, Object> attributes = new HashMap<String, Object>();
							Language language = _project.getLanguage(event.getLanguageAbbreviation());
							// The marker attribute and the language resolved from the event's
							// abbreviation become identifier attachments; the request uses source
							// EXTERNAL, the event's entity id and no sub tab.
							attributes.put("PreviewEvent", Boolean.TRUE);
							attributes.put(EditorIdentifier.Attachments.LANGUAGE.getName(), language);
							notifyEditorFocusChange(guiStoreElement, FocusEvents.Source.EXTERNAL, attributes, event.getEntityId(), null);
							_lastPreviewEvent = event;
						}
					}
				}
			};
			// The listener is registered together with a PreviewEventFilter built from this
			// connection's session id.
			long sessionId = ((ServerConnection) _connection).getSessionId();
			eventManager.addEventListener(new PreviewEventFilter(sessionId), _followBrowserListener);
		}
	}
}
