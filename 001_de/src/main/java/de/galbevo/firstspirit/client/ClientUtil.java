package de.galbevo.firstspirit.client;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.common.base.control.selection.SelectionEvents;
import de.galbevo.common.util.OsUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.InlinePreviewConstraints;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.ResolutionAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.agency.ViewFocus;
import de.galbevo.firstspirit.client.control.EditorialTabsEvents;
import de.galbevo.firstspirit.client.control.UserSettingsModel;
import de.galbevo.firstspirit.client.gui.applications.BrowserTabConfiguration;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractGuiStoreElement;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;
import de.galbevo.firstspirit.common.OutcomeCallback;
import de.galbevo.firstspirit.ui.actions.Event;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Basic utility methods for common CMS client tasks.
 */
public final class ClientUtil {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private ClientUtil() {
    }

    /**
     * Indicates if a language (multi view) should be displayed or not.<br/>
     * If {@code project.getAllowLanguageHiding()} is {@code true}, the user bindings are loaded and the result is returned. Else {@code true} is returned.<br/>
     *
     * @param host The Host to load the projects and language from.
     * @param language The language to check.
     * @return True if the language should be displayed, else false.
     */
    public static boolean isLanguageVisible(final GuiHost host, final Language language) {
        final Project project = host.getProject();
        // A null project, or one that does not allow hiding, makes every language visible; user
        // bindings are read only when hiding is allowed.
        if (project != null && project.getAllowLanguageHiding()) {
            final Map<String, String> userBindings = host.getUserService().getUser().getUserBindings();
            final UserSettingsModel userSettings = new UserSettingsModel(userBindings);
            return userSettings.isLanguageVisible(language);
        }
        return true;
    }

    /**
     * Create a {@linkplain ShowCommand Command} object to show an element specified by its {@link IDProvider}.
     * @param element The element to show.
     * @return A command object ready for execution.
     */
    public static ShowCommand show(final IDProvider element) {
        // Resolves the host through LookUp, so this overload needs a registered GuiHost and fails
        // in a context without one.
        final GuiHost host = LookUp.getNotNull(GuiHost.class);
        final GuiStoreElement guiStoreElement = host.getGuiStoreElement(element);
        return show(guiStoreElement);
    }

    /**
     * Create a {@linkplain ShowCommand Command} object to show an element specified by its {@link GuiStoreElement}.
     * @param guiStoreElement The element to show.
     * @return A command object ready for execution.
     */
    public static ShowCommand show(final GuiStoreElement guiStoreElement) {
        // Rejected here so that show(IDProvider) fails clearly when the host finds no
        // GuiStoreElement for the element.
        if (guiStoreElement == null) {
            throw new NullPointerException("Expected not null GuiStore-Element.");
        }
        // The broker comes from the element's own host rather than the looked-up one, so focus
        // requests later go to the host that owns the element.
        final SpecialistsBroker specialistsBroker = GuiHostDelegatingSpecialistsBroker.from(guiStoreElement.getHost());
        return new ShowCommand(specialistsBroker, guiStoreElement);
    }

    /**
     * Create a {@linkplain ShowCommand Command} object to show the given model on the CMS UI.
     * @param model The model/element to show, e.g. an {@link IDProvider}.
     * @return A command object ready for execution.
     */
    public static ShowCommand show(final Object model) {
        // IDProviders are routed through the host so that the command carries a GuiStoreElement
        // and inherits its action processor and validity check.
        if (model instanceof IDProvider) {
            return show((IDProvider)model);
        }
        final GuiHost host = LookUp.getNotNull(GuiHost.class);
        final SpecialistsBroker specialistsBroker = GuiHostDelegatingSpecialistsBroker.from(host);
        return new ShowCommand(specialistsBroker, model);
    }

    /**
     * Create a {@linkplain SelectCommand Command} object to select an element specified by its {@link IDProvider}.
     * @param element The element to select.
     * @return A command object ready for execution.
     */
    public static SelectCommand select(final IDProvider element) {
        final GuiHost host = LookUp.getNotNull(GuiHost.class);
        final GuiStoreElement guiStoreElement = host.getGuiStoreElement(element);
        return select(guiStoreElement);
    }

    /**
     * Create a {@linkplain SelectCommand Command} object to select the given {@link GuiStoreElement}.
     * @param node The node to select.
     * @return A command object ready for execution.
     */
    public static SelectCommand select(final GuiStoreElement node) {
        return new SelectCommand(node);
    }

