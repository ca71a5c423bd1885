/*
 * A Swing settings view that edits a master template's uid (shown read-only), comment,
 * per-template-set extension table, preview page reference, preview image, and any custom
 * properties added by mediators. createComponent builds all widgets, and only then may loadView,
 * storeView and updateViewStates run, because they use fields that are still null before it.
 * loadView copies template values into the widgets and storeView writes them back. Every editable
 * part reports edits through notifyModification under its own identifier, which feeds the base
 * class's change tracking. Mediators and extension columns are added to shared models, and those
 * models are driven through the same load, save and enable cycle.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.StringUtil;
import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PreviewImageProvider;
import de.galbevo.firstspirit.access.store.templatestore.TransferEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTransferHandling;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTransferReceiver;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.renderer.IDProviderFieldRenderer;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RenderableField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.store.access.templatestore.MasterTemplateImpl;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.BackgroundEditing;
import de.galbevo.firstspirit.ui.views.aspects.ShowingAware;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.extensions.ExtensionColumnMediator;
import de.galbevo.firstspirit.ui.views.swing.templatestore.extensions.ExtensionConfigTableModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Eigenschaften eines <code>MasterTemplates</code>.
 */
public class MasterTemplatePropertiesView<T extends MasterTemplate> extends AbstractSettingsView<T> {
    /**
     * These identifiers name the modification sources passed to notifyModification and
     * registerModificationSource. They also serve as GUI test names for the matching widgets.
     */
    public static final String TEMPLATE_PROPERTIES_EXTENSIONS = "TemplateProperties.extensions";
    public static final String TEMPLATE_PROPERTIES_UNIQUE_NAME = "TemplateProperties.uniqueName";
    public static final String TEMPLATE_PROPERTIES_COMMENT = "TemplateProperties.comment";
    public static final String TEMPLATE_PROPERTIES_PREVIEW_PAGE = "TemplateProperties.previewPage";
    public static final String TEMPLATE_PROPERTIES_PREVIEW_PAGE_SELECTOR = "TemplateProperties.previewPageSelector";
    public static final String TEMPLATE_PROPERTIES_PREVIEW_PAGE_ERASER = "TemplateProperties.previewPageEraser";

    private final View.Identifier _identifier;

    private final ExtensionConfigTableModel _extensionsModel;
    private final CustomPropertiesModel<T> _customProperties;

    /**
     * This initializer reads the inherited _context. That works only because field initializers
     * run after super(template, context) has returned.
     */
    private final OperationAgent _operationAgent = _context.requireSpecialist(OperationAgent.TYPE);

    /**
     * When true, the view sits inside an enclosing group, so createComponent opens no group of its
     * own.
     */
    private final boolean _isInsideGroup;

    /**
     * All widget fields stay null until createComponent assigns them.
     */
    private FsTextField _uniqueName;
    private FsTextArea _comment;
    private FsTable _extensions;
    private RenderableField<PageRef> _previewPage;
    private Action _previewPageSelect;
    private Action _previewPageReset;
    private PreviewImageView _previewImageView;

    @SuppressWarnings("unchecked")
    public MasterTemplatePropertiesView(final T template, final ViewContext context, final View.Identifier identifier, final boolean insideGroup) {
        super(template, context);
        _identifier = identifier;
        _isInsideGroup = insideGroup;
        _customProperties = new CustomPropertiesModel<T>();
        // Each row of the extensions model belongs to one template set. ExtensionCellRenderer
        // looks up the set for a row by using the row index as an index into this list.
        final List<TemplateSet> templateSets = _context.requireSpecialist(ProjectAgent.TYPE).getTemplateSets();
        _extensionsModel = new ExtensionConfigTableModel(templateSets, _context);

        // Passes the model's own modified flag as the new value and false as the old one. An
        // extension edit therefore counts as a change exactly while the model reports itself
        // modified.
        _extensionsModel.addModificationListener(new SignalListener() {
            public void onEvent() {
                notifyModification(TEMPLATE_PROPERTIES_EXTENSIONS, _extensionsModel.isModified(), false);
            }
        });

        // When editing finishes in the background, the table's pending cell edit is committed, so
        // the edit is not lost on save.
        _aspects.put(BackgroundEditing.TYPE, new BackgroundEditing() {
            public void onFinishEditing() {
                MasterTemplatePropertiesView.this.onFinishEditing();
            }
        });

        // A mediator is added only when the template also implements TransferEditorProvider.
        // Passing the context works because the mediator takes it as a SpecialistsBroker.
        if (template instanceof TransferEditorProvider) {
            // raw type: T itself is not bound to TransferEditorProvider
            appendCustomProperties(new TransferEditorProperty(context, template));
        }
    }

