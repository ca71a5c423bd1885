/*
 * Provides the shared base for Swing gadgets that hold one dataset reference as a
 * DatasetContainer. Subclasses build the component and react to value and editable changes through
 * abstract hooks. This class keeps the value, a lazily built component and a cached list of
 * content sources taken from the form. setValue and setDataset both store the value, call
 * onValueChange, then updateForm, then notify state listeners; getValue first lets the subclass
 * write pending UI state through updateValue. The nested toolbar models, the usages panel and the
 * transfer suppliers and handlers read the current dataset through getDataset, and their clearing
 * or dropping actions write through setDataset.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dataset;

import de.galbevo.common.UncheckedException;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.editor.value.DatasetContainer;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.Datasets;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.DatasetSelectorMode;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomContentReferenceEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomContentReferenceList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDataset;
import de.galbevo.firstspirit.agency.FormsAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.access.editor.DatasetUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.search.SegmentProvider;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.InvalidFormDefinition;
import de.galbevo.firstspirit.query.fsql.FsNamespace;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.StatefulProblem;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectUiType;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ShowUsagesOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ValidatorHost;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractValueHoldingSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.OperationSetupException;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperation;
import de.galbevo.or.ORException;
import de.galbevo.or.schema.Entity;

import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base class for all gadgets embedding datasets in some way.
 *
 * @exclude
 */
