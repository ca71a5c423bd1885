/*
 * Edits an ordered list of form-data entries in Swing, keeping four structures in step: the flat
 * value list `_value`, the tree-table row model, a sub-form model keyed by each entry's Long id,
 * and an optional viewport that shows sub-forms inline. Values come in through setValue, which
 * sorts the value, tears down old entries from the end and adds each new one through addImpl.
 * Values go out through getValue, where updateValue first writes open sub-form edits back and the
 * list is then deep-copied. The ReentrantLock `_valuePopulating` guards population, and readers
 * such as size, get and getSubForm briefly wait on it. getComponent builds the component lazily
 * from the configured layout entries.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.ArrayUtil;
import de.galbevo.common.util.Listable;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.value.FsListDataModel;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.pagestore.gom.list.IdModifiable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLayout;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.AbstractConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.AutonomousFormDataHandler;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.CommonConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomDataSource;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ViewportMode;
import de.galbevo.firstspirit.agency.AbstractSpecialistsBroker;
import de.galbevo.firstspirit.agency.IconAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.Difference;
import de.galbevo.firstspirit.client.access.editor.FormDataListImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormDataList;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.forms.PreconditionFailedException;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.ui.gadgets.ComponentConstructionException;
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.AbortEventListening;
import de.galbevo.firstspirit.ui.gadgets.aspects.ChangeManaging;
import de.galbevo.firstspirit.ui.gadgets.aspects.DifferenceVisualizing;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.Invalidatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.aspects.Resizable;
import de.galbevo.firstspirit.ui.gadgets.aspects.StatefulProblem;
import de.galbevo.firstspirit.ui.gadgets.aspects.StoreEventListening;
import de.galbevo.firstspirit.ui.gadgets.aspects.StringRepresentableValue;
import de.galbevo.firstspirit.ui.gadgets.aspects.StringRepresentableValueType;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueLikening;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.SwingFocusable;
import de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectFormDataOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ShowSubFormOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.AutonomousForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.FormHandle;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.NoSuchSubFormException;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.StorageException;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormContaining;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdateHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SynchronizationRequest;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Toolbar;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarAssembling;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ValidatorHost;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.FsListIconAgent;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractValueHoldingSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContextImpl;
import de.galbevo.firstspirit.ui.gadgets.swing.WidthFixable;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.AutonomousFormImpl;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.DefaultSubForm;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.DefaultSubFormModel;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormActionProvider;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormModel;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormModelOperation;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormModelOperationImpl;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormOperation;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormOperationImpl;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormValidationAware;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormValidationListener;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.TableCellEditor;

import org.jdesktop.swingx.JXFindBar;

/**
 * Implements each aspect interface itself and registers `this` for each one in the constructor.
 * Resizable is the exception: it is added only when the form is not a page type. The class is also
 * its own FsListDataModel, so getModel returns this instance.
 */