    public Icon getIcon() {
        return IconLibrary.viewsTabIconProperties;
    }

    public View.Identifier getIdentifier() {
        return _identifier;
    }

    @Override
    protected final void loadView() {
        // The uid is loaded here but never written back in storeView, because the field is always
        // read-only.
        _uniqueName.setText(_element.getUid());
        _comment.setText(_element.getComment());

        // The template can hold a reference that no longer resolves. In that case the field keeps
        // the stored uid attribute as its identifier and shows an invalid-reference message
        // instead of a page. The cast requires the element to be a MasterTemplateImpl.
        if (_element.hasPreviewPageRef()) {
            final PageRef previewPageRef = _element.getPreviewPageRef();
            _previewPage.setValueOrIdentifier(previewPageRef, ((MasterTemplateImpl) _element).getPreviewPageRefUidAttribute());
            if (previewPageRef == null) {
                _previewPage.setText(_localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTemplateView_InvalidReference"));
            }
        } else {
            _previewPage.setValue(null);
        }

        // The element must also implement PreviewImageProvider, or this cast fails.
        _previewImageView.load((PreviewImageProvider) _element);
        _extensionsModel.load(_element);
        // The viewport is sized to the table after the rows are loaded, so the scroll pane is
        // exactly as tall as the current rows.
        _extensions.setPreferredScrollableViewportSize(_extensions.getPreferredSize());
        _customProperties.load(_element);
    }

    public final void onFinishEditing() {
        // The null check lets the aspect be called before createComponent has built the table.
        if (_extensions != null) _extensions.stopCellEditing();
    }

    @Override
    protected final void storeView() {
        _element.setComment(_comment.getText());

        // Null clears the preview page reference. That is the value left after resetPreviewPage or
        // when no page was set.
        _element.setPreviewPageRef(_previewPage.getValue());
        _previewImageView.save((PreviewImageProvider) _element);
        _extensionsModel.save(_element);
        _customProperties.save(_element);
    }

    @Override
    public void updateViewStates() {
        // The uid can never be edited here, whatever the enabled state.
        _uniqueName.setEditable(false);
        _comment.setEditable(isEnabled());

        updatePreviewPageButtons();
        _previewImageView.setEditable(isEnabled());
        _extensions.setEditable(isEnabled());
        _customProperties.setEnabled(isEnabled());
    }

    private void updatePreviewPageButtons() {
        _previewPageSelect.setEnabled(isEnabled());
        // Reset is enabled only when there is something to clear: either a resolved page or a
        // leftover identifier from an unresolved reference.
        _previewPageReset.setEnabled(isEnabled() && (_previewPage.getValue() != null || !StringUtil.isEmpty(_previewPage.getIdentifier())));
    }

    /**
     * Lets custom property mediators register their own widgets as validation sources on this
     * view.
     */
    public void registerComponent(final JComponent component, final String identifier) {
        registerValidationSource(component, identifier);
    }

    @Override
    protected JComponent createComponent(final TransferHost transferHost) {
        final ViewPanel component = GridBag.panel(_context);

        // The same condition decides the closeGroup call further down, so opening and closing
        // always happen as a pair.
        if (makeItAGroup()) {
            component.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_generalProperties"), Store.Type.TEMPLATESTORE);
        }
        final JLabel uniqueNameLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.views.TemplateView.PageProperties.name"));
        _uniqueName = new FsTextField("", 30);
        // The generator supplies the value stored in the template, and the base class compares the
        // field's text against it.
        registerModificationSource(_uniqueName, TEMPLATE_PROPERTIES_UNIQUE_NAME, new Generator<String>() {
            public String invoke() {
                return _element.getUid();
            }
        });
        GuiUtil.setGuiTestName(_uniqueName, TEMPLATE_PROPERTIES_UNIQUE_NAME);
        component.add(uniqueNameLabel, GridBag.forLabel().getConstraints());
        component.add(_uniqueName, GridBag.forRemainingCells().getConstraints());

        final JLabel commentLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.views.TemplateView.PageProperties.comment"));
        _comment = new FsTextArea("", 3, 30);
        _comment.setLineWrap(true);
        registerModificationSource(_comment, TEMPLATE_PROPERTIES_COMMENT, new Generator<String>() {
            public String invoke() {
                return _element.getComment();
            }
        });
        GuiUtil.setGuiTestName(_comment, TEMPLATE_PROPERTIES_COMMENT);
        final WheelingScrollPane commentPane = new WheelingScrollPane(_comment);
        commentPane.getVerticalScrollBar().setUnitIncrement(10);
        component.add(commentLabel, GridBag.forLabel().getConstraints());
        component.add(commentPane, GridBag.forRemainingCells().getConstraints());

        final JLabel extensionLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ExtensionLbl") + "  ");
        _extensions = FsTable.create(_extensionsModel, true);
        _extensions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        GuiUtil.setStoreType(Store.Type.TEMPLATESTORE, _extensions);
        GuiUtil.setGuiTestName(_extensions, TEMPLATE_PROPERTIES_EXTENSIONS);
        final WheelingScrollPane extensionPane = new WheelingScrollPane(_extensions);
        extensionPane.getVerticalScrollBar().setUnitIncrement(10);
        extensionPane.setBorder(new EtchedBorder());
        extensionPane.setOpaque(false);

        // The template sets are fetched again here for the renderer. It relies on these rows being
        // in the same order as the list the model was built from in the constructor.
        final List<TemplateSet> templateSets = _context.requireSpecialist(ProjectAgent.TYPE).getTemplateSets();
        final ExtensionCellRenderer renderer = new ExtensionCellRenderer(templateSets, _extensions);

        // Every column that exists at this point gets the same renderer, including columns that
        // extension mediators appended earlier.
        for (int i = 0, cols = _extensions.getColumnCount(); i < cols; i++) {
            _extensions.getColumnModel().getColumn(i).setCellRenderer(renderer);
        }

        component.add(extensionLabel, GridBag.forLabel().getConstraints());
        component.add(extensionPane, GridBag.forRemainingCells().getConstraints());

        final JLabel previewPageLabel = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.views.TemplateView.PageProperties.previewSiteTxt"));
        _previewPage = new RenderableField<PageRef>(IDProviderFieldRenderer.employing(_context.requireSpecialist(UIAgent.TYPE)), 30);
        // The preview page field is changed only through the select and reset actions, never by
        // typing.
        _previewPage.setEditable(false);
        GuiUtil.setGuiTestName(_previewPage, TEMPLATE_PROPERTIES_PREVIEW_PAGE);

        _previewPageSelect = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(final ActionEvent e) {
                MasterTemplatePropertiesView.this.choosePreviewPage();
            }
        };
        _previewPageSelect.putValue(AbstractAction.SHORT_DESCRIPTION, _localizationAgent.getMessage("global_Choose"));
        StoreHoverButton previewPageSelector = new StoreHoverButton(_previewPageSelect, Store.Type.TEMPLATESTORE, IconLibrary.selectFile);
        GuiUtil.setGuiTestName(previewPageSelector, TEMPLATE_PROPERTIES_PREVIEW_PAGE_SELECTOR);

        _previewPageReset = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(final ActionEvent e) {
                MasterTemplatePropertiesView.this.resetPreviewPage();
            }
        };
        _previewPageReset.putValue(AbstractAction.SHORT_DESCRIPTION, _localizationAgent.getMessage("fs-resource.global_Reset"));
        StoreHoverButton previewPageEraser = new StoreHoverButton(_previewPageReset, Store.Type.TEMPLATESTORE, IconLibrary.clearField);
        GuiUtil.setGuiTestName(previewPageEraser, TEMPLATE_PROPERTIES_PREVIEW_PAGE_ERASER);

