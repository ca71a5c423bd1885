package de.galbevo.firstspirit.ui.views.swing.sitestore;

import de.galbevo.common.function.Generator;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.sitestore.FolderLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.renderer.IDProviderFieldRenderer;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RenderableField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.ViewTabbedPane;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.LanguageAware;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A view that edits page reference folders (specifically for settings data).
 */
public class PageRefFolderSettingsView extends AbstractSettingsView<PageRefFolder> {
    /**
     * The key to access the main picture value field of this view.
     */
    public static final String PICTURE = "PageRefFolder.picture";

    /**
     * The key to access the main picture select button of this view.
     */
    public static final String PICTURE_SELECT = PICTURE + ".select";

    /**
     * The key to access the main picture clear button of this view.
     */
    public static final String PICTURE_CLEAR = PICTURE + ".clear";

    /**
     * The key to access the mouse-over picture value field of this view.
     */
    public static final String PICTURE_MOUSE_OVER = "PageRefFolder.pictureMouseOver";

    /**
     * The key to access the mouse-over picture select button of this view.
     */
    public static final String PICTURE_MOUSE_OVER_SELECT = PICTURE_MOUSE_OVER + ".select";

    /**
     * The key to access the mouse-over picture clear button of this view.
     */
    public static final String PICTURE_MOUSE_OVER_CLEAR = PICTURE_MOUSE_OVER + ".clear";

    /**
     * The key to access the selected picture value field of this view.
     */
    public static final String PICTURE_SELECTED = "PageRefFolder.pictureSelected";

    /**
     * The key to access the selected picture select button of this view.
     */
    public static final String PICTURE_SELECTED_SELECT = PICTURE_SELECTED + ".select";

    /**
     * The key to access the selected picture clear button of this view.
     */
    public static final String PICTURE_SELECTED_CLEAR = PICTURE_SELECTED + ".clear";

    /**
     * The key to access the mouse-over+selected picture value field of this view.
     */
    public static final String PICTURE_MOUSE_OVER_SELECTED = "PageRefFolder.pictureMouseOverSelected";

    /**
     * The key to access the mouse-over+selected picture select button of this view.
     */
    public static final String PICTURE_MOUSE_OVER_SELECTED_SELECT = PICTURE_MOUSE_OVER_SELECTED + ".select";

    /**
     * The key to access the mouse-over+selected picture clear button of this view.
     */
    public static final String PICTURE_MOUSE_OVER_SELECTED_CLEAR = PICTURE_MOUSE_OVER_SELECTED + ".clear";

    /**
     * The key to access the menu name field of this view.
     */
    public static final String MENU_NAME = "PageRefFolder.menuName";

    /**
     * The key to access the keywords field of this view.
     */
    public static final String KEYWORDS = "PageRefFolder.keywords";

    /**
     * The key to access the comment field of this view.
     */
    public static final String COMMENT = "PageRefFolder.comment";

    /**
     * The key to access the display-in-navigation-menu checkbox of this view.
     */
    public static final String DISPLAY_IN_NAVIGATION_MENU = "PageRefFolder.displayInNavigationMenu";

    /**
     * The key to access the display-in-sitemap checkbox of this view.
     */
    public static final String DISPLAY_IN_SITEMAP = "PageRefFolder.displayInSiteMap";

    /**
     * A collection of language selection listeners.
     */
    private final CopyOnWriteArrayList<SignalListener> _languageSelectionListeners = new CopyOnWriteArrayList<SignalListener>();

    /**
     * A collection of language views.
     */
    private ArrayList<LanguageView> _languageViews;

    /**
     * The picture value field of this view.
     */
    private RenderableField<Media> _picture;

    /**
     * The picture select button of this view.
     */
    private StoreHoverButton _pictureSelect;

    /**
     * The picture clear button of this view.
     */
    private StoreHoverButton _pictureClear;

    /**
     * The mouse-over picture value field of this view.
     */
    private RenderableField<Media> _pictureMouseOver;

    /**
     * The mouse-over picture select button of this view.
     */
    private StoreHoverButton _pictureMouseOverSelect;

    /**
     * The mouse-over picture clear button of this view.
     */
    private StoreHoverButton _pictureMouseOverClear;

    /**
     * The selected picture value field of this view.
     */
    private RenderableField<Media> _pictureSelected;