public final class FsListSwingGadget extends AbstractValueHoldingSwingGadget<FormDataList, GomFsList>
		implements SettingsUpdatable, ToolbarAssembling, Resizable, SubFormContaining, ValueLikening<List<FormData>>, SwingFocusable, ChangeManaging<FormDataList>,
        FsListDataModel, DifferenceVisualizing, PropertyProcessing, SequencesHighlightable, IntegrityValidating, TransferSupplying, TransferHandling,
		TransferValidating, StringRepresentableValue, StringRepresentableValueType, AbortEventListening, Invalidatable {

	/**
	 * Default logging target
	 */
    public final static Class<?> LOGGER = FsListSwingGadget.class;

    /**
     * Kept as the typed context; it supplies the GOM, the edited element, the persistency and
     * display languages, the store type and the default flag used throughout.
     */
    private final SwingGadgetContext<GomFsList> _context;
    /**
     * Wrapper around the context broker. Operation-agent and icon-agent requests get
     * gadget-specific agents, and every other request is forwarded. The row model, the value list
     * and the sub-form operations receive this wrapper.
     */
    private final SpecialistsBroker _specialistsBroker;

    /**
     * Holds the toplevel component reference. if not yet constructed, this is <code>null</code>
     */
    private final AtomicReference<JComponent> _component;

    /**
     * Sub-forms are created on demand by getSubForm and stored here under the entry id. The model
     * also tracks modified ids and a change flag, and its change listener feeds valueChanged.
     */
    private final SubFormModel<Long, DefaultSubForm> _subFormModel;
    /**
     * Fixed at construction. When false, getViewport never creates a viewport and isComparisonMode
     * returns true.
     */
    private final boolean _inlineViewportEnabled;
    /**
     * Holds the state of the gadget
     */
    private final FsListTreeTableModel _listDataModel;

    /**
     * Initialized value with no formdata instances in it. Those are created on value replacements.
     */
    private final List<IdProvidingFormData> _value;

    /**
     * Set once in the constructor through setGadgetUI. Most methods reach the tree table through
     * it, so it must exist before getComponent or getTreeTable is called.
     */
    private FsListGadgetUI _gadgetUI;
    /**
     * Toggled only by setEditable. Read by the UI through isEditable.
     */
    private boolean _editable;
    /**
     * Created lazily by getViewport and null while the viewport mode is NONE or inline viewports
     * are disabled. Many branches test it for null instead of calling getViewport.
     */
    private FsListViewport _subFormViewport;
    private JPanel _buttonsPanel;
    private JLabel _titleLabel;
    private JPanel _topPanel;
    private JPanel _editorContainer;
    private FindBar _findBar;
    /**
     * Set by valueChanged, replaceValue and clearValue. Cleared by setValue and when leaving edit
     * mode, and read by hasChanges.
     */
    private boolean _hasChanged;
    /**
     * Null until getComponent runs. ensureComparisonModeOverview and the ancestor listener both
     * dereference it, so they depend on getComponent having built it.
     */
    private MultiSplitPane _multiSplitPane;
    /**
     * Captured by each validation listener at the moment getSubForm creates a sub-form. A host set
     * later does not reach listeners that already exist.
     */
    private SettingsUpdateHost _settingsUpdateHost;

    /**
     * Number of entries the value is expected to hold once it is populated.
     */
    private final AtomicInteger _expectedValueSize;

    /**
     * Timer used to reduce the workload while updating the tables columns widths (onFormChanges).
     */
    private Timer _onFormChange;

    /**
     * Shared lock instance to avoid concurrent modification situations while the value is populated.
     */
    private final ReentrantLock _valuePopulating;

    /**
     * Created last in the constructor, after the UI is installed. Transfer registration calls
     * delegate to it.
     */
    private final FsListTransferHandler _transferHandler;

    /**
     * Records synchronization requests, including the validation-state requests pushed by the
     * sub-form validation listeners. adoptSettings on a sibling gadget replays its contents.
     */
    private final SettingsSynchronizationModelImpl _settingsSynchronizationModel;

    /**
     * Present only between a non-null and a null highlightSequences call. The null call removes it
     * from the tree table.
     */
    private MatchesHighlighter _matchesHighlighter;
    /**
     * Installed on the first validateIntegrity call and reused afterwards; each later call only
     * replaces its problem map.
     */
    private IntegrityHighlighter _integrityHighlighter;

    /**
     * Creates a instance of the {@link FsListSwingGadget}.
     * @param context SwingGadget context of current instance.
     */
    public FsListSwingGadget(SwingGadgetContext<GomFsList> context) {
        // The superclass is initialised first, so getForm, getBroker and addAspect are usable in
        // the lines below.
        super(context);
        _context = context;
        // The broker wrapper is built before the row model and the value list so that both receive
        // it.
        _specialistsBroker = new DelegatingSpecialistsBroker(_context.getBroker(), this);
        _component = new AtomicReference<JComponent>();
        _subFormModel = new DefaultSubFormModel<>();
        _listDataModel = new FsListTreeTableModel(getSpecialistsBroker(), _context);
        // A sub-form model change reported with hasChanged == true routes into valueChanged, which
        // sets `_hasChanged` and schedules a column repack.
        _subFormModel.addChangeListener(new SubFormModelChangeListener(this));
        // Starts empty, and only setValue and the add/remove methods fill it. It is bound to the
        // same GOM as the form.
        _value = new FormDataListImpl(_specialistsBroker, _context.getGom());
        _expectedValueSize = new AtomicInteger();
        // The cast requires the concrete context implementation; any other SwingGadgetContext
        // makes construction fail with ClassCastException.
        _inlineViewportEnabled = ((SwingGadgetContextImpl) _context).supportsInlineViewports();
        _valuePopulating = new ReentrantLock();
		_settingsSynchronizationModel = new SettingsSynchronizationModelImpl();

        // aspect registrations
        if (!FsListUtil.isPageType(_context.getGom())) {
            // Page-type forms are not registered as Resizable, so hosts asking for that aspect get
            // nothing for them.
            addAspect(Resizable.TYPE, this);
        }
		addAspect(ToolbarAssembling.TYPE, this);
		addAspect(SubFormContaining.TYPE, this);
		addAspect(AbortEventListening.TYPE, this);
        addAspect(ValueLikening.TYPE, this);
        addAspect(ChangeManaging.TYPE, this);
		addAspect(SequencesHighlightable.TYPE, this);
		addAspect(SwingFocusable.TYPE, this);
		addAspect(DifferenceVisualizing.TYPE, this);
		addAspect(SettingsUpdatable.TYPE, this);
		addAspect(PropertyProcessing.TYPE, this);
		addAspect(IntegrityValidating.TYPE, this);
		addAspect(TransferSupplying.TYPE, this);
		addAspect(TransferHandling.TYPE, this);
		addAspect(TransferValidating.TYPE, this);
		addAspect(StringRepresentableValue.TYPE, this);
		addAspect(StringRepresentableValueType.TYPE, this);
		// Store events are handled by an anonymous adapter rather than by this class, which only
		// forwards the before-store hook to the private onBeforeStore.
		addAspect(StoreEventListening.TYPE, new StoreEventListening.Adapter() { // prepares the value before it is stored
			@Override
			public void onBeforeStore() throws PreconditionFailedException {
				FsListSwingGadget.this.onBeforeStore();
			}
		});
		addAspect(Invalidatable.TYPE, this);

        // ensure UI construction already on creation
        final FsListGadgetUI ui = FsListGadgetUI.createGadgetUI(this);
        setGadgetUI(ui);
		// configureUIFromGom can call getComponent, which needs `_gadgetUI` and the tree table;
		// this is why it runs after setGadgetUI. `_transferHandler` is still null at this point.
		configureUIFromGom();
        _transferHandler = new FsListTransferHandler(this);
    }

    /**
     * Installs the UI only when the instance differs, so passing the current UI again does not
     * install it twice.
     */
    void setGadgetUI(FsListGadgetUI gadgetUI) {
        if (_gadgetUI != gadgetUI) {
            _gadgetUI = gadgetUI;
            _gadgetUI.installGadgetUI(this);
        }
    }
	public FsListGadgetUI getGadgetUI() {
		return _gadgetUI;
	}

	public SwingGadgetContext<GomFsList> getContext() {
		return _context;
	}

	/**
	 * Used by FindBar to create its abort button for the matching store.
	 */
	Store.Type getStoreType() {
		return getContext().getStoreType();
	}

	/**
	 * Configure the subforms using the settings from the GOM.
	 */
	private void configureUIFromGom() {
		// A fixed width applies when the GOM width is positive and horizontal fill is not YES. For
		// example, width 300 with fill NO registers WidthFixable(true) and sets the preferred
		// width to 300. Width 0, or fill YES, leaves the width free.
		final GomFsList form = getForm();
		final int width = form.width();
		final boolean fixedWidthCondition = width > 0 && form.getHFill() != YesNo.YES;
		if (fixedWidthCondition) {
			addAspect(WidthFixable.TYPE, new FsListWidthFixable(true));
			// getComponent is called here, so in the fixed-width case the whole component is built
			// during construction. For a default context whose configuration lacks default
			// support, the ComponentConstructionException propagates out of the constructor.
			GuiUtil.setPreferredWidth(getComponent(), width);
		}
	}

    /**
     * Tree-view data model.
     * @return FsListTreeTableModel internal FsListTreeTableModel.
     */
    FsListTreeTableModel getFsListDataModel() {
        return _listDataModel;
    }

    boolean isEditable() {
        return _editable;
    }

    /**
     * Waits (at most 5 seconds) until a running value population has finished.
     */
    public void ensureGadgetFullyPopulated() {
        // Used as a barrier: it acquires and releases the lock at once, so the caller simply waits
        // for a population running on another thread. After 5000 ms it gives up and returns
        // anyway. The same thread always succeeds, because the lock is reentrant.
        try {
            _valuePopulating.tryLock(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logging.logDebug("tryLock interrupted.", e, LOGGER);
        } finally {
            // Unlocks only if the attempt above succeeded. After a timeout the thread holds
            // nothing and must not call unlock.
            if (_valuePopulating.isHeldByCurrentThread()) {
                _valuePopulating.unlock();
            }
        }
    }

    /**
     * Update and refresh all content on set editable (edit/release) mode.
     * @param editable should set editable be called.
     * <p>
     * Refreshes all entries on the transition to edit mode.
     */
    public void setEditable(final boolean editable) {
        // The UI is enabled or disabled first. Then, depending on the direction, the entries are
        // either committed or refreshed.
        _editable = editable;
        _gadgetUI.setEnabled(this, editable);
        // Leaving edit mode drops the change flag and the sub-form modification marks, then asks
        // the data factory to stop editing each entry.
        if (!editable) {
            // disable all subform(s)
            _hasChanged = false;
            _subFormModel.resetModified();
            for (final IdProvidingFormData formData : _value) {
                // only "commit" all participating FormData(s)
                getForm().getDataFactory().stopEditing(getBroker(), formData);
            }
        } else {
            // Entering edit mode refreshes every entry, but only when there are no pending
            // changes, so a refresh never discards edits that were not yet stored.
            if (!hasChanges()) {
                refreshAll();
            }
        }
    }

    private void refreshAll() {
        // Holds the population lock during the refresh so size, get and getSubForm on other
        // threads wait for consistent entries.
        _valuePopulating.lock();
        try {
            for (final IdProvidingFormData formData : _value) {
                getForm().getDataFactory().refresh(getSpecialistsBroker(), formData, isRelease());
            }
        } finally {
            _valuePopulating.unlock();
            // Runs in finally, after the unlock, so the previous table selection is restored even
            // when a refresh throws.
            _gadgetUI.restoreLastSelection();
        }
    }

    @Override
    @findbugs.SuppressWarnings("UL_UNRELEASED_LOCK")
    public FormDataList getValue() {
        // returns a deep-copy of the internal value.
        _valuePopulating.lock();
        try {
            // Pending sub-form edits must be written into the entries before copying; without this
            // step the returned value would lack edits still held in open sub-forms.
            updateValue();
            // The entries are first gathered into a fresh list bound to this form, which then
            // serves as the source of the deep copy.
            final FormDataList formDataList = new FormDataListImpl(getSpecialistsBroker(), getForm());
            formDataList.addAll(_value);
            final FormDataList copy = new FormDataListImpl(getSpecialistsBroker(), getForm());

            final List<Language> languages = getBroker().requireSpecialist(LanguageAgent.TYPE).getLanguages();
            // Copies across all languages the language agent lists, so the caller receives entries
            // it can change without touching the gadget's internal FormData objects.
            getForm().getDataFactory().deepCopy(getBroker(), languages, formDataList, copy);

            // The selection is stored before returning so that a later refresh or setValue can
            // restore it through restoreLastSelection.
            _gadgetUI.storeSelection();
            return copy;
        } finally {
            _valuePopulating.unlock();
        }
    }

    @Override
    public void setValue(final FormDataList value) {
        // A setValue triggered while the same thread is already populating, for example from a
        // listener fired during population, fails fast instead of re-entering the loop.
        if (_valuePopulating.isHeldByCurrentThread()) {
            throw new IllegalStateException("internal error, recursive 'setValue' call detected");
        }
        _valuePopulating.lock();
        try {
            // Population itself is not a user change, so the flag is cleared and the viewport
            // emptied before the old entries are removed.
            _hasChanged = false;
            clearViewport();
            if (value != null) {
                // The caller's list is sorted through the data factory before it is copied, so the
                // display order follows sortValue's choice of language.
                sortValue(value);
            }
            // The selection is cleared before the rows are removed; selected rows would otherwise
            // point at indices that no longer exist.
            _gadgetUI.getTreeTable().clearSelection();
            List<? extends FormData> formDatas;
            if (value == null) {
                formDatas = Collections.emptyList();
            } else {
                // Takes a snapshot of the incoming entries. The loop below then reads `value` only
                // for membership tests while `_value` is emptied.
                FormDataList copy = new FormDataListImpl(getSpecialistsBroker(), getForm());
                copy.addAll(value);
                formDatas = copy;
            }
			// disposal of old subForm TabbPanels for GC
			while (this.size() > 0) {
				// Removes from the end so the indices of the entries still waiting to be removed
				// stay valid. Each removal also lowers `_expectedValueSize` by one.
				int index = this.size() - 1;
				// The form handle is torn down only for entries that are absent from the new
				// value. Example: old [A, B] and new [B, C]: B at index 1 is removed without
				// teardown, A at index 0 with teardown.
				remove(index, (value == null || !value.contains(_value.get(index))));
			}
            // Announces the final entry count before population. Readers can use it to tell a
            // partly filled value from a complete one; remove and add adjust it by one per call,
            // so it is set only after the old entries are gone.
            _expectedValueSize.set(formDatas.size());
            // For page data sources the entries are rebuilt from the owning page's sections, using
            // the incoming value only for each section's stored selection and label.
            if (GomDataSource.DataSourceType.PAGE == getForm().getDataSource().getType()) {
                formDatas = loadPageSections(value);
            }
            if (formDatas != null) {
                for (final FormData formData : formDatas) {
                    // ensureId is applied to every entry before insertion. addImpl is used instead
                    // of add so the expected size, already set above, is not raised again.
                    addImpl(_value.size(), getForm().getDataFactory().ensureId(formData));
                }
            }
            // Resets the sub-form model's change flag so the freshly loaded value does not count
            // as a modification in hasChanges.
            _subFormModel.setChanged(false);
            _gadgetUI.restoreLastSelection();
        } finally {
            _valuePopulating.unlock();
        }
        // Column packing runs after the lock is released. The row additions themselves are still
        // queued on the event dispatch thread by addImpl.
        _gadgetUI.packColumns(getTreeTable());
    }

    private void clearViewport() {
        // Casts to AbstractViewport to reach removeAll; FsListViewport itself does not offer it.
        if (_subFormViewport != null) {
            ((AbstractViewport) _subFormViewport).removeAll();
        }
    }

    private void sortValue(FormDataList value) {
        // The persistency language is the default. The display language replaces it only when the
        // project defines that display language.
        final Language persistencyLanguage = _context.getPersistencyLanguage();
        final Language displayLanguage = _context.getDisplayLanguage();
        Language sortLanguage = persistencyLanguage;
        final LanguageAgent languageAgent = _specialistsBroker.requireSpecialist(LanguageAgent.TYPE);
        final Map<String, Language> projectLanguages = languageAgent.getProjectLanguages(_context.isDefault());
        // An empty project language map is treated as a broken setup and stops the sort with
        // IllegalStateException.
        if (projectLanguages.isEmpty()) {
            throw new IllegalStateException("No languages defined in project!");
        }
        // Example: persistency DE and display EN. With project languages {DE, EN} the sort uses
        // EN; with {DE} alone it stays DE.
        if (projectLanguages.containsKey(displayLanguage.getAbbreviation())) {
            // sort value by display language if supported by project, otherwise sort by default language
            sortLanguage = displayLanguage;
        }
        getForm().getDataFactory().sort(value, sortLanguage, getSpecialistsBroker());
    }

    private void updateValue() {
        // Database-type forms flush every sub-form the model knows about. Other forms flush only
        // the ids marked as modified.
        final boolean isDataBaseType = FsListUtil.isDataBaseType(getForm());

        final Collection<Long> modified = isDataBaseType ? _subFormModel.identifier() : _subFormModel.getModified();
        if (!modified.isEmpty()) {
            final Collection<SubFormModel.SubFormEntry<Long, DefaultSubForm>> subValues = _subFormModel.subValues(modified);
            for (final SubFormModel.SubFormEntry<Long, DefaultSubForm> subFormEntry : subValues) {
                // A null entry in the result is skipped. Entries whose sub-form has no form handle
                // are skipped as well, since there is nothing to store.
                if (subFormEntry != null) {
                    final DefaultSubForm form = subFormEntry.value();
                    final FormHandle formHandle = form.getFormHandle();
                    if (formHandle != null) {
                        // Stores the handle's state into the sub-form's own FormData first. For
                        // non-database forms the values are then copied on into the list entry.
                        formHandle.store(form.getFormData());
                        // The id is mapped back to a row. -1 means the entry was removed while its
                        // sub-form was still open.
                        final int index = subFormModel2View(subFormEntry.key());
                        // check if instance was not removed yet
                        if (index == -1) {
                            // A stale id is dropped from the modified set so it is not looked up
                            // again. Ids that were flushed successfully stay marked.
                            _subFormModel.getModified().remove(subFormEntry.key());
                        } else {
                            if (!isDataBaseType) {
                                // Non-database entries are separate objects from the sub-form's
                                // FormData, so each editor value is copied across through
                                // writeBackFormData.
                                writeBackFormData(form.getFormData(), get(index));
                            }
                            // The UI decides now, on the calling thread, whether a row change
                            // event is needed. The captured index and decision are then used later
                            // on the event dispatch thread.
                            final boolean shouldFireChangeEvent = _gadgetUI.shouldFireChangeEvent(index);
                            // Swing model events, column packing and viewport refresh must run on
                            // the event dispatch thread, so they are queued rather than run
                            // inline.
                            EventDispatchThreadHelper.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    if (shouldFireChangeEvent) {
                                        _listDataModel.fireChildChanged(index);
                                    }
                                    _gadgetUI.packColumns(getTreeTable());
                                    // The viewport is refreshed only when it already holds more
                                    // than `index` views, so a view that is not yet added is not
                                    // touched.
                                    if (_subFormViewport != null && _subFormViewport.getViewCount() > index) {
                                        _subFormViewport.updateView(subFormEntry.key());
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }


    /**
     * The gadget is its own FsListDataModel; getProperty and subFormModel2View go through this
     * accessor for size and indexOf.
     */
    public FsListDataModel getModel() {
        return this;
    }

    /**
     * Creates one entry per section of the owning page, taking over selection and label from the stored value.
     */
    private List<FormData> loadPageSections(final List<IdProvidingFormData> fsListstoredValue) {
        // Returns an empty list unless the owner resolved by getOwner is a Page, so non-page
        // owners end up with no entries.
        final List<FormData> result = new ArrayList<FormData>();
        IDProvider owner = getOwner();
        if (owner instanceof Page) {
            final Map<String, FormData> uid2storedData = new HashMap<String, FormData>();
            // Only stored entries whose "selected" field is Boolean.TRUE are remembered. A null
            // uid is keyed as the text "<null>".
            if (fsListstoredValue != null) {
                // build "uid"2selection state map from existing value (has already been stored into gom)
                for (final FormData formData : fsListstoredValue) {
                    // Fields are read with SOLE_LANGUAGE, so the language-independent values are
                    // used.
                    final Object value = formData.get(EditorValue.SOLE_LANGUAGE, "uid").get();
                    final String uid = value == null ? "<null>" : value.toString();
                    if (Boolean.TRUE.equals(formData.get(EditorValue.SOLE_LANGUAGE, "selected").get())) {
                        uid2storedData.put(uid, formData);
                    }
                }
            }
            // build uid2data map in order to keep the value to section relationship consistent.
            final Map<String, FormData> uid2data = new HashMap<String, FormData>();
            // populate value with FormData(s) for available sections and copy the title
            final Listable<Section> children = owner.getChildren(Section.class, true);
            // getChildren is called with `true`. Sections appear in the order it yields, and that
            // order becomes the row order.
            for (final Section<?> section : children) {
                final String uid = section.getName();
                // Sections with the same name share one FormData, which is then added once per
                // such section.
                FormData formData = uid2data.get(uid);
                if (formData == null) {
                    // Each section gets a fresh entry from SectionModeHelper, which holds the
                    // section's data before any stored state is applied.
                    formData = SectionModeHelper.create(getSpecialistsBroker(), section, _context);
                    uid2data.put(uid, formData);
                }
                final FormData storedFormData = uid2storedData.get(uid);
                // Example: stored {uid "intro", selected, label "Intro"} and sections intro,
                // teaser. The result is intro (selected, label "Intro") and teaser (unchanged).
                if (storedFormData != null) {
                    // copy internal value
                    formData.get(EditorValue.SOLE_LANGUAGE, "selected").set(Boolean.TRUE);
                    final Object value = storedFormData.get(EditorValue.SOLE_LANGUAGE, "label").get();
                    // A stored null label is written as the text "<null>", not as null.
                    final String label = value == null ? "<null>" : value.toString();
                    formData.get(EditorValue.SOLE_LANGUAGE, "label").set(label);
                }
                // add result
                result.add(formData);
            }
        }
        // Always a list, never null. It may be empty when the page has no sections.
        return result;
    }

    private IDProvider getOwner() {
        // Walks from a section up through its Body to the Page. Any other element type is returned
        // unchanged.
        IDProvider owner = getContext().getElement();
        if (owner instanceof Section) {
            // If the section's parent is not a Body, that parent is returned as the owner.
            owner = owner.getParent(); // Body
            if (owner instanceof Body) {
                owner = owner.getParent(); // Page
            }
        }
        return owner;
    }

    private void onBeforeStore() {
        // Flushes sub-form edits before the checks, so the checks see the values that will be
        // stored.
        updateValue();
        final GomDataSource.DataSourceType sourceType = getForm().getDataSource().getType();
        // For page data sources, entries whose uid no longer names a section of the page are
        // dropped before storing.
        if (GomDataSource.DataSourceType.PAGE == sourceType) {
            final IDProvider owner = getOwner();

            // Reads the current sections live from the owner, so sections deleted since population
            // are caught here.
            final Listable<Section> children = owner.getChildren(Section.class, true);

            final HashSet<String> sections = new HashSet<String>();
            for (final Section<?> section : children) {
                sections.add(section.getName());
            }
            // Entries are collected first and removed afterwards, so `_value` is not changed while
            // the loop is still iterating over it.
            final List<IdProvidingFormData> deleted = new ArrayList<IdProvidingFormData>();
            for (final IdProvidingFormData formData : _value) {
                // remove all nonsensical values (sections deleted in the meantime)
                final Object uid = formData.get(EditorValue.SOLE_LANGUAGE, "uid").get();
                if (!sections.contains(uid)) {
                    deleted.add(formData);
                }
            }
            // Each removal goes through remove(FormData), so model, sub-form and viewport are
            // updated and open form handles torn down.
            for (final IdProvidingFormData formData : deleted) {
                remove(formData);
            }
            // A change is reported only when something was removed.
            if (!deleted.isEmpty()) {
                notifyValueChange();
            }
        } else if (GomDataSource.DataSourceType.INLINE == sourceType) {
            // For inline data sources, entries without an open sub-form are checked against the
            // save-scope rules in the persistency language.
            final Set<Language> persistencyLanguage = Collections.singleton(getContext().getPersistencyLanguage());
            final IDProvider element = getContext().getElement();

            for (final IdProvidingFormData idProvidingFormData : this) {
                // Every entry must carry an id here; an entry without one fails with
                // NullPointerException.
                final Long subFormIdentifier = Objects.requireNonNull(idProvidingFormData.getId());
                DefaultSubForm subForm = _subFormModel.getSubForm(subFormIdentifier);

                // Entries with an open sub-form are skipped, since those report their state
                // through the sub-form's own validation.
                if (subForm == null) {
                    // The first entry that fails the check triggers one change notification and
                    // ends the method; the remaining entries are not examined.
                    if (!Rules.validate(idProvidingFormData, ContainerType.FS_LIST, element, persistencyLanguage, Rule.Scope.SAVE, _specialistsBroker).isValid()) {
                        notifyValueChange();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Called when editor value has changed.
     */
    public void valueChanged() {
        // Entry point for edits, swaps and sub-form model changes. It sets the flag first so
        // hasChanges is true when listeners react to the notification.
        _hasChanged = true;
        onFormChange();
    }


    void onFormChange() {
        // Listeners are notified at once. Only the column repacking is deferred.
        notifyValueChange();
        // The timer is created on the first call and fires once, with zero delay, on the event
        // dispatch thread. Its listener keeps the tree table that existed at that time.
        if (_onFormChange == null) {
            _onFormChange = new Timer(0, new OnFormChangeActionListener(_gadgetUI, getTreeTable()));
            _onFormChange.setCoalesce(true);
            _onFormChange.setRepeats(false);
            _onFormChange.start();
        } else {
            // Restarting an already pending timer, together with coalescing, collapses a burst of
            // calls into one repack.
            _onFormChange.restart();
        }
    }

    public boolean isEmpty() {
        // Emptiness is decided by the form configuration, not by the list size, so a list holding
        // entries may still count as empty.
        return getForm().getConfiguration().isEmptyValue(_value);
    }

    /**
     * Transfers the input focus to the root component.
     *
     * @param handler handler instance
     */
    @Override
    public void acceptFocus(SwingFocusable.Handler handler) {
        // Keyboard focus always goes to the tree table, whatever layout is configured.
        handler.focusOn(getTreeTable());
    }

    /**
     * Installing actions.
     *
     * @param host toolbar.
     */
    @Override
    public void assemble(final ToolbarHost host) {
        // The toolbar is created at Position.NONE, and its component is placed into the tool panel
        // that getComponent lays into the top panel.
        final Toolbar toolbar = host.create(ToolbarHost.Position.NONE);
        final Collection<GadgetAction> availableActions = _gadgetUI.getActions();
        for (final GadgetAction action : availableActions) {
            // Actions in toggle mode get a toggle button backed by ToggleGadgetActionModel. All
            // others become plain buttons with their middle-click setting.
            if (action.getActionDescriptor().toggleMode()) {
                toolbar.addToggleButton(new ToggleGadgetActionModel(action, this));
            } else {
                toolbar.addAction(action.getAction(), null, action.installMiddleMouseClick());
            }
        }
        getToolPanel().add(toolbar.getComponent());
    }

    @Override
    public boolean highlightSequences(String regExp) {
        // A null expression ends highlighting: the highlighter is removed and the table repainted,
        // and the result is false.
        if (regExp == null) {
            if (_matchesHighlighter != null) {
                getTreeTable().removeHighlighter(_matchesHighlighter);
                getTreeTable().repaint();
                _matchesHighlighter = null;
            }

            return false;
        }

        // `index` tracks the row position alongside the loop over `_value`.
        int index = 0;
        boolean selected = false;
        final List<Integer> indices = new ArrayList<Integer>();
        for (final IdProvidingFormData formData : _value) {
            // getSubForm creates a missing sub-form, so a search creates one for every entry. It
            // can throw NoSuchSubFormException.
            final DefaultSubForm subForm = getSubForm(formData.getId());
            DefaultSubForm.HighlightRequestResult result = subForm.setHighlights(regExp);
            if (result == DefaultSubForm.HighlightRequestResult.TRUE) {
                // Only the first match replaces the selection. Example: matches in rows 1 and 4
                // select row 1 only, the highlighter gets [1, 4], and the result is true.
                if (!selected) {
                    getTreeTable().getSelectionModel().clearSelection();
                    processSynchronization(new int[]{index});
                }
                // All matching rows are recorded, whether selected or not, so the highlighter can
                // mark each one.
                indices.add(index);
                selected = true;
            }
            index++;
        }

        // The highlighter is created once and afterwards only updated with the new expression and
        // indices.
        if (_matchesHighlighter == null) {
            _matchesHighlighter = new MatchesHighlighter(getTreeTable(), regExp);
            getTreeTable().addHighlighter(_matchesHighlighter);
        }

        _matchesHighlighter.setRegExp(regExp);
        _matchesHighlighter.setIndices(indices);

        // True when at least one entry matched. When nothing matched, the highlighter remains
        // installed with an empty index list.
        return selected;
    }

    @Override
    public void setSettingsUpdateHost(SettingsUpdateHost host) {
        // The host is read whenever a sub-form is created, so it should be set before getSubForm
        // is first called.
        _settingsUpdateHost = host;

    }

    /**
     * Each selected entry is cast to IdProvidingFormData to read its id; the list follows the row
     * order of the selection.
     */
    List<Long> getSelectedFormDataIds() {
        final List<Long> result = new ArrayList<Long>();
        for (final FormData formData : getSelectionFormData()) {
            result.add(((IdProvidingFormData) formData).getId());
        }
        return result;
    }

    @Override
    public void onBeforeAbort() {
        // For every entry, editing is stopped and the entry is refreshed with the current release
        // flag, so the rows show stored data again after an abort.
        for (final IdProvidingFormData formData : _value) {
            getForm().getDataFactory().stopEditing(getBroker(), formData);
            getForm().getDataFactory().refresh(getBroker(), formData, isRelease());
        }
    }

    @Override
    public void adoptSettings(SwingGadget source) {
        // The source must be another FsListSwingGadget, or the cast throws ClassCastException.
        final FsListSwingGadget siblingGadget = (FsListSwingGadget)source;
        // copy the state of internal synchronization model
        for (final SynchronizationRequest synchronizationRequest : siblingGadget.getSettingsSynchronizationModel()) {
            processSynchronization(synchronizationRequest);
        }
    }

    public SettingsSynchronizationModel getSettingsSynchronizationModel() {
        return _settingsSynchronizationModel;
    }

    /**
     * Processes the specified {@link de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SynchronizationRequest}
     * on the event dispatch thread.
     * @param request the request to process
     */
    public void processSynchronization(SynchronizationRequest request) {
        // Always queued with invokeLater, even on the event dispatch thread, so the request runs
        // after the current event has finished.
        SwingUtilities.invokeLater(new SynchronizationRequestRunnable(this, request));
    }

    private void processSynchronization(int[] selection) {
        // Adds rows to the current selection without clearing it; callers that want a single row
        // clear it first.
        final ListSelectionModel selectionModel = getTreeTable().getSelectionModel();
        for (final int row : selection) {
            // Rows outside 0..size()-1 are skipped. For example, the -1 that indexOf returns for a
            // missing entry selects nothing.
            if (row < size() && row > -1) {
                selectionModel.addSelectionInterval(row, row);
            }
        }
    }

    SettingsUpdateHost getSettingsUpdateHost() {
        return _settingsUpdateHost;
    }

    @Override
    public DefaultSubForm getSubForm(final Serializable subFormIdentifier) throws NoSuchSubFormException {
        // Waits for a running population first, so an entry that is still being added can be found
        // by id.
        ensureGadgetFullyPopulated();

        final DefaultSubForm form;
        // Creation is synchronized on the sub-form model, so two threads asking for the same id do
        // not both build a sub-form.
        synchronized (_subFormModel) {
            // Only Long ids are accepted; any other Serializable gives IllegalArgumentException.
            if (!(subFormIdentifier instanceof Long)) {
                throw new IllegalArgumentException("Expected SubFormIdentifier(Serializable) type of Long. was: " + subFormIdentifier.getClass().getSimpleName());
            }
            final Long identifier = (Long) subFormIdentifier;
            // A miss means no sub-form exists yet for this id. One is then built from the entry
            // with the same id.
            DefaultSubForm subForm = _subFormModel.getSubForm(identifier);
            if (subForm == null) {
                // An id that no entry carries yields NoSuchSubFormException, and no sub-form is
                // created.
                final IdProvidingFormData formData = getFormDataById(identifier);
                if (formData == null) {
                    throw new NoSuchSubFormException(identifier);
                }
                // does not exist, create a new one.
                if (!isAutonomous()) {
                    // The non-autonomous case creates a DefaultSubForm bound to the current
                    // viewport. The value the model returns from update is used from here on.
                    subForm = new DefaultSubForm(this, formData, _gadgetUI.createGadgetUIContext(), getForm().subFormDataAreReferenced(), getViewport());
                    final SubFormModel.SubFormEntry<Long, DefaultSubForm> subFormEntry = _subFormModel.update(identifier, subForm);
                    subForm = subFormEntry.value();
                } else {
                    // Autonomous configurations get an AutonomousFormImpl that also receives the
                    // release flag. The UI handler is told of the state change, and the model
                    // listens to lock changes.
                    subForm = new AutonomousFormImpl(this, formData, _gadgetUI.createGadgetUIContext(), getForm().subFormDataAreReferenced(), getViewport(), isRelease());
                    final SubFormModel.SubFormEntry<Long, DefaultSubForm> subFormEntry = _subFormModel.update(identifier, subForm);
                    subForm = subFormEntry.value();
                    _gadgetUI.getHandler().stateChanged();
                    ((AutonomousForm) subForm).addLockListener(_subFormModel);
                }
                // Listeners are attached only on creation, so sub-forms that already exist are
                // never registered twice.
                subForm.addModificationListener(_subFormModel);
                subForm.addValidationListener(_subFormModel);
				// The validation listener keeps the host that is current now, and on each
				// validation it pushes a validation-state request through that host.
				subForm.addValidationListener(new FsListSubFormValidationListener(getSettingsUpdateHost(), _settingsSynchronizationModel, _subFormModel));
                // configure the language selector of the sub form from the layout settings
                needsLanguageSelectorProperty(subForm);
            } else {
                // An existing sub-form still passes through update, and the model's returned value
                // is what the caller gets.
                final SubFormModel.SubFormEntry<Long, DefaultSubForm> subFormEntry = _subFormModel.update(identifier, subForm);
                subForm = subFormEntry.value();
            }
            // Guards against update returning an entry with a null value.
            if (subForm == null) {
                throw new NoSuchSubFormException("NotNull SubForm expected. identifier: " + identifier);
            }
            form = subForm;
        }
        return form;
    }

    @Override
    public boolean requireValidation() {
        // Hosts must validate only for autonomous configurations.
        return isAutonomous();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsIdentification() {
        return true;
    }

    private boolean isAutonomous() {
        // Autonomous means that the configuration's class implements or extends
        // AutonomousFormDataHandler.
        return AutonomousFormDataHandler.class.isAssignableFrom(getForm().getConfiguration().getClass());
    }

    private void needsLanguageSelectorProperty(final DefaultSubForm subForm) {
        // With viewport mode NONE the language-tab setting comes from the layout entries. With any
        // other mode it comes from that mode's own layout identifier.
        final ViewportMode viewportMode = getForm().getConfiguration().getViewportMode();
        if (viewportMode == ViewportMode.NONE) {
            final GomLayout gomLayout = getForm().getConfiguration().getLayout();
            // Every layout entry that maps to a viewport mode overwrites the setting, so the last
            // such entry decides.
            for (final GomLayout.GomLayoutEntry layoutEntry : gomLayout) {
                final ViewportMode mode = ViewportMode.valueOf(layoutEntry);
                if (mode != null) {
                    final AbstractConfiguration.LayoutIdentifier layoutIdentifier = mode.getLayoutIdentifier();
                    final YesNo yesNo = AbstractConfiguration.ShowLanguageTabsPropertyValue.valueOf(
                            FsListUtil.determineLayoutPropertyValue(getForm(), layoutIdentifier, "show-language-tabs"));
                    // The language selector is shown only when the property resolves to YES; any
                    // other value hides it.
                    subForm.setShowLanguageSelector(yesNo == YesNo.YES);
                }
            }
        } else {
            final YesNo yesNo = AbstractConfiguration.ShowLanguageTabsPropertyValue.valueOf(
                    FsListUtil.determineLayoutPropertyValue(getForm(), viewportMode.getLayoutIdentifier(), "show-language-tabs"));
            subForm.setShowLanguageSelector(yesNo == YesNo.YES);
        }
    }

    boolean isComparisonMode() {
        // Comparison mode is simply the absence of inline viewports and is fixed for the gadget's
        // lifetime.
        return !_inlineViewportEnabled;
    }

    private void ensureComparisonModeOverview() {
        // Hides SubForm viewport when initialized by the FsListContentTable

        final FsListViewport viewport = getViewport();

        // Any viewport component is taken out of the split pane, and the field is cleared so later
        // checks see no viewport.
        if (viewport != null) {
            _multiSplitPane.remove(viewport.getComponent());
            _subFormViewport = null;
        }

        // An overview is inserted only when the layout has no visible overview entry. Otherwise
        // the configured one already shows the table.
        if (!hasOverviewComponent()) {
            // find the overview component constraint - or add it to the CENTER
            GomLayout.GomLayoutEntry.LayoutConstraint insertConstraint = GomLayout.GomLayoutEntry.LayoutConstraint.CENTER;
            // The split pane's children are read before the constraint search below, and the loop
            // further down works on this array.
            final Component[] components = _multiSplitPane.getComponents();
            findLayoutComponent:
            for (final GomLayout.GomLayoutEntry.LayoutConstraint layoutConstraint : GomLayout.GomLayoutEntry.LayoutConstraint.values()) {
                // The first constraint whose layout component is a WheelingScrollPane becomes the
                // insertion point. If none is found, CENTER is kept.
                final JComponent layoutComp = determineLayoutComponent(layoutConstraint).getKey();
                if (layoutComp != null && layoutComp instanceof WheelingScrollPane) {
                    insertConstraint = layoutConstraint;
                    break findLayoutComponent;
                }
            }

            // The field is cleared again, after determineLayoutComponent may have called
            // getViewport.
            _subFormViewport = null;

            // Scroll panes are removed from the split pane when their content's class is not
            // FsListOverviewComponent or one of its supertypes.
            for (final Component component : components) {
                if (component instanceof WheelingScrollPane) {
                    final Component[] viewportComponents = ((WheelingScrollPane) component).getViewport().getComponents();
                    for (Component viewportComponent : viewportComponents) {
                        if (!viewportComponent.getClass().isAssignableFrom(FsListOverviewComponent.class)) {
                            _multiSplitPane.remove(component);
                        }
                    }
                }
            }

            // Locale.ENGLISH keeps the lower-casing of the constraint name independent of the
            // default locale, for example of Turkish case rules.
            _multiSplitPane.add(_createOverviewComponent(insertConstraint), insertConstraint.getObjectConstraint().toLowerCase(Locale.ENGLISH));
        }
    }


    boolean hasOverviewComponent() {
        final GomLayout gomLayout = getForm().getConfiguration().getLayout();
        boolean hasOverviewComponent = false;
        // Scans every entry; the result is true as soon as any entry names the overview with a
        // constraint other than HIDE.
        for (final GomLayout.GomLayoutEntry layoutEntry : gomLayout) {
            if (AbstractConfiguration.DefaultLayoutIdentifier.overview.name().equals(layoutEntry.getComponent()) && layoutEntry.getConstraint() != GomLayout.GomLayoutEntry.LayoutConstraint.HIDE) {
                hasOverviewComponent = true;
            }
        }
        return hasOverviewComponent;
    }

    boolean isInlineViewportEnabled() {
        // Both conditions are needed: inline support, and a viewport that already exists. Before
        // the first getViewport call this is false.
        return _inlineViewportEnabled && _subFormViewport != null;
    }

    SubFormModel<Long, DefaultSubForm> getSubFormModel() {
        return _subFormModel;
    }

    @Override
    public boolean likenTo(final List<FormData> value) {
        // Compares the given list with the internal one using the shared null-tolerant equality
        // helper.
        return de.galbevo.common.util.Objects.equal(value, _value);
    }

    @Override
    public boolean hasChanges() {
        // caution: some gadgets are designed to publish their value only, when
        // some conditions are set. Thus allowed value / value hasChanges are not bound to the actual
        // gadget value.
        if (isInlineViewportEnabled()) {
            // With an inline viewport, pending sub-form modifications and the sub-form model's own
            // flag also count as changes.
            return _hasChanged || !_subFormModel.getModified().isEmpty() || _subFormModel.hasChanged();
        } else {
            return _hasChanged;
        }
    }

    public ValueState getValidationState(long identifier) {
        // Row -1 stands for "no entry". Without an inline viewport, or without a sub-form for the
        // id, the result is OK.
        if (isInlineViewportEnabled() && identifier != -1L) {
            final DefaultSubForm subForm = _subFormModel.getSubForm(identifier);
            if (subForm != null) {
                return subForm.getValidationState();
            }
        }
        // OK is also the answer for entries whose sub-form was never opened.
        return ValueState.OK;
    }

    public boolean isModified(long identifier) {
        if (isInlineViewportEnabled() && identifier != -1L) {
            final DefaultSubForm subForm = _subFormModel.getSubForm(identifier);
            if (subForm != null) {
                return subForm.isModified();
            }
        }
        return false;
    }

    @Override
    public void replaceValue(FormDataList list) {
        // setValue clears `_hasChanged`, so the flag is set again afterwards; the replaced value
        // counts as a user change.
        setValue(list);
        _hasChanged = true;
        onFormChange();
    }

    @Override
    public void clearValue() {
        // Clearing passes null. For page data sources this still rebuilds one entry per section,
        // now with no stored selection or label.
        setValue(null);
        _hasChanged = true;
        onFormChange();
    }

    @Override
    public void visualizeDifferences(List<Difference> differences) {
        // Only positions past the current size are examined. Example: size 2 with 3 differences
        // looks at differences[2] alone, and only if it is INSERTED. A difference highlighter is
        // then added on each call.
        final int differencesSize = differences.size();

        // Fake deleted gadget values
        for (int i = size(); i < differencesSize; i++) {
            final Difference difference = differences.get(i);
            // Only INSERTED modifications get placeholder rows here; other kinds at these
            // positions are skipped.
            if (difference.getModification() == Modification.INSERTED) {
                // A placeholder is an empty entry created in the current release mode.
                final IdProvidingFormData emptyFormData = getForm().getDataFactory().createEmpty(_specialistsBroker, getForm(), getContext().isRelease());
                final IdProvidingFormData contrast = (IdProvidingFormData) difference.getContrast();
                // sets formData id same as contrast to prevent become a new element.. (deleted dataset)
                if (emptyFormData instanceof IdModifiable) {
                    ((IdModifiable) emptyFormData).setId(contrast.getId());
                    // Inserted through add, so the expected size grows, the model row is created,
                    // and the viewport receives the placeholder. This happens only when the empty
                    // entry is IdModifiable.
                    add(i, emptyFormData);
                }
            }
        }
        // Show deleted datasets and elements
        getTreeTable().addHighlighter(new DifferenceHighlighter(getTreeTable(), differences));
    }

    @Override
    public synchronized JComponent getComponent() {
        // Built once, on the first call. The method is synchronized, so concurrent first calls do
        // not build two component trees.
        if (_component.get() == null) {
            final GomFsList gom = getContext().getGom();
            // Default contexts are rejected before anything is stored, so a later call tries again
            // and throws again.
            if (_context.isDefault() && !gom.getConfiguration().supportsDefaults()) {
                throw new ComponentConstructionException(ComponentConstructionException.Level.INFO,
                        getLocalizationAgent().getMessage("de.galbevo.firstspirit.client.access.editor_DefaultDefinitionUnsupported"));
            }
            // The container is stored before building. Nested calls, such as getTitleLabel reading
            // the font through getComponent, then return it instead of recursing.
            JPanel editorContainer = getEditorContainer();
            _component.set(editorContainer);

            // L or R becomes the horizontal alignment part of the TableLayout constraints used for
            // the tool panel.
            String alignment = FsListUtil.getToolbarAlignment(gom) == JComponent.LEFT_ALIGNMENT ? "L" : "R";
            // Each lookup creates fresh components. An overview lookup wraps the tree table in a
            // new scroll pane, and Swing moves a component to its newest parent.
            final Pair<JComponent, String> topComponentPair = determineLayoutComponent(GomLayout.GomLayoutEntry.LayoutConstraint.TOP);
            final Pair<JComponent, String> centerComponentPair = determineLayoutComponent(GomLayout.GomLayoutEntry.LayoutConstraint.CENTER);
            final Pair<JComponent, String> bottomComponentPair = determineLayoutComponent(GomLayout.GomLayoutEntry.LayoutConstraint.BOTTOM);
            final Pair<JComponent, String> leftComponentPair = determineLayoutComponent(GomLayout.GomLayoutEntry.LayoutConstraint.LEFT);
            final Pair<JComponent, String> rightComponentPair = determineLayoutComponent(GomLayout.GomLayoutEntry.LayoutConstraint.RIGHT);

            final JComponent topComponent = topComponentPair.getKey();
            final JComponent centerComponent = centerComponentPair.getKey();
            final JComponent bottomComponent = bottomComponentPair.getKey();
            final JComponent leftComponent = leftComponentPair.getKey();
            final JComponent rightComponent = rightComponentPair.getKey();

            // build layout (MultiSplitLayout)

            final String layoutDef2 = "(COLUMN "
                    + (topComponent != null ? "(LEAF name=top " + topComponentPair.getValue() + ") " : "")
                    + "(ROW  "
                    + (leftComponent != null ? "(LEAF name=left " + leftComponentPair.getValue() + ") " : "")
                    + (centerComponent == null && !isComparisonMode() ? "" : "(LEAF name=middle " + centerComponentPair.getValue() + ") ")
                    + (rightComponent != null ? "(LEAF name=right " + rightComponentPair.getValue() + ") " : "")
                    + ") " + (bottomComponent != null ? "(LEAF name=bottom " + bottomComponentPair.getValue() + ") " : "");
            // Example with toolbar TOP, overview CENTER and stackedview BOTTOM: "(COLUMN (LEAF
            // name=top ) (ROW  (LEAF name=middle weight=1.0) ) (LEAF name=bottom weight=0.5) ". In
            // comparison mode the middle leaf is kept even without a center component.
            final MultiSplitLayout.Node modelRoot = MultiSplitLayout.parseModel(layoutDef2);

            // create layout with multiSplitPane and add it on top of editorContainer
            _multiSplitPane = new MultiSplitPane();
            // Floating dividers are switched on for the split pane's layout.
            _multiSplitPane.getMultiSplitLayout().setFloatingDividers(true);

            // Counts how many of the five positions received a component; this count decides the
            // divider painting below.
            int count = countNotNullLayoutComponents(topComponent, centerComponent, bottomComponent, leftComponent, rightComponent);

            // Divider backgrounds are skipped only for exactly two components when the top one is
            // the top panel. Example: toolbar plus overview gives a count of 2 and no divider
            // background.
            _multiSplitPane.getMultiSplitLayout().setPaintDividersBackground(count != 2 || !getTopPanel().equals(topComponent));
            _multiSplitPane.setModel(modelRoot);

            // The split pane fills the editor container's BorderLayout center.
            editorContainer.add(_multiSplitPane, BorderLayout.CENTER);
            // common header
            if (FsListUtil.isDataBaseType(gom)) {
                // Database forms place the tool panel in column 1, row 3 of the top panel, which
                // is the fill column of the second row.
                getTopPanel().add(getToolPanel(), "1, 3, 1, 3, " + alignment + ", T");
            } else {
                // The title label exists only if an overview component was created before this
                // point, since getTitleLabel is called from that path.
                if (_titleLabel != null) {
                    getTopPanel().add(_titleLabel, "1, 1, 1, 1");
                }
                // Other forms place the tool panel in column 5, row 1, leaving column 3 free for
                // the find bar.
                getTopPanel().add(getToolPanel(), "5, 1, 5, 1, " + alignment + ", T");
            }
            // add the components and their names
            if (topComponent != null) {
                // Each component is added under the same leaf name that the layout string uses.
                _multiSplitPane.add(topComponent, "top");
                de.galbevo.common.gui.GuiUtil.setGuiTestName(topComponent, FsListSwingGadget.class.getSimpleName() + "_TOP_COMPONENT");
            }
            if (leftComponent != null) {
                _multiSplitPane.add(leftComponent, "left");
                de.galbevo.common.gui.GuiUtil.setGuiTestName(leftComponent, FsListSwingGadget.class.getSimpleName() + "_LEFT_COMPONENT");
            }
            if (centerComponent != null) {
                _multiSplitPane.add(centerComponent, "middle");
                de.galbevo.common.gui.GuiUtil.setGuiTestName(centerComponent, FsListSwingGadget.class.getSimpleName() + "_MIDDLE_COMPONENT");
            }
            if (rightComponent != null) {
                _multiSplitPane.add(rightComponent, "right");
                de.galbevo.common.gui.GuiUtil.setGuiTestName(rightComponent, FsListSwingGadget.class.getSimpleName() + "_RIGHT_COMPONENT");
            }
            if (bottomComponent != null) {
                _multiSplitPane.add(bottomComponent, "bottom");
                de.galbevo.common.gui.GuiUtil.setGuiTestName(bottomComponent, FsListSwingGadget.class.getSimpleName() + "_BOTTOM_COMPONENT");
            }

            // In comparison mode no inline viewport exists, so an overview is placed where needed.
            if (isComparisonMode()) {
                ensureComparisonModeOverview();
            }

            // lays out the split pane again once the component is added to a hierarchy
            _component.get().addAncestorListener(new SplitLayoutAncestorListener());
        }
        // Later calls return the stored container without rebuilding anything.
        return _component.get();
    }

    /**
     * Counts the non-null arguments; with no arguments, or only nulls, the result is 0.
     */
    private static int countNotNullLayoutComponents(final JComponent... components) {
        int count = 0;

        for (final JComponent component : components) {
            if (component != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * The first layout entry with the requested constraint, and not HIDE, decides which component
     * is built. When nothing matches, the result is (null, "").
     */
    private Pair<JComponent, String> determineLayoutComponent(final GomLayout.GomLayoutEntry.LayoutConstraint constraint) {
        final GomFsList gom = getContext().getGom();
        final GomLayout gomLayout = gom.getConfiguration().getLayout();
        // Entries are scanned in layout order. An entry that yields nothing lets the scan go on to
        // later entries with the same constraint.
        for (final GomLayout.GomLayoutEntry layoutEntry : gomLayout) {
            if (layoutEntry.getConstraint() == constraint) {
                if (layoutEntry.getConstraint() != GomLayout.GomLayoutEntry.LayoutConstraint.HIDE) {
                    // The toolbar maps to the shared top panel, with an empty weight.
                    if (AbstractConfiguration.DefaultLayoutIdentifier.toolbar.name().equals(layoutEntry.getComponent())) {
                        return Pair.create(getTopPanel(), "");
                    } else if (AbstractConfiguration.DefaultLayoutIdentifier.overview.name().equals(layoutEntry.getComponent())) {
                        // The overview gets a new container around the tree table, weighted by
                        // position.
                        return Pair.create(_createOverviewComponent(constraint), getLayoutWeight(constraint));
                    } else if (AbstractConfiguration.DefaultLayoutIdentifier.stackedview.name().equals(layoutEntry.getComponent())) {
                        // Stacked views, and any other component name, show the viewport inside a
                        // scroll pane. With no viewport the branch returns nothing and the scan
                        // continues.
                        final FsListViewport viewport = getViewport();
                        if (viewport != null) {
                            final WheelingScrollPane scrollPane = new WheelingScrollPane(viewport.getComponent());
                            scrollPane.setAutoscrolls(true);
                            scrollPane.getViewport().setOpaque(false);
                            return Pair.create(scrollPane, getLayoutWeight(constraint));
                        }
                    }
                    // Fallback for names other than toolbar or overview, and for a stackedview
                    // whose viewport was null; it builds the same kind of scroll pane.
                    final FsListViewport viewport = getViewport();
                    if (viewport != null) {
                        final WheelingScrollPane scrollPane = new WheelingScrollPane(viewport.getComponent());
                        scrollPane.setAutoscrolls(true);
                        scrollPane.getViewport().setOpaque(false);
                        return Pair.create(scrollPane, getLayoutWeight(constraint));
                    }
                }
            }
        }
        // A null component tells getComponent to leave that leaf out of the layout string.
        return Pair.create(null, "");
    }

    private String getLayoutWeight(GomLayout.GomLayoutEntry.LayoutConstraint constraint) {
        final GomFsList gom = getContext().getGom();
        final GomLayout gomLayout = gom.getConfiguration().getLayout();
        final boolean hasCenterConstraint = gomLayout.centerComponent() != null;
        // Side panes get no weight when a center component exists, so the center receives the
        // extra space. Example: LEFT without a center gets "weight=0.5".
        if ((constraint == GomLayout.GomLayoutEntry.LayoutConstraint.LEFT || constraint == GomLayout.GomLayoutEntry.LayoutConstraint.RIGHT) && hasCenterConstraint) {
            return "";
        } else if (constraint == GomLayout.GomLayoutEntry.LayoutConstraint.CENTER) {
            return "weight=1.0";
        } else {
            return "weight=0.5";
        }
    }

    private JComponent _createOverviewComponent(GomLayout.GomLayoutEntry.LayoutConstraint constraint) {
        // Called for its side effect: the title label is created once so getComponent can place it
        // in the top panel.
        getTitleLabel();
        final JPanel container = new JPanel();
        final LayoutManager boxLayout = new BoxLayout(container, BoxLayout.PAGE_AXIS);
        container.setLayout(boxLayout);
        // Each call wraps the tree table in a new scroll pane, and Swing takes the table out of
        // any earlier container.
        final WheelingScrollPane scrollPane = new WheelingScrollPane(getTreeTable());
        scrollPane.setAutoscrolls(true);
        scrollPane.getViewport().setOpaque(false);
        container.add(scrollPane);

        // Top, center and bottom placements get vertical glue below the table; side placements let
        // the table take the full height.
        if (constraint != GomLayout.GomLayoutEntry.LayoutConstraint.LEFT && constraint != GomLayout.GomLayoutEntry.LayoutConstraint.RIGHT) {
            container.add(Box.createVerticalGlue());
        }
        return container;
    }


    void setFindPanelVisible(final boolean visible) {
        // The find bar goes into column 3, in row 3 for database forms and row 1 otherwise,
        // matching the tool panel's row.
        if (visible) {
            final GomFsList gom = getContext().getGom();
            final String alignment = FsListUtil.getToolbarAlignment(gom) == JComponent.LEFT_ALIGNMENT ? "L" : "R";
            if (FsListUtil.isDataBaseType(gom)) {
                getTopPanel().add(getFindBar().getComponent(), "3, 3, 3, 3, " + alignment + ", T");
            } else {
                getTopPanel().add(getFindBar().getComponent(), "3, 1, 3, 1, L, T");
            }
            // Focus is requested first for the bar and then for its search field, so typing starts
            // in the field.
            getFindBar().requestFocusInWindow();
            getFindBar().fieldRequestFocus();
        } else {
            // Hiding removes the wrapper panel; the FindBar instance is kept for the next showing.
            getTopPanel().remove(getFindBar().getComponent());
        }

        // TableLayout does not reflow by itself after add or remove, so the panel is revalidated
        // and repainted in both cases.
        getTopPanel().revalidate();
        getTopPanel().repaint();
    }

    FindBar getFindBar() {
        // Created once and bound to the tree table's searchable, so searches act on the table
        // rows.
        if (_findBar == null) {
            _findBar = new FindBar(getStoreType(), getLocalizationAgent());
			_findBar.setSearchable(getTreeTable().getSearchable());
			// Escape is unbound in both keystroke forms, so the find bar itself does not react to
			// it.
			_findBar.unregisterKeyboardAction(KeyStroke.getKeyStroke("ESCAPE"));
			_findBar.unregisterKeyboardAction(KeyStroke.getKeyStroke("pressed ESCAPE"));
        }

        return _findBar;
    }

    /**
     * Container for the components: <br>
     * - top component <br>
     * - center component <br>
     * - bottom component <br>
     * - left component <br>
     * - right component <br>
     */
    private JPanel getEditorContainer() {
        // Created once. The preferred height is fixed to the GOM height, and the empty border adds
        // 4 pixels on the left, bottom and right sides but none on top.
        if (_editorContainer == null) {
            final GomFsList gom = _context.getGom();
            final int height = gom.height();
            _editorContainer = new EditorContainerPanel(height);
            _editorContainer.setLayout(new BorderLayout());
            _editorContainer.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
            _editorContainer.setOpaque(false);
        }
        return _editorContainer;
    }

    FsListTreeTable getTreeTable() {
        return _gadgetUI.getTreeTable();
    }

    /**
     * Creates a new Viewport if none existing.
     * @return the viewport instance.
     */
    public FsListViewport getViewport() {
        // Creation happens only with inline support and while no viewport exists. With mode NONE
        // the field stays null, and the configuration is read again on every call.
        if (_inlineViewportEnabled && _subFormViewport == null) {
            final CommonConfiguration<?> commonConfiguration = getForm().getDataFactory().getConfiguration();
            final ViewportMode viewportMode = commonConfiguration.getViewportMode();
            // The mode comes from the data factory's configuration; each supported mode maps to
            // one viewport class built on the gadget UI.
            switch (viewportMode) {
                case NONE:
                    _subFormViewport = null; // redundant statement. anyway.
                    break;
                case SINGLE:
                    _subFormViewport = new SingleViewport(_gadgetUI);
                    break;
                case STACK:
                    _subFormViewport = new StackedViewport(_gadgetUI);
                    break;
                case TABBED:
                    _subFormViewport = new TabbedViewport(_gadgetUI);
                    break;
                case SIMPLE:
                    _subFormViewport = new SimpleViewport(_gadgetUI);
                    break;
                // A mode without a case here stops with IllegalStateException instead of returning
                // null.
                default:
                    throw new IllegalStateException("Unhandled viewport mode!");
            }
        }
        return _subFormViewport;
    }

    /**
     * Tool Panel of gadget
     * @return Container of this.
     */
    Container getToolPanel() {
        // Created once. The flow alignment follows the toolbar alignment: left-aligned toolbars
        // get FlowLayout.LEFT, all others FlowLayout.RIGHT.
        if (_buttonsPanel == null) {
            final GomFsList gom = getContext().getGom();
            _buttonsPanel = new JPanel(new FlowLayout(FsListUtil.getToolbarAlignment(gom) == JComponent.LEFT_ALIGNMENT ? FlowLayout.LEFT : FlowLayout.RIGHT));
		}
		return _buttonsPanel;
	}

    private Component getTitleLabel() {
        // The label's bold font is derived from the component's font, which calls getComponent.
        // Inside getComponent the stored container is returned.
        if (_titleLabel == null) {
            _titleLabel = new JLabel(getLocalizationAgent().getMessage("fs-resource.fs.client.gadgets.swing.fslist_Overview"));
			_titleLabel.setFont(getComponent().getFont().deriveFont(Font.BOLD));
		}
		return _titleLabel;
	}

    /**
     * Top Panel for Buttons and Table title label
     */
    private JComponent getTopPanel() {
        // Created once. Columns 1, 3 and 5 and rows 1 and 3 hold content; the other columns and
        // rows are borders of 4 or gaps of 0.
        if (_topPanel == null) {
            final double border = 4;
            double size[][] = {
                    {border, TableLayout.FILL, 0, TableLayout.PREFERRED, 0, TableLayout.PREFERRED, border}, // Columns
                    {border, TableLayout.PREFERRED, 0, TableLayout.PREFERRED, border}    // Rows
            };
            TableLayout tbl = new TableLayout(size);
            _topPanel = new JPanel(tbl);
            _topPanel.setOpaque(false);
            _topPanel.setName("FsList.TopPanel");
            _topPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The HIDE_NEAREST_DIVIDER client property is set on the panel for the split layout to
            // read.
            _topPanel.putClientProperty("MultiSplitLayout.HIDE_NEAREST_DIVIDER", true);
        }
        return _topPanel;
    }

    public SpecialistsBroker getSpecialistsBroker() {
        return _specialistsBroker;
    }

    /**
     * Returns the localized message belonging to the specified 'code'.
     * @param code         the code to retrieve the message for
     * @param placeholders optional parameters to insert into the message
     * @return the localized message
     */
    public String getLocalizedMessage(String code, String... placeholders) {
        return getLocalizationAgent().getMessage(code, placeholders);
    }

    /**
     * The cast requires an IdProvidingFormData; other FormData types throw ClassCastException.
     */
    static Long getFormDataId(final FormData formData) {
        return ((IdProvidingFormData) formData).getId();
    }

    IdProvidingFormData getFormDataById(final Long subFormIdentifier) {
        // Holds the population lock, so a lookup cannot see a half-filled list. The result is null
        // when no entry carries the id.
        _valuePopulating.lock();
        try {
            for (final IdProvidingFormData formData : _value) {
                // Equality is tested on the argument, so a null identifier throws
                // NullPointerException once the list has at least one entry.
                if (subFormIdentifier.equals(formData.getId())) {
                    return formData;
                }
            }
        } finally {
            _valuePopulating.unlock();
        }
        return null;
    }

    private int _identifierToView(final Serializable subFormIdentifier) {
        // A linear scan without the lock; entries with a null id are skipped. The result is -1
        // when nothing matches.
        for (int i = 0; i < _value.size(); i++) {
            final IdProvidingFormData idProvidingFormData = _value.get(i);
            final Long id = idProvidingFormData.getId();
            if (id != null && id.equals(subFormIdentifier)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps the specified SubFormIdentifier to internal view index.
     * @param subFormIdentifier the identifier object. Needs to be of type {@link java.io.Serializable}
     * @return the index of the mapped subform, -1 does not exist at the moment.
     */
    public int subFormModel2View(final Serializable subFormIdentifier) {
        // Null and non-Long identifiers are rejected with different exceptions:
        // NullPointerException for null, IllegalStateException for other types.
        if (subFormIdentifier == null) {
            throw new NullPointerException("Expected subFormIdentifier not to be null");
        }

        if (!(subFormIdentifier instanceof Long)) {
            throw new IllegalStateException("Expected subFormIdentifier to be of type java.util.Long, is "
                    + subFormIdentifier.getClass().getName());
        }

        // subForm exists?
        final DefaultSubForm subForm = _subFormModel.getSubForm((Long) subFormIdentifier);
        if (subForm != null) {
            // When a sub-form exists, the position of its FormData in the value is preferred;
            // indexOf takes the population lock.
            final int index = getModel().indexOf(subForm.getFormData());
            if (index > -1) { // view index fetched from model
                return index;
            }
        }

        // otherwise look the identifier up in the value
        return _identifierToView(subFormIdentifier);
    }

    @Override
    public boolean setProperty(String property, Object value) throws NoSuchPropertyException {
        // The gadget has no settable properties; every name is rejected.
        throw new NoSuchPropertyException();
    }

    @Override
    public Object getProperty(String property) throws NoSuchPropertyException {
        // Only the size property is supported, and it is answered through the locking size().
        if (GadgetProperty.SIZE.hasName(property)) {
            return getModel().size();
        }
        throw new NoSuchPropertyException();
    }

    @Override
    public void registerHandlers(HandlerHost host) {
        _transferHandler.registerHandlers(host);
    }

    @Override
    public void registerSuppliers(SupplierHost host) {
        _transferHandler.registerSuppliers(host);
    }

    List<FormData> getSelectionFormData() {

        // Selected view rows are used directly as indices into `_value`, which relies on rows and
        // list positions matching one to one.
        final int[] selectedRows = getTreeTable().getSelectedRows();
        if (selectedRows.length == 0) {
            return Collections.<FormData>emptyList();
        }
        final List<FormData> result = new ArrayList<FormData>();
        for (int selectedRow : selectedRows) {
            final IdProvidingFormData formData = _value.get(selectedRow);
            result.add(formData);
        }
        return result;
    }

    @Override
    public void registerValidator(ValidatorHost host) {
        _transferHandler.registerValidator(host);
    }

    public IdProvidingFormData remove(final int index) throws IndexOutOfBoundsException {
        // The public index variant always tears down the entry's form handle.
        return remove(index, true);
    }

    public IdProvidingFormData remove(final FormData formData) {
        // Resolves the entry by equality through indexOf and then removes it with teardown.
        return remove(indexOf(formData), true);
    }

    private IdProvidingFormData remove(final int index, boolean tearDownFormHandle) throws IndexOutOfBoundsException {
        // The whole removal holds the population lock, so value, model and sub-form model change
        // together as seen by other readers.
        _valuePopulating.lock();
        try {
            // The expected size is lowered first, in line with setValue, which sets the final
            // count only after all old entries are gone.
            _expectedValueSize.decrementAndGet();
            final IdProvidingFormData formData = _value.remove(index);
            // data model
            _listDataModel.remove(index);

            final Long formDataId = formData.getId();
            // An entry with an open sub-form loses it from the model. Otherwise only the viewport
            // pane for the id is removed.
            final DefaultSubForm subForm = _subFormModel.getSubForm(formDataId);
            if (subForm != null) {
                _subFormModel.remove(formDataId);
                // setValue passes false for entries it keeps, so their form handles stay usable
                // after population.
                if (tearDownFormHandle) {
                    final FormHandle formHandle = subForm.getFormHandle();
                    if (formHandle != null) {
                        // The teardown is queued on the event dispatch thread and runs after the
                        // lock has been released.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                formHandle.tearDown(false);
                                // Autonomous sub-forms also give up their lock. A StorageException
                                // here is ignored, as the inline comment explains.
                                if (subForm instanceof AutonomousForm) {
                                    try {
                                        ((AutonomousForm) subForm).setLock(false);
                                    } catch (StorageException ignored) {
                                        // releasing the lock is best effort
                                    }
                                }
                            }
                        });
                    }
                }
                // The viewport drops the entry's view at the index the entry had before removal.
                if (_subFormViewport != null) {
                    _subFormViewport.remove(formData, index);
                }
            } else if (_subFormViewport != null) {
                ((AbstractViewport)_subFormViewport).removePane(formDataId, index);
            }
            return formData;
        } finally {
            _valuePopulating.unlock();
        }
    }

    @Override
    public IdProvidingFormData get(int index) throws IndexOutOfBoundsException {
        // Waits for a running population before reading, so an index inside the announced size is
        // less likely to be out of range.
        ensureGadgetFullyPopulated();
        return _value.get(index);
    }

    @Override
    public void swap(final int indexA, final int indexB) {
        // Swapping takes no lock. The list, the row model and the viewport are swapped in the same
        // order, and the change is then reported.
        final IdProvidingFormData formDataA = _value.get(indexA);
        final IdProvidingFormData formDataB = _value.get(indexB);
        _value.set(indexA, formDataB);
        _value.set(indexB, formDataA);
        // data model
        _listDataModel.swap(indexA, indexB);
        // Without a viewport only the list and the row model are swapped.
        if (_subFormViewport != null) {
            _subFormViewport.swap(indexA, indexB);
        }
        // notify change
        valueChanged();
    }

    public void add(final IdProvidingFormData data) {
        // Appends at the current end, raising the expected size by one.
        add(_value.size(), data);
    }

    @Override
    public void add(int index, FormData data) {
        // Public adds raise the expected size. addImpl alone, as called from setValue, does not.
        _expectedValueSize.incrementAndGet();
        addImpl(index, data);
    }

    private void writeBackFormData(final FormData source, final FormData destination) {
        // Copies each editor named by the source form from the sub-form's FormData into the list
        // entry, in the persistency language only.
        for (String name : source.getForm().appendEditorNames(null)) {
            final FormField<?> formField = source.get(getPersistencyLanguage(), name);
            final Object value = formField.get();
            final FormField<?> destField = destination.get(getPersistencyLanguage(), name);
            ((FormField<Object>) destField).set(value);
        }
    }

    @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    private void addImpl(final int index, final FormData data) {
        // only add if the entry is not already at this position
        if (index >= size() || !(_value.get(index) == data)) {
            _value.add(index, (IdProvidingFormData) data);
        }
        // The list changes at once, but the row model and viewport follow later on the event
        // dispatch thread. Until then `_value` is ahead of the table.
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
                _listDataModel.add(index, data);
                // add subform viewport
                final FsListViewport viewport = getViewport();
                if (viewport != null) {
                    viewport.addFormData((IdProvidingFormData)data);
                }
            }
        });
    }

    @findbugs.SuppressWarnings("UL_UNRELEASED_LOCK")
    void showSubForm(final FormData data) {
        // Waits for population so the entry can be found. A null entry is ignored.
        ensureGadgetFullyPopulated();
        if (data == null) {
            return;
        }
        final Long id = getFormDataId(data);
        // Entries must carry a Long id, because the id is what the sub-form operation receives.
        if (id == null) {
            throw new IllegalStateException("Expected FormData having unique Long id field.");
        }
        // Calls from other threads run the same method on the event dispatch thread and block
        // until it has finished.
        if (!SwingUtilities.isEventDispatchThread()) {
            // invokeAndWait is used instead of invokeLater so the sub-form is shown before the
            // calling thread continues.
            EventDispatchThreadHelper.invokeAndWait((EventDispatchThreadHelper.Operation) new EventDispatchThreadHelper.OperationAdapter() {
                @Override
                public void run() {
                    showSubForm(data);
                }
            });
        } else if (displaySubForm() && subFormModel2View(id) > -1) {
            // label for display
            final String title = FsListUtil.getDisplayString(getForm(), data, getContext().getDisplayLanguage());
            // The operation agent comes from the wrapping broker. A show-sub-form request is not
            // one of its own types, so it is served by the delegate agent.
            final OperationAgent operationAgent = getSpecialistsBroker().requireSpecialist(OperationAgent.TYPE);

            // Without a show operation no sub-form can be shown, and a NullPointerException with
            // an explanatory message is thrown.
            final ShowSubFormOperation subFormOperation = operationAgent.getOperation(ShowSubFormOperation.TYPE);
            if (subFormOperation == null) {
                throw new NullPointerException("ShowSubFormOperation was NULL. Cannot add SubForm(s). (subFormOperation == null)");
            }
            // For single-language forms, the operation is limited to the persistency language.
            if (FsListUtil.operateOnSingleLanguage(getForm())) {
                // single language-
                subFormOperation.setLanguages(Collections.singleton(getPersistencyLanguage()));
            }
            // The title is the entry's display string in the display language, and the sub-form
            // opens as not modified.
            subFormOperation.setTitle(title);
            subFormOperation.setModified(false);

            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("#showSubForm for id='" + id + '\'', LOGGER);
            }
            // The sub-form is shown only when a viewport exists and the id still maps to a row.
            subFormOperation.perform(id);
        }
    }

    private boolean displaySubForm() {
        // True only while a viewport exists; no viewport is created here.
        return _subFormViewport != null;
    }

    @Override
    public int size() {
        try {
            // Waits up to 3042 ms for a running population. After a timeout the size is returned
            // anyway and may be partial; compare getExpectedValueSize.
            _valuePopulating.tryLock(3042, TimeUnit.MILLISECONDS);
            return _value.size();
        } catch (InterruptedException e) {
            // use _value.size() if tryLock has been interrupted.
            Logging.logDebug("tryLock interrupted - returning _value.size()", LOGGER);
            // After an interrupt the unlocked size is returned rather than the exception being
            // passed on.
            return _value.size();
        } finally {
            // Unlocks only if tryLock succeeded; after a timeout or an interrupt nothing is held.
            if (_valuePopulating.isHeldByCurrentThread()) {
                _valuePopulating.unlock();
            }
        }
    }

    @Override
    public int indexOf(FormData data) {
        _valuePopulating.lock();
        try {
            // Uses the list's equality-based indexOf under the lock; an absent entry gives -1.
            return _value.indexOf(data);
        } finally {
            _valuePopulating.unlock();
        }
    }

    @Override
    public Iterator<IdProvidingFormData> iterator() {
        // Iterates the internal list directly, without taking the population lock.
        return _value.iterator();
    }

    int getExpectedValueSize() {
        // The count announced by setValue and adjusted by add and remove. It can be larger than
        // size() while population is still running.
        return _expectedValueSize.get();
    }

    @Override
    public Set<? extends IntegrityValidating.Problem> validateIntegrity() {
        // Rules are checked in the persistency language only.
        final Set<Language> persistencyLanguage = Collections.singleton(getContext().getPersistencyLanguage());

        // Problems are keyed by row index, so a later problem for the same row replaces an earlier
        // one.
        final HashMap<Integer, StatefulProblem> problems = new HashMap<Integer, StatefulProblem>();
        for (final IdProvidingFormData idProvidingFormData : this) {
            final Long subFormIdentifier = idProvidingFormData.getId();
            // Entries without an open sub-form are validated by rules. Entries with one report the
            // sub-form's current state.
            final DefaultSubForm subForm = _subFormModel.getSubForm(subFormIdentifier);

            if (subForm == null) {
                final IDProvider element = getContext().getElement();

                // Database forms are skipped unless the element is a Dataset that aggregates this
                // form in the persistency language.
                if (FsListUtil.isDataBaseType(getForm()) && !((element instanceof Dataset)
                        && ContentUtil.isAggregating((Dataset) element, getForm().name(), getPersistencyLanguage()))) {
                    continue;
                }

                // A release-scope failure marks the row WARN.
                MultiFormValidationReport validate = Rules.validate(idProvidingFormData, ContainerType.FS_LIST, element, persistencyLanguage, Rule.Scope.RELEASE, _specialistsBroker);
                if (!validate.isValid()) {
                    problems.put(subFormModel2View(subFormIdentifier), createProblem(ValueState.WARN));
                }

                // A save-scope failure replaces any WARN for the row with ERROR. Example: an entry
                // failing both checks ends up ERROR.
                validate = Rules.validate(idProvidingFormData, ContainerType.FS_LIST, element, persistencyLanguage, Rule.Scope.SAVE, _specialistsBroker);
                if (!validate.isValid()) {
                    problems.put(subFormModel2View(subFormIdentifier), createProblem(ValueState.ERROR));
                }
            } else {
                final ValueState subFormValidationState = subForm.getValidationState();
                // Only states ordered after INFO in the enum are recorded, and createProblem
                // accepts only WARN and ERROR.
                if (subFormValidationState.ordinal() > ValueState.INFO.ordinal()) {
                    problems.put(subFormModel2View(subFormIdentifier), createProblem(subFormValidationState));
                }
            }

            // A broken reference overrides any earlier problem for the row with ERROR.
            if (!FsListUtil.exists(idProvidingFormData)) {
                problems.put(subFormModel2View(subFormIdentifier), new StatefulProblem("fs-resource.gui.ui.gadgets.swing.Data_BrokenReferenceDetected", ValueState.ERROR));
            }
        }
        // The highlighter is installed once. Each call replaces its map and pushes the same map to
        // the viewport.
        if (_integrityHighlighter == null) {
            _integrityHighlighter = new IntegrityHighlighter(getTreeTable());
            getTreeTable().addHighlighter(_integrityHighlighter);
        }

        _integrityHighlighter.setProblems(problems);

        if (_subFormViewport != null) {
            _subFormViewport.setProblems(problems);
        }

        // prevent modifications of identity set
        return new HashSet<IntegrityValidating.Problem>(problems.values());
    }

    /**
     * Maps WARN and ERROR to their message codes; any other state throws IllegalStateException.
     */
    private static StatefulProblem createProblem(final ValueState state) {
        final String messageCode;
        switch (state) {
            case ERROR:
                messageCode = "fs-resource.fs.client.gadgets.swing.fslist_EntryValidateToError";
                break;
            case WARN:
                messageCode = "fs-resource.fs.client.gadgets.swing.fslist_EntryValidateToWarning";
                break;
            default:
                throw new IllegalStateException("Unhandled state: '" + state + "'!");
        }

        return new StatefulProblem(messageCode, state);
    }

    /**
     * Marks the sub-form having the specified identifier invalid.
     * @param subformId      the unique identifier.
     * @param valueState the state to put on the sub-form.
     */
    public void markInvalid(final Long subformId, final ValueState valueState) {
        // An existing sub-form gets the state directly. Otherwise getSubForm creates one first,
        // and it throws if no entry has the id.
        final DefaultSubForm subForm = _subFormModel.getSubForm(subformId);
        if (subForm != null) {
            subForm.onValidation(valueState);
        } else {
            final DefaultSubForm defaultSubForm = getSubForm(subformId);
            defaultSubForm.onValidation(valueState);
        }
    }

    /**
     * Notifies listener instance about changed value.
     */
    void notifyValueChange() {
        // Notifies with this gadget's id.
        notifyValueChange(getGadgetId());
    }

    /**
     * Returns a plain text representation of the current value.
     * @param data executed for current instance.
     * @return a string representation of current set value.
     */
    @Override
    public String toStringRepresentation(final Object data) {
        // The argument is ignored. getValue flushes sub-form edits and deep-copies the value
        // before the text is built.
        final StringBuffer result = new StringBuffer();
        // The text of each entry is appended without a separator, in persistency-language form.
        for (final IdProvidingFormData idProvidingFormData : getValue()) {
            final String toText = FsListUtil.toText(getForm(), idProvidingFormData, getPersistencyLanguage());
            result.append(toText);
        }
        return result.toString();
    }

    @Override
    public String toStringTypeRepresentation(final Object data) {
        final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
        // String data gets the plain-text header type. Anything else, including null, gets the
        // list value type.
        if (data instanceof String) {
            return localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.TransferDataItem_HeaderTypeText");
        }
        return localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.fslist_FormDataListValueType");
    }

    @Override
    public void invalidate() {
        // Only sub-forms that already exist are reset to UNKNOWN and revalidated. Entries without
        // a sub-form are left as they are.
        for (final SubFormModel.SubFormEntry<Long, DefaultSubForm> subFormEntry : _subFormModel.values()) {
            final DefaultSubForm subForm = subFormEntry.value();
            subForm.onValidation(ValueState.UNKNOWN);
            subForm.revalidate();
        }
    }

    /* Marks the width of the gadget as fixed. */
    private static class FsListWidthFixable implements WidthFixable {

        /**
         * Returned as is by isWidthFixed. The only construction in this class passes true.
         */
        private final boolean _fixedWidthCondition;

        private FsListWidthFixable(boolean fixedWidthCondition) {
            _fixedWidthCondition = fixedWidthCondition;
        }

        @Override
        public boolean isWidthFixed() {
            return _fixedWidthCondition;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("FsListWidthFixable");
            sb.append("{_fixedWidthCondition=").append(_fixedWidthCondition);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Extends the search bar with a wrapper panel that adds an abort button on the right. Callers
     * work with the wrapper returned by getComponent.
     */
    static class FindBar extends JXFindBar {
        private final JPanel _panel;
        private final LocalizationAgent _localizationAgent;
        private final StoreHoverButton _abortButton;

        /**
         * The wrapper panel and abort button are created before init() is called.
         */
        private FindBar(Store.Type storeType, LocalizationAgent localizationAgent) {
            _localizationAgent = localizationAgent;
            _panel = new JPanel(new BorderLayout());
            _panel.add(this, BorderLayout.CENTER);
            _abortButton = new StoreHoverButton(storeType, IconLibrary.workflowCloseIcon);
            _panel.add(_abortButton, BorderLayout.EAST);
            init();
        }

        @Override
        protected void build() {
            // The override adds only the search field and the next and previous buttons to the
            // bar.
            setLayout(new FlowLayout(10));
            add(searchField);
            add(findNext);
            add(findPrevious);
        }

        public StoreHoverButton getAbortButton() {
            return _abortButton;
        }

        public JTextField getSearchField() {
            return searchField;
        }

        public void fieldRequestFocus() {
            searchField.requestFocusInWindow();
        }

        /**
         * Returns the wrapper panel, not the bar itself; setFindPanelVisible adds and removes this
         * panel.
         */
        public JComponent getComponent() {
            return _panel;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("FindBar");
            sb.append("{_panel=").append(_panel);
            sb.append(", _localizationAgent=").append(_localizationAgent);
            sb.append(", _abortButton=").append(_abortButton);
            sb.append('}');
            return sb.toString();
        }
    }

    private static class EditorContainerPanel extends JPanel {
        private final int _height;

        private EditorContainerPanel(int height) {
            _height = height;
        }

        @Override
        public Dimension getPreferredSize() {
            // Only the height is fixed to the GOM height; the width stays whatever the layout
            // computes. A GOM height of 0 gives a preferred height of 0.
            final Dimension size = super.getPreferredSize();
            size.height = _height;
            return size;
        }
    }

    // Delegate SpecialistsBroker/Operation-Agent/ to get FsListTreeTableModel.
    private static class DelegatingSpecialistsBroker extends AbstractSpecialistsBroker {
        /**
         * Requests that neither special case answers are passed to this broker unchanged.
         */
        private final SpecialistsBroker _delegate;
        private final FsListSwingGadget _gadget;
        private OperationAgent _operationAgent;
        private FsListDelegatingIconAgent _iconAgent;

        DelegatingSpecialistsBroker(SpecialistsBroker delegate, FsListSwingGadget gadget) {
            _delegate = delegate;
            _gadget = gadget;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <S> S requestSpecialist(SpecialistType<S> type) {
            // The gadget's operation agent is created on the first request and reused for every
            // later one.
            if (type.equals(OperationAgent.TYPE)) {
                if (_operationAgent == null) {
                    _operationAgent = new FsListOperationAgent(_gadget);
                }
                return type.cast(_operationAgent);
            }
            // The icon agent wraps the delegate's IconAgent, fetched once when first needed.
            if (type.equals(FsListIconAgent.TYPE)) {
                if (_iconAgent == null) {
                    final IconAgent delegate = _delegate.requestSpecialist(IconAgent.TYPE);
                    _iconAgent = new FsListDelegatingIconAgent(delegate);
                }
                return type.cast(_iconAgent);
            }
            return _delegate.requestSpecialist(type);
        }
    }

    /**
     * Icons for store elements come from StoreElementIcons regardless of language. Class-based and
     * media icons are delegated.
     */
    public static class FsListDelegatingIconAgent implements FsListIconAgent {
        private final IconAgent _delegate;

        public FsListDelegatingIconAgent(final IconAgent delegate) {
            _delegate = delegate;
        }

        public ImageIcon getIcon(final IDProvider element, final Language language) {
            // The language argument is not used; each element maps to the same icon in every
            // language.
            return StoreElementIcons.getIcon(element);
        }

        public Icon getSimpleIcon(final Class<? extends StoreElement> clazz) throws NoSuchElementException {
            return _delegate.getSimpleIcon(clazz);
        }

        public Icon getIcon(final Class<? extends StoreElement> clazz) throws NoSuchElementException {
            return _delegate.getIcon(clazz);
        }

        public ImageIcon getExtensionBasedIcon(final Media media, final Language language, final boolean small) {
            return _delegate.getExtensionBasedIcon(media, language, small);
        }

        public ImageIcon getExtensionBasedTinyIcon(final Media media, final Language language) {
            return _delegate.getExtensionBasedTinyIcon(media, language);
        }
    }

    private static class FsListOperationAgent implements OperationAgent {
        private final OperationAgent _delegate;
        private final FsListSwingGadget _gadget;

        FsListOperationAgent(FsListSwingGadget gadget) {
            _gadget = gadget;
            // The delegate is the gadget's base operation agent as it was when this agent was
            // created.
            _delegate = gadget.getOperationAgent();
        }

        @SuppressWarnings({"unchecked"})
        @Override
        public <P> P getOperation(OperationType<P> type) {
            // A select-form-data request gets a new tree table over a fresh model every time, and
            // it builds the gadget component if that does not exist yet.
            if (SelectFormDataOperation.TYPE.equals(type)) {
                return type.cast(
                        new SelectFormDataOperationImpl(_gadget.getComponent(), _gadget.getGadgetUI().createTreeTable(new FsListTreeTableModel(_gadget.getSpecialistsBroker(), _gadget.getContext())), _gadget
                                .getSpecialistsBroker(), _gadget));
            }
            if (SubFormModelOperation.TYPE.equals(type)) {
                return type.cast(new SubFormModelOperationImpl(_gadget.getSubFormModel(), _gadget.getGadgetUI().getGadget(), _gadget.getSubFormActionProvider()));
            }
            if (SubFormOperation.TYPE.equals(type)) {
                return type.cast(new SubFormOperationImpl(_gadget.getSubFormModel()));
            }
            // Other operation types go to the delegate, or resolve to null when there is none.
            return _delegate == null ? null : _delegate.getOperation(type);
        }
    }

    /**
     * getViewport is called so the viewport exists before the type test. The provider is null for
     * viewports that do not implement the action interface.
     */
    private SubFormActionProvider getSubFormActionProvider() {
        if (getViewport() instanceof SubFormActionProvider) {
            return (SubFormActionProvider) _subFormViewport;
        }
        return null;
    }

    /**
     * On each sub-form validation, a request built from the source sub-form is stored in the
     * settings model and the host is asked to update settings.
     */
    private static class FsListSubFormValidationListener implements SubFormValidationListener {
        private final SettingsSynchronizationModelImpl _settings;
        private final SubFormModel<Long, DefaultSubForm> _subFormModel;
        private final SettingsUpdateHost _settingsUpdateHost;

        private FsListSubFormValidationListener(SettingsUpdateHost settingsUpdateHost, SettingsSynchronizationModelImpl settings, SubFormModel<Long, DefaultSubForm> subFormModel) {
            _settingsUpdateHost = settingsUpdateHost;
            _settings = settings;
            _subFormModel = subFormModel;
        }

        @Override
        public void onValidation(final SubFormValidationAware source) {
            _settings.setSynchronizeValidationStatesRequest(new SynchronizeValidationStatesRequest(source, _subFormModel));
            // Uses the host captured at construction, which may be null if no host was set when
            // the sub-form was created.
            _settingsUpdateHost.updateSettings();
        }
    }

    private static class SubFormModelChangeListener implements SubFormModel.ChangeListener {
        private final FsListSwingGadget _swingGadget;

        private SubFormModelChangeListener(FsListSwingGadget swingGadget) {
            _swingGadget = swingGadget;
        }

        @Override
        public void onChange(boolean hasChanged) {
            // Only real changes count; a false flag from the sub-form model is ignored.
            if (hasChanged) {
                _swingGadget.valueChanged();
            }
        }
    }

    private static class OnFormChangeActionListener implements ActionListener {
        private final FsListGadgetUI _gadgetUI;
        private final FsListTreeTable _treeTable;

        private OnFormChangeActionListener(FsListGadgetUI gadgetUI, FsListTreeTable treeTable) {
            _gadgetUI = gadgetUI;
            _treeTable = treeTable;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Columns are packed only while no cell is being edited. The UI handler is notified on
            // every tick.
            final TableCellEditor editor = _treeTable.getCellEditor();
            if (editor == null) {
                _gadgetUI.packColumns(_treeTable);
            }
            _gadgetUI.getHandler().stateChanged();
        }
    }

    private static class SynchronizationRequestRunnable implements Runnable {
        private final FsListSwingGadget _fsListSwingGadget;
        private final SynchronizationRequest _request;

        private SynchronizationRequestRunnable(FsListSwingGadget fsListSwingGadget, SynchronizationRequest request) {
            _fsListSwingGadget = fsListSwingGadget;
            _request = request;
        }

        @Override
        public void run() {
            // Handles three request kinds; requests of any other kind do nothing.
            if (_request instanceof SynchronizeSubForm) {

                final FsListViewport viewport = _fsListSwingGadget.getViewport();
                if (viewport != null) {
                    final SynchronizeSubForm synchronizeSubForm = (SynchronizeSubForm) _request;
                    // A sub-form request is skipped when its index is already among the selected
                    // rows.
                    final int[] selectedRows = _fsListSwingGadget.getTreeTable().getSelectedRows();
                    // skipping if there is already an selection at the given index
                    if (!ArrayUtil.contains(selectedRows, synchronizeSubForm.index())) {
						// activate selection, when overview component is installed
						if (_fsListSwingGadget.hasOverviewComponent()) {
							// With an overview installed, the row is selected alone before the
							// viewport follows the request.
							_fsListSwingGadget.getTreeTable().getSelectionModel().clearSelection();
							_fsListSwingGadget.processSynchronization(new int[]{
                                    synchronizeSubForm.index()
                                    });
						}
						// The viewport receives the request whether or not the table selection was
						// changed.
						viewport.processSynchronization(synchronizeSubForm);
                    }
                }
            } else if (_request instanceof SynchronizeSubFormIdentifierRequest) {
				// Identifier requests need a viewport. The selection is replaced only when it
				// lacks one of the requested ids.
				if (_fsListSwingGadget.getViewport() != null) {
					final Set<Long> selection = ((SynchronizeSubFormIdentifierRequest) _request).getSelection();
					if (!_fsListSwingGadget.getSelectedFormDataIds().containsAll(selection)) {
						final ListSelectionModel selectionModel = _fsListSwingGadget.getTreeTable().getSelectionModel();
						selectionModel.clearSelection();
						for (final Long id : selection) {
							// Each id is resolved through getFormDataById and then indexOf. An
							// unknown id yields -1, which the range check skips.
							final FormData data = _fsListSwingGadget.getFormDataById(id);
							final int indexOf = _fsListSwingGadget.indexOf(data);
							_fsListSwingGadget.processSynchronization(new int[]{
                                    indexOf
                                    });
						}
					}
				}
            }
            else if (_request instanceof SynchronizeValidationStatesRequest) {
                // No reason using the model here, because callers should see if there is a mapping.
                final SubFormValidationAware source = ((SynchronizeValidationStatesRequest) _request).getSource();
                // The source's sub-form data must be IdentifiedFormData to read the id. No
                // provider for that id leaves its states unchanged.
                final Long id = ((IdentifiedFormData)source.subForm().getFormData()).getId();
                final ValueStateProvider provider = ((SynchronizeValidationStatesRequest) _request).getStateProvider(id);
                if (provider != null) {
                    source.subForm().adjustStates(provider);
                }
            }
        }
    }

    // Lays out the split pane when the component is added to a hierarchy.
    private class SplitLayoutAncestorListener implements AncestorListener {
        @Override
        public void ancestorAdded(AncestorEvent event) {
            // The split pane is laid out again each time the container joins a component
            // hierarchy.
            _multiSplitPane.doLayout();
        }
        @Override
        public void ancestorRemoved(AncestorEvent event) {
            // The listener removes itself on the first removal from a hierarchy, so later
            // re-additions no longer trigger a layout.
            _component.get().removeAncestorListener(this);
        }
        @Override
        public void ancestorMoved(AncestorEvent event) {
        }
    }
}