        component.add(previewPageLabel, GridBag.forLabel().getConstraints());
        // The field takes all the extra horizontal space, while the two buttons keep their own
        // size.
        component.add(_previewPage, GridBag.forCell().horizontal(1.0).getConstraints());
        component.add(previewPageSelector, GridBag.forCell().getConstraints());
        component.add(previewPageEraser, GridBag.forRemainingCells().horizontal(0.0).getConstraints());

        final JLabel previewImageLabel = new JLabel(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_previewImage"));
        // Building this panel also assigns _previewImageView as a side effect, which loadView,
        // storeView and updateViewStates depend on.
        final JComponent previewImagePanel = createPreviewImagePanel(transferHost);
        final Component spacer = Box.createVerticalStrut(10);
        component.add(previewImageLabel, GridBag.forLabel().getConstraints());
        component.add(previewImagePanel, GridBag.forCell().left(0).fillNone().getConstraints());
        component.add(spacer, GridBag.forRemainingCells().horizontal(0.0).getConstraints());

        // Mediator rows are appended after the built-in rows and before the group is closed, so
        // they appear inside the same group.
        _customProperties.appendComponents(component, this);

        if (makeItAGroup()) {
            component.closeGroup();
        }
        // The final spacer absorbs the leftover vertical space, which keeps the rows packed at the
        // top.
        component.add(GridBag.finalSpacer(), GridBag.forExpansionCell().getConstraints());

        return wrapInScrollpane(component);
    }

