/*
 * Shows and edits one language of a page reference in a Swing settings panel. createComponent
 * builds five groups of fields (file data, options, sitemap, link kind, scheduled links); loadView
 * fills them from the element and its PageLangSpec for persistencyLanguage, and storeView writes
 * them back. Edits are reported through notifyModification and notifyValidation, and
 * updateViewStates ties enablement to isEnabled. The filename is read from the element rather than
 * the language spec, so each filename edit files a SynchronizationRequest through the clerk and
 * other views copy the text. createComponent must run before loadView, storeView or
 * updateViewStates, since the fields are assigned there.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore;

import de.galbevo.common.function.Generator;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.renderer.IDProviderFieldRenderer;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.JCalendar;
import de.galbevo.firstspirit.common.gui.RenderableField;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequest;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestFiling;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestHandling;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Instances of this class can be used to view and change the contents of a page reference in a specific language.
 */
public class PageRefLanguageView extends AbstractSettingsView<PageRef> {

    /**
     * Keys used both as GUI test names and as the keys passed to registerModificationSource and
     * notifyModification; LINK and SCHEDULED_LINKS also group the whole link choice and the
     * scheduled-link table under one key.
     */
    public static final String FILENAME = "PageRef.filename";
    public static final String KEYWORDS = "PageRef.keywords";
    public static final String SHOW_IN_PAGEGROUP = "PageRef.showInPageGroup";
    public static final String SHOW_IN_SITE_MAP = "PageRef.showInSiteMap";
    public static final String SITE_MAP_LABEL = "PageRef.siteMapLabel";
    public static final String SITE_MAP_PICTURE = "PageRef.siteMapPicture";
    public static final String SITE_MAP_PICTURE_SELECT = "PageRef.siteMapPicture.select";
    public static final String SITE_MAP_PICTURE_CLEAR = "PageRef.siteMapPicture.clear";
    public static final String LINK = "PageRef.link";
    public static final String INTERNAL_LINK = "PageRef.internalLink";
    public static final String EXTERNAL_LINK_FIELD = "PageRef.externalLink.field";
    public static final String EXTERNAL_LINK_CLEAR = "PageRef.externalLink.clear";
    public static final String EXTERNAL_LINK = "PageRef.externalLink";
    public static final String RELATED_PROJECT_LINK = "PageRef.relatedProjectLink";
    public static final String RELATED_PROJECT_LINK_FIELD = "PageRef.relatedProjectLink.field";
    public static final String RELATED_PROJECT_LINK_SELECT = "PageRef.relatedProjectLink.select";
    public static final String RELATED_PROJECT_LINK_CLEAR = "PageRef.relatedProjectLink.clear";
    public static final String SCHEDULED_LINKS = "PageRef.scheduledLinks";
    public static final String SCHEDULED_LINKS_CREATE = "PageRef.scheduledLinks.create";
    public static final String SCHEDULED_LINKS_DELETE = "PageRef.scheduledLinks.delete";

    /**
     * Selects which PageLangSpec is read and written, and is also the argument for the view
     * identifier and the display name.
     */
    private final Language persistencyLanguage;
    /**
     * Supplied through the ViewRequestFiling aspect; SynchronizingDocumentListener files filename
     * requests through it.
     */
    private ViewRequestFiling.Clerk _clerk;
    /**
     * Created in createComponent and null until then; answer tests _filename for null to tell
     * whether the components exist yet.
     */
    private RestrictedTextField _filename;
    private FsTextField _keywords;
    private JCheckBox _showInPageGroup;
    private JCheckBox _showInSiteMap;
    private FsTextField _siteMapLabel;
    private RenderableField<Media> _siteMapPicture;
    private JRadioButton _internalLink;
    private JRadioButton _externalLink;
    private JRadioButton _relatedProjectLink;
    private FsTextField _externalLinkField;
    private FsTextField _relatedProjectLinkField;
    private StoreHoverButton _createScheduledLink;
    private StoreHoverButton _deleteScheduledLink;
    private StoreHoverButton _externalLinkClear;
    private StoreHoverButton _relatedProjectLinkSelect;
    private StoreHoverButton _relatedProjectLinkClear;
    private StoreHoverButton _siteMapPictureSelect;
    private StoreHoverButton _siteMapPictureClear;
    private ScheduledLinksTableModel _scheduledLinksTableModel;
    private FsTable _scheduledLinksTable;
    /**
     * Key is the chosen page reference name and value the remote project name; storeView writes
     * the key as URL and looks up the project configuration by the value.
     */
    private Pair<String, String> _relatedProjectReference;
    /**
     * True only while answer copies another view's filename, so the document listener does not
     * file a request back to its sender.
     */
    private AtomicBoolean _isSynchronizing = new AtomicBoolean(false);
    /**
     * Request that arrived before _filename existed; loadView applies it once and resets it to
     * null.
     */
    private SynchronizationRequest _synchronizationRequest;

