/*
 * Implements a Swing editor for a form field that references a single database entity, a row of
 * one table template. It shows the referenced dataset's own form inline, and lets the user pick
 * another dataset, create, erase or delete one, drag datasets in and out, and edit and save the
 * inner form in place. getEditorComponent must run first: it reads the field options, builds the
 * shared SwingMultiFormView and the renderer, and most other methods expect them. setEntity loads
 * the chosen dataset's form data into that view; store() and save(Dataset, String) write inner
 * edits back under a temporary lock. When the field does not use languages, the per-language
 * sibling editors are kept in step through SiblingObjectChooserChangedTabEvent, which carries a
 * snapshot of the inner form, its edit mode and the tab setting.
 */
package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.TimedReference;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.ObjectChooserEditorValue;
import de.galbevo.firstspirit.access.editor.value.BrokenReferenceException;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomObjectChooser;
import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.datatransfer.DatasetDndHelper;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.io.DatasetTransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationListener;
import de.galbevo.firstspirit.client.gui.ShowingListener;
import de.galbevo.firstspirit.client.gui.SwingMultiFormView;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.MockEntity;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.gadgets.aspects.AutonomousStateContaining;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueLikening;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ShowUsagesOperation;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.selection.SelectionAware;
import de.galbevo.firstspirit.ui.views.swing.contentstore.ContentView;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * The editor listens to modifications of its inner form view, reports whether its value matches a
 * given entity, saves inner edits when asked to persist its own state, and both offers and accepts
 * datasets by drag and drop.
 */