    private boolean makeItAGroup() {
        return !_isInsideGroup;
    }

    private JComponent createPreviewImagePanel(final TransferHost transferHost) {
        _previewImageView = new PreviewImageView(_context);
        _previewImageView.addChangeListener(new SignalListener() {
            @Override
            public void onEvent() {
                // The image view's modified flag is passed against false, in the same way as the
                // extensions model.
                notifyModification("PreviewImage.image", _previewImageView.isModified(), false);
            }
        });

        return _previewImageView.getComponent(transferHost);
    }

    private void choosePreviewPage() {
        // Fails at once with NullPointerException if the operation agent offers no selection
        // operation.
        final SelectStoreElementOperation operation = Objects.requireNonNull(_operationAgent.getOperation(SelectStoreElementOperation.TYPE));
        operation.setTitle(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_selectPreviewPage"));
        // The dialog is limited to page references in the site store, which is what the later cast
        // to PageRef relies on.
        operation.addTypeToSelect(PageRef.class);
        final ProjectOptions projectOptions = operation.addProject(null);
        projectOptions.addStoreType(Store.Type.SITESTORE);
        final List<SelectStoreElementOperation.Selection> selections = operation.perform();
        // If the user cancels or selects nothing, the list is empty and the field stays as it was.
        // Otherwise only the first selection is used.
        if (!selections.isEmpty()) {
            SelectStoreElementOperation.Selection selection = selections.get(0);
            IDProvider element = selection.getElement();
            _previewPage.setValue((PageRef) element);
            // The new page is compared with the reference still stored in the template, so picking
            // the stored page again counts as unmodified.
            notifyModification(TEMPLATE_PROPERTIES_PREVIEW_PAGE, _previewPage.getValue(), _element.getPreviewPageRef());
            updatePreviewPageButtons();
        }
    }

    private void resetPreviewPage() {
        _previewPage.setValue(null);
        // Clearing reports null against the stored reference. After this the reset button is
        // disabled, unless the field still holds an identifier.
        notifyModification(TEMPLATE_PROPERTIES_PREVIEW_PAGE, null, _element.getPreviewPageRef());
        updatePreviewPageButtons();
    }

    /**
     * For each cell, asks the table's default renderer for that column's class and uses its
     * result, then disables the component when the row's template set is inactive. Inactive sets
     * are therefore drawn greyed out without changing how their values are shown.
     */
    private static class ExtensionCellRenderer extends DefaultTableCellRenderer {
        protected List<TemplateSet> _templateSets;
        protected JTable _table;

        private ExtensionCellRenderer(List<TemplateSet> templateSets, JTable jTable) {
            _templateSets = templateSets;
            _table = jTable;
        }

        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {

            Component comp = _table.getDefaultRenderer(_table.getColumnClass(column)).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The row index is taken directly as the index into the template set list. For
            // example, row 2 shows as enabled only if templateSets.get(2).isActive() is true.
            comp.setEnabled(_templateSets.get(row).isActive());
            return comp;
        }
    }

    /**
     * Passes every lifecycle call on to all registered mediators in the order they were added.
     * With no mediators, each call does nothing.
     */
    private static class CustomPropertiesModel<T extends MasterTemplate> {
        private final List<CustomPropertiesMediator<T>> _mediators = new ArrayList<CustomPropertiesMediator<T>>();

        public void add(final CustomPropertiesMediator<T> mediator) {
            _mediators.add(mediator);
        }

        public void load(final T template) {
            for (CustomPropertiesMediator<T> customProperties : _mediators) {
                customProperties.load(template);
            }
        }

        public void setEnabled(final boolean editable) {
            for (CustomPropertiesMediator<T> mediator : _mediators) {
                mediator.setEditable(editable);
            }
        }

        public void appendComponents(final JPanel panel, final MasterTemplatePropertiesView<T> view) {
            for (CustomPropertiesMediator<T> mediator : _mediators) {
                mediator.appendComponents(panel, view);
            }
        }

        public void save(final T template) {
            for (CustomPropertiesMediator<T> mediator : _mediators) {
                mediator.save(template);
            }
        }
    }

    /**
     * createComponent calls appendComponents once. load, save and setEditable then work on the
     * widgets it created, so a mediator added after createComponent gets no widgets.
     */
    public interface CustomPropertiesMediator<T extends MasterTemplate> {
        void appendComponents(final JPanel panel, final MasterTemplatePropertiesView<T> view);

        void load(T template);

        void save(T template);

        void setEditable(boolean editable);
    }

    /**
     * Lets mediators put aspects on this view. TransferEditorProperty uses it to receive
     * ShowingAware callbacks.
     */
    public final <A> void putAspect(final AspectType<A> type, final A aspect) {
        _aspects.put(type, aspect);
    }

    public void appendCustomProperties(final CustomPropertiesMediator<T> mediator) {
        _customProperties.add(mediator);
    }

    public void appendExtensionsColumn(final ExtensionColumnMediator mediator) {
        _extensionsModel.add(mediator);
    }

    /**
     * Offers a combo box whose first entry is a localized "not assigned" label. It is followed by
     * the names of the GOM form elements that receive or handle transfers. The list is rebuilt
     * each time the tab is about to be shown, so it follows later edits to the form definition.
     */
    private static class TransferEditorProperty<T extends MasterTemplate & TransferEditorProvider>
            extends ShowingAware.Adapter implements CustomPropertiesMediator<T> {

        private final SpecialistsBroker _broker;
        private final T _template;
        private JComboBox _transferEditor;

        TransferEditorProperty(SpecialistsBroker broker, T template) {
            _broker = broker;
            _template = template;
        }

        @SuppressWarnings("unchecked")
        public void appendComponents(final JPanel panel, final MasterTemplatePropertiesView<T> host) {
            // Registering as ShowingAware is what makes onBeforeShow refresh the list later.
            host.putAspect(ShowingAware.TYPE, this);

            _transferEditor = new JComboBox();

            _transferEditor.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {

                    // Reports the selected item against the editor name stored in the template.
                    // This runs for every selection change, including those made by load.
                    host.notifyModification("TransferEditorProperty", _transferEditor.getSelectedItem(), _template.getTransferEditorName());
                }
            });

            // The first fill must happen after the combo box exists, because updateModel does
            // nothing while it is null.
            updateModel();

            panel.add(new JLabel(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage(
                            "fs-resource.fs.client.tree.store.templatestore.MasterTemplatePropertiesView_transfer_editor")),
                    GridBag.forLabel().getConstraints());
            panel.add(_transferEditor, GridBag.forRemainingCells().fillNone().getConstraints());
        }