    /**
     * Constructs a new instance for the given page reference for the given language using the given context in which to retrieve specialists.
     *
     * @param element             The document reference whose contents are to be viewed/edited.
     * @param context             The context in which to retrieve specialists.
     * @param persistencyLanguage The language for which the contents are to be viewed/edited.
     */
    public PageRefLanguageView(PageRef element, ViewContext context, Language persistencyLanguage) {
        // Registers the view's aspects; each anonymous aspect forwards to this view's own members.
        super(element, context);

        this.persistencyLanguage = persistencyLanguage;

        // The clerk only arrives through this aspect, so filename synchronization depends on the
        // host calling setClerk.
        _aspects.put(ViewRequestFiling.TYPE, new ViewRequestFiling() {
            @Override
            public void setClerk(final ViewRequestFiling.Clerk clerk) {
                _clerk = clerk;
            }
        });
        _aspects.put(ViewRequestHandling.TYPE, new ViewRequestHandling() {
            @Override
            public boolean handle(final ViewRequest<?> request) {
                // answer returns false in every case, so this handler reports false for every
                // request, including the synchronization requests it acts on.
                return answer(request);
            }
        });
        _aspects.put(PreviewableView.TYPE, new PreviewableView() {
            @Override
            public View.Identifier getIdentifier() {
                return PageRefLanguageView.this.getIdentifier();
            }

            @Override
            public void preview(PreviewHost previewHost) {
                // Preview is always delegated to the host's external preview; no language-specific
                // preview is built here.
                previewHost.showExternalPreview();
            }
        });
    }

    @Override
    public View.Identifier getIdentifier() {
        // Identifier and display name come from specialists keyed by persistencyLanguage, so views
        // of the same element in different languages stay distinct.
        return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(persistencyLanguage);
    }

    @Override
    public String getDisplayName() {
        return _context.requireSpecialist(UIAgent.TYPE).getDisplayName(persistencyLanguage);
    }

    @Override
    protected JComponent createComponent(TransferHost transferHost) {
        // Five groups are opened and closed in a fixed order with spacers between them; each
        // append method assigns the fields that later methods rely on.
        final ViewPanel panel = GridBag.panel(_context);

        panel.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_generalProperties"), Store.Type.SITESTORE);
        appendPageRefInformation(panel);
        panel.closeGroup();

        panel.insertSpacer();

        panel.openGroup(_localizationAgent.getMessage("fs-resource.global_Options"), Store.Type.SITESTORE);
        appendOptions(panel);
        panel.closeGroup();

        panel.insertSpacer();

        panel.openGroup(_localizationAgent.getMessage("de.galbevo.firstspirit.client_SitemapParamsMsg"), Store.Type.SITESTORE);
        appendSiteMap(panel);
        panel.closeGroup();

        panel.insertSpacer();

        panel.openGroup(_localizationAgent.getMessage("de.galbevo.firstspirit.client_LinkParamsMsg"), Store.Type.SITESTORE);
        appendLink(panel);
        panel.closeGroup();

        panel.insertSpacer();

        panel.openGroup(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ValidityPeriodMsg"), Store.Type.SITESTORE);
        appendScheduledLinks(panel);
        panel.closeGroup();

        // The panel is returned wrapped in a scroll pane rather than on its own.
        return wrapInScrollpane(panel);
    }

    private void appendPageRefInformation(JComponent panel) {
        panel.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.PageRefView.filenameLabel")), GridBag.forLabel().getConstraints());
        // The string passed in lists the characters the field is built with: ASCII letters,
        // digits, hyphen and underscore.
        _filename = new RestrictedTextField("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
        GuiUtil.setGuiTestName(_filename, FILENAME);
        // The generator reads the filename from the element itself, with no language argument,
        // unlike the other sources which read from the PageLangSpec.
        registerModificationSource(_filename, FILENAME, new Generator<String>() {
            @Override
            public String invoke() {
                return _element.getFilename();
            }
        });
        // Each edit of the filename files a SynchronizationRequest, which is how other views of
        // the element see the new text.
        _filename.getDocument().addDocumentListener(new SynchronizingDocumentListener());
        panel.add(_filename, GridBag.forRemainingCells().getConstraints());

        panel.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.PageRefView.keywordsLabel")), GridBag.forLabel().getConstraints());
        _keywords = new FsTextField();
        GuiUtil.setGuiTestName(_keywords, KEYWORDS);
        registerModificationSource(_keywords, KEYWORDS, new Generator<String>() {
            public String invoke() {
                // Each call reads the PageLangSpec afresh instead of caching it.
                return _element.getPageLangSpec(persistencyLanguage).getKeywords();
            }
        });
        panel.add(_keywords, GridBag.forRemainingCells().getConstraints());
    }

    private void appendOptions(JComponent panel) {
        _showInPageGroup = new JCheckBox(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ShowInPageGroupMsg"));
        GuiUtil.setGuiTestName(_showInPageGroup, SHOW_IN_PAGEGROUP);
        _showInPageGroup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The stored value is read at click time and passed beside the checkbox state; for
                // example, stored true and the box unticked gives false against true.
                boolean initialValue = _element.getPageLangSpec(persistencyLanguage).getShowInPageGroup();
                notifyModification(SHOW_IN_PAGEGROUP, _showInPageGroup.isSelected(), initialValue);
            }
        });
        panel.add(_showInPageGroup, GridBag.forRemainingCells().fillNone().getConstraints());
    }