    /**
     * The selected picture select button of this view.
     */
    private StoreHoverButton _pictureSelectedSelect;

    /**
     * The selected picture clear button of this view.
     */
    private StoreHoverButton _pictureSelectedClear;

    /**
     * The mouse-over+selected picture value field of this view.
     */
    private RenderableField<Media> _pictureMouseOverSelected;

    /**
     * The mouse-over+selected picture select button of this view.
     */
    private StoreHoverButton _pictureMouseOverSelectedSelect;

    /**
     * The mouse-over+selected picture clear button of this view.
     */
    private StoreHoverButton _pictureMouseOverSelectedClear;

    /**
     * A component to display the language views.
     */
    private JTabbedPane _tabbedPane;

    /**
     * Creates a new instance for the given element.
     *
     * @param element the underlying element
     * @param context the context
     */
    public PageRefFolderSettingsView(final PageRefFolder element, final ViewContext context) {
        super(element, context);

        // LanguageAware aspect
        _aspects.put(LanguageAware.TYPE, new LanguageAware() {
            @Override
            public void addSelectionListener(final SignalListener listener) {
                // The listener list is copy-on-write and uses addIfAbsent. A listener registered
                // twice is therefore notified only once. Notification can also iterate safely
                // while listeners are being added.
                _languageSelectionListeners.addIfAbsent(listener);
            }

            @Override
            public Language getLanguage() {
                // Before the component is built there is no tab pane, so this returns null rather
                // than failing. Once built, the selected tab index equals the language view index,
                // because tabs and language views are added in the same order in createComponent.
                // An index of -1 means no tab is selected and also gives null.
                final int index = isConstructed() ? _tabbedPane.getSelectedIndex() : -1;
                return index != -1 ? _languageViews.get(index).getPersistencyLanguage() : null;
            }

            @Override
            public void setLanguage(final Language language) {
                // Calls made before the component exists are ignored. The requested language is
                // not remembered and will not be applied once the tabs are created.
                if (!isConstructed()) {
                    return;
                }

                int i = 0;
                for (final LanguageView langView : _languageViews) {
                    // If the language matches no visible language view, the selection stays
                    // unchanged. A null language throws here unless the list of language views is
                    // empty.
                    if (language.equals(langView.getPersistencyLanguage())) {
                        // Selecting a tab fires the tab pane's change listener, which in turn
                        // notifies the language selection listeners.
                        _tabbedPane.setSelectedIndex(i);
                        break;
                    }
                    i++;
                }
            }
        });
    }

    @Override
    public Icon getIcon() {
        return IconLibrary.viewsTabIconProperties;
    }