public abstract class AbstractDatasetSwingGadget
        extends AbstractValueHoldingSwingGadget<DatasetContainer, GomDataset>
        implements
        TransferSupplying,
        TransferValidating,
        TransferHandling,
        IntegrityValidating {

    /**
     * Logging category used by unlockSafely, where debug output is built only after checking that
     * debug logging is enabled.
     */
    private static final Class<?> LOGGER = AbstractDatasetSwingGadget.class;

    /**
     * Component names given to toolbar buttons: JumpToButtonModel uses JUMP and SelectButtonModel
     * uses SELECT.
     */
    public static final String IDENTIFIER_EDIT = "EDIT";
    public static final String IDENTIFIER_JUMP = "JUMP";
    public static final String IDENTIFIER_SELECT = "SELECT";

    /**
     * Kept for subclasses and the nested models, which use it to reach the broker and the element
     * that owns this gadget.
     */
    protected final SwingGadgetContext<GomDataset> _context;
    /**
     * Copied once from the context at construction.
     */
    protected final Store.Type _storeType;

    /**
     * Current value. Null means no value at all; a non-null container may still be empty, or may
     * fail to resolve to a dataset (see isBroken).
     */
    private DatasetContainer _value;
    /**
     * Built on first request by getComponent and reused afterwards.
     */
    private JComponent _component;

    /**
     * Starts as false and changes only through setEditable.
     */
    private boolean _editable;
    /**
     * Filled on first use by getAvailableContentSources and never reassigned afterwards, so it
     * keeps the sources found at that moment.
     */
    private List<Content2> _availableContentSources;

    /**
     * Registers this instance under four aspect types so the host can ask it for transfer and
     * integrity behaviour.
     */
    AbstractDatasetSwingGadget(final SwingGadgetContext<GomDataset> context) {
        super(context);

        _context = context;
        _storeType = context.getStoreType();

        addAspect(TransferHandling.TYPE, this);
        addAspect(TransferSupplying.TYPE, this);
        addAspect(TransferValidating.TYPE, this);
        addAspect(IntegrityValidating.TYPE, this);
    }

    @Override
    public final DatasetContainer getValue() {
        // The subclass is asked to write its UI state into the value only when a value exists. An
        // ORException from that step is logged at debug level, and the stored value is returned as
        // it stands.
        if (_value != null) {
            try {
                updateValue();
            } catch (final ORException e) {
                Logging.logDebug("Could not update to dataset.", InlineFormDatasetSwingGadget.class);
            }
        }
        return _value;
    }

    @Override
    public final void setValue(final DatasetContainer value) {
        // Passes true to onValueChange, while setDataset passes false. Unlike setDataset, this
        // path neither consults valueChangePermitted nor defers the state notification.
        _value = value;
        onValueChange(true);

        updateForm();
        notifyStateChange(getGadgetId());
    }

    /**
     * Can be called by subclasses to find out if there is contained dataset.
     *
     * @return <code>true</code> if there is no dataset, <code>false</code>
     * otherwise.
     */
    public final boolean isEmpty() {
        // Treats a missing container and an empty container alike.
        return _value == null || _value.isEmpty();
    }

    protected final Dataset getDataset() {
        return getDataset(_value);
    }

    protected final void setDataset(final Dataset dataset) {
        // A subclass can veto the change here. A null dataset is also handed to the factory; the
        // erase, delete and supplier erase actions rely on this path to clear the gadget.
        if (valueChangePermitted()) {
            _value = DatasetContainer.Factory.create(dataset, getPersistencyLanguage());

            onValueChange(false);
            updateForm();

            // The state notification is posted to the event dispatch thread, so it runs after the
            // current event has been handled rather than synchronously.
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                @Override
                public void run() {
                    notifyStateChange(getGadgetId());
                }
            });
        }
    }

    /**
     * Null-safe accessor, so callers can pass the field without checking it first.
     */
    private Dataset getDataset(DatasetContainer value) {
        if (value == null) {
            return null;
        }

        return value.getDataset();
    }

    /**
     * Prefers the template of the held dataset. Without one, it falls back to the template of the
     * default content source, and it returns null instead of throwing when there is no usable
     * source.
     */
    protected final TableTemplate getTemplate() {
        final TableTemplate template = getTemplate(_value);
        if (template != null) {
            return template;
        }

        try {
            final Content2 defaultContentNode = getDefaultContentSource();
            return defaultContentNode.getTemplate();
        } catch (final NoReferableContentElementException e) {
            return null;
        }
    }

    /**
     * The first cached source counts as the default. It is rejected when it is the very same
     * object as the element this gadget's context belongs to. That case and an empty source list
     * both surface as NoReferableContentElementException, which carries the form label.
     */
    final Content2 getDefaultContentSource()
            throws NoReferableContentElementException {
        try {
            final List<Content2> nodes = getAvailableContentSources();
            final Content2 defaultContentNode = nodes.get(0);
            if (defaultContentNode == _context.getElement()) {
                throw new NoReferableContentElementException(getLocalizedLabel());
            }
            return defaultContentNode;
        } catch (final NoContentNodeAvailableException e) {
            throw new NoReferableContentElementException(getLocalizedLabel());
        }
    }

    String getLocalizedLabel() {
        // Uses the form label in the current display language, identified by its abbreviation.
        return getForm().label(getDisplayLanguage().getAbbreviation());
    }

    final List<Content2> getAvailableContentSources() throws
            NoContentNodeAvailableException {
        return getAvailableContentSources(false);
    }

    /**
     * Loads the form's content nodes once and caches them. With requireCreatePermission, returns a
     * new list holding only the sources whose permission allows appending a leaf; for example,
     * three sources of which one allows it yield a one-element list, and the cache stays
     * unfiltered. Throws NoContentNodeAvailableException when the cached list or the filtered list
     * is empty. Without filtering, the cached list itself is returned, so callers must not modify
     * it.
     */
    final List<Content2> getAvailableContentSources(
            final boolean requireCreatePermission) throws
            NoContentNodeAvailableException {
        if (_availableContentSources == null) {
            _availableContentSources = DatasetUtil.getAvailableContentNodes(
                    getBroker(), getForm());
        }

        if (_availableContentSources.isEmpty()) {
            throw new NoContentNodeAvailableException();
        }

        if (requireCreatePermission) {
            final ArrayList<Content2> contentSourcesWithCreatePermission =
                    new ArrayList<Content2>(_availableContentSources.size());

            for (final Content2 contentSource : _availableContentSources) {
                if (contentSource.getPermission().canAppendLeaf()) {
                    contentSourcesWithCreatePermission.add(contentSource);
                }
            }

            if (contentSourcesWithCreatePermission.isEmpty()) {
                throw new NoContentNodeAvailableException();
            }

            return contentSourcesWithCreatePermission;
        }

        return _availableContentSources;
    }

    /**
     * Yields null when no dataset resolves, letting getTemplate fall back to a content source.
     */
    private TableTemplate getTemplate(DatasetContainer value) {
        final Dataset dataset = getDataset(value);

        if (dataset != null) {
            return dataset.getTableTemplate();
        }
        return null;
    }

    public final void setEditable(final boolean editable) {
        // The XOR is true only when the flag actually changes, so onEditableChange fires once per
        // transition. updateForm still runs on every call.
        if (_editable ^ editable) {
            _editable = editable;
            onEditableChange();
        }

        updateForm();
    }

    protected final boolean isEditable() {
        return _editable;
    }

    @Override
    public final JComponent getComponent() {
        // Calls createComponent on first request and returns the same instance on later calls.
        if (_component == null) {
            _component = createComponent();
        }
        return _component;
    }

    /**
     * Shows the template's form in a dialog set up with content-store styling, validation, the
     * template's ruleset and defaults, and all project languages. The title joins operationTitle
     * and the template's display name, for example "Edit: Products". The dialog is disabled only
     * for an existing dataset while editing is disabled, so with a null dataset it is always
     * enabled. Returns the dialog's result, or null after logging an invalid form or ruleset
     * definition.
     */
    final FormData openForm(final String operationTitle,
                            final TableTemplate tableTemplate,
                            final FormData formData,
                            final Dataset dataset) {
        final SpecialistsBroker broker = getBroker();
        final OperationAgent operationAgent = broker.requireSpecialist(OperationAgent.TYPE);

        try {
            final FormsAgent formsAgent = broker.requireSpecialist(FormsAgent.TYPE);
            final Form form = formsAgent.getForm(tableTemplate.getGomSource());

            final ShowFormDialogOperation operation = operationAgent.getOperation(
                    ShowFormDialogOperation.TYPE);
            // Checked only when assertions are enabled; otherwise a missing operation fails at the
            // first setter call.
            assert operation != null;

            operation.setTitle(operationTitle + ": " + tableTemplate.getDisplayName(getDisplayLanguage()));
            operation.setUiStyle(Store.Type.CONTENTSTORE);
            operation.setOkText(getLocalizationAgent().getMessage("fs-resource.global_Save"));
            operation.setRuleset(tableTemplate.getRulesetDefinition());
            operation.setValidation(true);
            operation.setFormData(formData);
            operation.setDefaults(tableTemplate.getFormDefaults());
            operation.setContextElement(dataset);
            operation.setMultiLanguage(true);
            operation.setDisabled(isEditingDisabled() && dataset != null);

            final LanguageAgent languageAgent = broker.requireSpecialist(LanguageAgent.TYPE);
            return operation.perform(form, languageAgent.getLanguages());
        } catch (final InvalidFormDefinition e) {
            Logging.logError(e.getMessage(), e, AbstractDatasetSwingGadget.class);
        } catch (final ShowFormDialogOperation.InvalidRulesetDefinition e) {
            Logging.logError(e.getMessage(), e, AbstractDatasetSwingGadget.class);
        }

        return null;
    }

    protected abstract JComponent createComponent();

    /**
     * Called when the editable state of this gadget changes.
     */
    protected abstract void onEditableChange();

    /**
     * Default allows every change. Overriding it gates setDataset only, not setValue.
     */
    protected boolean valueChangePermitted() {
        return true;
    }

    /**
     * Receives true from setValue and false from setDataset.
     */
    protected abstract void onValueChange(boolean userInput);

    /**
     * Called by getValue, and only while a value is held, so the value reflects the current UI
     * input.
     */
    protected abstract void updateValue();

    /**
     * Runs after each value change and after every setEditable call.
     */
    protected abstract void updateForm();

    protected final TransferAgent getTransferAgent() {
        return getBroker().requireSpecialist(TransferAgent.TYPE);
    }

    /**
     * The same Dataset transfer type is used for registering handlers and suppliers and for
     * reading dropped commodities.
     */
    final TransferType<Dataset> getDatasetTransferType() {
        return getTransferAgent().getType(Dataset.class);
    }

    /**
     * Raw-value type under which the entity supplier registers the dataset's entity.
     */
    private TransferType<Entity> getEntityTransferType() {
        return getTransferAgent().getRawValueType(Entity.class);
    }

    /**
     * Decides whether a drop is accepted; registerValidator consults it for every transfer.
     */
    protected abstract boolean acceptsTransfer(CommodityContainer commodities);

    /**
     * Components on which the handlers and the component-bound suppliers are registered.
     */
    protected abstract Set<? extends JComponent> getTransferComponents();

    /**
     * Shows the message in an error request dialog.
     */
    final void showError(final String message) {
        final RequestOperation infoOperation = getBroker()
                .requireSpecialist(OperationAgent.TYPE)
                .getOperation(RequestOperation.TYPE);
        assert infoOperation != null;

        infoOperation.setKind(RequestOperation.Kind.ERROR);
        infoOperation.perform(message);
    }

    /**
     * With exactly one available source, it is returned without asking the user. Otherwise a
     * selection dialog restricted to the content store and the form's source names is shown. A
     * picked dataset is replaced by its parent, and the result is returned only if it is a
     * Content2. No selection, several selections or any other element type yield null. An empty
     * source list throws NoContentNodeAvailableException from getAvailableContentSources.
     */
    Content2 selectContentSource() {
        final List<Content2> availableContentSources = getAvailableContentSources();
        if (availableContentSources.size() == 1) {
            return availableContentSources.get(0);
        }

        final SelectStoreElementOperation operation =
                getBroker().requireSpecialist(OperationAgent.TYPE)
                        .getOperation(SelectStoreElementOperation.TYPE);
        assert operation != null;

        operation.setTitle(getLocalizationAgent().getMessage(
                "fs-resource.gui.ui.gadgets.swing.dataset_SelectAContentSource"));
        operation.addTypeToSelect(Content2.class);
        final ProjectOptions projectOptions = operation.addProject(null);
        final ProjectOptions.StoreTypeOptions storeTypeOptions =
                projectOptions.addStoreType(Store.Type.CONTENTSTORE);
        final GomContentReferenceList sources = getForm().getSources();
        for (final GomContentReferenceEntry source : sources) {
            storeTypeOptions.addSelectableElements(source.name());
        }

        final List<SelectStoreElementOperation.Selection> selections =
                operation.perform();
        if (selections.size() == 1) {
            final SelectStoreElementOperation.Selection selection = selections.get(0);
            IDProvider selectedElement = selection.getElement();
            if (selectedElement instanceof Dataset) {
                // Fails with this message if a selected dataset has no parent.
                selectedElement = Objects.requireNonNull(selectedElement.getParent(),
                        "Dataset selection without content source!");
            }
            if (selectedElement instanceof Content2) {
                return (Content2) selectedElement;
            }
        }

        return null;
    }

    boolean isEditingDisabled() {
        // Editing counts as disabled when either the gadget is not editable or the form forbids
        // editing.
        return !isEditable() || !getForm().allowsEdit();
    }

    protected boolean isBroken() {
        // Broken means a non-empty container whose dataset does not resolve. validateIntegrity
        // reports this state as an error.
        return _value != null && !_value.isEmpty()
                && _value.getDataset() == null;
    }

    /**
     * Locks the dataset if it is not locked yet and editing is enabled.
     *
     * @param dataset the dataset to lock
     * @return <code>true</code> if the dataset is locked after this call,
     * <code>false</code> if it was already locked or editing is disabled
     * @throws AbortException if the dataset has been deleted
     */
    final boolean lockSafely(Dataset dataset) throws AbortException {
        // No lock is requested when the dataset already reports being locked or when editing is
        // disabled.
        if (dataset.isLocked() || isEditingDisabled()) {
            return false;
        }

        try {
            dataset.setLock(true, false);
            // Reports the lock state read back from the dataset after the request.
            return dataset.isLocked();
        } catch (LockException e) {
            // should we do anything here?
        } catch (ElementDeletedException e) {
            // For a deleted element the user sees an error message, and the caller's flow is
            // stopped with AbortException.
            final RequestOperation operation = getBroker().requireSpecialist(OperationAgent.TYPE)
                    .getOperation(RequestOperation.TYPE);
            assert operation != null;
            operation.setKind(RequestOperation.Kind.ERROR);
            operation.perform(getLocalizationAgent().getMessage(
                    "de.galbevo.firstspirit.client_NodeWasDeleted"));
            throw new AbortException();
        }

        // Reached after a LockException, and reports whatever lock state the dataset has at that
        // point.
        return dataset.isLocked();
    }

    /**
     * Does nothing when the dataset is not locked. Unlock failures are only logged at debug level
     * and never thrown, so callers need no error handling.
     */
    final void unlockSafely(Dataset dataset) {
        if (!dataset.isLocked()) {
            return;
        }

        try {
            dataset.setLock(false, false);
        } catch (final LockException | ElementDeletedException | AccessSecurityException e) {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("cannot unlock dataset " + dataset, e, LOGGER);
            }
        }
    }

    /**
     * Toolbar model for opening the held dataset. setTool must run before update, because update
     * writes to the stored button.
     */
    final class JumpToButtonModel implements ToolbarButton.Model {
        private ToolbarButton _button;

        public void setTool(final ToolbarButton button) {
            _button = button;
            _button.setName(IDENTIFIER_JUMP);
            _button.setIcon(IconLibrary.goToDataSet);
            _button.setTooltip(getLocalizationAgent().getMessage(
                    "de.galbevo.firstspirit.client_JumpToDatasetMsg"));

            update();
        }

        public void update() {
            final Dataset dataset = getDataset();
            // Enabled only while a dataset resolves.
            _button.setEnabled(dataset != null);
        }

        public void onActivation(ActionEvent event) {
            final OperationAgent operationAgent = getBroker().requireSpecialist(OperationAgent.TYPE);
            final DisplayElementOperation operation =
                    operationAgent.getOperation(DisplayElementOperation.TYPE);

            // Does nothing when no display operation is available. A setup failure is shown to the
            // user as an error dialog.
            if (operation != null) {
                final Dataset dataset = getDataset();
                // Holds because the button is enabled only when a dataset resolves.
                assert dataset != null;

                try {
                    operation.perform(dataset);
                } catch (OperationSetupException e) {
                    final RequestOperation request = Objects.requireNonNull(operationAgent.getOperation(
                            RequestOperation.TYPE));
                    request.setKind(RequestOperation.Kind.ERROR);
                    request.perform(e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Removes only the reference through setDataset(null); unlike DeleteButtonModel, it does not
     * delete the dataset from the store.
     */
    final class EraseButtonModel implements ToolbarButton.Model {
        private ToolbarButton _button;

        public void setTool(final ToolbarButton button) {
            _button = button;
            _button.setIcon(IconLibrary.clearField);
            _button.setTooltip(getLocalizationAgent().getMessage("global_Remove"));

            update();
        }

        public void update() {
            final Dataset dataset = getDataset();
            _button.setEnabled(isEditable() && dataset != null);
        }

        public void onActivation(final ActionEvent event) {
            setDataset(null);
        }
    }

    /**
     * Toolbar model that clears the reference and then deletes the dataset itself.
     */
    final class DeleteButtonModel implements ToolbarButton.Model {
        private ToolbarButton _button;

        public void setTool(final ToolbarButton button) {
            _button = button;
            _button.setIcon(IconLibrary.TRASH);
            _button.setTooltip(getLocalizationAgent().getMessage("global_delete"));

            update();
        }

        public void update() {
            // Uses isEmpty, which tests the container, so a broken reference still enables the
            // button; activation then does nothing because no dataset resolves.
            _button.setEnabled(getForm().allowsDelete() && isEditable() && !isEmpty());
        }

        public void onActivation(final ActionEvent event) {
            final Dataset dataset = getDataset();
            if (dataset != null) {
                // The reference is cleared before the store deletion is attempted.
                setDataset(null);

                try {
                    dataset.delete();
                } catch (final LockException e) {
                    final RequestOperation requestOperation =
                            getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
                    if (requestOperation != null) {
                        final AdminService service =
                                getBroker().requireSpecialist(ServicesBroker.TYPE).getService(AdminService.class);
                        final User user = service.getUserStorage().getUserByID(e.getUserId());
                        final String username = user == null
                                ? getLocalizationAgent().getMessage("fs-resource.global_Unknown")
                                : user.getRealname();
                        final String nodename = String.valueOf(dataset.getEntity().getKeyValue().getValue(0));

                        requestOperation.setKind(RequestOperation.Kind.ERROR);
                        requestOperation.setTitle(getLocalizationAgent().getMessage("global_Error"));
                        requestOperation.perform(
                                getLocalizationAgent().getMessage("fs-resource.gui.ui.operations_FailedDeletingDatasetBecauseOfLock",
                                        nodename, username));
                    }
                }
            }
        }
    }

    /**
     * Panel with an info label and a "show usages" button. getComponent must be called before
     * update, because update writes to the label and button it creates.
     */
    final class UsagesDisplay {
        private JPanel _usagesPanel;
        private JLabel _info;
        private JButton _button;

        JPanel getComponent() {
            if (_usagesPanel == null) {
                _info = new JLabel();
                final AbstractAction showAction = new AbstractAction("show") {
                    public void actionPerformed(final ActionEvent e) {
                        final Dataset dataset = getDataset();
                        if (dataset != null) {
                            final ShowUsagesOperation operation = Objects.requireNonNull(getBroker().requireSpecialist(
                                    OperationAgent.TYPE).getOperation(ShowUsagesOperation.TYPE));
                            operation.perform(dataset);
                        }
                    }
                };
                _button = new JButton(showAction);
                _button.setText(getLocalizationAgent().getMessage(
                        "de.galbevo.firstspirit.client_ShowUsagesMsg"));
                _button.setOpaque(false);
                // Starts disabled until update finds at least one usage.
                _button.setEnabled(false);

                _usagesPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                _usagesPanel.add(_info);
                _usagesPanel.add(_button);
            }
            return _usagesPanel;
        }

        void update() {
            // A count of -1 blanks the text, 0 shows the "no further usage" message, and any
            // positive count is formatted into the message. The button is enabled only for
            // positive counts.
            final int usageCount = getUsageCount();
            if (usageCount == -1) {
                _info.setText(null);
            } else if (usageCount == 0) {
                _info.setText(getLocalizationAgent().getMessage(
                        "de.galbevo.firstspirit.client_NoFurtherUsage"));
            } else {
                _info.setText(getLocalizationAgent().getMessage(
                        "de.galbevo.firstspirit.client_NumberOfUsages", String.valueOf(usageCount)));
            }
            _button.setEnabled(usageCount > 0);
        }

        /**
         * Returns -1 when the count is unknown: no dataset, no entity or no template. NEW and
         * NOT_EXISTS entities count as 0. Otherwise the incoming references of the entity are
         * counted.
         */
        private int getUsageCount() {
            final Dataset dataset = getDataset();
            if (dataset == null) {
                return -1;
            }
            final Entity entity = dataset.getEntity();
            if (entity == null) {
                return -1;
            }
            if (entity.getState() == Entity.PersistentState.NEW || entity.getState() == Entity.PersistentState.NOT_EXISTS) {
                return 0;
            }

            final TableTemplate template = getTemplate();
            if (template == null) {
                return -1;
            }

            final ReferenceEntry[] entries =
                    template.getSchema().getIncomingReferences(entity);

            // The owning element's own reference is not counted. For example, three incoming
            // references of which one comes from this element in the same project give 2.
            int count = entries.length;
            final IDProvider owner = _context.getElement();
            if (owner != null) {
                final long ownerId = owner.getId();
                final long projectId = owner.getProject().getId();
                for (final ReferenceEntry entry : entries) {
                    if (ownerId == entry.getId() && projectId == entry.getProjectId()) {
                        // Returns at the first match, so at most one entry is subtracted.
                        return count - 1;
                    }
                }
            }
            return count;
        }
    }

    /**
     * Toolbar model for choosing a dataset through a store-element selection. It is not final and
     * update is protected, so subclasses can override them.
     */
    class SelectButtonModel implements ToolbarButton.Model {

        private final String _operation;
        private ToolbarButton _button;

        SelectButtonModel() {
            // The localized tooltip text is fetched once, at construction.
            _operation = getLocalizationAgent().getMessage("global_Choose");
        }

        public void setTool(final ToolbarButton button) {
            _button = button;
            _button.setName(IDENTIFIER_SELECT);
            _button.setIcon(IconLibrary.selectFile);
            _button.setTooltip(_operation);

            update();
        }

        protected void update() {
            // Enabled when the form allows choosing and the gadget is editable.
            _button.setEnabled(getForm().allowsChoosing() && isEditable());
        }

        public void onActivation(final ActionEvent event) {
            final SpecialistsBroker broker = _context.getBroker();

            final SelectStoreElementOperation operation =
                    broker.requireSpecialist(OperationAgent.TYPE)
                            .getOperation(SelectStoreElementOperation.TYPE);
            // Does nothing when no selection operation is available.
            if (operation == null) {
                return;
            }

            final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
            operation.setTitle(localizationAgent.getMessage(
                    "fs-resource.fs.client.access.editor.swing.DatasetGuiEditor_SearchDialog_Title"));
            operation.setLanguage(getPersistencyLanguage());

            // Preselects the held dataset if it resolves. An empty value preselects the default
            // content source, whose NoReferableContentElementException is not caught here. A
            // broken value gets no preselection.
            final DatasetContainer container = getValue();
            if (container != null && !container.isEmpty()) {
                final Dataset dataset = container.getDataset();
                if (dataset != null) {
                    operation.setPreselection(null, dataset, null);
                }
            } else {
                final Content2 content = getDefaultContentSource();
                operation.setPreselection(null, content, null);
            }

            operation.addTypeToSelect(Dataset.class);
            final ProjectOptions projectOptions = operation.addProject(null);
            final ProjectOptions.StoreTypeOptions storeTypeOptions =
                    projectOptions.addStoreType(Store.Type.CONTENTSTORE);

            final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
            // Sources are resolved by UID in the release or current content store, depending on
            // isRelease. Names that do not resolve are logged and skipped.
            final Store contentStore = storeAgent.getStore(Store.Type.CONTENTSTORE, isRelease());
            final GomContentReferenceList sources = getForm().getSources();
            final LinkedList<IDProvider> entries = new LinkedList<IDProvider>();

            for (final GomContentReferenceEntry source : sources) {
                final IDProvider element =
                        contentStore.getStoreElement(source.name(), Content2.UID_TYPE);

                if (element == null) {
                    Logging.logDebug("Source definition for '"
                            + getForm().name()
                            + "' references non-existent content element '"
                            + source.name() + "'.", AbstractDatasetSwingGadget.class);
                    continue;
                }

                entries.add(element);
            }

            // The form's own selector mode applies only when exactly one source resolves; zero or
            // several sources force the dialog. Any mode other than DIALOG or LIST leaves the UI
            // type unset.
            final DatasetSelectorMode selectorMode = entries.size() != 1
                    ? DatasetSelectorMode.DIALOG
                    : getForm().selectorMode();

            if (selectorMode == DatasetSelectorMode.DIALOG) {
                operation.selectUiType(SelectUiType.DIALOG);
            } else if (selectorMode == DatasetSelectorMode.LIST) {
                operation.selectUiType(SelectUiType.LIST);
            }

            // Each source becomes a navigable folder, and its parent, if any, becomes a top-level
            // folder.
            for (final IDProvider element : entries) {
                storeTypeOptions.addNavigatableFolders(element.getUid());
                if (element.getParent() != null) {
                    storeTypeOptions.addTopLevelFolders(element.getParent());
                }
            }

            final List<SelectStoreElementOperation.Selection> selections =
                    operation.perform();
            // Only a single selection is applied. It is cast to Dataset, which the type
            // restriction above is meant to guarantee.
            if (selections.size() == 1) {
                final SelectStoreElementOperation.Selection selection = selections.get(0);
                final Dataset dataset = (Dataset) selection.getElement();
                setDataset(dataset);
            }
        }
    }

    /**
     * Signals that the form offers no usable content source. It must be unchecked, because
     * selectContentSource propagates it without declaring it. The error code selects the localized
     * message.
     */
    static final class NoContentNodeAvailableException extends AccessRuntimeException {

        private static final long serialVersionUID = -5666257285062704291L;

        NoContentNodeAvailableException() {
            setErrorCode("fs-resource.fs.client.gui.gadget.dataset.no_content_node_available");
        }
    }

    /**
     * Signals that no content source other than the gadget's own element is available, and carries
     * the editor label for the message.
     */
    static final class NoReferableContentElementException extends UncheckedException {

        private static final long serialVersionUID = 7656302350618500974L;

        private final String _editorName;

        NoReferableContentElementException(final String editorName) {
            setErrorCode("fs-resource.fs.client.access.editor.swing.DatasetGuiEditor_noReferableContentElement");
            _editorName = editorName;
        }

        public String getEditorName() {
            return _editorName;
        }
    }

    /**
     * Reports a single error-state problem for a broken reference and an empty set otherwise.
     */
    public Set<? extends IntegrityValidating.Problem> validateIntegrity() {
        if (isBroken()) {
            return Collections.<IntegrityValidating.Problem>singleton(
                    new StatefulProblem(
                            "fs-resource.gui.ui.gadgets.swing.dataset_BrokenReference",
                            ValueState.ERROR));
        }
        return Collections.emptySet();
    }

    /**
     * Drop acceptance is delegated to the subclass; the drop location is ignored.
     */
    @Override
    public void registerValidator(ValidatorHost host) {
        host.register(new ValidatorHost.Validator() {
            @Override
            public boolean accept(CommodityContainer commodities, Point location) {
                return acceptsTransfer(commodities);
            }
        });
    }

    /**
     * The same handler is registered on each transfer component and on the gadget as a whole, for
     * the Dataset transfer type only.
     */
    @Override
    public void registerHandlers(HandlerHost host) {
        final Set<? extends JComponent> registrants = getTransferComponents();

        HandlerHost.Handler handler = new HandlerHost.Handler() {
            @Override
            public void handle(CommodityContainer commodities, Point location) {
                handleDatasetTransfer(commodities);
            }
        };

        final HashSet<TransferType<?>> transferTypes = new HashSet<TransferType<?>>();
        transferTypes.add(getDatasetTransferType());

        for (final JComponent registrant : registrants) {
            host.registerHandler(registrant, handler, transferTypes);
        }

        host.registerGadgetHandler(handler, transferTypes);
    }

    /**
     * The first dropped dataset wins and the rest are ignored; an empty drop changes nothing.
     */
    private void handleDatasetTransfer(CommodityContainer commodities) {
        final List<Dataset> datasets = commodities.get(getDatasetTransferType());
        if (!datasets.isEmpty()) {
            setDataset(datasets.get(0));
        }
    }

    /**
     * Offers the current dataset in several forms. The dataset, entity and plain-text suppliers
     * are bound to each transfer component and support erasure, which clears the gadget through
     * setDataset. The query segment, raw container and index-term suppliers are registered for the
     * gadget as a whole.
     */
    @Override
    public final void registerSuppliers(final SupplierHost host) {
        final Set<? extends JComponent> registrants = getTransferComponents();

        // Content2 dataset
        final SupplierHost.ErasureSupportingSupplier<Dataset> datasetSupplier =
                new SupplierHost.ErasureSupportingSupplier<Dataset>() {
                    @Override
                    public List<Dataset> supply() {
                        // Supplies nothing when no dataset resolves, so a broken reference offers
                        // no dataset.
                        final Dataset dataset = getDataset();
                        if (dataset == null) return Collections.emptyList();
                        return Collections.singletonList(dataset);
                    }

                    @Override
                    public void erase() {
                        setDataset(null);
                    }
                };
        for (final JComponent registrant : registrants) {
            host.register(registrant, getDatasetTransferType(), datasetSupplier);
        }

        // entity
        final SupplierHost.Supplier<Entity> entitySupplier = new SupplierHost.ErasureSupportingSupplier<Entity>() {
            @Override
            public List<Entity> supply() {
                final Dataset dataset = getDataset();
                if (dataset == null) return Collections.emptyList();
                return Collections.singletonList(dataset.getEntity());
            }

            @Override
            public void erase() {
                setDataset(null);
            }
        };
        for (final JComponent registrant : registrants) {
            host.register(registrant, getEntityTransferType(), entitySupplier);
        }

        // plaintext
        final SupplierHost.ErasureSupportingSupplier<String> stringSupplier = new SupplierHost.ErasureSupportingSupplier<String>() {
            @Override
            public List<String> supply() {
                final Dataset dataset = getDataset();
                if (dataset == null) return Collections.emptyList();
                // Uses the UI agent's display name of the dataset as the plain text.
                return Collections.singletonList(
                        getBroker().requireSpecialist(UIAgent.TYPE).getDisplayName(dataset));
            }

            @Override
            public void erase() {
                setDataset(null);
            }
        };
        for (final JComponent registrant : registrants) {
            host.register(registrant, getTransferAgent().getPlainTextType(), stringSupplier);
        }

        // search query segment
        SupplierHost.Supplier<SegmentProvider> segmentSupplier = new SupplierHost.Supplier<SegmentProvider>() {
            @Override
            public List<SegmentProvider> supply() {
                // A new provider is created on each request. It reads the dataset only when
                // getSegment is called, so the segment reflects the value held at that moment.
                SegmentProvider provider = new DatasetGadgetSegmentProvider();
                return Collections.singletonList(provider);
            }
        };
        host.register(getTransferAgent().getQuerySegmentType(), segmentSupplier);

        // DatasetContainer
        SupplierHost.Supplier<DatasetContainer> valueSupplier = new SupplierHost.Supplier<DatasetContainer>() {
            @Override
            public List<DatasetContainer> supply() {
                // When no value is held, the list contains a single null element.
                return Collections.singletonList(getValue());
            }
        };
        host.register(getTransferAgent().getRawValueType(DatasetContainer.class), valueSupplier);

        // plaintext serialized DatasetContainer
        SupplierHost.Supplier<String> valueTextSupplier = new SupplierHost.Supplier<String>() {
            @Override
            public List<String> supply() {
                // Supplies the dataset's index term, or nothing when no dataset resolves.
                final Dataset value = getDataset();
                if (value == null) return Collections.emptyList();

                final ArrayList<String> values = new ArrayList<String>();
                values.add(Datasets.getIndexTerm(value));
                return values;
            }
        };
        host.register(getTransferAgent().getRawValueToStringType(), valueTextSupplier);
    }

    /**
     * Builds a query segment of the form "<associates reference> = <index term of the entity>", or
     * returns null when no dataset resolves.
     */
    private class DatasetGadgetSegmentProvider implements SegmentProvider {
        @Override
        public String getSegment() {
            final Dataset dataset = getDataset();
            if (dataset == null) {
                return null;
            }
            return FsNamespace.Var.ASSOCIATES.reference() + " = " + ContentUtil.getIndexTerm(dataset.getEntity());
        }
    }
}