    /**
     * Select the given {@link GuiStoreElement} without opening the corresponding editor.
     * @param node The node to select.
     */
    public static void selectOnly(GuiStoreElement node) {
        ClientUtil.select(node).selectOnly(true).execute();
    }

    /**
     *
     * @param e The ActionEvent to check.
     * @return Returns if a new Tab should be opened based on the ActionEvent (Alt+Leftclick or Middle Mouse button)
     */
    public static boolean newTab(final ActionEvent e) {
        // Only mouse-originated action events count: Alt together with the left button, or the
        // middle button alone. Keyboard actions with Alt return false.
        return e != null && GuiUtil.isMouseEvent(e)
                && (((e.getModifiers() & ActionEvent.ALT_MASK) != 0 && GuiUtil.isLeftMouseButton(e)) || GuiUtil.isMiddleMouseButton(e));
    }

    /**
     *
     * @param e The InputEvent to check.
     * @return Returns if a new Tab should be opened based on the InputEvent (ALT modifier)
     */
    public static boolean newTab(final InputEvent e) {
        // Any input event with Alt opens a new tab; buttons are not examined here.
        return e != null && (e.getModifiers() & ActionEvent.ALT_MASK) != 0;
    }

    /**
     *
     * @param e The MouseEvent to check.
     * @return Returns if a new Tab should be opened based on the MouseEvent (Alt or Middle Mouse Button).
     */
    public static boolean newTab(final MouseEvent e) {
        return e != null && (e.isAltDown() || SwingUtilities.isMiddleMouseButton(e));
    }

    /**
     *
     * @param e The {@link Event} to check.
     * @return Returns if an action should be performed in a new tab (Alt or middle mouse button).
     */
    public static boolean newTab(Event e) {
        // Unlike the other overloads, this one does not accept null.
        return e.isAltDown() || e.isMiddleMouseButton();
    }