    private void appendSiteMap(JComponent panel) {
        _showInSiteMap = new JCheckBox(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ShowInSiteMapMsg"));
        GuiUtil.setGuiTestName(_showInSiteMap, SHOW_IN_SITE_MAP);
        _showInSiteMap.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Same pattern as the page-group option: current checkbox state against the value
                // stored in the PageLangSpec.
                boolean initialValue = _element.getPageLangSpec(persistencyLanguage).getShowInSiteMap();
                notifyModification(SHOW_IN_SITE_MAP, _showInSiteMap.isSelected(), initialValue);
            }
        });
        panel.add(_showInSiteMap, GridBag.forRemainingCells().fillNone().getConstraints());

        panel.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.PageRefView.sitemapLabel")), GridBag.forLabel().getConstraints());
        _siteMapLabel = new FsTextField();
        GuiUtil.setGuiTestName(_siteMapLabel, SITE_MAP_LABEL);
        registerModificationSource(_siteMapLabel, SITE_MAP_LABEL, new Generator<String>() {
            public String invoke() {
                return _element.getPageLangSpec(persistencyLanguage).getSiteMapLabel();
            }
        });
        panel.add(_siteMapLabel, GridBag.forRemainingCells().getConstraints());

        panel.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.PageRefView.sitemapPicture")), GridBag.forLabel().getConstraints());
        _siteMapPicture = new RenderableField<Media>(IDProviderFieldRenderer.employing(_context.requireSpecialist(UIAgent.TYPE)));
        GuiUtil.setGuiTestName(_siteMapPicture, SITE_MAP_PICTURE);
        registerModificationSource(_siteMapPicture, SITE_MAP_PICTURE, new Generator<Media>() {
            @Override
            public Media invoke() {
                // The spec stores a Picture while the field holds Media, so the picture's parent
                // is shown; no picture yields null.
                final Picture pic = _element.getPageLangSpec(persistencyLanguage).getSiteMapPicture();
                return pic != null ? (Media) pic.getParent() : null;
            }
        });
        // The field takes the horizontal weight, the select button takes one cell and the clear
        // button ends the row.
        panel.add(_siteMapPicture, GridBag.forCell().horizontal(1).getConstraints());

        _siteMapPictureSelect = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.selectFile);
        _siteMapPictureSelect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectSiteMapPicture();
            }
        });
        GuiUtil.setGuiTestName(_siteMapPictureSelect, SITE_MAP_PICTURE_SELECT);
        panel.add(_siteMapPictureSelect, GridBag.forCell().getConstraints());

        _siteMapPictureClear = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.clearField);
        _siteMapPictureClear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A null value makes storeView write a null picture reference.
                _siteMapPicture.setValue(null);
            }
        });
        GuiUtil.setGuiTestName(_siteMapPictureClear, SITE_MAP_PICTURE_CLEAR);
        panel.add(_siteMapPictureClear, GridBag.forRemainingCells().horizontal(0).getConstraints());
    }

    private void selectSiteMapPicture() {
        // The operation is set up for the current project (null) and its media store, hides File
        // and lets only Picture be selected.
        final SelectStoreElementOperation operation = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(SelectStoreElementOperation.TYPE));
        operation.addTypeToHide(File.class);
        operation.addTypeToSelect(Picture.class);
        final ProjectOptions projectOptions = operation.addProject(null);
        projectOptions.addStoreType(Store.Type.MEDIASTORE);
        final List<SelectStoreElementOperation.Selection> selection = operation.perform();
        // A cancelled or empty selection leaves the field unchanged; otherwise only the first
        // selection is used.
        if (!selection.isEmpty()) {
            final SelectStoreElementOperation.Selection sel = selection.get(0);
            _siteMapPicture.setValue((Media) sel.getElement());
            // The clear button becomes usable once a picture is set, as long as the view is
            // enabled.
            _siteMapPictureClear.setEnabled(isEnabled());
        }
    }

    private void appendLink(JComponent panel) {
        // The ButtonGroup keeps the three radio buttons mutually exclusive; all share one listener
        // that recomputes states and notifications.
        ButtonGroup linkGroup = new ButtonGroup();
        ActionListener linkListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateLinkStatesAndNotifyModification();
            }
        };

        _internalLink = new JRadioButton(_localizationAgent.getMessage("de.galbevo.firstspirit.client_UseInternalURLMsg"));
        _internalLink.setOpaque(false);
        _internalLink.addActionListener(linkListener);
        GuiUtil.setGuiTestName(_internalLink, INTERNAL_LINK);
        linkGroup.add(_internalLink);
        panel.add(_internalLink, GridBag.forRemainingCells().fillNone().getConstraints());

        _externalLink = new JRadioButton(_localizationAgent.getMessage("de.galbevo.firstspirit.client_UseExternalURLMsg"));
        _externalLink.setOpaque(false);
        _externalLink.addActionListener(linkListener);
        GuiUtil.setGuiTestName(_externalLink, EXTERNAL_LINK);
        linkGroup.add(_externalLink);
        panel.add(_externalLink, GridBag.forRemainingCells().fillNone().getConstraints());
        _externalLinkField = new FsTextField();
        // Insert, remove and attribute events are all routed to changedUpdate, so each typed
        // character re-validates and re-notifies the link.
        _externalLinkField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateLinkStatesAndNotifyModification();
            }
        });
        GuiUtil.setGuiTestName(_externalLinkField, EXTERNAL_LINK_FIELD);
        // The left inset of 24 indents the field under its radio button; the clear button ends the
        // row.
        panel.add(_externalLinkField, GridBag.forCell().width(3).left(24).horizontal(1).getConstraints());

        _externalLinkClear = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.clearField);
        _externalLinkClear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                _externalLinkField.setText("");
                updateLinkStatesAndNotifyModification();
            }
        });
        GuiUtil.setGuiTestName(_externalLinkClear, EXTERNAL_LINK_CLEAR);
        panel.add(_externalLinkClear, GridBag.forRemainingCells().horizontal(0).getConstraints());

        _relatedProjectLink = new JRadioButton(_localizationAgent.getMessage("de.galbevo.firstspirit.client_UseServerURLMsg"));
        _relatedProjectLink.setOpaque(false);
        _relatedProjectLink.addActionListener(linkListener);
        GuiUtil.setGuiTestName(_relatedProjectLink, RELATED_PROJECT_LINK);
        linkGroup.add(_relatedProjectLink);
        panel.add(_relatedProjectLink, GridBag.forRemainingCells().fillNone().getConstraints());

        _relatedProjectLinkField = new FsTextField();
        // Not editable by the user: the text is only set through setRelatedProjectLink or emptied
        // by the clear button, both of which still fire this listener.
        _relatedProjectLinkField.setEditable(false);
        _relatedProjectLinkField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateLinkStatesAndNotifyModification();
            }
        });
        GuiUtil.setGuiTestName(_relatedProjectLinkField, RELATED_PROJECT_LINK_FIELD);
        panel.add(_relatedProjectLinkField, GridBag.forCell().left(24).width(2).horizontal(1).getConstraints());

        _relatedProjectLinkSelect = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.selectFile);
        _relatedProjectLinkSelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // States are recomputed after the dialog even when nothing was chosen.
                selectRelatedProjectLink();
                updateLinkStatesAndNotifyModification();
            }
        });
        GuiUtil.setGuiTestName(_relatedProjectLinkSelect, RELATED_PROJECT_LINK_SELECT);
        panel.add(_relatedProjectLinkSelect, GridBag.forCell().getConstraints());

        _relatedProjectLinkClear = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.clearField);
        _relatedProjectLinkClear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                _relatedProjectLinkField.setText("");
                updateLinkStatesAndNotifyModification();
            }
        });
        GuiUtil.setGuiTestName(_relatedProjectLinkClear, RELATED_PROJECT_LINK_CLEAR);
        panel.add(_relatedProjectLinkClear, GridBag.forRemainingCells().horizontal(0).getConstraints());
    }

    /**
     * Computes the link modified flag from the selected button. Internal counts as modified when
     * the stored spec is not internal; external or related project counts when the stored flag
     * differs or the field text differs from the stored URL. For example, stored external URL "a"
     * with field "a" gives false, and typing "ab" gives true. The last branch also runs when no
     * button is selected.
     */
    private void notifyLinkModification() {
        final PageLangSpec pageLangSpec = _element.getPageLangSpec(persistencyLanguage);
        if (_internalLink.isSelected()) {
            notifyModification(LINK, !pageLangSpec.useInternalUrl(), false);
        } else if (_externalLink.isSelected()) {
            notifyModification(LINK, !pageLangSpec.useExternalUrl() || !_externalLinkField.getText().equals(pageLangSpec.getUrl()), false);
        } else {
            notifyModification(LINK, !pageLangSpec.useRelatedProjectUrl() || !_relatedProjectLinkField.getText().equals(pageLangSpec.getUrl()), false);
        }
    }

    private void selectRelatedProjectLink() {
        // Only remote project configurations that use related projects are candidates.
        final Map<String, RemoteProjectConfiguration> remoteProjectConfigurations = _context.requireSpecialist(ProjectAgent.TYPE).getRemoteProjectConfigurations(new Filter<RemoteProjectConfiguration>() {
            public boolean accept(final RemoteProjectConfiguration remoteProjectConfiguration) {
                return remoteProjectConfiguration.useRelatedProjects();
            }
        });

        // With no candidate, an info dialog with a single OK button is shown instead of a
        // selection dialog.
        if (remoteProjectConfigurations.isEmpty()) {
            final RequestOperation operation = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
            operation.setKind(RequestOperation.Kind.INFO);
            operation.addOk();
            operation.perform(_localizationAgent.getMessage("de.galbevo.firstspirit.client_NoSiblingProjectsDefinedMsg"));
        } else {
            final SelectStoreElementOperation operation = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(SelectStoreElementOperation.TYPE));
            operation.setTitle(_localizationAgent.getMessage("de.galbevo.firstspirit.client_SiteStoreVariablePageRefButton"));
            // Each candidate's map key is added as a project limited to its site store; document
            // groups are hidden and only page references can be selected.
            operation.addTypeToHide(DocumentGroup.class);
            operation.addTypeToSelect(PageRef.class);
            for (Map.Entry<String, RemoteProjectConfiguration> entry : remoteProjectConfigurations.entrySet()) {
                final ProjectOptions projectOptions = operation.addProject(entry.getKey());
                projectOptions.addStoreType(Store.Type.SITESTORE);
            }

            final List<SelectStoreElementOperation.Selection> selectionList = operation.perform();
            if (!selectionList.isEmpty()) {
                final SelectStoreElementOperation.Selection selection = selectionList.get(0);
                final IDProvider element = selection.getElement();
                final String referenceName = element.getReferenceName();
                // The pair stores the reference name with the remote project name from the
                // selection; a reference without a name clears the link.
                setRelatedProjectLink(referenceName != null ? Pair.create(referenceName, selection.getRemoteProjectName()) : null);
            }
        }
    }

    /**
     * Keeps the pair and renders it as "name (project)", for example "home (shop)"; null empties
     * the field. setText fires the field's listener, which re-runs the link validation.
     */
    private void setRelatedProjectLink(Pair<String, String> referenceLink) {
        _relatedProjectReference = referenceLink;
        if (_relatedProjectReference != null) {
            _relatedProjectLinkField.setText(_relatedProjectReference.getKey() + " (" + _relatedProjectReference.getValue() + ")");
        } else {
            _relatedProjectLinkField.setText("");
        }
    }

    private void appendScheduledLinks(JComponent panel) {
        // One row with as many columns as buttons, so create and delete sit side by side.
        final JPanel buttons = new JPanel(new GridLayout(1, 0));
        _createScheduledLink = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.NEW);
        _createScheduledLink.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                createScheduledLink();
            }
        });
        GuiUtil.setGuiTestName(_createScheduledLink, SCHEDULED_LINKS_CREATE);
        buttons.add(_createScheduledLink);

        _deleteScheduledLink = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.TRASH);
        _deleteScheduledLink.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteScheduledLink();
            }
        });
        GuiUtil.setGuiTestName(_deleteScheduledLink, SCHEDULED_LINKS_DELETE);
        buttons.add(_deleteScheduledLink);
        panel.add(buttons, GridBag.forRemainingCells().fillNone().anchorToFirstLineEnd().getConstraints());

        // The table is sorted through the model's own row sorter, so view indexes differ from
        // model indexes.
        _scheduledLinksTableModel = new ScheduledLinksTableModel(_context);
        _scheduledLinksTable = FsTable.create(_scheduledLinksTableModel, false);
        _scheduledLinksTable.setRowSorter(_scheduledLinksTableModel.createRowSorter());
        _scheduledLinksTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Waits until the selection stops adjusting, then enables delete only while at
                // least one row is selected.
                if (!e.getValueIsAdjusting()) {
                    _deleteScheduledLink.setEnabled(isEnabled() && _scheduledLinksTable.getSelectedRowCount() > 0);
                }
            }
        });
        GuiUtil.setStoreType(Store.Type.SITESTORE, _scheduledLinksTable);
        GuiUtil.setGuiTestName(_scheduledLinksTable, SCHEDULED_LINKS);

        panel.add(new WheelingScrollPane(_scheduledLinksTable), GridBag.forRemainingCells().fillBoth().vertical(1).getConstraints());
    }

    private void createScheduledLink() {
        final SelectStoreElementOperation operation = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(SelectStoreElementOperation.TYPE));
        // The user first picks a page from the current project's page store, then a start date;
        // cancelling either step adds nothing.
        operation.addTypeToSelect(Page.class);
        final ProjectOptions projectOptions = operation.addProject(null);
        projectOptions.addStoreType(Store.Type.PAGESTORE);
        operation.setTitle(_localizationAgent.getMessage("de.galbevo.firstspirit.client_PageStoreMsg"));
        final List<SelectStoreElementOperation.Selection> selection = operation.perform();
        if (selection.isEmpty()) {
            return;
        }

        final SelectStoreElementOperation.Selection selectedElement = selection.get(0);
        final Page page = (Page) selectedElement.getElement();

        final JCalendar cal = new JCalendar();
        final int iResult = cal.showDialog(SwingUtilities.getWindowAncestor(getComponent()), _localizationAgent.getMessage("de.galbevo.firstspirit.client_PageRefView.ChooseStartDate"));
        // 2 is the dialog result for a confirmed date
        if (iResult == 2) {
            // Adding a row always counts as modified, without comparing against the stored links.
            _scheduledLinksTableModel.add(page, cal.getUserSelectedDate());
            notifyModification(SCHEDULED_LINKS, true, false);
        }
    }

    private void deleteScheduledLink() {
        int[] selectedRows = _scheduledLinksTable.getSelectedRows();
        // Rows are visited from the last selected view row to the first, and each view index is
        // converted through the row sorter to a model index before removal.
        for (int i = selectedRows.length - 1; i > -1; i--) {
            int actualRow = selectedRows[i];
            _scheduledLinksTableModel.remove(_scheduledLinksTable.convertRowIndexToModel(actualRow));
        }
        // Only a non-empty selection reports a modification.
        if (selectedRows.length > 0) {
            notifyModification(SCHEDULED_LINKS, true, false);
        }
    }

    protected void loadView() {
        // A filename edited in another view before this view's components existed takes precedence
        // over the stored filename.
        if (_synchronizationRequest != null) {
            // Setting the filename text fires SynchronizingDocumentListener, so loading also files
            // a request to the other views.
            _filename.setText(_synchronizationRequest._source._filename.getText());
            _synchronizationRequest = null;
        } else {
            _filename.setText(_element.getFilename());
        }
        final PageLangSpec pageLangSpec = _element.getPageLangSpec(this.persistencyLanguage);

        _keywords.setText(pageLangSpec.getKeywords());
        _siteMapLabel.setText(pageLangSpec.getSiteMapLabel());
        final Picture picture = pageLangSpec.getSiteMapPicture();
        _siteMapPicture.setValue(picture != null ? (Media) picture.getParent() : null);
        _showInPageGroup.setSelected(pageLangSpec.getShowInPageGroup());
        _showInSiteMap.setSelected(pageLangSpec.getShowInSiteMap());
        // Each radio button follows its flag; the external URL text is loaded only when the
        // external flag is set.
        _internalLink.setSelected(pageLangSpec.useInternalUrl());
        _externalLink.setSelected(pageLangSpec.useExternalUrl());
        if (pageLangSpec.useExternalUrl()) {
            _externalLinkField.setText(pageLangSpec.getUrl());
        }
        _relatedProjectLink.setSelected(pageLangSpec.useRelatedProjectUrl());
        // The related link is shown only when the spec also has a remote project configuration;
        // the pair is built from the stored URL and its symbolic name.
        if (pageLangSpec.useRelatedProjectUrl()) {
            final RemoteProjectConfiguration remoteProjectConfiguration = pageLangSpec.getRemoteProjectConfiguration();
            if (remoteProjectConfiguration != null) {
                setRelatedProjectLink(Pair.create(pageLangSpec.getUrl(), remoteProjectConfiguration.getSymbolicName()));
            }
        }
        _scheduledLinksTableModel.load(pageLangSpec);
    }

    protected void storeView() {
        // The filename goes to the element itself, not the PageLangSpec.
        _element.setFilename(this._filename.getText());

        PageLangSpec pageLangSpec = _element.getPageLangSpec(this.persistencyLanguage);

        pageLangSpec.setKeywords(_keywords.getText());
        pageLangSpec.setSiteMapLabel(_siteMapLabel.getText());
        final Media siteMapMedia = _siteMapPicture.getValue();
        // The picture is stored by the reference name of the chosen Media; an empty field stores
        // null.
        pageLangSpec.setSiteMapPictureRef(siteMapMedia != null ? siteMapMedia.getReferenceName() : null);
        pageLangSpec.setShowInPageGroup(_showInPageGroup.isSelected());
        pageLangSpec.setShowInSiteMap(_showInSiteMap.isSelected());
        // Only one link branch runs; the last branch clears both the external and related project
        // flags.
        if (_externalLink.isSelected()) {
            pageLangSpec.setUseExternalUrl(true);
            pageLangSpec.setUrl(_externalLinkField.getText());
        } else if (_relatedProjectLink.isSelected()) {
            pageLangSpec.setUseRelatedProjectUrl(true);
            if (_relatedProjectReference != null) {
                pageLangSpec.setUrl(_relatedProjectReference.getKey());
                final String symbolicProjectName = _relatedProjectReference.getValue();

                // Configurations are filtered by symbolic name, and the filtered map is then
                // queried with that same symbolic name to get the configuration to store.
                final Map<String, RemoteProjectConfiguration> remoteProjectConfigurations = _context.requireSpecialist(ProjectAgent.TYPE).getRemoteProjectConfigurations(new Filter<RemoteProjectConfiguration>() {
                    @Override
                    public boolean accept(RemoteProjectConfiguration remoteProjectConfiguration) {
                        return symbolicProjectName.equals(remoteProjectConfiguration.getSymbolicName());
                    }
                });
                final RemoteProjectConfiguration configuration = remoteProjectConfigurations.get(symbolicProjectName);
                pageLangSpec.setRemoteProjectConfiguration(configuration);
            }
        } else {
            pageLangSpec.setUseExternalUrl(false);
            pageLangSpec.setUseRelatedProjectUrl(false);
        }
        // Scheduled links are written last through the table model.
        _scheduledLinksTableModel.store(pageLangSpec);
    }

    /**
     * Recomputes enablement from isEnabled; the picture clear button also needs a picture, and the
     * link and scheduled-link parts have their own methods.
     */
    protected void updateViewStates() {
        _filename.setEditable(isEnabled());
        _keywords.setEditable(isEnabled());
        _siteMapLabel.setEditable(isEnabled());
        _siteMapPictureSelect.setEnabled(isEnabled());
        _siteMapPictureClear.setEnabled(isEnabled() && _siteMapPicture.getValue() != null);
        _showInPageGroup.setEnabled(isEnabled());
        _showInSiteMap.setEnabled(isEnabled());
        updateLinkStatesAndNotifyModification();
        updateTimedLinkStates();
    }

    /**
     * The state stays OK unless the selected link kind has empty text, which marks that field
     * invalid and reports ERROR. For example, external selected with an empty field gives ERROR
     * and a disabled clear button. Both checks run, and either may set ERROR.
     */
    private void updateLinkStatesAndNotifyModification() {
        ValueState state = ValueState.OK;

        _internalLink.setEnabled(isEnabled());
        _externalLink.setEnabled(isEnabled());
        _externalLinkField.setEditable(isEnabled() && _externalLink.isSelected());
        _externalLinkClear.setEnabled(isEnabled() && _externalLink.isSelected() && !_externalLinkField.getText().isEmpty());
        if (_externalLink.isSelected() && _externalLinkField.getText().isEmpty()) {
            state = ValueState.ERROR;
            _externalLinkField.markInvalid(true);
        } else {
            _externalLinkField.markInvalid(false);
        }

        _relatedProjectLink.setEnabled(isEnabled());
        _relatedProjectLinkSelect.setEnabled(isEnabled() && _relatedProjectLink.isSelected());
        _relatedProjectLinkClear.setEnabled(isEnabled() && _relatedProjectLink.isSelected() && !_relatedProjectLinkField.getText().isEmpty());
        if (_relatedProjectLink.isSelected() && _relatedProjectLinkField.getText().isEmpty()) {
            state = ValueState.ERROR;
            _relatedProjectLinkField.markInvalid(true);
        } else {
            _relatedProjectLinkField.markInvalid(false);
        }

        // Modification is reported before validation, both under the LINK key.
        notifyLinkModification();
        notifyValidation(LINK, state, _localizationAgent.getMessage("de.galbevo.firstspirit.client_LinkParamsMsg"));
    }

    private void updateTimedLinkStates() {
        _createScheduledLink.setEnabled(isEnabled());
        // Delete needs both an enabled view and a selected row, matching the selection listener.
        _deleteScheduledLink.setEnabled(isEnabled() && _scheduledLinksTable.getSelectedRowCount() > 0);
        _scheduledLinksTable.setEditable(isEnabled());
    }

    private boolean answer(final ViewRequest<?> request) {
        // Only synchronization requests from another view are acted on; everything else, including
        // this view's own requests, is ignored.
        if (request instanceof SynchronizationRequest) {
            final SynchronizationRequest synchronizationRequest = (SynchronizationRequest) request;
            if (!synchronizationRequest._source.equals(this)) {
                // The flag is raised around setText so the resulting document event does not file
                // a request back.
                _isSynchronizing.set(true);
                if (_filename != null) {
                    _filename.setText(synchronizationRequest._source._filename.getText());
                } else {
                    // Without components yet, the request is kept for loadView, which reads the
                    // source's filename text then.
                    _synchronizationRequest = synchronizationRequest;
                }
                _isSynchronizing.set(false);
            }
        }
        return false;
    }

    /**
     * Carries only the sending view; receivers read the sender's current filename text when they
     * handle it.
     */
    private static class SynchronizationRequest extends ViewRequest.Adapter<Void> {

        private final PageRefLanguageView _source;

        SynchronizationRequest(final PageRefLanguageView source) {
            _source = source;
        }
    }

    /**
     * Turns every change of the filename document into a filed SynchronizationRequest.
     */
    private class SynchronizingDocumentListener implements DocumentListener {
        @Override
        public void insertUpdate(final DocumentEvent e) {
            changedUpdate(e);
        }

        @Override
        public void removeUpdate(final DocumentEvent e) {
            changedUpdate(e);
        }

        @Override
        public void changedUpdate(final DocumentEvent e) {
            // Skipped while answer is applying another view's text; otherwise the request is filed
            // through the clerk with fileAndWait.
            if (!_isSynchronizing.get()) {
                _clerk.fileAndWait(new SynchronizationRequest(PageRefLanguageView.this));
            }
        }
    }
}