public class ObjectChooserGuiEditor
        extends AbstractValueGuiEditor
        implements MultiSourceModificationListener
        , ValueLikening<Entity>
        , AutonomousStateContaining
        , TransferDataProvider<Dataset>
        , TransferDataHandler {

    /**
     * Passed as the source class to every Logging call in this editor.
     */
    private static final Class<?> LOGGER = ObjectChooserGuiEditor.class;

    /**
     * Commit comment that store() passes to save(Dataset, String); the dialog for new datasets
     * passes null instead.
     */
    private static final String SAVE_COMMENT = "cs commit (object chooser)";

    /**
     * The referenced entity, or null when the field is empty; it is assigned only in setEntity, so
     * the inner form always follows it.
     */
    private Entity _entity;
    /**
     * Template cache that expires after three seconds, so getTemplate re-fetches and refreshes the
     * template at most that often.
     */
    private TimedReference<TableTemplate> _template;
    /**
     * Whether the inner form shows every language in tabs or only this editor's language; copied
     * to siblings through the change event.
     */
    private boolean _displayLanguageTabs;
    /**
     * Last modification state seen in onModification, kept so change events fire only on a
     * transition; disableInnerForm clears it without firing.
     */
    private boolean _innerFormHasChanged;

    /**
     * Built lazily in getEditorComponent and null before that; the renderer and the sibling event
     * read it directly.
     */
    private SwingMultiFormView _formView;

    /**
     * These option flags are copied once from the form in getEditorComponent and stay false until
     * that call.
     */
    private boolean _allowDelete;
    private boolean _allowsEmpty;
    private boolean _allowsChoosing;
    private boolean _allowsNew;
    private boolean _allowsEdit;

    /**
     * The renderer holds the buttons and the form container; _editorFrame is the frame wrapped
     * around it that callers receive.
     */
    private ObjectChooserEditorRenderer _component;
    private EditorFrame _editorFrame;

    protected ObjectChooserEditorValue getEditorValue() {
        return (ObjectChooserEditorValue) super.getEditorValue();
    }

    /**
     * Should rely {@link SiblingChangedEvent} to the other languages.
     */
    private boolean mustInformSiblings() {
        // A form without languages means one entity is shared by all language editors, so inner
        // edits, edit mode and the tab setting are pushed to the siblings.
        return !getEditorValue().getForm().usesLanguages();
    }

    @Override
    public boolean hasChanged() {
        // Unsaved edits in the inner form count as a change even when the reference itself is
        // unchanged; && binds tighter than ||, so the view is only consulted when it exists.
        return super.hasChanged() || _formView != null && _formView.isModified();
    }

    @Override
    protected void save(final Language language) throws InvalidValueException {
        // Inner edits are written to the dataset first, and siblings get the new form data only
        // when a save really happened; the reference is then set for the language even if storing
        // failed.
        if (store()) {
            fireSiblingChange(new SiblingObjectChooserChangedTabEvent(this));
        }
        getEditorValue().set(language, _entity);
    }

    @Override
    protected void adopt(final Language from) {
        // setEntity marks the editor changed, so the flag is cleared right after to show that the
        // copied value needs no saving.
        setEntity(getEditorValue().get(from));
        resetChanged();
    }

    /**
     * @return {@code true} if the modified inner form was saved to the dataset
     */
    private boolean store() {
        // Only an inner form that has an entity, exists, is in edit mode and holds modifications
        // is written: the dataset's current form data is fetched, overwritten with the view's
        // values and saved. Every other case returns false without touching the dataset.
        final SwingMultiFormView formView = _formView;
        final Entity entity = getEntity();
        if (entity != null && formView != null && formView.isEditable()) {
            if (formView.isModified()) {
                final Dataset dataset = getTemplate().getDataset(entity);
                final FormData formData = dataset.getFormData();
                formView.store(formData);
                dataset.setFormData(formData);
                return save(dataset, SAVE_COMMENT);
            }
        }
        return false;
    }

    /**
     * Takes a lock only if the dataset was not already locked, and the finally block releases only
     * a lock taken here, ignoring failures on release. A lock held by someone else, or a deleted
     * dataset, is reported through the request operation as an error; when no such operation is
     * available it is only logged. The method returns true only after save() completes; any other
     * runtime exception propagates, but the lock is still released.
     */
    private boolean save(Dataset dataset, String comment) {
        final boolean wasLocked = dataset.isLocked();
        try {
            if (!wasLocked)
                dataset.setLock(true, false);
            dataset.save(comment);
            return true;
        }
        catch (LockException le) {
            final OperationAgent operationAgent = getBroker().requireSpecialist(OperationAgent.TYPE);
            final RequestOperation requestOperation = operationAgent.getOperation(RequestOperation.TYPE);
            if (requestOperation != null) {
                final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
                final String displayName = getBroker().requireSpecialist(UIAgent.TYPE).getDisplayName(dataset);
                // The message names the dataset by display name and technical ID, plus the login
                // of the user holding the lock.
                final String msg = localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockedByMsg",
                        new String[]{ displayName + " (ID=" + ContentUtil.getTechnicalId(dataset.getEntity()) + ')'
                                , le.getUserLoginName() });
                requestOperation.setKind(RequestOperation.Kind.ERROR);
                requestOperation.perform(localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockErrorMsg") + '\n' + msg);
            } else {
                Logging.logWarning(le.getMessage(), le, LOGGER);
            }
        }
        catch (ElementDeletedException ede) {
            final OperationAgent operationAgent = getBroker().requireSpecialist(OperationAgent.TYPE);
            final RequestOperation requestOperation = operationAgent.getOperation(RequestOperation.TYPE);
            if (requestOperation != null) {
                final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
                requestOperation.setKind(RequestOperation.Kind.ERROR);
                requestOperation.perform(localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeWasDeleted"));
            } else {
                Logging.logWarning(ede.getMessage(), ede, LOGGER);
            }
        } finally {
            if (!wasLocked)
                try {
                    dataset.setLock(false, false);
                } catch (Exception e) {
                    /* ignore */
                }
        }
        return false;
    }

    protected Entity getEntity() {
        return _entity;
    }

    /**
     * The check is by identity, so passing the same instance again leaves the view and the changed
     * flag alone. This needs _formView, so getEditorComponent must have run first.
     */
    protected void setEntity(final Entity entity) {
        if (_entity != entity) {
            this._entity = entity;
            FormData formData;
            // A null entity loads freshly built empty form data, so the view never keeps showing
            // the previous dataset's values.
            if (entity != null) {
                final Dataset dataset = getTemplate().getDataset(entity);
                formData = dataset.getFormData();
            } else {
                formData = createEmptyFormData(getBroker(), getTemplate(), isRelease());
            }
            _formView.load(formData, isRelease());
            // Each new reference starts with the inner form out of edit mode and the save button
            // disabled, before the buttons and the usage count are refreshed.
            disableInnerForm();
            if (_component != null) {
                _component.lockStateChanged();
            }
            setChanged(true);
        }
    }

    /**
     * Builds form data from the template alone, with default and meta mode off, for the empty
     * field and for sibling snapshots; only the release flag varies.
     */
    private static FormData createEmptyFormData(SpecialistsBroker broker, TableTemplate template, boolean release) {
        final DataImpl data = new DataBuilder(broker).basedOn(template).forDefault(false).forMeta(false).forRelease(release).toData();
        return new FormDataImpl(data, template);
    }

    /**
     * The cached template is used while the timed reference still yields it; once it yields null,
     * the template is read from the editor value again, refreshed and cached for another three
     * seconds. A missing template is an IllegalStateException naming the configured table.
     */
    private TableTemplate getTemplate() {
        TableTemplate template = _template != null ? _template.get() : null;
        if (template == null) {
            final ObjectChooserEditorValue editorValue = getEditorValue();
            template = editorValue.getTableTemplate();
            if (template == null)
                throw new IllegalStateException("template not found: '" + editorValue.getForm().getTable() + '\'');
            template.refresh();
            _template = TimedReference.create(template, 3, TimeUnit.SECONDS);
        }
        return template;
    }

    /**
     * Follows the data that owns this editor value, and is passed on whenever form data is loaded
     * or built.
     */
    protected boolean isRelease() {
        return getEditorValue().getDataValue().getData().isRelease();
    }

    @Override
    protected void handleAddSibling(GuiEditor sibling) {
        super.handleAddSibling(sibling);
        // A sibling added before this language-independent editor has a view copies the sibling's
        // lock and builds the component so _formView exists. It then takes an event whose source
        // is the sibling, so the getters read the sibling's form and tab setting; the cast assumes
        // siblings are object chooser editors.
        if (mustInformSiblings() && _formView == null) {
            setLock(sibling.isLocked());
            getEditorComponent(); // wake up
            siblingChange(new SiblingObjectChooserChangedTabEvent((ObjectChooserGuiEditor) sibling));
        }
    }

    @Override
    protected void handleSiblingChange(final SiblingChangedEvent e) {
        // Other sibling events are ignored. In this event "locked" means the sender's inner form
        // is in edit mode, so the receiver mirrors that edit mode and enables its save button only
        // for an editable, modified view. The tab setting is applied even when no view exists yet.
        if (e instanceof SiblingObjectChooserChangedTabEvent) {
            final SiblingObjectChooserChangedTabEvent event = (SiblingObjectChooserChangedTabEvent) e;
            if (_formView != null) {
                final FormData formData = event.getFormData();
                _formView.load(formData, isRelease());
                _formView.setEditable(event.isLocked());
                if (_component._btnSave != null) {
                    _component._btnSave.setEnabled(_formView.isEditable() && _formView.isModified());
                }
            }
            setDisplayLanguageTabs(event.isDisplayLanguageTabs());
        }
    }

    private void setDisplayLanguageTabs(boolean value) {
        // Acts only on a real change; the container rebuilds its layout later on the event
        // dispatch thread.
        if (_displayLanguageTabs != value) {
            _displayLanguageTabs = value;
            if (_component != null)
                _component._formViewContainer.setDisplayLanguageTabs(value);
        }
    }

    /**
     * @return {@code true} if option <tt>allow-empty</tt> is set.
     */
    protected boolean allowsEmpty() {
        return _allowsEmpty;
    }

    /**
     * @return {@code true} if option <tt>allow-choosing</tt> is set.
     */
    protected boolean allowsChoosing() {
        return _allowsChoosing;
    }

    /**
     * @return {@code true} if option <tt>allow-new</tt> is set.
     */
    protected boolean allowsNew() {
        return _allowsNew;
    }

    /**
     * @return {@code true} if option <tt>allow-edit</tt> is set.
     */
    protected boolean allowsEdit() {
        return _allowsEdit;
    }

    /**
     * @return {@code true} if option <tt>allow-delete</tt> is set.
     */
    protected boolean allowsDelete() {
        return _allowDelete;
    }

    @Override
    protected boolean savesAlways() {
        // True only for a language-independent field whose renderer exists with an enabled save
        // button, meaning edit mode with unsaved inner edits.
        return _component != null && _component._btnSave != null && _component._btnSave.isEnabled()
                && mustInformSiblings();
    }

    /**
     * Later calls return the same frame. The first call reads the five option flags and builds the
     * inner form view before the renderer, because the renderer's constructor reads _formView and
     * _displayLanguageTabs.
     */
    @Override public JComponent getEditorComponent() {
        if (_component == null) {
            final GomObjectChooser form = getEditorValue().getForm();

            _allowDelete = form.allowsDelete();
            _allowsChoosing = form.allowsChoosing();
            _allowsEdit = form.allowsEdit();
            _allowsNew = form.allowsNew();
            _allowsEmpty = form.allowsEmpty();

            // stack() and unstack() are paired, and unstack sits in a finally block so it runs
            // even if building the renderer throws; the brace block only limits the scope of
            // locals.
            stack(); {
                final SpecialistsBroker broker = getBroker();

                final List<Language> languages;
                // An editor for the sole language shows only that language; otherwise every
                // visible language gets a form, and the container decides how many are displayed.
                if (EditorValue.SOLE_LANGUAGE.equals(getLanguage()))
                    languages = Collections.singletonList(EditorValue.SOLE_LANGUAGE);
                else
                    languages = broker.requireSpecialist(LanguageAgent.TYPE).getVisibleLanguages();

                // Whether the inner form may ever be edited follows allow-edit, but it always
                // starts out of edit mode, and input is validated against the template's rules.
                _formView = SwingMultiFormView.Builder
                        .on(broker, getTemplate().getGomProvider(), Store.Type.CONTENTSTORE)
                        .defaultMode(false).metaMode(false).modifiable(allowsEdit()).editable(false)
                        .languages(languages)
                        .ruleset(Rules.from(getTemplate()))
                        .validate(true)
                        .toView();
                // From here on, every inner-form modification reaches onModification.
                _formView.addModificationListener(this);

                try {
                    _component = new ObjectChooserEditorRenderer();
                    // The renderer panel both starts drags, which read getTransferableDataItems,
                    // and accepts drops, which go through acceptTransfer and consumeTransfer.
                    DatasetDndHelper.createDragHandler(_component, this);
                    DatasetDndHelper.createDropHandler(_component, this);
                    getContext().registerForFocus("EditorFocusDefault", _component);
                    _editorFrame = getFrame(_component, GuiUtil.getPreferredEditorWidth(), true);
                } finally {
                    unstack();
                }
            }
        }
        return _editorFrame;
    }

    @Override
    protected void focusRequested() {
        // Called only after the component exists, since _component is dereferenced without a
        // check.
        _component.requestFocusInWindow();
    }

    @Override
    public void setLock(boolean lock) {
        super.setLock(lock);
        if (_component != null) {
            _component.lockStateChanged();
            // Before losing the lock, pending inner edits are stored while the view is still
            // editable (store() requires it), and then edit mode is ended; the store result is not
            // used and no sibling event is fired.
            if (!lock) {
                if (_formView != null) {
                    store();
                    _formView.setEditable(false);
                }
                if (_component._btnSave != null) _component._btnSave.setEnabled(false);
            }
        }
    }

    private void disableInnerForm() {
        // _innerFormHasChanged is reset silently, so the next modification of the view is again
        // seen as a transition.
        if (_formView != null) _formView.setEditable(false);
        if (_component != null && _component._btnSave != null) _component._btnSave.setEnabled(false);
        _innerFormHasChanged = false;
    }

    @Override
    public void validate() throws InvalidValueException {
        // Option checks come from the editor value for this language. A reference to an entity
        // whose state is NOT_EXISTS is then rejected, naming the first key value as text.
        getEditorValue().validate(getLanguage(), _entity);
        if (_entity != null && Entity.PersistentState.NOT_EXISTS.equals(_entity.getState()))
            throw new BrokenReferenceException((EditorValue<?>) getEditorValue(), String.valueOf(_entity.getKeyValue().getValue(0)));
    }

    @Override
    protected void visualizeState() {
        setStateBorder(_editorFrame);
    }

    @Override
    public void persistAutonomousState() {
        // Unlike save(Language), this writes only the dataset and never the reference; edit mode
        // ends and siblings are told only after a successful save.
        if (store()) {
            disableInnerForm();
            fireSiblingChange(new SiblingObjectChooserChangedTabEvent(this));
        }
    }

    /**
     * Showing notifications are not used by this editor.
     */
    @Override
    public void setShowingListener(ShowingListener listener) {
    }

    @Override
    public void onModification(MultiSourceModificationAware source) {
        final boolean modified = source.isModified();
        // XOR is true only when the state flips. For example, the first edit gives false ^ true
        // and fires, further edits give true ^ true and stay silent, and returning to unmodified
        // gives true ^ false and fires again. The save button follows the new state.
        if (_innerFormHasChanged ^ modified) {
            _innerFormHasChanged = modified;
            fireValueChange(new GuiEditorChangeEvent(hasChanged()));
            _component._btnSave.setEnabled(modified);
        }
    }

    @Override
    public boolean likenTo(Entity value) {
        // While inner edits are pending the value never counts as equal, so those edits cannot be
        // treated as unchanged.
        if (_innerFormHasChanged) {
            return false;
        }
        return Objects.equal(_entity, value);
    }

    @Override
    public boolean acceptTransfer(final TransferEvent transferEvent) {
        // Accepts only datasets of the same table template, compared by UID, and keeps the action
        // proposed by the event; everything else is rejected.
        if (DatasetDndHelper.isDataFlavorSupported(transferEvent)) {
            final Dataset dataset = DatasetDndHelper.getInstance().getDraggedElement(transferEvent);
            if (dataset != null && getTemplate().getUid().equals(dataset.getTableTemplate().getUid())) {
                transferEvent.accept(transferEvent.getAction());
                return true;
            }
        }
        transferEvent.reject();
        return false;
    }

    @Override
    public boolean consumeTransfer(final TransferEvent transferEvent) {
        // The dragged dataset's entity replaces the reference; done() is signalled whether or not
        // a dataset was found.
        final Dataset dataset = DatasetDndHelper.getInstance().getDraggedElement(transferEvent);
        if (dataset != null) {
            setEntity(dataset.getEntity());
            transferEvent.done();
            return true;
        }
        transferEvent.done();
        return false;
    }

    @Override
    public boolean hasTransferLock() {
        // The transfer lock is the editor's own lock.
        return isLocked();
    }

    @Override
    public void setTransferLock(boolean lock) {
        // Unlocking is always passed through, which also stores pending inner edits; a lock
        // request is dropped when the lock is already held, so it is not applied twice.
        if (!lock || !isLocked())
            setLock(lock);
    }

    @Override
    public Collection<TransferDataItem<Dataset>> getTransferableDataItems() {
        final Entity entity = getEntity();
        // An empty field offers nothing to drag.
        if (entity == null)
            return Collections.emptyList();

        final Collection<TransferDataItem<Dataset>> result = new ArrayList<TransferDataItem<Dataset>>();

        // A snapshot of the renderer is used as the drag icon for the single item, which carries
        // the referenced dataset.
        final BufferedImage componentImage = ImageUtil.createComponentImage(_component);
        final ImageIcon imageIcon = new ImageIcon(componentImage);
        result.add(new DatasetTransferDataItem(getTemplate().getDataset(entity), imageIcon));

        return result;
    }

    @Override
    public void eraseFlavorMappedDataItems(final DataFlavor flavor) {
        // Clears the reference only while the editor is locked; the flavor is not looked at.
        if (isLocked())
            setEntity(null);
    }

    @Override
    public boolean isEraseSupporting() {
        return true;
    }

    /**
     * The renderer panel has a toolbar row at the top and a centre panel below it. The centre
     * panel holds the optional usages row and, beneath that, the inner form container.
     */
    public class ObjectChooserEditorRenderer
            extends JPanel {

        private final JButton _btnEdit;

        /**
         * The actions are kept so that lockStateChanged can enable or disable their buttons.
         */
        private final Action _changeAction, _eraseAction, _newAction, _deleteAction;

        private final FormViewContainer _formViewContainer;

        /**
         * Choose dialog kept for reuse while the template revision is unchanged; new-dataset
         * dialogs are never kept.
         */
        private ContentViewDialog _contentChooseDialog;

        private JLabel _lblUsages;

        private JButton _btnUsages;

        private final StoreHoverButton _btnSave, _btnGoto;

        /**
         * The usages panel is built on first use; _centerPanel is where it is added or removed.
         */
        private JPanel _usagesPanel, _centerPanel;

        private ObjectChooserEditorRenderer() {
            super(new BorderLayout());
            setOpaque(false);

            final JPanel pnlCenter = new JPanel(new BorderLayout());
            this.add(pnlCenter, BorderLayout.CENTER);
            pnlCenter.setOpaque(false);

            final JPanel pnlButtons = new JPanel();
            this.add(pnlButtons, BorderLayout.NORTH);
            pnlButtons.setLayout(new BoxLayout(pnlButtons, BoxLayout.X_AXIS));
            pnlButtons.setOpaque(false);

            // Each 5-pixel gap is also 31 pixels tall, which keeps the toolbar row at least that
            // high; the 11-pixel areas pad both ends.
            final Dimension spaceBetween = new Dimension(5, 31);
            final Dimension borderSpace = new Dimension(11, 0);

            pnlButtons.add(Box.createRigidArea(borderSpace));

            // Change
            _changeAction = new AbstractAction("change") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    handleChange(ContentViewDialog.CHOOSE);
                }
            };
            // The hover style follows the editor's store type, while the icon always comes from
            // the content store.
            final JButton changeBt = new StoreHoverButton(_changeAction, getStoreType(),
                    GUIResources.getIcon(Store.Type.CONTENTSTORE, "select"));
            changeBt.setToolTipText(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.editorcomponent.ObjectChooserEditorComponent.change"));
            changeBt.setOpaque(false);
            pnlButtons.add(changeBt);

            pnlButtons.add(Box.createRigidArea(spaceBetween));

            // Remove entity.
            _eraseAction = new AbstractAction("erase") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    handleErase();
                }
            };
            final JButton btnErase = new StoreHoverButton(_eraseAction, getStoreType(),
                    GUIResources.getIcon(getStoreType(), "erase"));
            btnErase.setToolTipText(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.editorcomponent.ObjectChooserEditorComponent.remove"));
            btnErase.setOpaque(false);
            pnlButtons.add(btnErase);

            pnlButtons.add(Box.createRigidArea(spaceBetween));

            // Goto dataset operation.
            _btnGoto = new StoreHoverButton(getStoreType(), IconLibrary.goToDataSet);
            _btnGoto.setToolTipText(getHost().getResourceBundle()
                    .getString("de.galbevo.firstspirit.client.access.editor.swing.ContentListGuiEditor.jumpToDataSource", ""));
            _btnGoto.installMiddleMouseClick();
            _btnGoto.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    gotoDataSource(e);
                }
            });
            _btnGoto.setOpaque(false);
            pnlButtons.add(_btnGoto);

            // The glue pushes the edit, save, new, delete and language buttons to the right end of
            // the row.
            pnlButtons.add(Box.createHorizontalGlue());

            // Edit dataset options.
            _btnEdit = new StoreHoverButton(Store.Type.CONTENTSTORE, IconLibrary.CST_edit_off);
            _btnEdit.setToolTipText(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.editorcomponent.ObjectChooserEditorComponent.edit"));
            _btnEdit.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    handleEdit();
                }
            });
            _btnEdit.setOpaque(false);
            pnlButtons.add(Box.createRigidArea(spaceBetween));
            pnlButtons.add(_btnEdit);

            // Store dataset.
            _btnSave = new StoreHoverButton(Store.Type.CONTENTSTORE, IconLibrary.CST_save_normal);
            _btnSave.setToolTipText(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_SaveMsg"));
            _btnSave.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    store();
                }
            });
            _btnSave.setEnabled(false);
            pnlButtons.add(Box.createRigidArea(spaceBetween));
            pnlButtons.add(_btnSave);

            pnlButtons.add(Box.createRigidArea(spaceBetween));

            // New dataset.
            _newAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    handleChange(ContentViewDialog.NEW);
                }
            };
            final JButton newButton = new StoreHoverButton(_newAction, Store.Type.CONTENTSTORE, IconLibrary.CST_new_normal);
            newButton.setToolTipText(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NewMsg"));
            newButton.setOpaque(false);
            pnlButtons.add(newButton);

            pnlButtons.add(Box.createRigidArea(spaceBetween));

            // Delete dataset.
            _deleteAction = new AbstractAction("delete") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    handleDelete();
                }
            };
            final JButton btnDelete = new StoreHoverButton(_deleteAction, Store.Type.CONTENTSTORE, IconLibrary.TRASH);
            btnDelete.setToolTipText(getHost().getResourceBundle().getString("global_delete"));
            btnDelete.setOpaque(false);
            pnlButtons.add(btnDelete);

            pnlButtons.add(Box.createRigidArea(spaceBetween));

            // Toggle display language.
            final StoreHoverButton btnToggleDisplayLanguageTabs = new StoreHoverButton(Store.Type.CONTENTSTORE, IconLibrary.worldmap);
            btnToggleDisplayLanguageTabs.setToolTipText(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.editorcomponent.ObjectChooserEditorComponent.show_language_tabs"));
            btnToggleDisplayLanguageTabs.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The local setting flips first so the event, which reads the source's current
                    // flag, carries the new value; siblings are notified whether or not the form
                    // uses languages.
                    setDisplayLanguageTabs(!_displayLanguageTabs);
                    fireSiblingChange(new SiblingObjectChooserChangedTabEvent(ObjectChooserGuiEditor.this));
                }
            });
            pnlButtons.add(btnToggleDisplayLanguageTabs);

            pnlButtons.add(Box.createRigidArea(borderSpace));

            // Without tabs the container shows only this editor's language, taken from
            // getLanguage.
            _formViewContainer = new FormViewContainer(getBroker(), _formView, getLanguage(), _displayLanguageTabs);
            pnlCenter.add(_formViewContainer.getComponent(), BorderLayout.SOUTH);

            _centerPanel = pnlCenter;

            // Runs once at the end so the initial enabled states and the usages row match the
            // editor's lock and entity.
            lockStateChanged();
        }

        private void showUsagesPanel(boolean show) {
            // Built only once and reused. The label's width is pinned to one pixel at its natural
            // height, so long text does not widen the layout, while weightx 1 lets it take the
            // free space beside the button.
            if (_usagesPanel == null) {
                final JPanel pnlUsages = new JPanel(new GridBagLayout());
                final GridBagConstraints c = new GridBagConstraints();

                final Dimension borderSpace = new Dimension(11, 0);
                c.insets = new Insets(0, borderSpace.width, 0, borderSpace.width);
                c.weightx = 1;
                c.fill = GridBagConstraints.BOTH;
                c.anchor = GridBagConstraints.EAST;

                pnlUsages.setOpaque(false);

                _lblUsages = new JLabel("");
                _lblUsages.setHorizontalAlignment(SwingConstants.RIGHT);
                _lblUsages.setMinimumSize(new Dimension(1, _lblUsages.getPreferredSize().height));
                _lblUsages.setPreferredSize(new Dimension(1, _lblUsages.getPreferredSize().height));
                pnlUsages.add(_lblUsages, c);

                // A click opens the usages of the current entity's dataset; requireNonNull throws
                // when no such operation is registered, and an empty field does nothing.
                _btnUsages = new JButton(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_ShowUsagesMsg")) {
                    @Override
                    protected void fireActionPerformed(ActionEvent event) {
                        final Entity entity = getEntity();
                        if (entity != null) {
                            final Dataset dataset = getTemplate().getDataset(entity);
                            final ShowUsagesOperation operation = java.util.Objects.requireNonNull(
                                    getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(ShowUsagesOperation.TYPE));
                            operation.perform(dataset);
                        }
                    }
                };
                _btnUsages.setEnabled(false);
                c.fill = GridBagConstraints.NONE;
                c.weightx = 0;
                pnlUsages.add(_btnUsages, c);

                _usagesPanel = pnlUsages;
            }
            // The panel is added to or removed from the centre panel without a revalidate here.
            if (show) {
                _centerPanel.add(_usagesPanel, BorderLayout.CENTER);
            } else {
                _centerPanel.remove(_usagesPanel);
            }
        }

        /**
         * Nothing happens for an empty field. Otherwise the best content node for the entity, this
         * language and the template is searched below the content store root; if none is found an
         * info dialog is shown, else the dataset's tree element is opened, configured from the
         * triggering event.
         */
        public void gotoDataSource(final ActionEvent event) {
            final TableTemplate template = getTemplate();

            if (_entity != null) {
                final Content2 content = ContentUtil.findBestContent(_entity, getLanguage(), template.getUid(), getHost().getContentStoreRoot());
                if (null == content) {
                    CMSDialog
                            .showInfoDialog(getOwnerFrame(),
                                    getResource("de.galbevo.firstspirit.client.editorcomponent.ObjectChooserEditorComponent.jump_target_not_found"));
                    return;
                }

                // prepare gui entities
                final GuiStoreElement guiContent = getHost().getGuiStoreElement(content);
                final Dataset dataset = content.getDataset(_entity);
                final GuiStoreElement guiDataset = guiContent.getGuiStoreElement(dataset);
                ClientUtil.show(guiDataset).configureFrom(event).execute();
            }
        }

        /**
         * A choose dialog is reused while its template revision still matches: for example, one
         * built at revision 7 is refreshed at 7 but replaced once the template reaches 8.
         * New-dataset dialogs are always built fresh, and buttons and usages are refreshed after
         * setVisible returns.
         */
        public void handleChange(final int mode) {
            final Window window = CMSDialog.getWindowForComponent(this);
            final ContentViewDialog dlg;
            if (mode == ContentViewDialog.CHOOSE) {
                if (_contentChooseDialog != null && !_contentChooseDialog.isOutofDate()) {
                    _contentChooseDialog.refresh();
                } else {
                    _contentChooseDialog = new ContentViewDialog(window, mode);
                }
                dlg = _contentChooseDialog;
            } else {
                dlg = new ContentViewDialog(window, mode);
            }
            dlg.setVisible(true);

            lockStateChanged();
        }

        public void handleErase() {
            // setEntity(null) also loads empty form data and refreshes the buttons.
            if (getEntity() != null) {
                setEntity(null);
            }
        }

        public void handleDelete() {
            if (getEntity() != null) {
                // The reference is cleared before the entity is deleted and committed through its
                // own session; a failure is only logged, and the field stays empty.
                final Entity old = getEntity();
                setEntity(null);
                try {
                    final Session session = old.getSession();
                    session.delete(old);
                    session.commit();
                } catch (final Exception e) {
                    Logging.logError("delete failed - " + e, e, LOGGER);
                }
            }
        }

        /**
         * When the form is in edit mode this leaves it: with unsaved edits the user chooses Cancel
         * (stay in edit mode), Yes (store first) or No (leave without writing the dataset). When
         * it is not in edit mode it enters edit mode. A language-independent field then passes the
         * new edit mode to its siblings.
         */
        public void handleEdit() {
            final SwingMultiFormView multiFormView = _formView;
            if (multiFormView.isEditable()) {
                if (multiFormView.isModified()) {
                    final ExtendedResourceBundle rb = getHost().getResourceBundle();
                    final int option = CMSDialog.showYesNoCancelDialog(this,
                            rb.getString("fs-resource.fs.client.gui.tree.store.LocalizedComments_Unlock"),
                            rb.getString("de.galbevo.firstspirit.client_ContentHasChangedMsg"));
                    if (CMSDialog.CANCEL == option) {
                        return; // abort edit operation (cancel)
                    } else if (CMSDialog.YES == option) {
                        store(); // store only, if saving (yes)
                    }
                }
                disableInnerForm();
            } else {
                multiFormView.setEditable(true);
            }
            if (mustInformSiblings()) {
                fireSiblingChange(new SiblingObjectChooserChangedTabEvent(ObjectChooserGuiEditor.this));
            }
        }

        /**
         * @return {@code true} if the inner form is editable
         */
        public boolean isLocked() {
            // Not the editor's own isLocked, which lockStateChanged reaches through
            // ObjectChooserGuiEditor.this.
            return _formView.isEditable();
        }

        final void lockStateChanged() {
            final ExtendedResourceBundle resourceBundle = getHost().getResourceBundle();

            // The usage label picks text by count: empty field, 0 for none, 1 for one, and
            // otherwise the multi text with the number, for example "3". The usages button is
            // enabled only for a non-zero count.
            boolean showUsages = showUsages();
            showUsagesPanel(showUsages);
            if (showUsages) {
                final int usageCount;
                if (_entity == null) {
                    usageCount = 0;
                    _lblUsages.setText(resourceBundle.getString("de.galbevo.firstspirit.client.editorcomponent.ObjectChooserEditorComponent.usages_empty"));
                    _btnGoto.setEnabled(false);
                } else {
                    usageCount = getUsageCount();
                    switch (usageCount) {
                        case 0:
                            _lblUsages.setText(resourceBundle.getString("de.galbevo.firstspirit.client.editorcomponent.ObjectChooserEditorComponent.usages_none"));
                            break;
                        case 1:
                            _lblUsages.setText(resourceBundle.getString("de.galbevo.firstspirit.client.editorcomponent.ObjectChooserEditorComponent.usages_one"));
                            break;
                        default:
                            _lblUsages.setText(resourceBundle.getString("de.galbevo.firstspirit.client.editorcomponent.ObjectChooserEditorComponent.usages_multi",
                                    Integer.toString(usageCount)));
                            break;
                    }
                    _btnGoto.setEnabled(true);
                }
                // The one-pixel width is pinned again because setText changes the preferred size.
                _lblUsages.setMinimumSize(new Dimension(1, _lblUsages.getPreferredSize().height));
                _lblUsages.setPreferredSize(new Dimension(1, _lblUsages.getPreferredSize().height));
                _btnUsages.setEnabled(usageCount != 0);
            }

            // Choosing and creating need the editor lock plus the matching option. Erase, delete
            // and edit also need an entity, and edit additionally needs one that exists; because
            // && short-circuits, getEntity().getState() is called only when an entity is present.
            _changeAction.setEnabled(ObjectChooserGuiEditor.this.isLocked() && allowsChoosing());
            _newAction.setEnabled(ObjectChooserGuiEditor.this.isLocked() && allowsNew());
            final boolean enabled = ObjectChooserGuiEditor.this.isLocked() && getEntity() != null;
            _eraseAction.setEnabled(enabled && allowsEmpty());
            _deleteAction.setEnabled(enabled && allowsDelete());
            _btnEdit.setEnabled(enabled && allowsEdit() && !Entity.PersistentState.NOT_EXISTS.equals(getEntity().getState()));
        }

        /**
         * Only entities that are neither NEW nor NOT_EXISTS have incoming references. When an
         * entry comes from the element that owns this editor (same ID and project ID), one is
         * subtracted so this field's own reference is not counted; for example, three entries
         * including the owner's give 2. It returns at the first match, so at most one is
         * subtracted.
         */
        private int getUsageCount() {
            if (_entity != null && _entity.getState() != Entity.PersistentState.NEW && _entity.getState() != Entity.PersistentState.NOT_EXISTS) {
                final ReferenceEntry[] entries = getTemplate().getSchema().getIncomingReferences(_entity);
                int count = entries.length;
                final IDProvider owner = getOwner();
                if (owner != null) {
                    long ownerId = owner.getId();
                    long projectId = owner.getProject().getId();
                    for (final ReferenceEntry entry : entries) {
                        if (ownerId == entry.getId() && projectId == entry.getProjectId())
                            return count - 1;
                    }
                }
                return count;
            }
            return 0;
        }

        private boolean showUsages() {
            // Outside the content store the usages row is always shown; inside it, only when there
            // is at least one usage, so an empty field hides it.
            final Store.Type type = getStoreType();
            return type != Store.Type.CONTENTSTORE || getUsageCount() > 0;
        }

        private IDProvider getOwner() {
            // Only DataImpl exposes an owner; for any other data no self-reference is subtracted.
            final Data data = getEditorValue().getDataValue().getData();
            if (data instanceof DataImpl) {
                return ((DataImpl) data).getOwner();
            }
            return null;
        }
    }

    /**
     * Dialog with two modes: CHOOSE lists the template's datasets for a single selection, and NEW
     * shows an editable form for a new dataset. The template revision is recorded when the dialog
     * is built so that isOutofDate can compare it.
     */
    private class ContentViewDialog
            extends SelfDisposingDialog {

        public static final int NEW = 0;
        public static final int CHOOSE = 1;

        /**
         * The default is always overwritten by the constructor's mode.
         */
        private int _mode = CHOOSE;
        private ContentView _contentView;
        private Revision _templateRevision;

        ContentViewDialog(Window owner, int mode) {
            super(owner, true);
            this._mode = mode;
            init();
        }

        boolean isOutofDate() {
            return _templateRevision.compareTo(getTemplate().getRevision()) != 0;
        }

        /**
         * In NEW mode there is no content view, so nothing is reloaded.
         */
        void refresh() {
            if (_contentView != null) {
                _contentView.onBeforeLoad();
                _contentView.load();
            }
        }

        private void init() {
            setTitle(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.editorcomponent.TabbedListEditorComponent.add"));

            final JPanel pl = new BgrdPanel(new BorderLayout());
            setContentPane(pl);

            // The OK button's action is replaced below with a mode-specific action carrying the
            // same label.
            final JButton okBt = new FsButton(getHost().getResourceBundle().getString("global_OK"));

            final JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            btns.setOpaque(false);
            btns.add(okBt);

            okBt.setOpaque(false);

            final JButton cancelBt = new FsButton(new AbstractAction(getHost().getResourceBundle().getString("global_Cancel")) {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            });
            btns.add(cancelBt);

            cancelBt.setOpaque(false);

            pl.add(btns, BorderLayout.SOUTH);

            final TableTemplate template = getTemplate();
            _templateRevision = template.getRevision();
            final SpecialistsBroker broker = getBroker();

            if (_mode == CHOOSE) {
                final ViewContext viewContext = ViewContextImpl.from(broker);
                // Builds the dataset list for this template; the selection listener enables OK
                // only when the first selected element is a Dataset.
                final ContentSettingsAgent.ContentSettings settings = broker.requireSpecialist(ContentSettingsAgent.TYPE)
                        .createSettings(template, false, null);
                _contentView = new ContentView(viewContext, settings, null);
                final SelectionAware selectionAware = _contentView.getAspect(SelectionAware.TYPE);
                if (selectionAware != null) {
                    selectionAware.setMultiSelectionEnabled(false);
                    selectionAware.addSelectionListener(new SignalListener() {
                        @Override
                        public void onEvent() {
                            final Collection<Object> selection = selectionAware.getSelection();
                            okBt.setEnabled(!selection.isEmpty() && selection.iterator().next() instanceof Dataset);
                        }
                    });
                }
                // OK adopts the entity of the first selected dataset, if any, and always closes
                // the dialog.
                okBt.setAction(new AbstractAction(getHost().getResourceBundle().getString("global_OK")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (selectionAware != null) {
                            final Collection<Object> selection = selectionAware.getSelection();
                            if (!selection.isEmpty()) {
                                final Object element = selection.iterator().next();
                                if (element instanceof Dataset) {
                                    setEntity(((Dataset) element).getEntity());
                                }
                            }
                        }
                        setVisible(false);
                    }
                });
                pl.add(_contentView.getComponent(), BorderLayout.CENTER);

                // onBeforeLoad runs before load, the same order refresh() uses.
                _contentView.onBeforeLoad();
                _contentView.load();
            } else {
                // The new row starts as a mock entity in the template schema's session, wrapped in
                // a dataset, and its form is editable in every visible language.
                final EntityType entityType = template.getEntityType();
                final MockEntity entity = new MockEntity(template.getSchema().getSession(false), entityType);
                final Dataset dataset = template.getDataset(entity);

                final SwingMultiFormView multiFormView = SwingMultiFormView
                        .Builder.on(broker, template.getGomProvider(), Store.Type.CONTENTSTORE)
                        .defaultMode(false).metaMode(false).modifiable(true).editable(true)
                        .languages(broker.requireSpecialist(LanguageAgent.TYPE).getVisibleLanguages())
                        .ruleset(Rules.from(template))
                        .validate(true)
                        .toView();

                final FormData formData = dataset.getFormData();
                multiFormView.load(formData, isRelease());

                okBt.setAction(new AbstractAction(getHost().getResourceBundle().getString("global_OK")) {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        // OK writes the form into the dataset and saves it with no comment. Only
                        // on success is the dialog closed and the new entity referenced; on
                        // failure the dialog stays open for another try or Cancel.
                        multiFormView.store(formData);
                        dataset.setFormData(formData);
                        if (save(dataset, null)) {
                            setVisible(false);
                            setEntity(dataset.getEntity());
                        }
                    }
                });

                final UIAgent uiAgent = broker.requireSpecialist(UIAgent.TYPE);
                final JTabbedPane tabbedPane = new JTabbedPane();
                // One tab per language of the form, labelled with the language's display name.
                for (final Language language : multiFormView.getLanguages()) {
                    tabbedPane.add(uiAgent.getDisplayName(language), multiFormView.getComponent(language));
                }
                pl.add(tabbedPane, BorderLayout.CENTER);
            }

            // Fixed 650 by 400 size, centred on the owner window.
            setSize(650, 400);
            setLocationRelativeTo(getOwner());
        }
    }

    /**
     * The getters read the source editor's live state each time they are called, not a copy taken
     * when the event was created.
     */
    private static final class SiblingObjectChooserChangedTabEvent extends SiblingChangedEvent {
        SiblingObjectChooserChangedTabEvent(final ObjectChooserGuiEditor source) {
            super(source);
        }

        @Override
        public ObjectChooserGuiEditor getSource() {
            return (ObjectChooserGuiEditor) super.getSource();
        }

        /**
         * Returns whether the sender's inner form is in edit mode.
         */
        boolean isLocked() {
            return getSource()._formView.isEditable();
        }

        boolean isDisplayLanguageTabs() {
            return getSource()._displayLanguageTabs;
        }

        /**
         * Each call stores the source view into fresh empty form data, so receivers get a copy
         * that is not tied to the source's dataset.
         */
        FormData getFormData() {
            final ObjectChooserGuiEditor source = getSource();
            final SwingMultiFormView multiFormView = source._formView;
            final FormData formData = createEmptyFormData(source.getBroker(), source.getTemplate(), source.isRelease());
            multiFormView.store(formData);
            return formData;
        }
    }

    /**
     * Holds the panel that shows the inner form, either as tabs for all of its languages or as the
     * single component for the persistency language.
     */
    private static class FormViewContainer {

        private final SpecialistsBroker _broker;

        private final SwingMultiFormView _formView;
        private final Language _persistencyLanguage;

        private JPanel _component;

        private boolean _displayLanguageTabs;

        FormViewContainer(final SpecialistsBroker broker, final SwingMultiFormView formView,
                          final Language persistencyLanguage,
                          final boolean displayLanguageTabs) {
            this._broker = broker;
            this._formView = formView;
            this._persistencyLanguage = persistencyLanguage;
            this._displayLanguageTabs = displayLanguageTabs;
        }

        JComponent getComponent() {
            // The panel is built on first request, so a tab setting changed earlier is applied
            // here.
            if (_component == null) {
                _component = new JPanel(new BorderLayout());
                updateComponent();
            }
            return _component;
        }

        void setDisplayLanguageTabs(boolean displayLanguageTabs) {
            if (_displayLanguageTabs != displayLanguageTabs) {
                _displayLanguageTabs = displayLanguageTabs;
                // The rebuild is deferred to the event dispatch thread, so it always runs later,
                // even when called on that thread.
                EventDispatchThreadHelper.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateComponent();
                    }
                });
            }
        }

        private void updateComponent() {
            // Before getComponent has been called there is nothing to rebuild; the stored flag is
            // used later.
            if (_component == null)
                return;

            // The old children are removed and the language components re-added; since a Swing
            // component has one parent, adding them moves them into the new layout. revalidate and
            // repaint then lay it out again.
            _component.removeAll();
            if (_displayLanguageTabs) {
                final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
                final JTabbedPane tabbedPane = new JTabbedPane();
                for (final Language language : _formView.getLanguages()) {
                    tabbedPane.addTab(uiAgent.getDisplayName(language), _formView.getComponent(language));
                }
                _component.add(tabbedPane, BorderLayout.CENTER);
            } else {
                _component.add(_formView.getComponent(_persistencyLanguage));
            }
            _component.revalidate();
            _component.repaint();
        }
    }
}