    /**
     *
     * @param e The ActionEvent to check.
     * @return Returns if shift was pressed, which inverts opening the element in the background
     */
    public static boolean invertOpenInBackground(final ActionEvent e) {
        return e != null && (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
    }

    /**
     *
     * @param e The InputEvent to check.
     * @return Returns if shift was pressed, which inverts opening the element in the background
     */
    public static boolean invertOpenInBackground(final InputEvent e) {
        return e != null && (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
    }

    /**
     *
     * @param e The MouseEvent to check.
     * @return Returns if shift was pressed, which inverts opening the element in the background
     */
    public static boolean invertOpenInBackground(final MouseEvent e) {
        return e != null && e.isShiftDown();
    }

    /**
     *
     * @param e The {@link Event} to check.
     * @return Returns if shift was pressed, which inverts opening the element in the background
     */
    public static boolean invertOpenInBackground(final Event e) {
        // Unlike the other overloads, this one does not accept null.
        return e.isShiftDown();
    }

    /**
     * Performs a full UI search for the given pattern.
     * @param pattern The search pattern
     */
    public static void search(final String pattern) {
        // Always uses the globally looked-up processor, because null is passed as the injected
        // one.
        getActionProcessor(null).process(SearchEvents.search(pattern));
    }

    /**
     * Prefers the given processor and falls back to the registered one; used by SelectCommand so
     * that a null processor still works.
     */
    private static ActionProcessor getActionProcessor(final ActionProcessor injeceted) {
        return injeceted != null ? injeceted : LookUp.getNotNull(ActionProcessor.class);
    }

    /**
     * @return the default {@linkplain ClientViewConfiguration view configuration}, aka the correct view configuration according to the screen size of this machine.
     */
    public static ClientViewConfiguration getDefaultViewConfiguration() {
        final double screenWidth = Toolkit.getDefaultToolkit().getScreenSize().getWidth();

        // The constants are declared from smallest to largest minimum width, so reversing a copy
        // makes the first match the largest fitting profile. For example, a width of 1440 fails
        // BIG (1600) and matches MEDIUM (1280).
        final LinkedList<ClientViewConfiguration> viewConfigurations =
                new LinkedList<ClientViewConfiguration>(Arrays.asList(ClientViewConfiguration.values()));
        Collections.reverse(viewConfigurations);

        for (final ClientViewConfiguration viewConfiguration : viewConfigurations) {
            if (screenWidth >= viewConfiguration.getMinimumScreenWidth()) {
                return viewConfiguration;
            }
        }

        // Reached only if no profile matches; since SMALL has a minimum of 0, this happens only
        // for a negative width.
        return ClientViewConfiguration.SMALL; // default for very very very old screens...
    }

    /**
     * Checks whether the given media will probably be shown in an inline preview, based on the user settings,
     * the project's inline preview constraints and the media's file extension.
     * @param broker The broker to get the required agents from.
     * @param media The media to check.
     * @return True if an inline preview is probably shown, else false.
     */
    public static boolean isProbablyInlinePreview(final SpecialistsBroker broker, final Media media) {
        // The project is taken from the media store, so it is the project the media belongs to.
        final Project project = broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.MEDIASTORE).getProject();
        final User user = broker.requireSpecialist(UserAgent.TYPE).getUser();
        final Map<String, String> userBindings = user.getUserBindings();
        final UserSettingsModel userSettings = new UserSettingsModel(userBindings);
        if (userSettings.isInlineMediaPreviewActive(project)) {
            final LanguageAgent languageAgent = broker.requireSpecialist(LanguageAgent.TYPE);
            String extension = null;
            // Type 1 is handled as a picture and type 0 as a file; any other type leaves the
            // extension null, and the result is false.
            if (media.getType() == Media.PICTURE) {
                final ResolutionAgent resolutionAgent = broker.requireSpecialist(ResolutionAgent.TYPE);
                // Language-dependent media are checked in the master language only, while
                // independent media pass null.
                final Picture picture = media.getPicture(media.isLanguageDependent() ? languageAgent.getMasterLanguage() : null);
                if (picture != null) {
                    try {
                        // Only the original resolution's metadata decides the extension; an
                        // IOException is treated the same as a missing extension.
                        final MediaMetaData data = picture.getPictureMetaData(resolutionAgent.getOriginalResolution());
                        if (data != null) {
                            extension = data.getExtension();
                        }
                    } catch (IOException e) {
                        // extension stays unknown
                    }
                }
            } else if (media.getType() == Media.FILE) {
                final File file = media.getFile(media.isLanguageDependent() ? languageAgent.getMasterLanguage() : null);
                if (file != null) {
                    extension = file.getExtension();
                }
            }
            if (extension != null) {
                // Checks run from browser engine, graphics engine and media player to text editor;
                // the first match returns. Lists are split on bare commas, so an entry with a
                // space around it will not match. The extension is lower-cased with a fixed locale
                // so that the result does not depend on the default locale.
                if (isContentsInlinePreviewActivated(project) && Arrays.asList(getBrowserEngineFileExtensions(project).split(",")).contains(extension.toLowerCase(Locale.ENGLISH))) {
                    return true;
                }
                // The graphics engine needs both the project switch and the user's own setting.
                if (isGraphicsEngineActive(project) && userSettings.isGraphicsEngineEnabled()
                        && Arrays.asList(getGraphicsEngineFileExtensions(project).split(",")).contains(extension.toLowerCase(Locale.ENGLISH))) {
                    return true;
                }
                // The media player is considered only on Windows.
                if (OsUtil.isWindows() && Arrays.asList(getMediaPlayerFileExtensions(project).split(",")).contains(extension.toLowerCase(Locale.ENGLISH))) {
                    return true;
                }
                if (Arrays.asList(getTextEditorFileExtensions(project).split(",")).contains(extension.toLowerCase(Locale.ENGLISH))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param project The project to check, may be null.
     * @return Whether the inline preview for contents is enabled in the given project.
     */
    public static boolean isContentsInlinePreviewActivated(final Project project) {
        if (project == null) {
            return false;
        }
        final InlinePreviewConstraints constraints = project.getInlinePreviewConstraints();
        return constraints.isInlinePreviewEnabled();
    }

    /**
     * @param project The project to check, may be null.
     * @return Whether the inline preview is enabled and its control adjustable in the given project.
     */
    public static boolean isInlinePreviewControlAdjustable(final Project project) {
        if (project == null) {
            return false;
        }
        final InlinePreviewConstraints constraints = project.getInlinePreviewConstraints();
        // Adjustability counts only while the contents inline preview itself is enabled.
        return isContentsInlinePreviewActivated(project) && constraints.isInlinePreviewControlAdjustable();
    }

    /**
     * @param project The project to check, may be null.
     * @return Whether the inline preview for media is enabled in the given project.
     */
    public static boolean isMediaInlinePreviewActivated(final Project project) {
        if (project == null) {
            return false;
        }
        final InlinePreviewConstraints constraints = project.getInlinePreviewConstraints();
        return constraints.isInlineMediaPreviewEnabled();
    }

    /**
     * Unlike the neighbouring checks, this one does not accept a null project.
     */
    public static InlinePreviewConstraints.InlinePreviewControlOption getInlinePreviewControlOption(final Project project) {
        final InlinePreviewConstraints constraints = project.getInlinePreviewConstraints();
        return constraints.getInlinePreviewControlOption();
    }

    /**
     * @param project The project to check, may be null.
     * @return Whether the zoom factor is adjustable in the given project.
     */
    public static boolean isZoomLevelAdjustable(final Project project) {
        if (project == null) {
            return false;
        }
        final InlinePreviewConstraints constraints = project.getInlinePreviewConstraints();
        return constraints.isZoomFactorAdjustable();
    }

    /**
     * @param project The project, may be null.
     * @return The project's zoom level, or the one of the default view configuration if no project is given.
     */
    public static BrowserTabConfiguration.ZoomLevel getDefaultZoomLevel(final Project project) {
        // With a project, the project's zoom factor wins over the screen-size profile.
        if (project != null) {
            final InlinePreviewConstraints constraints = project.getInlinePreviewConstraints();
            return BrowserTabConfiguration.ZoomLevel.zoomLevelFor(constraints.getZoomFactor());
        }
        return getDefaultViewConfiguration().getZoomLevel();
    }

    /**
     * Returns the comma-separated list that isProbablyInlinePreview splits; a null project is not
     * accepted.
     */
    public static String getBrowserEngineFileExtensions(final Project project) {
        final InlinePreviewConstraints constraints = project.getInlinePreviewConstraints();
        return constraints.getBrowserEngineFileExtensions();
    }

    @Deprecated
    public static Pair<String, String> getGDataApiCredentials(final Project project) {
        final InlinePreviewConstraints constraints = project.getInlinePreviewConstraints();
        return constraints.getGDataAPiCredentials();
    }

    public static String getMediaPlayerFileExtensions(final Project project) {
        final InlinePreviewConstraints constraints = project.getInlinePreviewConstraints();
        return constraints.getMediaPlayerFileExtensions();
    }

    /**
     * @param project The project to check, may be null.
     * @return Whether the graphics engine is active in the given project.
     */
    public static boolean isGraphicsEngineActive(final Project project) {
        if (project == null) {
            return false;
        }
        final InlinePreviewConstraints constraints = project.getInlinePreviewConstraints();
        return constraints.isGraphicsEngineActive();
    }

    public static String getGraphicsEngineFileExtensions(final Project project) {
        final InlinePreviewConstraints constraints = project.getInlinePreviewConstraints();
        return constraints.getGraphicsEngineFileExtensions();
    }

    public static String getTextEditorFileExtensions(final Project project) {
        final InlinePreviewConstraints constraints = project.getInlinePreviewConstraints();
        return constraints.getTextEditorFileExtensions();
    }

    /**
     * View settings for the CMS main window. Just choose a suitable profile or create your own.
     * @see #getDefaultViewConfiguration()
     * @see de.galbevo.firstspirit.client.gui.applications.BrowserTabConfiguration.ZoomLevel
     */
    public enum ClientViewConfiguration {
        /**
         * The constants must stay ordered by ascending minimum width, because
         * getDefaultViewConfiguration depends on that order. A null zoom level means no inline
         * preview, as showInlinePreview reports.
         */
        SMALL( 0, true, 300, -1, null),
        MEDIUM( 1280, true, 280, 425, BrowserTabConfiguration.ZoomLevel.EIGTHY),
        BIG( 1600, true, 300, 560, BrowserTabConfiguration.ZoomLevel.EIGTHY);

        private final int _minScreenWidth;
        private final boolean _maximize;
        private final int _treeWidth;
        private final int _workspaceWidth;
        private final BrowserTabConfiguration.ZoomLevel _zoomLevel;

        private ClientViewConfiguration(final int minScreenWidth, final boolean maximize, final int treeWidth, final int workspaceWidth, final BrowserTabConfiguration.ZoomLevel zoomLevel) {
            _minScreenWidth = minScreenWidth;
            _maximize = maximize;
            _treeWidth = treeWidth;
            _workspaceWidth = workspaceWidth;
            _zoomLevel = zoomLevel;
        }

        public int getMinimumScreenWidth() {
            return _minScreenWidth;
        }

        public boolean maximize() {
            return _maximize;
        }

        public int getTreeWidth() {
            return _treeWidth;
        }

        public int getWorkspaceWidth() {
            return _workspaceWidth;
        }

        public boolean showInlinePreview() {
            return getZoomLevel() != null;
        }

        public BrowserTabConfiguration.ZoomLevel getZoomLevel() {
            return _zoomLevel;
        }
    }

    /**
     * Fluent interface to the different ways to show elements in the CMS UI.<br/>
     * Each execution should be terminated with calling {@link #execute()}<br/>
     * Example: <pre><code>ClientUtil.show(&lt;<i>idprovider</i>&gt;).callBack(&lt;<i>callback</i>&gt;)
     * .focusOn(&lt;<i>view focus</i>&gt;).execute();</code></pre>
     * @see ClientUtil#show(IDProvider)
     * @see ClientUtil#show(GuiStoreElement)
     * @see ClientUtil#show(Object)
     * @see EditorialTabsEvents
     */
    public static class ShowCommand {

        /**
         * The model never changes; _guiElement is set only when the model is itself a
         * GuiStoreElement.
         */
        private final Object _model;
        private GuiStoreElement _guiElement;

        private ActionProcessor _actionProcessor;

        private boolean _waitForLoad = true;
        private boolean _forceNewTab;
        private boolean _invertOpenInBackGround;
        private DoneCallback _callBack;
        private boolean _openInBackground;
        private boolean _openInForeground;
        private ViewFocus _viewFocus;
        private SpecialistsBroker _specialistsBroker;
        private Object _source;
        private Map<Object, Object> _tabContextProperties;


        private ShowCommand(final SpecialistsBroker specialistsBroker, final Object model) {
            if (model == null) {
                throw new IllegalArgumentException("Must hand a proper model to show!");
            }

            _model = model;
            _guiElement = model instanceof GuiStoreElement ? (GuiStoreElement) _model : null;

            // The element's own processor is captured at construction, so a later
            // actionProcessor(...) call overrides it, and passing null falls back to lookup.
            if (_guiElement instanceof AbstractGuiStoreElement) {
                _actionProcessor = ((AbstractGuiStoreElement)_guiElement).getActionProcessor();
            }

            _specialistsBroker = specialistsBroker;
        }

        /**
         * Custom action processor, otherwise inherits the one from {@linkplain GuiStoreElement}.
         * @param processor The processor to use.
         * @return this instance.
         */
        public ShowCommand actionProcessor(final ActionProcessor processor) {
            _actionProcessor = processor;
            return this;
        }

        ActionProcessor getActionProcessor() {
            return _actionProcessor != null ? _actionProcessor : LookUp.getNotNull(ActionProcessor.class);
        }

        /**
         * Wait for loading the editor to finish. Default: {@code true}.
         * @param waitForLoad to wait or not.
         * @return this instance.
         */
        public ShowCommand waitForLoad(final boolean waitForLoad) {
            _waitForLoad = waitForLoad;
            return this;
        }

        boolean waitForLoad() {
            return _waitForLoad;
        }

        /**
         * Sets whether to open the new tab in the background or not. Default: {@code false}.
         * @param openInBackground Open in background or not.
         * @return this instance.
         */
        public ShowCommand openInBackground(final boolean openInBackground) {
            _openInBackground = openInBackground;
            // Background opening implies a new tab. Passing false does not reset forceNewTab.
            if (openInBackground) {
                forceNewTab(true);
            }
            return this;
        }

        boolean openInBackground() {
            return _openInBackground;
        }

        /**
         * Sets whether to open the new tab in the foreground. Default: {@code false}.<br>
         * @param openInForeground Open in foreground or not.
         * @return this instance.
         */
        public ShowCommand openInForeground(final boolean openInForeground) {
            _openInForeground = openInForeground;
            return this;
        }

        boolean openInForeground() {
            return _openInForeground;
        }

        /**
         * Get the shown element if it is a {@link GuiStoreElement}.
         * @return the shown {@link GuiStoreElement}, or null if the model is none.
         */
        public GuiStoreElement getGuiElement() {
            return _guiElement;
        }

        boolean forceNewTab() {
            return _forceNewTab;
        }

        /**
         * Advise to force new tab opening.
         * @param forceNewTab to open a new tab or not. Default: {@code false}.
         * @return this instance.
         */
        public ShowCommand forceNewTab(final boolean forceNewTab) {
            _forceNewTab = forceNewTab;
            return this;
        }

        /**
         * Focus on the given {@link ViewFocus view focus}. Default: null (i.e. do nothing).
         * @param focus The view focus to focus on.
         * @return this instance.
         */
        public ShowCommand focusOn(final ViewFocus focus) {
            _viewFocus = focus;
            return this;
        }

        /**
         * Open in new tab, if the given {@link ActionEvent} was an Alt + LMB or MMB click.
         * @param e to analyse
         * @return this instance.
         */
        public ShowCommand configureFrom(final ActionEvent e) {
            if (e != null) {
                // Both flags are overwritten from the event, so an earlier forceNewTab(true) is
                // cleared by a plain click.
                forceNewTab(ClientUtil.newTab(e));
                invertOpenInBackground(ClientUtil.invertOpenInBackground(e));
            }
            return this;
        }

        /**
         * Open in new tab, if the given {@link InputEvent}'s modifier was {@link ActionEvent#ALT_MASK ALT}.
         * @param e to analyse
         * @return this instance.
         */
        public ShowCommand configureFrom(final InputEvent e) {
            if (e != null) {
                forceNewTab(ClientUtil.newTab(e));
                invertOpenInBackground(ClientUtil.invertOpenInBackground(e));
            }
            return this;
        }

        /**
         * Open in new tab, if the given {@link MouseEvent} was a click with Alt pressed, or {@link MouseEvent#getButton() MMB}.
         * @param e to analyse
         * @return this instance.
         */
        public ShowCommand configureFrom(final MouseEvent e) {
            if (e != null) {
                forceNewTab(ClientUtil.newTab(e));
                invertOpenInBackground(ClientUtil.invertOpenInBackground(e));
            }
            return this;
        }

        /**
         * Invert default for {@linkplain #openInBackground(boolean) opening in background}.
         * @param invertOpenInBackground whether to invert or not. Default: false (default stays).
         * @return this instance.
         */
        public ShowCommand invertOpenInBackground(final boolean invertOpenInBackground) {
            _invertOpenInBackGround = invertOpenInBackground;
            return this;
        }

        boolean invertOpenInBackGround() {
            return _invertOpenInBackGround;
        }

        /**
         * Specify the source of this event. Default: null.
         * @param source The source.
         * @return this instance.
         */
        public ShowCommand source(final Object source) {
            _source = source;
            return this;
        }

        Object source() {
            return _source;
        }

        /**
         * Set context properties that the tab will carry during its lifecycle.
         * @param tabContextProperties the properties you want to store
         * @return this instance.
         */
        public ShowCommand tabContextProperties(final Map<Object, Object> tabContextProperties) {
            _tabContextProperties = tabContextProperties;
            return this;
        }

        Map<Object, Object> tabContextProperties() {
            return _tabContextProperties;
        }

        /**
         * Optional callback for the command.
         * @param callBack to call when successfully finished, or failed.
         * @return this instance.
         */
        public ShowCommand callBack(final DoneCallback callBack) {
            _callBack = callBack;
            return this;
        }

        DoneCallback callBack() {
            return _callBack;
        }

        /**
         * Execute this command to open the given model.
         */
        public void execute() {
            // A GuiStoreElement whose store element is gone is skipped with a warning; no callback
            // is notified in that case.
            if (!ensureModelValidity()) {
                return;
            }

            DoneCallback callback = null;
            // The wrapper is created only when there is something to do afterwards: either a user
            // callback or a view focus.
            if (_callBack != null || _viewFocus != null) {
                callback = new ProcessDoneCallback();
            }

            try {
                getActionProcessor().process(
                    EditorialTabsEvents.showInTab(_model, forceNewTab(), invertOpenInBackGround(), _openInBackground, _openInForeground, source(), tabContextProperties()),
                    callback
                );
            } catch (Throwable e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        }

        private boolean ensureModelValidity() {
            if (_guiElement != null) {
                if (_guiElement.getStoreElement() == null) {
                    Logging.logWarning("IDProvider of given GuiStoreElement (" + _guiElement + ") is unavailable", ClientUtil.class);

                    return false;
                }
            }
            return true;
        }

        private class ProcessDoneCallback implements DoneCallback {
            @Override
            public void onDone() {
                // The callback is read at completion time, so a callback set after execute() is
                // still used.
                final DoneCallback callback = callBack();
                if (_viewFocus != null) {
                    final EditorialViewControlAgent editorialViewControlAgent = _specialistsBroker.requireSpecialist(EditorialViewControlAgent.TYPE);
                    Object model = _model;
                    // The control agent is asked for the underlying store element rather than the
                    // GUI wrapper.
                    if (model instanceof GuiStoreElement) {
                        model = ((GuiStoreElement) model).getStoreElement();
                    }
                    final EditorialViewControlAgent.UIControl uiControl = editorialViewControlAgent.requireControl(model);
                    uiControl.focusOn(_viewFocus, new OutcomeCallback() {
                        @Override
                        public void onDone(final boolean success) {
                            // The user callback's onDone runs only after focusing succeeds; a
                            // failed focus is turned into onFailure.
                            if (success) {
                                if (callback != null) {
                                    callback.onDone();
                                }
                            } else {
                                ProcessDoneCallback.this.onFailure(new RuntimeException("focusOn failed. ViewFocus=" + _viewFocus));
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onDone();
                    }
                }
            }

            @Override
            public void onFailure(final Throwable cause) {
                final DoneCallback callback = callBack();
                if (callback != null) {
                    callback.onFailure(cause);
                }
            }
        }
    }

    /**
     * Fluent interface to select elements in the CMS tree view(s).<br/>
     * Each execution should be terminated with calling {@link #execute()}<br/>
     * Example:
     * <pre><code>ClientUtil.select(&lt;<i>guistore element</i>&gt;).actionProcessor(&lt;<i>processor</i>&gt;).selectOnly(true).execute();
     * </code></pre>
     * @see ClientUtil#select(GuiStoreElement)
     * @see ClientUtil#select(IDProvider)
     */
    public static class SelectCommand {

        private GuiStoreElement _element;
        private ActionProcessor _actionProcessor;
        private boolean _force;
        private boolean _selectOnly;


        private SelectCommand(final GuiStoreElement element) {
            if (element == null) {
                throw new IllegalArgumentException("Must hand a proper element to select!");
            }

            _element = element;
            if (_element instanceof AbstractGuiStoreElement) {
                _actionProcessor = ((AbstractGuiStoreElement)_element).getActionProcessor();
            }

            // These are already the Java defaults and are set explicitly only for readability.
            _force = false;
            _selectOnly = false;
        }

        /**
         * Custom action processor, otherwise inherits the one from {@linkplain GuiStoreElement}.
         * @param actionProcessor The processor to use.
         * @return this instance.
         */
        public SelectCommand actionProcessor(final ActionProcessor actionProcessor) {
            _actionProcessor = actionProcessor;
            return this;
        }

        /**
         * Whether to force the selection. Default: false.
         * @param force to force
         * @return this instance.
         */
        public SelectCommand force(final boolean force) {
            _force = force;
            return this;
        }

        /**
         * If {@code true}, only selects the element without opening its editor. Default: false.
         * @param selectOnly to select only.
         * @return this instance.
         */
        public SelectCommand selectOnly(final boolean selectOnly) {
            _selectOnly = selectOnly;
            return this;
        }

        /**
         * Execute this select command on the given {@link GuiStoreElement}.
         * Calling select on a {@link IDProvider} can be done by retrieving the {@link GuiStoreElement} from the host:<br/>
         * {@code GuiHost.getGuiStoreElement(idprovider);<br/>
         * select(guiElement).selectOnly(true)...execute()}
         */
        public void execute() {
            // The selection spans all stores, with the element as both the whole selection and the
            // lead element.
            final GuiStoreElementSelection event = new GuiStoreElementSelection(GuiStoreElementSelection.STORES, Collections.singleton(_element), _element, _selectOnly, _force);
            getActionProcessor(_actionProcessor).process(SelectionEvents.select(event));
        }
    }

}