    @Override
    protected JComponent createComponent(final TransferHost transferHost) {
        final ViewPanel component = GridBag.panel(_context);

        // language tab pane
        _languageViews = new ArrayList<LanguageView>();
        // The tab index must stay aligned with the index in _languageViews. Tabs must only ever be
        // added in the loop below, together with their view.
        _tabbedPane = new ViewTabbedPane(Store.Type.SITESTORE);
        final UIAgent uiAgent = _context.requireSpecialist(UIAgent.TYPE);
        final Iterable<Language> languagesIt = _context.requireSpecialist(LanguageAgent.TYPE).getVisibleLanguages();
        for (final Language language : languagesIt) {
            final LanguageView languageView = new LanguageView(_element, _context, language);
            _languageViews.add(languageView);
            _tabbedPane.addTab(uiAgent.getDisplayName(language), languageView.getComponent());

            // This relays modification and state events of each language view to this view, so
            // edits on any language tab count as edits of the folder.
            listenTo(languageView);
        }

        // notify language selection listeners on tab change
        _tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                for (final SignalListener listener : _languageSelectionListeners) {
                    listener.onEvent();
                }
            }
        });
        component.add(_tabbedPane, GridBag.forRemainingCells().getConstraints());

        // graphical navigation panel
        component.insertSpacer();
        component.openGroup(_localizationAgent.getMessage("de.galbevo.firstspirit.client_GraphicalNavMsg"), Store.Type.SITESTORE);
        appendMenuSettings(component);
        component.closeGroup();

        // base spacer
        component.add(GridBag.finalSpacer(), GridBag.forExpansionCell().getConstraints());
        return wrapInScrollpane(component);
    }

    /**
     * Builds the graphical navigation panel.
     *
     * @param component the parent component
     */
    private void appendMenuSettings(final JComponent component) {
        final UIAgent uiAgent = _context.requireSpecialist(UIAgent.TYPE);

        // main picture label
        component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_NormalStateMsg")), GridBag.forLabel().getConstraints());

        // main picture value field
        _picture = new RenderableField<Media>(IDProviderFieldRenderer.employing(uiAgent));
        GuiUtil.setGuiTestName(_picture, PICTURE);
        // The generator index 0 must match the media index used in loadView and storeView. The
        // generator supplies the stored value that the field is compared against to detect a
        // modification.
        registerModificationSource(_picture, PICTURE, new PictureGenerator(0));
        component.add(_picture, GridBag.forCell().horizontal(1.0).getConstraints());

        // main picture select button
        _pictureSelect = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.selectFile);
        GuiUtil.setGuiTestName(_pictureSelect, PICTURE_SELECT);
        _pictureSelect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // The clear button is passed along so it can be enabled once a picture has been
                // chosen.
                selectSiteMapPicture(_picture, _pictureClear);
            }
        });
        component.add(_pictureSelect, GridBag.forCell().getConstraints());

        // main picture clear button
        _pictureClear = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.clearField);
        GuiUtil.setGuiTestName(_pictureClear, PICTURE_CLEAR);
        _pictureClear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Clearing only changes the field. The element is updated when storeView runs.
                _picture.setValue(null);
            }
        });
        component.add(_pictureClear, GridBag.forRemainingCells().horizontal(0.0).getConstraints());

        // mouse over picture label
        component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_MouseOverMsg")), GridBag.forLabel().getConstraints());

        // mouse over picture value field
        _pictureMouseOver = new RenderableField<Media>(IDProviderFieldRenderer.employing(uiAgent));
        GuiUtil.setGuiTestName(_pictureMouseOver, PICTURE_MOUSE_OVER);
        // State index 1 is the mouse-over picture. It must match the indices used in loadView and
        // storeView.
        registerModificationSource(_pictureMouseOver, PICTURE_MOUSE_OVER, new PictureGenerator(1));
        component.add(_pictureMouseOver, GridBag.forCell().horizontal(1.0).getConstraints());

        // mouse over picture select button
        _pictureMouseOverSelect = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.selectFile);
        GuiUtil.setGuiTestName(_pictureMouseOverSelect, PICTURE_MOUSE_OVER_SELECT);
        _pictureMouseOverSelect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                selectSiteMapPicture(_pictureMouseOver, _pictureMouseOverClear);
            }
        });
        component.add(_pictureMouseOverSelect, GridBag.forCell().getConstraints());

        // mouse over picture clear button
        _pictureMouseOverClear = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.clearField);
        GuiUtil.setGuiTestName(_pictureMouseOverClear, PICTURE_MOUSE_OVER_CLEAR);
        _pictureMouseOverClear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                _pictureMouseOver.setValue(null);
            }
        });
        component.add(_pictureMouseOverClear, GridBag.forRemainingCells().horizontal(0.0).getConstraints());

        // selected picture label
        component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_SelectedMsg")), GridBag.forLabel().getConstraints());

        // selected picture value field
        _pictureSelected = new RenderableField<Media>(IDProviderFieldRenderer.employing(uiAgent));
        GuiUtil.setGuiTestName(_pictureSelected, PICTURE_SELECTED);
        // State index 2 is the selected picture. It must match the indices used in loadView and
        // storeView.
        registerModificationSource(_pictureSelected, PICTURE_SELECTED, new PictureGenerator(2));
        component.add(_pictureSelected, GridBag.forCell().horizontal(1.0).getConstraints());

        // selected picture select button
        _pictureSelectedSelect = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.selectFile);
        GuiUtil.setGuiTestName(_pictureSelectedSelect, PICTURE_SELECTED_SELECT);
        _pictureSelectedSelect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                selectSiteMapPicture(_pictureSelected, _pictureSelectedClear);
            }
        });
        component.add(_pictureSelectedSelect, GridBag.forCell().getConstraints());

        // selected picture clear button
        _pictureSelectedClear = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.clearField);
        GuiUtil.setGuiTestName(_pictureSelectedClear, PICTURE_SELECTED_CLEAR);
        _pictureSelectedClear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                _pictureSelected.setValue(null);
            }
        });
        component.add(_pictureSelectedClear, GridBag.forRemainingCells().horizontal(0.0).getConstraints());

        // mouse over selected picture label
        component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_MouseOverSelectedMsg")), GridBag.forLabel().getConstraints());

        // mouse over selected picture value field
        _pictureMouseOverSelected = new RenderableField<Media>(IDProviderFieldRenderer.employing(uiAgent));
        GuiUtil.setGuiTestName(_pictureMouseOverSelected, PICTURE_MOUSE_OVER_SELECTED);
        // State index 3 is the mouse-over+selected picture. It must match the indices used in
        // loadView and storeView.
        registerModificationSource(_pictureMouseOverSelected, PICTURE_MOUSE_OVER_SELECTED, new PictureGenerator(3));
        component.add(_pictureMouseOverSelected, GridBag.forCell().horizontal(1.0).getConstraints());

        // mouse over selected picture select button
        _pictureMouseOverSelectedSelect = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.selectFile);
        GuiUtil.setGuiTestName(_pictureMouseOverSelectedSelect, PICTURE_MOUSE_OVER_SELECTED_SELECT);
        _pictureMouseOverSelectedSelect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                selectSiteMapPicture(_pictureMouseOverSelected, _pictureMouseOverSelectedClear);
            }
        });
        component.add(_pictureMouseOverSelectedSelect, GridBag.forCell().getConstraints());

        // mouse over selected picture clear button
        _pictureMouseOverSelectedClear = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.clearField);
        GuiUtil.setGuiTestName(_pictureMouseOverSelectedClear, PICTURE_MOUSE_OVER_SELECTED_CLEAR);
        _pictureMouseOverSelectedClear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                _pictureMouseOverSelected.setValue(null);
            }
        });
        component.add(_pictureMouseOverSelectedClear, GridBag.forRemainingCells().horizontal(0.0).getConstraints());
    }

    /**
     * Opens a selection dialog and sets the selection to the target field.
     *
     * @param target the target field
     * @param clearButton the corresponding clear button
     */
    private void selectSiteMapPicture(final RenderableField<Media> target, final StoreHoverButton clearButton) {
        final OperationAgent operationAgent = _context.requireSpecialist(OperationAgent.TYPE);
        // A missing operation fails here with a NullPointerException rather than later inside the
        // dialog setup.
        final SelectStoreElementOperation operation = Objects.requireNonNull(operationAgent.getOperation(SelectStoreElementOperation.TYPE));
        // Plain files are hidden and only pictures can be selected, so the cast to Media below
        // holds for every element the dialog returns.
        operation.addTypeToHide(File.class);
        operation.addTypeToSelect(Picture.class);
        // A null project is passed, and only the media store is offered within it.
        ProjectOptions projectOptions = operation.addProject(null);
        projectOptions.addStoreType(Store.Type.MEDIASTORE);

        // set pre-selected picture
        final Media preselectedPicture = target.getValue();
        if (preselectedPicture != null) {
            // An empty field opens the dialog without a preselection.
            operation.setPreselection(null, preselectedPicture, null);
        }

        // query user selection
        final List<SelectStoreElementOperation.Selection> result = operation.perform();

        // apply
        if (!result.isEmpty()) {
            // Only the first selection is used, even if several elements are returned.
            final SelectStoreElementOperation.Selection selection = result.get(0);

            target.setValue((Media) selection.getElement());
            // The clear button follows the view's enabled state. This matches updateViewStates,
            // since the field is now non-null.
            clearButton.setEnabled(isEnabled());
        }
    }

    @Override
    protected void loadView() {
        // load language views
        for (final LanguageView languageView : _languageViews) {
            // Language views are loaded first; the picture fields follow. Each language view reads
            // only its own language-specific data.
            languageView.load();
        }

        // load picture fields
        _picture.setValue(_element.getGraphicalNavigationMedia(0));
        _pictureMouseOver.setValue(_element.getGraphicalNavigationMedia(1));
        _pictureSelected.setValue(_element.getGraphicalNavigationMedia(2));
        _pictureMouseOverSelected.setValue(_element.getGraphicalNavigationMedia(3));
    }

    @Override
    protected void storeView() {
        // store language views
        for (final LanguageView languageView : _languageViews) {
            languageView.store();
        }

        // store picture fields
        _element.setGraphicalNavigationMedia(0, _picture.getValue());
        _element.setGraphicalNavigationMedia(1, _pictureMouseOver.getValue());
        _element.setGraphicalNavigationMedia(2, _pictureSelected.getValue());
        _element.setGraphicalNavigationMedia(3, _pictureMouseOverSelected.getValue());
    }

    @Override
    protected void updateViewStates() {
        // enable/disable language views
        for (final LanguageView languageView : _languageViews) {
            languageView.setEnabled(isEnabled());
        }

        // enable/disable picture fields
        _pictureSelect.setEnabled(isEnabled());
        // A clear button is enabled only when the view is enabled and its field holds a picture.
        _pictureClear.setEnabled(isEnabled() && _picture.getValue() != null);
        _pictureMouseOverSelect.setEnabled(isEnabled());
        _pictureMouseOverClear.setEnabled(isEnabled() && _pictureMouseOver.getValue() != null);
        _pictureSelectedSelect.setEnabled(isEnabled());
        _pictureSelectedClear.setEnabled(isEnabled() && _pictureSelected.getValue() != null);
        _pictureMouseOverSelectedSelect.setEnabled(isEnabled());
        _pictureMouseOverSelectedClear.setEnabled(isEnabled() && _pictureMouseOverSelected.getValue() != null);
    }

    /**
     * A language view that edits page reference folders (specifically for language dependent data).
     */
    private static class LanguageView extends AbstractSettingsView<PageRefFolder> {
        /**
         * The persistency language associated with this view.
         */
        private final Language _persistencyLanguage;

        /**
         * The menu name field of this view.
         */
        private FsTextField _menuName;

        /**
         * The keywords field of this view.
         */
        private FsTextField _keywords;

        /**
         * The comment field of this view.
         */
        private FsTextField _comment;

        /**
         * The display-in-navigation-menu checkbox of this view.
         */
        private JCheckBox _displayInNavigationMenu;

        /**
         * The display-in-sitemap checkbox of this view.
         */
        private JCheckBox _displayInSiteMap;

        /**
         * Creates a new instance for the given element and persistency language.
         *
         * @param element the underlying element
         * @param context the context
         * @param persistencyLanguage the persistency language
         */
        LanguageView(final PageRefFolder element, final ViewContext context,
                     final Language persistencyLanguage) {
            super(element, context);
            _persistencyLanguage = persistencyLanguage;
        }

        /**
         * Returns the persistency language associated with this view.
         *
         * @return the persistency language associated with this view
         */
        Language getPersistencyLanguage() {
            return _persistencyLanguage;
        }

        @Override
        public View.Identifier getIdentifier() {
            // Each language view gets an identifier derived from its language, so the language
            // views are told apart by language.
            return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(_persistencyLanguage);
        }

        @Override
        protected JComponent createComponent(final TransferHost transferHost) {
            final ViewPanel component = GridBag.panel(_context);

            // menu name label and field
            component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_MenuNameMsg")), GridBag.forLabel().getConstraints());
            _menuName = new FsTextField();
            GuiUtil.setGuiTestName(_menuName, MENU_NAME);
            registerModificationSource(_menuName, MENU_NAME, new Generator<String>() {
                @Override
                public String invoke() {
                    // The label is reread from the element's language spec on each call, so
                    // comparisons use the currently stored value.
                    return _element.getFolderLangSpec(_persistencyLanguage).getLabel();
                }
            });
            component.add(_menuName, GridBag.forRemainingCells().getConstraints());

            // keywords label and field
            component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_KeywordsMsg")), GridBag.forLabel().getConstraints());
            _keywords = new FsTextField();
            GuiUtil.setGuiTestName(_keywords, KEYWORDS);
            registerModificationSource(_keywords, KEYWORDS, new Generator<String>() {
                @Override
                public String invoke() {
                    return _element.getFolderLangSpec(_persistencyLanguage).getKeywords();
                }
            });
            component.add(_keywords, GridBag.forRemainingCells().getConstraints());

            // comment label and field
            component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_CommentMsg")), GridBag.forLabel().getConstraints());
            _comment = new FsTextField();
            GuiUtil.setGuiTestName(_comment, COMMENT);
            registerModificationSource(_comment, COMMENT, new Generator<String>() {
                @Override
                public String invoke() {
                    return _element.getFolderLangSpec(_persistencyLanguage).getComment();
                }
            });
            component.add(_comment, GridBag.forRemainingCells().getConstraints());

            // options panel
            component.insertSpacer();
            component.openGroup(_localizationAgent.getMessage("fs-resource.global_Options"), Store.Type.SITESTORE);

            // display-in-navigation-menu checkbox
            _displayInNavigationMenu = new JCheckBox(_localizationAgent.getMessage("de.galbevo.firstspirit.client_DisplayFrontendMsg"));
            GuiUtil.setGuiTestName(_displayInNavigationMenu, DISPLAY_IN_NAVIGATION_MENU);
            _displayInNavigationMenu.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    final FolderLangSpec langSpec = _element.getFolderLangSpec(_persistencyLanguage);
                    // Checkboxes are not registered as modification sources. Instead, each click
                    // reports the new selection against the currently stored visibility, so
                    // toggling back to the stored value can be recognised.
                    notifyModification(DISPLAY_IN_NAVIGATION_MENU, _displayInNavigationMenu.isSelected(), langSpec.isVisible());
                }
            });
            component.add(_displayInNavigationMenu, GridBag.forRemainingCells().fillNone().getConstraints());

            // display-in-sitemap checkbox
            _displayInSiteMap = new JCheckBox(_localizationAgent.getMessage("de.galbevo.firstspirit.client_DisplayInSiteMapMsg"));
            GuiUtil.setGuiTestName(_displayInSiteMap, DISPLAY_IN_SITEMAP);
            _displayInSiteMap.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    final FolderLangSpec langSpec = _element.getFolderLangSpec(_persistencyLanguage);
                    // The same comparison is made against the stored show-in-sitemap flag.
                    notifyModification(DISPLAY_IN_SITEMAP, _displayInSiteMap.isSelected(), langSpec.getShowInSiteMap());
                }
            });
            component.add(_displayInSiteMap, GridBag.forRemainingCells().fillNone().getConstraints());

            component.closeGroup();
            return component;
        }

        @Override
        protected void loadView() {
            // The language spec is fetched once per load. All five controls are filled from that
            // same language.
            final FolderLangSpec langSpec = _element.getFolderLangSpec(_persistencyLanguage);
            _menuName.setText(langSpec.getLabel());
            _keywords.setText(langSpec.getKeywords());
            _comment.setText(langSpec.getComment());
            _displayInNavigationMenu.setSelected(langSpec.isVisible());
            _displayInSiteMap.setSelected(langSpec.getShowInSiteMap());
        }

        @Override
        protected void storeView() {
            final FolderLangSpec langSpec = _element.getFolderLangSpec(_persistencyLanguage);
            // Every field is written back regardless of whether it was changed.
            langSpec.setLabel(_menuName.getText());
            langSpec.setKeywords(_keywords.getText());
            langSpec.setComment(_comment.getText());
            langSpec.setVisible(_displayInNavigationMenu.isSelected());
            langSpec.setShowInSiteMap(_displayInSiteMap.isSelected());
        }

        @Override
        protected void updateViewStates() {
            // Text fields are made read-only rather than disabled, so their text can still be
            // selected and copied while the view is disabled.
            _menuName.setEditable(isEnabled());
            _keywords.setEditable(isEnabled());
            _comment.setEditable(isEnabled());
            _displayInNavigationMenu.setEnabled(isEnabled());
            _displayInSiteMap.setEnabled(isEnabled());
        }
    }

    /**
     * A custom state-dependent multi value generator.
     */
    private class PictureGenerator implements Generator<Media> {
        /**
         * The image state ID.
         */
        private int _state;

        /**
         * Creates a new instance with the given state ID.
         *
         * @param state the image state ID
         */
        PictureGenerator(final int state) {
            _state = state;
        }

        @Override
        public Media invoke() {
            // The state index is passed unchecked to the element. Only the values 0 to 3 are used
            // in this view.
            return _element.getGraphicalNavigationMedia(_state);
        }
    }
}
