/*
 * Turns requests to display a media element into a chain of action events and carries them out. A
 * show request becomes either an inline application tab holding one sub-tab per language or an
 * external view. For a picture, the external view is a resolution preview dialog; any other media
 * is copied to a temporary file and opened by the operating system. Model-change callbacks keep
 * the current project, user settings and editorial tab model in fields, and they create the tab
 * applications lazily through init once inline preview is active. Open media tabs live in _tabs,
 * and the two follow flags keep the tree selection and the media tabs selected together.
 */
package de.galbevo.firstspirit.client.gui.media;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionGrantor;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.common.base.control.Grant;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.HandleResult;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.Nothing;
import de.galbevo.common.base.control.selection.Selection;
import de.galbevo.common.base.control.selection.SelectionModel;
import de.galbevo.common.base.control.selection.SelectionStore;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.ConcurrentLinkedList;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.OSAgent;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.ClientViewHandler;
import de.galbevo.firstspirit.client.control.ConnectionHandler;
import de.galbevo.firstspirit.client.control.EditorialTabsHandler;
import de.galbevo.firstspirit.client.control.ProjectHandler;
import de.galbevo.firstspirit.client.control.SelectionHandler;
import de.galbevo.firstspirit.client.control.StoreElementEvents;
import de.galbevo.firstspirit.client.control.UserSettingsHandler;
import de.galbevo.firstspirit.client.control.UserSettingsModel;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.applications.ApplicationService;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTab;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabAppearance;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabConfiguration;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabsHandler;
import de.galbevo.firstspirit.client.gui.applications.MultiApplication;
import de.galbevo.firstspirit.client.gui.applications.MultiApplicationConfiguration;
import de.galbevo.firstspirit.client.gui.applications.StoreElementPreviewTabConfiguration;
import de.galbevo.firstspirit.client.gui.applications.TabListener;
import de.galbevo.firstspirit.client.gui.applications.browser.EngineType;
import de.galbevo.firstspirit.client.gui.picture.PicturePreviewDialog;
import de.galbevo.firstspirit.client.gui.tabbing.ElementTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelReader;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ProgressBarFrame;
import de.galbevo.firstspirit.io.ProgressStream;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class MediaApplicationHandler implements ModelChangeListener, ActionHandler, ActionGrantor {
    /**
     * Holds a class object, not a logger; it is passed to Logging as the category when
     * openExternal logs an IOException.
     */
    private static final Class<MediaApplicationHandler> LOGGER = MediaApplicationHandler.class;
    /**
     * Entry event built by showEvent(); the grant and handle logic turn it into
     * SHOW_APPLICATION_TAB or SHOW_EXTERNAL, depending on the user settings and the
     * onlyApplicationTab flag.
     */
    private static final ActionEventType SHOW = new ActionEventType("mediaApplication_Show");
    private static final ActionEventType SHOW_APPLICATION_TAB = new ActionEventType("mediaApplication_ShowApplicationTab");
    /**
     * Has no public factory; it is reached only when a SHOW_EXTERNAL event for a picture is
     * re-created with this type.
     */
    private static final ActionEventType SHOW_RESOLUTION = new ActionEventType("mediaApplication_ShowResolution");
    private static final ActionEventType SHOW_EXTERNAL = new ActionEventType("mediaApplication_ShowExternal");


    /**
     * Carries an IDProvider as its data and brings that element's editorial tab to the front,
     * opening one if none exists.
     */
    private static final ActionEventType SYNC_WORKSPACE = new ActionEventType("mediaApplication_SyncWorkspace");
    private static final ActionEventType RELOAD = new ActionEventType("mediaApplication_Reload");
    /**
     * Byte count compared against the media size in openExternal; only downloads larger than 16384
     * bytes (16 KiB) get a progress frame.
     */
    private static final int PROGRESS_BAR_TRESHOLD = 16384;
    /**
     * Combined with the media id into the application tab identifier, so media 42 gives
     * "MEDIA_INLINE_PREVIEW [42]".
     */
    public static final String MEDIA_INLINE_PREVIEW_TAB_IDENT_PREFIX = "MEDIA_INLINE_PREVIEW";

    /**
     * Both registries stay null until init runs, which happens only once inline preview is active.
     * getTabApplicationRegistry picks the view registry for read-only sub-tabs and the edit
     * registry otherwise.
     */
    private TabApplicationRegistry _viewApplications;
    private TabApplicationRegistry _editApplications;
    private final GuiHost _host;
    private final ActionProcessor _processor;
    /**
     * Media tabs now open. openApplicationTab adds to this list, and the tabClosed listener it
     * installs removes from it. Lookups iterate over a copy, so a close during a scan cannot
     * disturb the loop.
     */
    private final ConcurrentLinkedList<MediaTab> _tabs;
    private Project _project;
    private BrowserTabApplication _browserApp;
    private TextTabApplication _textApp;
    private PictureTabApplication _pictureApp;
    /**
     * Set while the selected application tab is a media tab or a store element preview. A
     * single-element media-store selection in the tree then brings the matching media tab to the
     * front.
     */
    private boolean _followLTR;
    /**
     * Set while the tree holds exactly one selected media-store element. Selecting a media tab
     * then also selects or opens the editorial tab for its source.
     */
    private boolean _followRTL;
    private UserSettingsModel _userSettings;
    private EditorialTabsHandler.EditorialTabsModel _editorialTabsModel;
    /**
     * Guards the lazy creation in init. The apply methods do nothing while it is false, because
     * the applications they configure do not exist yet.
     */
    private boolean _initialized = false;

    public MediaApplicationHandler(final GuiHost host, final ActionProcessor processor) {
        super();
        _host = host;
        _processor = processor;
        // Registering here makes the processor deliver the grant, handle and model-change types
        // listed by the getters below to this instance.
        _processor.register(this);
        _tabs = new ConcurrentLinkedList<MediaTab>();
    }

    /**
     * Creates the three tab applications once and shares each instance between both registries.
     * Only the order of registration differs: the browser comes first for viewing and the text
     * application first for editing.
     */
    private void init() {
        _browserApp = new BrowserTabApplication();
        _textApp = new TextTabApplication();
        _pictureApp = new PictureTabApplication();

        _viewApplications = new TabApplicationRegistry();
        _viewApplications.register(_browserApp);
        _viewApplications.register(_textApp);
        _viewApplications.register(_pictureApp);

        _editApplications = new TabApplicationRegistry();
        _editApplications.register(_textApp);
        _editApplications.register(_browserApp);
        _editApplications.register(_pictureApp);
        _initialized = true;
    }

    /**
     * Returns a builder for the entry event; the caller must set at least media before calling
     * create().
     */
    public static ShowEventBuilder showEvent() {
        return new ShowEventBuilder(SHOW);
    }

    /**
     * Skips the inline tab decision and goes straight to the external path, which still diverts
     * pictures to the resolution dialog unless forceFallbackExternal is set.
     */
    public static ShowEventBuilder showExternalEvent() {
        return new ShowEventBuilder(SHOW_EXTERNAL);
    }

    public static ActionEvent syncWorkspace(final IDProvider source) {
        return new DefaultActionEvent(SYNC_WORKSPACE, source);
    }

    /**
     * A reload rebuilds the sub-tabs of an already open media tab. It has no effect when no tab
     * shows that media.
     */
    public static ActionEvent reload(final Media media) {
        return new ReloadEvent(media);
    }

    public static ActionEvent reload(final Media media, final Resolution resolution) {
        return new ReloadEvent(media, resolution);
    }

    @Override
    public Collection<ActionEventType> getGrantTypes() {
        // Only the three public-facing show types need a grant; SHOW_RESOLUTION, RELOAD and
        // SYNC_WORKSPACE are handled without one.
        return Arrays.asList(SHOW, SHOW_APPLICATION_TAB, SHOW_EXTERNAL);
    }

    @Override
    public Grant<?> getGrant(final ActionProcess process, final ActionEvent event) {
        // Decides the grant by mirroring the routing in getHandle, so a SHOW requires whichever
        // follow-up event the handle will produce. Any event that falls through, including one
        // with null media, is rejected. This reads _userSettings, so a settings model must already
        // have arrived.
        if (event.getType() == SHOW && (event instanceof ShowEvent)) {
            final Media media = ((ShowEvent) event).media;

            if (media != null) {
                if (_userSettings.isInlineMediaPreviewActive(_project)) {
                    return Grant.require(((ShowEvent) event).create(SHOW_APPLICATION_TAB));
                } else if (!((ShowEvent) event).onlyApplicationTab) {
                    return Grant.require(((ShowEvent) event).create(SHOW_EXTERNAL));
                } else {
                    // Inline preview is off and only an application tab was wanted, so nothing
                    // further is needed and the request is granted as is.
                    return Grant.grant();
                }
            }
        } else if (event.getType() == SHOW_APPLICATION_TAB && (event instanceof ShowEvent)) {
            final Media media = ((ShowEvent) event).media;

            if (media != null) {
                // An inline tab can fall back to the external view and may issue a reload, so both
                // follow-up events are required up front.
                return Grant.require(((ShowEvent) event).create(SHOW_EXTERNAL), MediaApplicationHandler.reload(media, ((ShowEvent) event).resolution));
            }
        } else if (event.getType() == SHOW_EXTERNAL && (event instanceof ShowEvent)) {
            final Media media = ((ShowEvent) event).media;

            if (media != null) {
                // The grant is immediate for non-pictures and for forced fallbacks, because these
                // are opened directly from a temporary file. Pictures first need the
                // SHOW_RESOLUTION grant.
                if (!(media.getType() == Media.PICTURE) || ((ShowEvent) event).forceFallbackExternal) {
                    return Grant.grant();
                } else {
                    return Grant.require(((ShowEvent) event).create(SHOW_RESOLUTION));
                }
            }
        }

        return Grant.reject();
    }

    @Override
    public Collection<ActionEventType> getHandleTypes() {
        return Arrays.asList(SHOW, RELOAD, SHOW_EXTERNAL, SHOW_APPLICATION_TAB, SHOW_RESOLUTION, SYNC_WORKSPACE, StoreElementEvents.STORE_ELEMENT_CHANGED);
    }

    @Override
    public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
        // Each branch returns either Handle.done() or an IGNORE handle carrying a retyped copy of
        // the ShowEvent, which continues the chain. ShowEvent.create keeps media, source,
        // language, resolution and flags unchanged from step to step.
        if (event.getType() == SHOW) {
            if ((event instanceof ShowEvent)) {
                final Media media = ((ShowEvent) event).media;

                if (media != null) {
                    if (_userSettings.isInlineMediaPreviewActive(_project)) {
                        return Handle.handle(HandleResult.IGNORE, ((ShowEvent) event).create(SHOW_APPLICATION_TAB));
                    } else if (!((ShowEvent) event).onlyApplicationTab) {
                        return Handle.handle(HandleResult.IGNORE, ((ShowEvent) event).create(SHOW_EXTERNAL));
                    }
                }
            }

            return Handle.done();
        } else if (event.getType() == SHOW_APPLICATION_TAB) {
            if ((event instanceof ShowEvent)) {
                final Media media = ((ShowEvent) event).media;

                if (media != null) {
                    final Language selectedLanguage = ((ShowEvent) event).language;
                    final Resolution resolution = ((ShowEvent) event).resolution;
                    final IDProvider source = ((ShowEvent) event).source;
                    // Looks up an existing tab by media id, so a second show for the same media
                    // reuses the open tab instead of opening another.
                    final MediaTab mediaTab = getMediaTab(media);

                    // open
                    if (mediaTab == null) {
                        final List<MediaSubTabDefinition> tabs = getTabs(media, resolution);

                        // If no sub-tab has a registered application that accepts its extension,
                        // the media falls back to the external view. The exception is
                        // onlyApplicationTab, where the request simply ends.
                        if (isSupported(tabs)) {
                            // support for multi-language files
                            openApplicationTab(media, source, selectedLanguage, tabs);
                        } else if (!((ShowEvent) event).onlyApplicationTab) {
                            return Handle.handle(HandleResult.IGNORE, ((ShowEvent) event).create(SHOW_EXTERNAL));
                        }
                    } else {
                        mediaTab.getApplication().setSelected();

                        // With forceRefresh, an already open tab is selected and then rebuilt by a
                        // separate RELOAD event that carries the requested resolution.
                        if (((ShowEvent) event).forceRefresh) {
                            return Handle.handle(HandleResult.IGNORE, MediaApplicationHandler.reload(media, resolution));
                        }
                    }
                }
            }

            return Handle.done();
        } else if (event.getType() == SHOW_RESOLUTION) {
            if (event instanceof ShowEvent) {
                final Media media = ((ShowEvent) event).media;

                if (media != null) {
                    final Language language = ((ShowEvent) event).language;
                    Resolution resolution = ((ShowEvent) event).resolution;

                    // With no resolution given, the project's original resolution is used, so a
                    // picture dialog always gets a concrete one.
                    if (resolution == null) {
                        resolution = media.getProject().getOriginalResolution();
                    }

                    openResolution(media, language, resolution);
                }
            }

            return Handle.done();
        } else if (event.getType() == SHOW_EXTERNAL) {
            if (event instanceof ShowEvent) {
                final Media media = ((ShowEvent) event).media;

                if (media != null) {
                    if (!(media.getType() == Media.PICTURE) || ((ShowEvent) event).forceFallbackExternal) {
                        final Language language = ((ShowEvent) event).language;
                        openExternal(media, language);
                    } else {
                        return Handle.handle(HandleResult.IGNORE, ((ShowEvent) event).create(SHOW_RESOLUTION));
                    }
                }
            }

            return Handle.done();
        } else if (event.getType() == RELOAD) {
            if (event instanceof ReloadEvent) {
                final Media media = ((ReloadEvent) event).getMedia();
                final Resolution resolution = ((ReloadEvent) event).getResolution();

                if (media != null) {
                    final MediaTab mediaTab = getMediaTab(media);

                    if (mediaTab != null) {
                        // Reload passes the event's resolution into the new sub-tab definitions; a
                        // reload built with reload(media) carries null here.
                        reload(mediaTab, getTabs(media, resolution));
                    }
                }
            }

            return Handle.done();
        } else if (event.getType() == SYNC_WORKSPACE) {
            final Object data = event.getData();

            if (data instanceof IDProvider) {
                // Brings an existing editorial tab for the element to the front. Otherwise
                // ClientUtil opens one, forcing a new tab when the selected editorial tab belongs
                // to a media tab.
                final TabContext editorialTab = getRelatedEditorialTab((IDProvider) data);

                if (editorialTab != null) {
                    editorialTab.select();
                } else {
                    ClientUtil.show((IDProvider) data)
                            .forceNewTab(forceNewEditorialTab())
                            .actionProcessor(_processor)
                            .execute();
                }
            }

            return Handle.done();
        } else if (event.getType() == StoreElementEvents.STORE_ELEMENT_CHANGED) {
            final Object data = event.getData();

            if (data instanceof IDProvider) {
                // Only media-store changes matter; the tab is found by the changed element's id,
                // and the current sub-tab definitions are rebuilt with no resolution.
                if (((IDProvider) data).getStore().getType() == Store.Type.MEDIASTORE) {
                    final long id = ((IDProvider) data).getId();
                    final MediaTab mediaTab = getMediaTab(id);

                    if (mediaTab != null) {
                        final List<MediaSubTabDefinition> tabs = getTabs(mediaTab.getMedia(), null);

                        // Rebuilds only when isUpToDate reports that the open sub-tabs differ from
                        // the freshly computed definitions, so unrelated changes leave the tab
                        // alone.
                        if (!mediaTab.isUpToDate(tabs)) {
                            reload(mediaTab, tabs);
                        }
                    }
                }
            }

            return Handle.done();
        }

        // Reached only for types missing from the chains above; every type listed in
        // getHandleTypes has a branch.
        throw new IllegalArgumentException("Event of type '" + event.getType() + "' not be handled.");
    }

    /**
     * Clears the tab's existing sub-tabs, then opens one sub-tab per definition through the
     * registry that matches its read-only flag. Unlike openApplicationTab it passes no language to
     * open. Definitions whose registry returns null are left out, so the rebuilt tab may hold
     * fewer sub-tabs than tabs.
     */
    private void reload(final MediaTab mediaTab, final List<MediaSubTabDefinition> tabs) {
        mediaTab.clear();

        final MultiApplication multiApplication = mediaTab.getApplication().getApplication();

        for (final MediaSubTabDefinition spec : tabs) {
            final TabApplicationRegistry registry = getTabApplicationRegistry(spec);

            final ApplicationTab<?> applicationTab = registry.open(multiApplication, spec, null);

            if (applicationTab != null) {
                mediaTab.add(spec, applicationTab);
            }
        }
    }

    @Override
    public Collection<ModelType> getModelTypes() {
        return Arrays.asList(ClientViewHandler.MODELTYPE,
                ProjectHandler.PROJECT_MODEL_TYPE,
                ConnectionHandler.CONNECTION_MODEL_TYPE,
                UserSettingsHandler.USERSETTINGS_MODEL_TYPE,
                SelectionHandler.SELECTION_MODEL_TYPE,
                ApplicationTabsHandler.APPLICATION_TABS_MODEL,
                EditorialTabsHandler.EDITORIAL_TABS_MODEL);
    }

    @Override
    public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
        // Project and user settings can arrive in either order. Each branch therefore runs init
        // and the apply methods only once both values it needs are present, and neither branch
        // runs them a second time after initialization.
        if (event.getType() == ProjectHandler.PROJECT_MODEL_TYPE) {
            final ProjectHandler.Model model = (ProjectHandler.Model) event.getModel();

            if (model != null) {
                _project = model.getCurrentProject();

                if (_userSettings != null) {
                    final boolean mediaPreviewActive = _userSettings.isInlineMediaPreviewActive(_project);

                    if (mediaPreviewActive && !_initialized) {
                        init();
                    }

                    // Re-applies the extension lists and enable flags for the new project, since
                    // they are read from project-specific ClientUtil settings.
                    applyEngineSettings(_userSettings);
                    applyBrowserEngineType(_userSettings);
                }
            }
        } else if (event.getType() == UserSettingsHandler.USERSETTINGS_MODEL_TYPE) {
            @SuppressWarnings("unchecked") final Map<String, String> map = (Map<String, String>) event.getModel();

            if (map != null) {
                _userSettings = new UserSettingsModel(map);
                // _project may still be null here; whatever isInlineMediaPreviewActive returns for
                // a null project decides whether init runs.
                final boolean mediaPreviewActive = _userSettings.isInlineMediaPreviewActive(_project);

                if (mediaPreviewActive) {
                    if (!_initialized) {
                        init();
                    }

                    applyEngineSettings(_userSettings);

                    // set browser engine type (if project is already loaded)
                    if (_project != null) {
                        applyBrowserEngineType(_userSettings);
                    }
                }

                // close already opened media tabs, if user deactivates inline previews again...
                if (!mediaPreviewActive && _tabs != null && !_tabs.isEmpty()) {
                    for (final MediaTab tab : new ArrayList<MediaTab>(_tabs)) {
                        tab.getApplication().close();
                    }
                }
            }
        } else if (event.getType() == SelectionHandler.SELECTION_MODEL_TYPE) {
            final SelectionModel model = (SelectionModel) event.getModel();

            if (model != null) {
                // Cleared on every selection change and set again only for a single selected
                // media-store element, so a multi-selection or another store stops the following.
                _followRTL = false;

                final SelectionStore<GuiStoreElementSelection.MultiGuiStoreElementSelection> store = model.getSelectedStore(GuiStoreElementSelection.STORES);

                if (store != null) {
                    final Store.Type storeType = GuiStoreElementSelection.getStoreType(store);

                    if (storeType == Store.Type.MEDIASTORE) {
                        final Selection<GuiStoreElementSelection.MultiGuiStoreElementSelection> selection = model.getSelection(store);

                        final GuiStoreElementSelection.MultiGuiStoreElementSelection multi = selection.getElement();

                        if (multi != null) {
                            final List<GuiStoreElement> list = multi.getGuiElements();

                            if (list != null && list.size() == 1) {
                                _followRTL = true;

                                if (_followLTR) {
                                    final GuiStoreElement element = list.get(0);
                                    // The media tab is matched by source, not by media, because a
                                    // tab opened for an element is keyed by the source given in
                                    // the ShowEvent.
                                    final MediaTab mediaTab = getMediaTabBySource(element.getStoreElement());

                                    if (mediaTab != null && !mediaTab.getApplication().isSelected()) {
                                        mediaTab.getApplication().setSelected();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (event.getType() == ApplicationTabsHandler.APPLICATION_TABS_MODEL) {
            final ApplicationTabsHandler.TabSelectionModel model = (ApplicationTabsHandler.TabSelectionModel) event.getModel();

            if (model != null) {
                // Cleared on every application tab change. It is set again when the selected tab
                // is a store element preview or a media tab.
                _followLTR = false;

                final TabContext selectedTab = model.getSelectedTab();

                if (selectedTab != null) {
                    final TabConfiguration config = selectedTab.getConfig();

                    if (!(config instanceof StoreElementPreviewTabConfiguration)) {
                        // Scans for the media tab that is selected; at most one is acted on
                        // because each path inside returns.
                        for (final MediaTab mediaTab : new ArrayList<MediaTab>(_tabs)) {
                            final ApplicationTab<MultiApplication> application = mediaTab.getApplication();

                            if (application.isSelected()) {
                                _followLTR = true;

                                // Only when the tree follows a single media element does selecting
                                // a media tab pull the matching editorial tab to the front,
                                // opening a new one if none shows the source.
                                if (_followRTL) {
                                    final IDProvider source = mediaTab.getSource();
                                    final TabContext editorialTab = getRelatedEditorialTab(source);

                                    if (editorialTab != null) {
                                        editorialTab.select();
                                        return;
                                    }

                                    // show editorial representation
                                    ClientUtil.show(source)
                                            .forceNewTab(forceNewEditorialTab())
                                            .actionProcessor(_processor)
                                            .execute();
                                }
                                return;
                            }
                        }
                    } else {
                        _followLTR = true;
                    }
                }
            }
        } else if (event.getType() == EditorialTabsHandler.EDITORIAL_TABS_MODEL) {
            // Stored for forceNewEditorialTab and getRelatedEditorialTab; both read it into a
            // local and treat null as having no editorial tabs.
            _editorialTabsModel = (EditorialTabsHandler.EditorialTabsModel) event.getModel();
        }
    }

    /**
     * Returns early before init, since _browserApp is still null then. The engine type comes from
     * BrowserEngineType.getDefault(), and a null default leaves the browser's current engine
     * unchanged.
     */
    private void applyBrowserEngineType(final UserSettingsModel model) {
        if (!_initialized) {
            return;
        }
        final UserSettingsModel.BrowserEngineType engineType = UserSettingsModel.BrowserEngineType.getDefault();

        if (engineType != null) {
            final EngineType type = engineType.getEngineType();
            _browserApp.setEngineType(type);
        }
    }

    /**
     * Returns true when the selected editorial tab shows an element that is also the source of an
     * open media tab. Example: the editorial tab shows element 7 and a media tab was opened with
     * source 7, so ClientUtil.show is asked for a new tab.
     */
    private boolean forceNewEditorialTab() {
        final EditorialTabsHandler.EditorialTabsModel model = _editorialTabsModel;

        if (model != null) {
            final TabContext selected = model.getSelectedTab();

            if (selected != null) {
                final TabConfiguration config = selected.getConfig();

                if (config instanceof ElementTabConfiguration) {
                    final IDProvider element = ((ElementTabConfiguration) config).getGuiStoreElement().getStoreElement();
                    return getMediaTabBySource(element) != null;
                }
            }
        }

        return false;
    }

    /**
     * Finds the editorial tab whose element id matches the source id, or null when no model is
     * known or none matches. The AtomicReference lets the anonymous evaluator hand back its match,
     * since a local captured by an inner class must be effectively final.
     */
    private TabContext getRelatedEditorialTab(final IDProvider source) {
        final EditorialTabsHandler.EditorialTabsModel model = _editorialTabsModel;

        if (model != null) {
            final AtomicReference<TabContext> related = new AtomicReference<TabContext>();

            model.traverse(ElementTabConfiguration.class, new TabModelReader.TabContextEvaluator<ElementTabConfiguration>() {
                @Override
                public boolean evaluate(final TabContext context, final ElementTabConfiguration configuration) {
                    final GuiStoreElement element = configuration.getGuiStoreElement();

                    if (element.getId() == source.getId()) {
                        related.set(context);
                        // Returning false on the first match and true otherwise tells the
                        // traversal whether to keep looking.
                        return false;
                    }

                    return true;
                }
            });

            return related.get();
        }

        return null;
    }

    /**
     * Does nothing until a project, the applications and a settings model all exist. The supported
     * extensions come from comma-separated project settings split without trimming, so "jpg,png"
     * gives ["jpg", "png"] while "jpg, png" keeps the leading space on " png". The text
     * application's enabled state is not touched here.
     */
    private void applyEngineSettings(final UserSettingsModel model) {
        final Project project = _project;
        if (project != null && _initialized && model != null) {
            _pictureApp.setEnabled(model.isInlineMediaPreviewActive(project));
            _pictureApp.setSupportedTypes(Arrays.asList(ClientUtil.getGraphicsEngineFileExtensions(project).split(",")));
            _textApp.setSupportedTypes(Arrays.asList(ClientUtil.getTextEditorFileExtensions(project).split(",")));
            _browserApp.setEnabled(ClientUtil.isContentsInlinePreviewActivated(project));
            _browserApp.setSupportedTypes(Arrays.asList(ClientUtil.getBrowserEngineFileExtensions(project).split(",")));
        }
    }

    /**
     * Compares only ids, so a different IDProvider instance for the same element still finds the
     * tab; a null source finds nothing.
     */
    private MediaTab getMediaTabBySource(final IDProvider source) {
        if (source != null) {
            for (final MediaTab mediaTab : new ArrayList<MediaTab>(_tabs)) {
                if (mediaTab.getSource().getId() == source.getId()) {
                    return mediaTab;
                }
            }
        }

        return null;
    }

    private MediaTab getMediaTab(final Media media) {
        return getMediaTab(media.getId());
    }

    /**
     * Linear scan over a snapshot of _tabs that matches on the displayed media's id rather than
     * the source. It returns the first match or null.
     */
    private MediaTab getMediaTab(final long mediaId) {
        for (final MediaTab mediaTab : new ArrayList<MediaTab>(_tabs)) {
            if (mediaTab.getMedia().getId() == mediaId) {
                return mediaTab;
            }
        }

        return null;
    }

    /**
     * Does nothing without a connection. A media tab already opened for the same source is reused:
     * it is cleared, pointed at the new media and selected, so each source keeps a single tab.
     * Otherwise a new multi-application tab is opened and tracked. Either way, every definition is
     * then opened with the selected language.
     */
    private void openApplicationTab(final Media media, final IDProvider source, final Language selectedLanguage, final List<MediaSubTabDefinition> tabs) {
        final Connection connection = _host.getConnection();

        if (connection != null) {
            MediaTab mediaTab;
            final MediaTab bySource = getMediaTabBySource(source);

            if (bySource != null) {
                // recycle
                mediaTab = bySource;
                mediaTab.clear();
                mediaTab.setup(media, source);
                mediaTab.getApplication().setSelected();
            } else {
                // create
                final ApplicationService service = connection.getService(ApplicationService.class);
                // The appearance is fixed at creation: a locked media gets a bold title, an
                // unlocked one a plain title. A recycled tab keeps the appearance it was created
                // with.
                final MultiApplicationConfiguration configuration = MultiApplicationConfiguration.GENERATOR.invoke();
                configuration.appearance()
                        .title(AccessImplUtil.getDisplayName(_host, media))
                        .icon(StoreElementIcons.getIcon(media))
                        .fontStyle(media.isLocked() ? ApplicationTabAppearance.FontStyle.BOLD : ApplicationTabAppearance.FontStyle.PLAIN)
                        .borderType(Store.Type.MEDIASTORE);
                configuration.identifier(MEDIA_INLINE_PREVIEW_TAB_IDENT_PREFIX + " [" + media.getId() + ']');

                final ApplicationTab<MultiApplication> multiTab = service.openApplication(MultiApplication.TYPE, configuration);

                mediaTab = new MediaTab(_host, _processor, multiTab);

                final MediaTab createdTab = mediaTab;
                // Removing the tab from _tabs when it closes keeps lookups by media and by source
                // from returning a closed tab.
                multiTab.addTabListener(new TabListener.Adapter() {
                    @Override
                    public void tabClosed() {
                        _tabs.remove(createdTab);
                    }
                });
                mediaTab.setup(media, source);

                // Added only after setup, so a lookup sees the tab only once its media and source
                // are set.
                _tabs.add(mediaTab);
            }

            final MultiApplication multiApplication = mediaTab.getApplication().getApplication();

            for (final MediaSubTabDefinition spec : tabs) {
                final TabApplicationRegistry registry = getTabApplicationRegistry(spec);

                final ApplicationTab<?> applicationTab = registry.open(multiApplication, spec, selectedLanguage);

                if (applicationTab != null) {
                    mediaTab.add(spec, applicationTab);
                }
            }
        }
    }

    /**
     * Opens the dialog only when the picture has a revision at the requested resolution or at the
     * project's original resolution. A missing picture or revision, or no active window, leaves
     * the request without any visible result. An IOException is shown in an error dialog instead
     * of being passed on.
     */
    private void openResolution(final Media media, final Language language, final Resolution resolution) {
        try {
            if (resolution != null) {
                final Picture picture = media.getPicture(language);
                final Project project = media.getProject();

                if (picture != null && (picture.getPictureResolution(resolution).getPictureRevision() != null || (project != null && picture.getPictureResolution(
                        project.getOriginalResolution()).getPictureRevision() != null))) {
                    final Window parent = GuiUtil.getActiveWindow(null);

                    if (parent != null) {
                        PicturePreviewDialog previewDialog = null;

                        // PicturePreviewDialog has separate constructors for Frame and Dialog
                        // owners. The assert covers an active window that is neither; with
                        // assertions disabled, load would then throw a NullPointerException.
                        if (parent instanceof Frame) {
                            previewDialog = new PicturePreviewDialog(_host, (Frame) parent, media, resolution, language);
                        } else if (parent instanceof Dialog) {
                            previewDialog = new PicturePreviewDialog(_host, (Dialog) parent, media, resolution, language);
                        }
                        assert previewDialog != null;
                        previewDialog.load();
                    }
                }
            }
        } catch (IOException ex) {
            CMSDialog.showErrorDialog(GuiUtil.getActiveWindow(null), ex.toString(), ex);
        }
    }

    /**
     * Shows the waiting status for the whole download, and the outer finally restores the default
     * status even on failure. Pictures are exported at the original resolution, falling back to
     * the extension "png"; other media use the language's file, falling back to "txt".
     * IOExceptions are logged, not shown.
     */
    private void openExternal(final Media media, final Language language) {
        _host.setStatus(GuiHost.STATUS_WAITING);
        try {
            final long size;
            final String extension;
            final InputStream mediaStream;

            if (media.getType() == Media.PICTURE) {
                final Resolution originalResolution = media.getProject().getOriginalResolution();
                final Picture picture = media.getPicture(language);
                final MediaMetaData data = picture.getPictureMetaData(originalResolution);

                size = data.getSize();
                extension = data.getExtension() != null ? data.getExtension() : "png";
                mediaStream = picture.getInputStream(originalResolution);
            } else {
                final File file = media.getFile(language);

                size = file.getSize();
                extension = file.getExtension() != null ? file.getExtension() : "txt";
                mediaStream = file.getInputStream();
            }

            // A null stream means there is nothing to copy, so no temporary file is created and
            // nothing is opened.
            if (mediaStream != null) {
                try {
                    final ProgressBarFrame progressFrame;

                    // Small downloads skip the progress frame, and the raw stream is copied
                    // directly. Example: a 20000-byte file exceeds 16384 and gets a frame, while a
                    // 10000-byte file does not.
                    if (size > PROGRESS_BAR_TRESHOLD) {
                        progressFrame = new ProgressBarFrame(_host.getMasterFrame(),
                                _host.getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.mediastore_Download"));
                    } else {
                        progressFrame = null;
                    }

                    // Builds name_id[_language].extension before cleaning. For filename logo, id
                    // 42, abbreviation EN and extension png this gives logo_42_EN.png, so language
                    // variants of one media get separate file names.
                    final StringBuffer filenameBuffer = new StringBuffer();
                    filenameBuffer.append(media.getFilename()).append('_').append(media.getId());

                    if (language != null) {
                        filenameBuffer.append('_').append(language.getAbbreviation());
                    }
                    filenameBuffer.append('.').append(extension);

                    final String filename = FilenameCleaner.makeClean(filenameBuffer.toString());
                    final java.io.File tempFile = FileUtilities.createTempFile(filename, true);
                    final FileOutputStream fileStream = new FileOutputStream(tempFile);
                    // ProgressStream wraps the source with the known size so the frame can show
                    // how far the copy has gone.
                    final InputStream inputStream = progressFrame == null ? mediaStream : new ProgressStream(mediaStream, size, progressFrame);

                    try {
                        FileUtilities.copyStream(inputStream, fileStream);
                    } finally {
                        IoUtil.safeClose(fileStream);

                        if (progressFrame != null) {
                            progressFrame.setVisible(false);
                            progressFrame.dispose();
                        }
                    }

                    // The OS agent gets the file path and the extension, and only after the file
                    // is fully written and closed.
                    final GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(_host);
                    broker.requireSpecialist(OSAgent.TYPE)
                            .openFile(tempFile.getAbsolutePath(), extension);
                } finally {
                    IoUtil.safeClose(mediaStream);
                }
            }
        } catch (IOException ex) {
            Logging.logError("Unable to load file - " + ex, ex, LOGGER);
        } finally {
            _host.setStatus(GuiHost.STATUS_DEFAULT);
        }
    }

    /**
     * Read-only sub-tabs use the view registry and writable ones the edit registry. Both hold the
     * same applications in different orders.
     */
    private TabApplicationRegistry getTabApplicationRegistry(final MediaSubTabDefinition tab) {
        if (tab.getAccessor().isReadOnly()) {
            return _viewApplications;
        }

        return _editApplications;
    }

    /**
     * A sub-tab counts as supported only if its registry has an application for it and that
     * application accepts the accessor's extension.
     */
    private boolean isSupported(final MediaSubTabDefinition tab) {
        final TabApplicationRegistry registry = getTabApplicationRegistry(tab);
        final TabApplication<?, ?> application = registry.get(tab);
        final String extension = tab.getAccessor().getExtension();

        return application != null && application.isSupported(extension);
    }

    /**
     * True as soon as one definition is supported, so an empty list gives false and the show
     * request falls back to the external view.
     */
    private boolean isSupported(final List<MediaSubTabDefinition> tabs) {
        for (final MediaSubTabDefinition tab : tabs) {
            if (isSupported(tab)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The sub-tab title is the language's display name in the GUI language, or its abbreviation
     * when that name is empty. With no language it is a generic resource string.
     */
    private MediaSubTabDefinition getTab(final Media media, final Language lang, final Resolution resolution) {
        final MediaSubTabDefinition tab = new MediaSubTabDefinition(new MediaFileAccessor(media, lang, resolution));

        tab.setLanguage(lang);

        if (lang != null) {
            final String langName = lang.getDisplayName(_host.getGuiLanguage());

            if (StringUtil.isEmpty(langName)) {
                tab.setTitle(lang.getAbbreviation());
            } else {
                tab.setTitle(langName);
            }
        } else {
            tab.setTitle(_host.getResourceBundle().getString("fs.client.gui.tree.store.mediastore_Medium"));
        }

        return tab;
    }

    /**
     * A language-dependent media gets one definition per project language in project order; any
     * other media gets one definition with no language. Definitions whose accessor reports a null
     * extension are dropped, so the list can be empty.
     */
    private List<MediaSubTabDefinition> getTabs(final Media media, final Resolution resolution) {
        final List<MediaSubTabDefinition> tabs = new ArrayList<MediaSubTabDefinition>();

        if (media.isLanguageDependent()) {
            for (final Language lang : _project.getLanguages()) {
                final MediaSubTabDefinition tab = getTab(media, lang, resolution);

                if (tab.getAccessor().getExtension() != null) {
                    tabs.add(tab);
                }
            }
        } else {
            final MediaSubTabDefinition tab = getTab(media, null, resolution);

            if (tab.getAccessor().getExtension() != null) {
                tabs.add(tab);
            }
        }

        return tabs;
    }

    /**
     * Replays the original ShowEvent as a fresh copy of the same type once the result arrives,
     * whether it succeeded or failed. onBeforeReProcess runs first and receives the outcome.
     */
    private abstract class ReProcessingHandleResult implements HandleResult<Nothing> {
        private final ShowEvent _event;

        ReProcessingHandleResult(final ShowEvent event) {
            _event = event;
        }

        @Override
        public void onSuccess(final Nothing result) {
            onBeforeReProcess(true);
            _processor.process(_event.create(_event.getType()));
        }

        @Override
        public void onFailure(final Throwable caught) {
            onBeforeReProcess(false);
            _processor.process(_event.create(_event.getType()));
        }

        protected void onBeforeReProcess(final boolean success) {
            // subclasses may override
        }
    }

    /**
     * Package-visible fields carry the request parameters from step to step; they are filled by
     * the builder or by create.
     */
    private static class ShowEvent extends DefaultActionEvent {
        Media media;
        IDProvider source;
        Language language;
        Resolution resolution;
        boolean forceRefresh;
        boolean forceFallbackExternal;
        boolean onlyApplicationTab;

        ShowEvent(final ActionEventType type) {
            super(type);
        }

        /**
         * Copies every parameter into a new event of the given type. This is how SHOW becomes
         * SHOW_APPLICATION_TAB, SHOW_EXTERNAL or SHOW_RESOLUTION without losing the media, source,
         * language, resolution or flags.
         */
        public ShowEvent create(final ActionEventType type) {
            final ShowEvent showEvent = new ShowEvent(type);
            showEvent.media = media;
            showEvent.source = source;
            showEvent.language = language;
            showEvent.resolution = resolution;
            showEvent.forceRefresh = forceRefresh;
            showEvent.forceFallbackExternal = forceFallbackExternal;
            showEvent.onlyApplicationTab = onlyApplicationTab;
            return showEvent;
        }
    }

    /**
     * Collects the parameters for SHOW or SHOW_EXTERNAL. Every field except the type is optional
     * except media, which create enforces.
     */
    public static class ShowEventBuilder {
        private ActionEventType _type;
        private Media _media;
        private IDProvider _source;
        private Language _language;
        private Resolution _resolution;
        private boolean _forceRefresh;
        private boolean _forceFallbackExternal;
        private boolean _onlyApplicationTab;

        ShowEventBuilder(final ActionEventType type) {
            super();
            _type = type;
        }

        public ShowEventBuilder media(final Media media) {
            _media = media;
            return this;
        }

        public ShowEventBuilder source(final IDProvider source) {
            _source = source;
            return this;
        }

        public ShowEventBuilder language(final Language language) {
            _language = language;
            return this;
        }

        public ShowEventBuilder resolution(final Resolution resolution) {
            _resolution = resolution;
            return this;
        }

        public ShowEventBuilder forceRefresh(final boolean forceRefresh) {
            _forceRefresh = forceRefresh;
            return this;
        }

        public ShowEventBuilder forceFallbackExternal(final boolean forceFallbackExternal) {
            _forceFallbackExternal = forceFallbackExternal;
            return this;
        }

        public ShowEventBuilder onlyApplicationTab(final boolean onlyApplicationTab) {
            _onlyApplicationTab = onlyApplicationTab;
            return this;
        }

        /**
         * Rejects a missing media. A missing source defaults to the media itself, so tab recycling
         * by source treats that media as its own source. The default is written back into the
         * builder, so later create calls keep it.
         */
        public ActionEvent create() {
            if (_media == null) {
                throw new IllegalArgumentException("At least a media element should be specified!");
            }

            if (_source == null) {
                _source = _media;
            }

            final ShowEvent showEvent = new ShowEvent(_type);
            showEvent.media = _media;
            showEvent.source = _source;
            showEvent.language = _language;
            showEvent.resolution = _resolution;
            showEvent.forceFallbackExternal = _forceFallbackExternal;
            showEvent.forceRefresh = _forceRefresh;
            showEvent.onlyApplicationTab = _onlyApplicationTab;

            return showEvent;
        }
    }

    /**
     * The media is fixed at construction, and the resolution may be null when the reload should
     * not request one.
     */
    private static class ReloadEvent extends DefaultActionEvent {
        private final Media _media;
        private Resolution _resolution;

        ReloadEvent(final Media media) {
            this(media, null);
        }

        ReloadEvent(final Media media, final Resolution resolution) {
            super(RELOAD);
            _media = media;
            _resolution = resolution;
        }

        public Media getMedia() {
            return _media;
        }

        public Resolution getResolution() {
            return _resolution;
        }
    }
}