        public void load(T template) {
            _transferEditor.setSelectedItem(template.getTransferEditorName());
        }

        public void save(T template) {
            // The first entry stands for no transfer editor, so it clears the assignment.
            template.setTransferEditorName(_transferEditor.getSelectedIndex() > 0 ? (String) _transferEditor.getSelectedItem() : null);
        }

        public void setEditable(boolean editable) {
            _transferEditor.setEnabled(editable);
        }

        @Override
        public void onBeforeShow(TabContext context) throws Veto {
            updateModel();
        }

        @SuppressWarnings("unchecked")
        private void updateModel() {
            // Before appendComponents has run there is no combo box, so a call from onBeforeShow
            // at that point is skipped.
            if (_transferEditor != null) {
                List<String> transferEditors = new ArrayList<String>();

                transferEditors.add(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage(
                        "fs-resource.fs.client.tree.store.templatestore.MasterTemplatePropertiesView_transfer_editor_not_assigned"));

                // If the form definition fails to parse, the error is swallowed and the list holds
                // only the "not assigned" entry.
                try {
                    GomEditorProvider gomProvider = _template.getGomProvider();

                    for (GomFormElement element : gomProvider.forms()) {
                        if (element instanceof GomTransferReceiver || element instanceof GomTransferHandling) {
                            transferEditors.add(element.name());
                        }
                    }
                } catch (ParsingError ignore) {
                }

                // Keeps the user's current choice across the rebuild. A name that is no longer
                // listed cannot be selected in this non-editable combo box, so the new model's
                // default first entry, "not assigned", stays selected.
                String selection = (String) _transferEditor.getSelectedItem();
                _transferEditor.setModel(new DefaultComboBoxModel(transferEditors.toArray()));
                _transferEditor.setSelectedItem(selection);
            }
        }
    }
}
