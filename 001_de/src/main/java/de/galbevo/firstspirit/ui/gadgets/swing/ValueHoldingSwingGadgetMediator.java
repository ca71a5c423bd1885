/*
 * Mediates between one form field's Swing gadget and the steward in its context. It keeps a stored
 * value, taken from the last load or store, and a latest value with an explicit-set flag that
 * stays cached until a gadget component exists, and pushes values into the gadget on the event
 * dispatch thread. Gadget changes come back through onModification and are reported to the
 * steward, together with validation, focus, visibility and property changes. Sibling mediators for
 * other languages or comparison sides exchange values and settings with it. Sub-forms are tracked
 * as FormHandleImpl entries keyed by identifier, and child forms are reached through a lazily
 * built ChildFormContextImpl.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.FsPanel;
import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.ApiDelegatesFactory;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.validation.ValidationResult;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Monoglot;
import de.galbevo.firstspirit.access.store.MonoglotImpl;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.AbstractSpecialistsBroker;
import de.galbevo.firstspirit.agency.ChildFormViewAgent;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.ElementValidationReportsException;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.ClientFrame;
import de.galbevo.firstspirit.client.ComparisonMode;
import de.galbevo.firstspirit.client.access.editor.Difference;
import de.galbevo.firstspirit.client.access.editor.EditorValueHelper;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.ControlSupporting;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationListener;
import de.galbevo.firstspirit.client.gui.MultiSourceValidationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceValidationListener;
import de.galbevo.firstspirit.client.gui.ShowingListener;
import de.galbevo.firstspirit.client.gui.TabbedFormView;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.client.gui.comparison.ComparisonInformationProvider;
import de.galbevo.firstspirit.client.gui.comparison.ComparisonSubFormView;
import de.galbevo.firstspirit.client.gui.comparison.ComparisonSubFormViewport;
import de.galbevo.firstspirit.client.gui.tree.store.Aspect;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.forms.PreconditionFailedException;
import de.galbevo.firstspirit.forms.UnmodifiableException;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.FormProperty;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.RulesDoNotTerminateException;
import de.galbevo.firstspirit.forms.rules.Validation;
import de.galbevo.firstspirit.forms.rules.ValueProperty;
import de.galbevo.firstspirit.store.access.ConversionSupporting;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.IdentityValueConverter;
import de.galbevo.firstspirit.store.access.ValueValidationSupporting;
import de.galbevo.firstspirit.store.access.ValueValidations;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.AbortEventListening;
import de.galbevo.firstspirit.ui.gadgets.aspects.AutonomousStateContaining;
import de.galbevo.firstspirit.ui.gadgets.aspects.BoundsProviding;
import de.galbevo.firstspirit.ui.gadgets.aspects.ChangeManaging;
import de.galbevo.firstspirit.ui.gadgets.aspects.DefaultProblem;
import de.galbevo.firstspirit.ui.gadgets.aspects.DifferenceComputing;
import de.galbevo.firstspirit.ui.gadgets.aspects.DifferenceVisualizing;
import de.galbevo.firstspirit.ui.gadgets.aspects.DisplaySettingsAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.FormConfigurationAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.HiddenOperatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.Invalidatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.LegacyGadget;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.gadgets.aspects.Markable;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.aspects.StatefulProblem;
import de.galbevo.firstspirit.ui.gadgets.aspects.StoreAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.StoreEventListening;
import de.galbevo.firstspirit.ui.gadgets.aspects.TransferInstalling;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValidationProviding;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueAdopting;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueComparable;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueHolder;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueLikening;
import de.galbevo.firstspirit.ui.gadgets.aspects.Visualizing;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContaining;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContextAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormsView;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormsViewAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.NoSuchChildFormException;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.FocusManaging;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.FocusRequest;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.SwingFocusMediating;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.SwingFocusable;
import de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.CloseChildFormsOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ContrastChildFormsOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.DiscardChildFormOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.RequestOperationImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectContentOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectContentOperationImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ShowChildFormOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ShowSubFormOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.UploadMediaOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.UploadMediaOperationImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ValidateChildFormsOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.AutonomousForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.FormHandle;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.LegacySubFormContaining;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.NoSuchSubFormException;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.StorageException;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormContaining;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormLockAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormLockListener;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.Viewport;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdateHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Toolbar;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarAssembling;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferProcessing;
import de.galbevo.firstspirit.ui.gadgets.properties.CustomPropertyChange;
import de.galbevo.firstspirit.ui.gadgets.properties.FormPropertyChange;
import de.galbevo.firstspirit.ui.gadgets.properties.ValuePropertyChange;
import de.galbevo.firstspirit.ui.gadgets.swing.error.ErrorSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.error.MessageSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListViewport;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ValueStateProvider;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetFailure;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetFocusRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;
import de.galbevo.firstspirit.ui.operations.OpenElementDataFormOperation;
import de.galbevo.firstspirit.ui.operations.OpenElementDataFormOperationImpl;
import de.galbevo.firstspirit.ui.operations.OpenElementMetaFormOperation;
import de.galbevo.firstspirit.ui.operations.OpenElementMetaFormOperationImpl;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperation;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperationImpl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * This is just some kind of mediator proxy which deals with events between the {@link SwingGadget} and {@link de.galbevo.firstspirit.ui.gadgets.GadgetEventSteward}
 *
 * @param <G> type of connected gom object (editor type)
 * @param <T> type of editor value
 */
public class ValueHoldingSwingGadgetMediator<G extends GomFormElement, T>
        implements SwingGadgetMediator<G>,
        ValueController,
        NotificationHost,
        DifferenceComputing,
        SwingFocusMediating,
        FocusManaging,
        AssimilatingValueHolder,
        Visualizing,
        BoundsProviding,
        PropertyProcessing,
        IntegrityValidating,
        TransferProcessing,
        TransferInstalling,
        ValidationProviding,
        SequencesHighlightable {

    /**
     * Class object passed as the category argument to every Logging call in this file.
     */
    private static final Class<?> LOGGER = ValueHoldingSwingGadgetMediator.class;

    /**
     * No-op done-callback used when getComponent pushes the cached value into a freshly built
     * wrapper, so that push reports no modification.
     */
    private static final Runnable STUB_CALLBACK = new Runnable() {
        @Override
        public void run() {
            // Don't do anything
        }
    };

    /**
     * Shared results of getValidation for the VALID property; they only carry the valid flag with
     * EVENT scope and no messages, so a reader learns only whether the overall state is OK.
     */
    private static final Validation VALIDATION_VALID = new Validation(true, Rule.Scope.EVENT, Collections.emptyMap());
    private static final Validation VALIDATION_INVALID = new Validation(false, Rule.Scope.EVENT, Collections.emptyMap());

    /**
     * Descriptor or problem code reported by validate and validateIntegrity when the form
     * disallows empty values and the gadget reports itself empty.
     */
    private static final String EDITOR_VALUE_EMPTY_NOT_ALLOWED = "fs-resource.fs.access.editor.value.EmptyNotAllowed";
    /**
     * Prefix for GUI test names of sub-form view components; the sub-form identifier is appended
     * to it.
     */
    private static final String GUI_TEST_IDENTIFIER_SUBFORMVIEW = "SubFormView_";

    /**
     * GUI test names given to the edit, save and undo buttons that autonomous sub-forms get in
     * their toolbar.
     */
    public static final String GUI_TEST_IDENT_EDIT = "edit";
    public static final String GUI_TEST_IDENT_SAVE = "save";
    public static final String GUI_TEST_IDENT_UNDO = "undo";

    /**
     * The gadget chosen in the constructor: the regular gadget, a MessageSwingGadget for
     * unsupported view modes, or an ErrorSwingGadget when creation failed.
     */
    private final SwingGadget _gadget;
    /**
     * The gadget's own ValueHolder aspect, null when the gadget holds no value; it is only read or
     * written while shouldAccessGadget is true.
     */
    private final ValueHolder<T> _valueHolder;

    private final SwingGadgetMediatorContext<G, T> _context;
    /**
     * Wraps the context's broker so that OperationAgent and ContextAgent requests get this
     * mediator's implementations, while all other types go to the context's broker.
     */
    private final SpecialistsBroker _specialistsBroker;
    private final LocalizationAgent _localizationAgent;
    private final String _formName;
    private final ContainerType _formContainerType;
    /**
     * Form identifier bound to the persistency language; every steward notification for this field
     * carries it.
     */
    private final GadgetIdentifier _formIdentifier;
    /**
     * Set by load once a field of matching type was found; while null, validate returns no results
     * and getProperty without gadget access returns null.
     */
    private FormField<T> _field;
    /**
     * Value and set flag as last loaded or stored; hasChanged compares against it and
     * computeDifferences contrasts it.
     */
    private final Value<T> _storedValue = new Value<T>();
    /**
     * Current edited value and set flag, kept here so that changes made before a component exists
     * survive; getValue refreshes it from the gadget when it may be read.
     */
    private final Value<T> _latestValue = new Value<T>();
    /**
     * Millisecond stamp of the last local change; load resets it to 0, so any later stamp on a
     * sibling counts as newer in adoptValueFromSibling.
     */
    private long _lastModification;
    /**
     * API editability from setEditable; isEditable combines it with the context's modifiable flag
     * and the EDITABLE property.
     */
    private boolean _editable;
    private boolean _propertyEditable;
    private boolean _propertyVisible;
    /**
     * Built by the first getComponent call; until then shouldAccessGadget is false unless the
     * gadget is hidden-operatable on a hidden form, so value changes only reach _latestValue.
     */
    private ValueHoldingSwingGadgetWrapper<?> _swingGadgetWrapper;
    /**
     * Work queued by invokeOnComponent while no component exists; invokeNow runs the queued
     * entries.
     */
    private final Queue<Runnable> _runnablesWaitingForComponent;
    private final AspectMap _aspects = new AspectMap();
    /**
     * Aspect types that getAspect only delegates to the gadget while the gadget may be accessed;
     * otherwise it returns null for them.
     */
    private final List<? extends AspectType<?>> _conditionalAspects;
    /**
     * True while this mediator pushes a value into the gadget; getValue then keeps the cached
     * value and onModification ignores the gadget's echo of the change.
     */
    private final AtomicBoolean _isAdjusting = new AtomicBoolean(false);
    /**
     * Set by getComponent when it builds the wrapper and cleared after the first resize handler
     * ran.
     */
    private final AtomicBoolean _isInitializing = new AtomicBoolean(false);
    /**
     * Set at the start of load and cleared by the done-callback of the value push there, or when
     * the field is missing.
     */
    private final AtomicBoolean _isLoading = new AtomicBoolean(false);
    /**
     * Set while validateIntegrity asks the gadget for problems; onStateChange does nothing during
     * that time so validation does not trigger itself again.
     */
    private final AtomicBoolean _isValidating = new AtomicBoolean(false);
    /**
     * Created on first use by getSiblings; the other readers copy the field and treat null as no
     * siblings.
     */
    private ConcurrentLinkedQueue<ValueHoldingSwingGadgetMediator<G, T>.Sibling> _siblings;
    /**
     * Last component reported through onFocus; the referent may be collected, and callers then
     * treat it as no focused component.
     */
    private SoftReference<Component> _lastFocusedComponent = new SoftReference<Component>(null);
    /**
     * Open sub-form handles by identifier: added in showSubForm, removed by a handle's tearDown
     * and re-keyed by onIdentifierModification.
     */
    private final Map<Serializable, ValueHoldingSwingGadgetMediator<G, T>.FormHandleImpl> _formHandles;
    /**
     * Sub-form views registered by sibling mediators under a sub-form identifier, so a view built
     * here can be linked to them; compound updates are also wrapped in synchronized blocks on the
     * multimap.
     */
    private final Multimap<Serializable, SubFormView> _subFormSiblings;
    /**
     * Sibling whose settings adoption had to wait because the gadget could not be accessed; taken
     * once by the first resize of the component.
     */
    private final AtomicReference<ValueHoldingSwingGadgetMediator<G, T>.Sibling> _pendingSettingsSynchronizationSibling;
    /**
     * Sibling whose value adoption through ValueAdopting had to wait for the component; taken once
     * by the first resize of the component.
     */
    private final AtomicReference<ValueHoldingSwingGadgetMediator<G, T>.Sibling> _pendingSynchronizationSibling;
    /**
     * Change flag copied from a sibling during value adoption and cleared at the end of store;
     * hasChanged checks it first.
     */
    private boolean _hasChanged;
    /**
     * Validations written through the VALID property; the overall state is derived from the
     * invalid entries only.
     */
    private final Set<Validation> _validation;
    private final SwingGadgetContextImpl<G> _gadgetContext;
    /**
     * True when the gadget offers HiddenOperatable; then a hidden form's gadget may be read and
     * written without any component.
     */
    private final boolean _isHiddenOperatable;
    /**
     * Last pattern accepted by highlightSequences, re-applied by each synchronizeState run.
     */
    private String _highlightSequence;
    /**
     * FormFrame shared by sub-form handles that have no viewport of their own; created by
     * getReusableViewPort, remembered by a handle's setVisible and cleared in tearDown.
     */
    private FormFrame _reusableInternalFormFrameViewport;
    /**
     * Non-null while a settings adoption from a sibling is waiting for that sibling's component;
     * it keeps adoptSettingsFromSibling from scheduling a second one.
     */
    private volatile Runnable _waitingForSiblingComponent;
    /**
     * Created on the first computeDifferences call and reused afterwards.
     */
    private EditorValueHelper.Contrastor<T> _contrastor;
    /**
     * Created on the first getChildFormContext call; storeChildFormChanges does nothing while it
     * is null.
     */
    private ChildFormContextImpl _childFormContext;

    SwingGadget getWrappedGadget() {
        return _gadget;
    }

    /**
     * Creates a swing gadget mediator wrapper for the given {@link de.galbevo.firstspirit.client.access.editor.EditorType}.
     * If there exists specialist components for the given {@link de.galbevo.firstspirit.client.access.editor.EditorType} those are
     * used and wrapped with a {@link de.galbevo.firstspirit.ui.gadgets.swing.ValueHoldingSwingGadgetWrapper}.
     *
     * @param context {@link de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediatorContext}
     * @param <G>     type of connected gom element
     * @param <T>     type of connected editor type
     * @return a new mediator proxy or {@code null} if the gom element is no form
     * @see de.galbevo.firstspirit.ui.gadgets.GadgetEventSteward
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <G extends GomElement, T> SwingGadgetMediator<G> create(SwingGadgetMediatorContext<G, T> context) {
        // Non-form gom elements get no mediator, so the caller receives null; the raw casts below
        // only narrow G to a form element type after this check.
        if (!(context.getGom() instanceof GomFormElement)) {
            return null;
        }
        final SwingGadgetMediatorContext<? extends GomFormElement, T> formContext = (SwingGadgetMediatorContext) context;
        return (SwingGadgetMediator<G>) _create(formContext);
    }

    private static <G extends GomFormElement, T> ValueHoldingSwingGadgetMediator<G, T> _create(SwingGadgetMediatorContext<G, T> context) {
        return new ValueHoldingSwingGadgetMediator<G, T>(context);
    }

    /**
     * Construction order matters: the wrapping broker and localization agent first, then the
     * aspect map, then the gadget context built with this mediator, and only then the gadget, so
     * every registered aspect exists before gadget code runs.
     */
    ValueHoldingSwingGadgetMediator(SwingGadgetMediatorContext<G, T> context) {
        _context = context;
        _specialistsBroker = new DelegatingSpecialistsBroker(_context.getSpecialistsBroker());
        _localizationAgent = _specialistsBroker.requireSpecialist(LocalizationAgent.TYPE);

        final G form = getForm();
        _formName = form.name();
        _formContainerType = ContainerType.from(form);
        _formIdentifier = GadgetIdentifier.from(form).forLanguage(getLanguage());
        _formHandles = new ConcurrentHashMap<Serializable, FormHandleImpl>();
        // Set-backed multimap: registering the same view twice under one identifier keeps a single
        // entry.
        _subFormSiblings = Multimaps.synchronizedSetMultimap(HashMultimap.<Serializable, SubFormView>create());
        _pendingSettingsSynchronizationSibling = new AtomicReference<Sibling>();
        _pendingSynchronizationSibling = new AtomicReference<Sibling>();
        _runnablesWaitingForComponent = new ConcurrentLinkedQueue<Runnable>();

        // The mediator serves these aspect types itself; getAspect finds them here before it asks
        // the gadget.
        _aspects.put(DisplaySettingsAware.TYPE, this);

        _aspects.put(DifferenceComputing.TYPE, this);

        _aspects.put(SwingFocusMediating.TYPE, this);
        _aspects.put(FocusManaging.TYPE, this);

        _aspects.put(AssimilatingValueHolder.TYPE, this);
        _aspects.put(Visualizing.TYPE, this);
        _aspects.put(BoundsProviding.TYPE, this);
        // Markable is served by its own object rather than by the mediator; getMarkable reads it
        // from this map.
        _aspects.put(Markable.TYPE, new MarkableAspect());

        _aspects.put(PropertyProcessing.TYPE, this);
        _aspects.put(IntegrityValidating.TYPE, this);

        _aspects.put(TransferProcessing.TYPE, this);
        _aspects.put(TransferInstalling.TYPE, this);

        _aspects.put(ValidationProviding.TYPE, this);
        _aspects.put(SequencesHighlightable.TYPE, this);

        // Store type is read from the context at call time, so gadgets always see the context's
        // current value.
        _aspects.put(StoreAware.TYPE, new StoreAware() {
            @Override
            public Store.Type getStoreType() {
                return _context.getStoreType();
            }
        });

        // Store events go to private methods that notify open sub-form handles before the gadget.
        _aspects.put(StoreEventListening.TYPE, new StoreEventListening() {
            @Override
            public void onBeforeStore() throws PreconditionFailedException {
                ValueHoldingSwingGadgetMediator.this.onBeforeStore();
            }

            @Override
            public void onAfterStore() {
                ValueHoldingSwingGadgetMediator.this.onAfterStore();
            }
        });

        _aspects.put(AbortEventListening.TYPE, new AbortEventListening() {
            @Override
            public void onBeforeAbort() {
                ValueHoldingSwingGadgetMediator.this.onBeforeAbort();
            }
        });

        // Returns the form captured at construction.
        _aspects.put(FormConfigurationAware.TYPE, new FormConfigurationAware() {
            @Override
            public GomFormElement getFormConfiguration() {
                return form;
            }
        });

        // Gives gadgets the lazily built child form context and a way to store child form changes
        // through the child form view agent.
        _aspects.put(ChildFormContextAware.TYPE, new ChildFormContextAware() {
            @Override
            public ChildFormContext getChildFormContext() {
                return ValueHoldingSwingGadgetMediator.this.getChildFormContext();
            }

            @Override
            public void storeChanges() {
                ValueHoldingSwingGadgetMediator.this.storeChildFormChanges();
            }
        });

        // The gadget context gets the wrapping broker and this mediator, so operations requested
        // by the gadget go through OperationAgentImpl.
        _gadgetContext = _context.toGadgetContext(_specialistsBroker, this);

        SwingGadget gadget;
        try {
            // Gadgets not supported in the current view mode are replaced by a message gadget that
            // names the editor tag.
            if (SwingGadgets.isViewModeSupported(_gadgetContext)) {
                gadget = SwingGadgets.create(_gadgetContext);

                // Legacy gadgets get the context's modifiable flag directly.
                if (gadget instanceof LegacyGadget) {
                    ((LegacyGadget) gadget).setModifiable(_context.isModifiable());
                }
            } else {
                String tag = _gadgetContext.getGom().getGomElementTag();

                gadget = new MessageSwingGadget(_gadgetContext, "The editor type '" + tag + "' is not supported in this view mode");
            }
        } catch (RuntimeException e) {
            // Any RuntimeException during creation yields an ErrorSwingGadget; its mark is copied
            // onto this mediator's Markable so the failure is shown on the field.
            final ErrorSwingGadget errorGadget = new ErrorSwingGadget(_specialistsBroker, _formName, e, false);
            getMarkable().setMark(errorGadget.getMark(), true);

            // fallback
            gadget = errorGadget;
        }

        // Decided on the gadget finally chosen, so fallback gadgets decide it too.
        _isHiddenOperatable = gadget.getAspect(HiddenOperatable.TYPE) != null;

        // When the gadget holds a value, callers asking for ValueHolder or ControlSupporting get
        // the ValueHolderMediator from the own map, with cloned values and editability checks,
        // instead of the gadget's raw holder.
        _valueHolder = (ValueHolder<T>) gadget.getAspect(ValueHolder.TYPE);
        if (_valueHolder != null) {
            final ValueHolderMediator valueHolderMediator = new ValueHolderMediator();

            _aspects.put(ValueHolder.TYPE, valueHolderMediator);
            _aspects.put(ControlSupporting.TYPE, valueHolderMediator);
        }

        _gadget = gadget;

        // DifferenceVisualizing and SequencesHighlightable requests are withheld by getAspect
        // until the gadget may be accessed.
        _conditionalAspects = Arrays.asList(SequencesHighlightable.TYPE, DifferenceVisualizing.TYPE);

        // Gadgets with autonomous state forward showing events to the steward's onBeforeShowing,
        // which may reject with an IllegalStateException.
        final AutonomousStateContaining stateContaining = getAspect(AutonomousStateContaining.TYPE);
        if (stateContaining != null) {
            stateContaining.setShowingListener(new ShowingListener() {
                @Override
                public void onShowing(IDProvider element, String uid) throws IllegalStateException {
                    _context.getSteward().onBeforeShowing(element, uid);
                }
            });
        }

        // The EDITABLE and VISIBLE properties start as true, so effective editability then depends
        // only on the context and setEditable.
        _propertyEditable = true; // per default editable
        _propertyVisible = true; // per default visible
        _validation = new ConcurrentHashSet<Validation>();
    }

    private G getForm() {
        return _context.getGom();
    }

    private Language getLanguage() {
        return _context.getPersistencyLanguage();
    }

    private Markable getMarkable() {
        final Markable markable = getAspect(Markable.TYPE);
        assert markable != null;
        return markable;
    }

    /**
     * Gate for every direct gadget access: true when a hidden-operatable gadget sits on a hidden
     * form, or when the wrapper exists and has built its gadget component.
     */
    private boolean shouldAccessGadget() {
        return (_isHiddenOperatable && getForm().isHidden()) || _swingGadgetWrapper != null && _swingGadgetWrapper.hasGadgetComponent();
    }

    /**
     * Refreshes the cache from the gadget unless a push is running, because during a push the
     * gadget may still show the old value and would overwrite the one being set; otherwise returns
     * the cached value.
     */
    private T getValue() {
        final ValueHolder<T> valueHolder = _valueHolder;
        if (!_isAdjusting.get() && valueHolder != null && shouldAccessGadget()) {
            _latestValue.value = valueHolder.getValue();
        }
        return _latestValue.value;
    }

    /**
     * With gadget access the gadget decides; otherwise an unset field without default counts as
     * empty, and else the cached value is checked for null. Example: unset with a default present
     * checks whether _latestValue.value is null.
     */
    private boolean isEmpty() {
        final ValueHolder<T> valueHolder = _valueHolder;
        if (valueHolder != null && shouldAccessGadget()) {
            return valueHolder.isEmpty();
        }
        if (!isSet() && !hasDefault()) {
            return true;
        }
        return _latestValue.value == null;
    }

    /**
     * Converts first through getValueConverter, so a ClassCastException from conversion reaches
     * callers, which map it to their own exception. Unset input resets to the default only if the
     * value is currently set; set input equal to the current value changes nothing; anything else
     * is written as set.
     */
    @Override
    public void assimilateValue(Object value, boolean isSet) {
        final ConversionSupporting.ValueConverter<T> valueConverter = getValueConverter();
        final T newValue = valueConverter.convert(_context.getPersistencyLanguage(), value);

        if (!isSet) {
            if (_latestValue.isSet) {
                // isSet follows the preset: a copy preset leaves the default as an explicitly set
                // value, any other preset marks the field unset.
                replaceValue(getDefault(), getForm().preset().isCopy());
            }
            return;
        }
        if (_latestValue.isSet && isEqual(newValue)) {
            return;
        }
        replaceValue(newValue, true);
    }

    /**
     * Gadgets with ChangeManaging get the value through replaceValue so they can track their own
     * change history; others get a plain adjustValue, skipped when equivalent to the current value.
     */
    private void replaceValue(final T newValue, final boolean isSet) {
        // Runs once the gadget holds the new value, so the steward's hasChanged query sees the
        // final state.
        final Runnable notifyCallback = new Runnable() {
            @Override
            public void run() {
                notifyOnModification(_formIdentifier);
            }
        };

        final ChangeManaging<T> changeManaging = (ChangeManaging<T>) getAspect(ChangeManaging.TYPE);
        // Cache first, then the gadget on the EDT under the adjusting flag so the gadget's own
        // modification echo is not taken for a user edit; without gadget access the stamp and
        // notification happen at once.
        if (changeManaging != null) {
            _latestValue.set(newValue, isSet);
            if (shouldAccessGadget()) {
                EventDispatchThreadHelper.invokeLater(new Runnable() {
                    public void run() {
                        _isAdjusting.set(true);
                        try {
                            changeManaging.replaceValue(newValue);
                            updateLastModification();
                        } finally {
                            adjustingDone(notifyCallback);
                        }
                    }
                });
            } else {
                updateLastModification();
                notifyCallback.run();
            }
        } else {
            // Without ChangeManaging the write is skipped when ValueComparable finds the new value
            // equivalent to the current one, and then no notification is sent; without
            // ValueComparable the value is always written.
            final ValueComparable<T> valueComparable = (ValueComparable<T>) getAspect(ValueComparable.TYPE);
            if (valueComparable == null || !valueComparable.areEquivalent(newValue, getValue())) {
                adjustValue(newValue, isSet, notifyCallback);
                updateLastModification();
            }
        }
    }

    /**
     * The cache is updated before the adjusting flag is set, so getValue returns the new value at
     * once; adjustingDone clears the flag and runs doneCallback, on the EDT after the gadget write
     * or directly on the calling thread without gadget access.
     */
    private void adjustValue(final T value, final boolean isSet, final Runnable doneCallback) {
        _latestValue.set(value, isSet);
        _isAdjusting.set(true);

        if (_valueHolder != null && shouldAccessGadget()) {
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                public void run() {
                    try {
                        _valueHolder.setValue(_latestValue.value);
                    } finally {
                        adjustingDone(doneCallback);
                    }
                }
            });
        } else {
            adjustingDone(doneCallback);
        }
    }

    private void adjustingDone(final Runnable doneCallback) {
        // Marks are queued for synchronization before the flag is cleared, and the callback runs
        // last so its notifications see the finished state.
        synchronizeState();
        _isAdjusting.set(false);
        doneCallback.run();
    }

    /**
     * Guards beSet against re-entry; it stays true until the queued notification has run on the
     * EDT, and calls arriving in between are dropped.
     */
    private final AtomicBoolean _inBeSetCall = new AtomicBoolean(false);

    /**
     * Leaves the default state: marks the current value as explicitly set, stamps the change,
     * refreshes marks and reports the modification later on the EDT. Reached from gadget edits and
     * from switching away from the default.
     */
    private void beSet() {
        if (!_inBeSetCall.compareAndSet(false, true)) {
            return; // TODO: why can this happen?
        }

        _latestValue.isSet = true;
        updateLastModification();

        synchronizeState();
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            public void run() {
                notifyOnModification(_formIdentifier);
                _inBeSetCall.set(false);
            }
        });
    }

    /**
     * Recomputes marks on the EDT: the default-value mark while unset with a default available,
     * error and warning marks from the validation state, and re-applies the remembered highlight
     * pattern.
     */
    private void synchronizeState() {
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            public void run() {
                final ValueState validationState = getValidationState();

                final Markable markable = getMarkable();
                markable.setMark(Mark.DEFAULT_VALUE, !_latestValue.isSet && hasDefault());
                markable.setMark(Mark.INVALID_VALUE, validationState == ValueState.ERROR);
                markable.setMark(Mark.INVALID_VALUE_WARNING, validationState == ValueState.WARN);

                final SequencesHighlightable sequencesHighlightable = getAspect(SequencesHighlightable.TYPE);
                if (sequencesHighlightable != null) {
                    sequencesHighlightable.highlightSequences(_highlightSequence);
                }
            }
        });
    }

    /**
     * Only a loaded field is validated. With gadget access: the empty check, the gadget's
     * integrity problems and each sub-form handle's results; without it the cached value is
     * checked by the field itself.
     */
    @Override
    public Set<ValidationResult> validate() {
        final Set<ValidationResult> results = new HashSet<ValidationResult>();

        final FormField<T> field = _field;

        if (field != null) {
            if (_valueHolder != null && shouldAccessGadget()) {
                if (!getForm().allowsEmpty() && _valueHolder.isEmpty()) {
                    results.add(new SimpleValidationResult(EDITOR_VALUE_EMPTY_NOT_ALLOWED));
                }

                final IntegrityValidating integrityValidating = _gadget.getAspect(IntegrityValidating.TYPE);
                if (integrityValidating != null) {
                    for (final IntegrityValidating.Problem problem : integrityValidating.validateIntegrity()) {
                        // Stateful problems only count at ERROR; for example a StatefulProblem in
                        // state WARN adds no result here, while a problem without state always
                        // does.
                        if (problem instanceof StatefulProblem) {
                            if (((StatefulProblem) problem).getState() == ValueState.ERROR) {
                                results.add(new SimpleValidationResult(problem));
                            }
                        } else {
                            results.add(new SimpleValidationResult(problem));
                        }
                    }
                }

                for (ValueHoldingSwingGadgetMediator<G, T>.FormHandleImpl formHandle : _formHandles.values()) {
                    results.addAll(formHandle.validate());
                }
            } else {
                try {
                    // An InappropriateValueException from the field becomes a result wrapper
                    // instead of propagating.
                    field.validate(_latestValue.value);
                } catch (InappropriateValueException e) {
                    results.add(new InappropriateValueWrapper(e));
                }
            }
        }
        return results;
    }

    @Override
    public void invalidate() {
        // Invalidation reaches the gadget only while it may be accessed; otherwise nothing
        // happens.
        if (_valueHolder != null && shouldAccessGadget()) {
            final Invalidatable invalidatable = _gadget.getAspect(Invalidatable.TYPE);
            if (invalidatable != null) {
                invalidatable.invalidate();
            }
        }
    }

    /**
     * Reads the field for the persistency language and form name. A type mismatch throws outside
     * comparison mode; in comparison mode it is only logged and the previous state stays. A
     * missing field is rethrown outside comparison mode.
     */
    @Override
    public void load(FormData data) {
        _isLoading.set(true);

        final String name = getForm().name();
        try {
            final FormField<?> field = data.get(getLanguage(), name);

            if (!_context.isInComparisonMode()
                    && !_context.getValueType().equals(field.getType())) {
                throw new IllegalArgumentException("Type of form '" + name + "' does not match with data!" +
                        " Expected '" + _context.getValueType() + "'" +
                        " but got '" + field.getType() + "'.");
            }

            if (!_context.getValueType().equals(field.getType())) {
                Logging.logDebug("Type of form '" + name + "' does not match with data!" +
                        " Expected '" + _context.getValueType() + "'" +
                        " but got '" + field.getType() + "'." +
                        " This is ok in some cases in comparison mode (FS_LIST empty Formdata return Void.class for example).", LOGGER);
                return;
            }

            _field = (FormField<T>) field;
            // The field's value is cast through the context's value type, together with its set
            // flag.
            _storedValue.set(_context.getValueType().cast(field.get()), field.isSet());

            // The loaded value is pushed without any modification notice; the callback only clears
            // the loading flag.
            adjustValue(_storedValue.value, _storedValue.isSet, new Runnable() {
                public void run() {
                    _isLoading.set(false);
                }
            });
            // Reset after the push so the loaded value counts as unmodified; a sibling edited at,
            // say, 1500 ms then has a newer stamp than 0 and wins adoption.
            _lastModification = 0L;
        } catch (NoSuchFormFieldException e) {
            _isLoading.set(false);
            if (!_context.isInComparisonMode()) {
                throw e;
            }
        }
    }

    /**
     * Sub-form handles run first; a PreconditionFailedException from any of them aborts before the
     * gadget is asked.
     */
    private void onBeforeStore() throws PreconditionFailedException {
        for (FormHandleImpl handle : _formHandles.values()) {
            handle.onBeforeStore();
        }

        if (shouldAccessGadget()) {
            final StoreEventListening listening = _gadget.getAspect(StoreEventListening.TYPE);
            if (listening != null) {
                listening.onBeforeStore();
            }
        }
    }

    private void onAfterStore() {
        if (shouldAccessGadget()) {
            final StoreEventListening listening = _gadget.getAspect(StoreEventListening.TYPE);
            if (listening != null) {
                listening.onAfterStore();
            }
        }
    }

    /**
     * Unlike load, a type mismatch always throws. Gadget autonomous state is persisted, then each
     * sub-form handle saves, then the field is written, and only after all that succeeds is the
     * change flag cleared.
     */
    @Override
    public void store(FormData data) {
        final String name = getForm().name();
        final FormField<?> field = data.get(getLanguage(), name);

        if (!_context.getValueType().equals(field.getType())) {
            throw new IllegalArgumentException("Type of form '" + name + "' does not match with data!" +
                    " Expected '" + _context.getValueType() + "'" +
                    " but got '" + field.getType() + "'.");
        }

        if (shouldAccessGadget()) {
            final AutonomousStateContaining autonomousStateContaining = _gadget.getAspect(AutonomousStateContaining.TYPE);
            if (autonomousStateContaining != null) {
                autonomousStateContaining.persistAutonomousState();
            }
        }

        for (FormHandleImpl handle : _formHandles.values()) {
            try {
                handle.save();
            } catch (StorageException e) {
                final Throwable cause = e.getCause();
                // A failure caused by element validation reports becomes
                // SubFormValidationFailedException; any other storage failure becomes an
                // IllegalArgumentException naming the sub-form.
                if (cause instanceof ElementValidationReportsException) {
                    throw new SubFormValidationFailedException((ElementValidationReportsException) cause);
                }
                throw new IllegalArgumentException("Failed storing sub-form '" + handle._subFormIdentifier + '\'', e);
            }
        }

        if (_latestValue.isSet) { // TODO: is it an applet issue, that we need to set the value like this?
            // The value is read through getValue, so the gadget's current content is stored; an
            // InappropriateValueException is only logged and leaves the stored value unchanged.
            try {
                final T value = getValue();
                field.set(value);
                _storedValue.set(value, true);
            } catch (InappropriateValueException e) {
                Logging.logDebug(e.getMessage(), ValueHoldingSwingGadgetMediator.class);
            }
        } else {
            // An unset field is reset to its default in the data and the stored value is taken
            // back from the field as unset.
            field.setToDefault();
            _storedValue.set(_context.getValueType().cast(field.get()), false);
        }
        _hasChanged = false;

        // TODO throw content store exceptions
    }

    /**
     * Sub-form handles are notified first; the gadget is asked for AbortEventListening without a
     * shouldAccessGadget check, unlike the store hooks.
     */
    private void onBeforeAbort() {
        for (FormHandleImpl handle : _formHandles.values()) {
            handle.onBeforeAbort();
        }

        final AbortEventListening abortEventListening = _gadget.getAspect(AbortEventListening.TYPE);
        if (abortEventListening != null) {
            abortEventListening.onBeforeAbort();
        }
    }

    @Override
    public void setEditable(boolean editable) {
        // Stores the API flag, then applies the combined editability.
        _editable = editable;

        _setEditable(isEditable());
    }

    /**
     * Effective editability needs the context to be modifiable, the API flag and the EDITABLE
     * property.
     */
    private boolean isEditable() {
        return isApiEditable() && _propertyEditable;
    }

    /**
     * Scripted value changes (VALUE, EMPTY, DEFAULT) check only this, so the EDITABLE property
     * alone does not block them.
     */
    private boolean isApiEditable() {
        return _context.isModifiable() && _editable;
    }

    /**
     * Acts only on a real change; the wrapper is read again after setting because it may not take
     * the new state, and only when it did are the steward and the sub-form handles updated, which
     * may lock or unlock autonomous sub-forms.
     */
    private void _setEditable(boolean editable) {
        if (shouldAccessGadget() &&
                _swingGadgetWrapper != null &&
                _swingGadgetWrapper.isEditable() != editable) {
            _swingGadgetWrapper.setEditable(editable);

            if (_swingGadgetWrapper.isEditable() == editable) {
                _context.getSteward()
                        .onPropertyChange(_formIdentifier, new ValuePropertyChange(ValueProperty.EDITABLE, editable));

                for (ValueHoldingSwingGadgetMediator<G, T>.FormHandleImpl handle : _formHandles.values()) {
                    handle.setEnabled(editable);
                }
            }
        }
    }

    @Override
    public <R extends SwingGadgetResponse> R handle(SwingGadgetRequest<R> request) throws SwingGadgetFailure {
        // The request resolves itself against this mediator and its form identifier.
        return request.handle(_formIdentifier, this);
    }

    @Override
    public void addSibling(SwingGadgetMediator<G> sibling, SiblingType siblingType) {
        addSibling(sibling, siblingType, true);
    }

    /**
     * Only mediators of this class can be siblings. Self and known siblings are ignored; addBack
     * makes the link mutual and the reverse call passes false to stop recursion. Example:
     * A.addSibling(B) lists B in A, then B.addSibling(A, false) lists A in B.
     */
    protected final void addSibling(SwingGadgetMediator<G> sibling, SiblingType siblingType, boolean addBack) {
        if (!(sibling instanceof ValueHoldingSwingGadgetMediator)) {
            throw new IllegalArgumentException("Wrong type of sibling: '" + Objects.getClassname(sibling) + '\''
                    + "! Expected '" + ValueHoldingSwingGadgetMediator.class.getName() + "'.");
        }

        final ValueHoldingSwingGadgetMediator<G, T> valueHoldingSwingGadgetMediator = (ValueHoldingSwingGadgetMediator<G, T>) sibling;

        final ConcurrentLinkedQueue<ValueHoldingSwingGadgetMediator<G, T>.Sibling> siblings = getSiblings();
        if (valueHoldingSwingGadgetMediator != this && !isSibling(valueHoldingSwingGadgetMediator)) {
            siblings.add(new Sibling(valueHoldingSwingGadgetMediator, siblingType));

            if (addBack) {
                valueHoldingSwingGadgetMediator.addSibling(this, siblingType, false);
            }
        }
    }

    @Override
    public void removeSibling(SwingGadgetMediator<G> sibling) {
        if (!(sibling instanceof ValueHoldingSwingGadgetMediator)) {
            throw new IllegalArgumentException("Wrong type of sibling: '" + Objects.getClassname(sibling) + '\''
                    + "! Expected '" + ValueHoldingSwingGadgetMediator.class.getName() + "'.");
        }

        final ValueHoldingSwingGadgetMediator<G, T> valueHoldingSwingGadgetMediator = (ValueHoldingSwingGadgetMediator<G, T>) sibling;

        final ConcurrentLinkedQueue<ValueHoldingSwingGadgetMediator<G, T>.Sibling> siblings = getSiblings();
        // The reverse call ends the mutual removal: on its way back this mediator is no longer a
        // sibling of the other, so isSibling fails there and nothing recurses further.
        if (valueHoldingSwingGadgetMediator != this && isSibling(sibling)) {
            final Iterator<ValueHoldingSwingGadgetMediator<G, T>.Sibling> iterator = siblings.iterator();
            while (iterator.hasNext()) {
                if (sibling.equals(iterator.next().getMediator())) {
                    iterator.remove();
                }
            }

            valueHoldingSwingGadgetMediator.removeSibling(this);
        }
    }

    /**
     * Compares mediators by equals; a list never created means no siblings.
     */
    private boolean isSibling(SwingGadgetMediator<G> sibling) {
        final ConcurrentLinkedQueue<Sibling> siblings = _siblings;
        if (siblings != null) {
            for (ValueHoldingSwingGadgetMediator<G, T>.Sibling knownSibling : siblings) {
                if (knownSibling.getMediator().equals(sibling)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void adoptFromLanguage(Language language) {
        // Language-dependent forms keep their own values per language, so adopting from another
        // language is skipped.
        if (getForm().usesLanguages()) {
            // Skipping adoption, if we are a language dependent editor.
            // Otherwise we would possibly overwrite values.
            return;
        }

        // Takes the first sibling whose persistency language equals the given one and copies value
        // and then settings from it.
        final Sibling sibling = getSibling(language);
        if (sibling != null) {
            adoptValueFromSibling(sibling);
            adoptSettingsFromSibling(sibling);
        }
    }

    /**
     * Only for sibling types that handle value synchronization and while the API flag is set. The
     * sibling's value, set flag and change flag are captured now; valueChanged is true when the
     * sibling's stamp is newer than this one.
     */
    private void adoptValueFromSibling(ValueHoldingSwingGadgetMediator<G, T>.Sibling sibling) {
        if (sibling.getType().handleValueSynchronization() && _editable) {
            final ValueHoldingSwingGadgetMediator<G, T> siblingMediator = sibling._mediator;
            final T value = siblingMediator.getValue();
            final boolean isSet = siblingMediator.isSet();
            final boolean hasChanged = siblingMediator.hasChanged();
            final ValueAdopting valueAdopting = getAspect(ValueAdopting.TYPE);
            final boolean valueChanged = _lastModification < siblingMediator._lastModification;
            // ValueAdopting gadgets always report a modification after adopting; others only when
            // the sibling's value was newer.
            final boolean fireModification = valueChanged || valueAdopting != null;

            final Runnable doneCallback = new Runnable() {
                public void run() {
                    _hasChanged = hasChanged;
                    _lastModification = siblingMediator._lastModification;
                    if (fireModification) {
                        notifyOnModification(_formIdentifier);
                    }
                }
            };

            // ValueAdopting gadgets copy from the sibling's gadget on the EDT under the adjusting
            // flag; without gadget access the sibling is kept until the first resize of this
            // component, and the callback does not run yet.
            if (valueAdopting != null) {
                _latestValue.set(value, isSet);

                if (shouldAccessGadget()) {
                    _isAdjusting.set(true);

                    EventDispatchThreadHelper.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                valueAdopting.adoptValue(siblingMediator._gadget);
                            } finally {
                                adjustingDone(doneCallback);
                            }
                        }
                    });
                } else {
                    _pendingSynchronizationSibling.set(sibling);
                }
            } else if (valueChanged) {
                adjustValue(value, isSet, doneCallback);
            } else {
                doneCallback.run();
            }
        }
    }

    /**
     * Only for sibling types that handle settings. With gadget access and a SettingsUpdatable
     * gadget, the adoption runs on the sibling's component, immediately if it exists or later from
     * its queue; without access it waits for the first resize here.
     */
    private void adoptSettingsFromSibling(final Sibling sibling) {
        if (sibling.getType().handleSettingsSynchronization()) {
            if (shouldAccessGadget()) {
                final SettingsUpdatable settingsUpdatable = _gadget.getAspect(SettingsUpdatable.TYPE);

                if (settingsUpdatable != null && _waitingForSiblingComponent == null) {
                    // Clears the waiting marker first so a later adoption can be scheduled, adopts
                    // from the sibling's gadget, then runs this mediator's own queued work.
                    final Runnable runnable = new Runnable() {
                        public void run() {
                            _waitingForSiblingComponent = null;
                            settingsUpdatable.adoptSettings(sibling._mediator._gadget);
                            invokeNow();
                        }
                    };
                    _waitingForSiblingComponent = runnable;
                    sibling._mediator.invokeOnComponent(runnable);
                }
            } else {
                _pendingSettingsSynchronizationSibling.set(sibling);
            }
        }
    }

    /**
     * Runs the queued runnables in queue order on the calling thread.
     */
    private void invokeNow() {
        for (final Runnable runnable : _runnablesWaitingForComponent) {
            runnable.run();
        }
    }

    /**
     * Runs at once when the component exists, else queues the work for invokeNow.
     */
    private void invokeOnComponent(final Runnable runnable) {
        if (_swingGadgetWrapper != null && _swingGadgetWrapper.hasGadgetComponent()) {
            runnable.run();
        } else {
            _runnablesWaitingForComponent.add(runnable);
        }
    }

    /**
     * Pushes this gadget's settings into each sibling whose gadget is SettingsUpdatable; language
     * siblings are skipped for language-dependent forms. Only triggered through the
     * SettingsUpdateHost in comparison mode.
     */
    private void updateSiblingsSettings() {
        final boolean usesLanguages = getForm().usesLanguages();
        final ConcurrentLinkedQueue<ValueHoldingSwingGadgetMediator<G, T>.Sibling> siblings = _siblings;
        if (siblings != null) {
            for (ValueHoldingSwingGadgetMediator<G, T>.Sibling sibling : siblings) {
                if (sibling.getType() == SiblingType.LANGUAGE && usesLanguages) {
                    continue;
                }

                // figure out if sibling supports "SettingsUpdatable" aspect
                final SettingsUpdatable siblingsSettingsUpdatable = sibling._mediator.getAspect(SettingsUpdatable.TYPE);
                if (siblingsSettingsUpdatable != null) {
                    // call "adoptSettings(...)" method of sibling with this gadget as argument
                    siblingsSettingsUpdatable.adoptSettings(_gadget);
                }
            }
        }
    }

    /**
     * Returns the first sibling, in insertion order, with the given persistency language, or null.
     */
    private ValueHoldingSwingGadgetMediator<G, T>.Sibling getSibling(Language language) {
        if (_siblings != null) {
            for (ValueHoldingSwingGadgetMediator<G, T>.Sibling sibling : _siblings) {
                final Language persistencyLanguage = sibling._mediator.getLanguage();
                if (persistencyLanguage.equals(language)) {
                    return sibling;
                }
            }
        }

        return null;
    }

    private ConcurrentLinkedQueue<ValueHoldingSwingGadgetMediator<G, T>.Sibling> getSiblings() {
        if (_siblings == null) {
            _siblings = new ConcurrentLinkedQueue<ValueHoldingSwingGadgetMediator<G, T>.Sibling>();
        }
        return _siblings;
    }

    /**
     * Called by sibling mediators when their sub-form view appears; if this mediator has an open
     * handle with a view for the same identifier, the two views are linked at once.
     */
    private void registerSubForm(Serializable subFormIdentifier, SubFormView view) {
        synchronized (_subFormSiblings) {
            final Multimap<Serializable, SubFormView> subFormSiblings = getSubFormSiblings();
            subFormSiblings.get(subFormIdentifier).add(view);
        }
        final FormHandleImpl formHandle = _formHandles.get(subFormIdentifier);
        if (formHandle != null && formHandle._view != null) {
            formHandle._view.addSibling(view);
        }
    }

    /**
     * Mirror of registerSubForm: forgets the view and unlinks it from the matching open handle's
     * view.
     */
    private void unregisterSubForm(Serializable subFormIdentifier, SubFormView view) {
        synchronized (_subFormSiblings) {
            final Multimap<Serializable, SubFormView> subFormSiblings = getSubFormSiblings();
            subFormSiblings.get(subFormIdentifier).remove(view);
        }
        final FormHandleImpl formHandle = _formHandles.get(subFormIdentifier);
        if (formHandle != null && formHandle._view != null) {
            formHandle._view.removeSibling(view);
        }
    }

    private Multimap<Serializable, SubFormView> getSubFormSiblings() {
        synchronized (_subFormSiblings) {
            return _subFormSiblings;
        }
    }

    /**
     * The first call builds the wrapper and its listeners; later calls reuse it. Every call
     * re-applies the display language and effective editability before returning the component.
     */
    @Override
    public JComponent getComponent() {
        ValueHoldingSwingGadgetWrapper<?> swingGadgetWrapper = _swingGadgetWrapper;
        if (swingGadgetWrapper == null) {
            _isInitializing.set(true);

            swingGadgetWrapper = ValueHoldingSwingGadgetWrapper.create(
                    this,
                    _formIdentifier,
                    _gadget,
                    _gadgetContext.getFormUid(),
                    _context.getGom(),
                    _context.getStoreType(),
                    _context.getPersistencyLanguage(),
                    _context.getComparisonInformation(),
                    _context.isInDefaultMode(),
                    _context.isInMetaMode(),
                    _context.isModifiable(),
                    _context.getViewMode(),
                    _context.getElement(),
                    _context.isInDialog(),
                    _specialistsBroker);
            final JComponent component = swingGadgetWrapper.getComponent();

            // This initializer is used to adopt the properties from a sibling gadget
            component.addComponentListener(new ComponentAdapter() {
                // The first resize runs the pending sibling adoptions in a later EDT cycle and
                // removes this listener, so later resizes do nothing; the initializing flag is
                // cleared even if an adoption throws.
                public void componentResized(ComponentEvent e) {
                    final ComponentAdapter me = this;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                final Sibling valueAdoptionSibling = _pendingSynchronizationSibling.getAndSet(null);
                                if (valueAdoptionSibling != null) {
                                    adoptValueFromSibling(valueAdoptionSibling);
                                }

                                final Sibling settingsSynchronizationSibling = _pendingSettingsSynchronizationSibling.getAndSet(null);
                                if (settingsSynchronizationSibling != null) {
                                    adoptSettingsFromSibling(settingsSynchronizationSibling);
                                }

                                component.removeComponentListener(me);
                            } finally {
                                _isInitializing.set(false);
                            }
                        }
                    });
                }
            });

            // Re-report the virtual focus whenever the showing state of the component changes
            component.addHierarchyListener(new HierarchyListener() {
                // When the showing state changes while the mediator holds virtual focus, focus is
                // reported again for the last focused component, or the root component if it was
                // collected; hiding passes false, which drops the FOCUS mark in onFocus.
                public void hierarchyChanged(HierarchyEvent e) {
                    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                        final Markable markable = getMarkable();
                        if (markable.hasMark(Mark.FOCUS)) {
                            final Component last = _lastFocusedComponent.get();
                            if (last == null) {
                                onFocus(component, component.isShowing());
                            } else {
                                onFocus(last, component.isShowing());
                            }
                        }
                    }
                }
            });

            // Shown and hidden events reach the steward as VISIBLE property changes.
            component.addComponentListener(new ComponentAdapter() {
                public void componentShown(ComponentEvent e) {
                    _context.getSteward().onPropertyChange(_formIdentifier, new FormPropertyChange(FormProperty.VISIBLE, true));
                }

                public void componentHidden(ComponentEvent e) {
                    _context.getSteward().onPropertyChange(_formIdentifier, new FormPropertyChange(FormProperty.VISIBLE, false));
                }
            });

            final SettingsUpdatable settingsUpdatable = _gadget.getAspect(SettingsUpdatable.TYPE);
            // Settings changes in the gadget are pushed to siblings only in comparison mode.
            if (settingsUpdatable != null) {
                settingsUpdatable.setSettingsUpdateHost(new SettingsUpdateHost() {
                    @Override
                    public void updateSettings() {
                        if (_context.isInComparisonMode()) {
                            updateSiblingsSettings();
                        }
                    }
                });
            }

            // Assigned before adjustValue so shouldAccessGadget becomes true and the cached value
            // goes into the new component; the stub callback keeps this initial push from counting
            // as a modification.
            _swingGadgetWrapper = swingGadgetWrapper;
            adjustValue(_latestValue.value, _latestValue.isSet, STUB_CALLBACK); // TODO: skip on pure gadget calls?
            setVisible(_propertyVisible);

            // A settings adoption that waited for this component runs now together with the other
            // queued work.
            if (_waitingForSiblingComponent != null) {
                invokeNow();
            }
        }

        final JComponent jComponent = swingGadgetWrapper.getComponent();
        swingGadgetWrapper.onDisplaySettingsChanged(_gadgetContext.getDisplayLanguage());
        swingGadgetWrapper.setEditable(isEditable());

        return jComponent;
    }

    /**
     * Stores the flag now; the queued steward call reads the field when it runs, so the last of
     * several quick calls wins.
     */
    private void setVisible(final boolean visible) {
        _propertyVisible = visible;

        EventDispatchThreadHelper.invokeLater(new Runnable() {
            public void run() {
                _context.getSteward().setVisible(ValueHoldingSwingGadgetMediator.this, _propertyVisible);
            }
        });
    }

    /**
     * Tries the component's window, then the active window, then the client frame's window; the
     * result may still be null.
     */
    private Window getOwnerWindow(JComponent component) {
        Window window = SwingUtilities.getWindowAncestor(component);
        if (window == null) {
            window = GuiUtil.getActiveWindow(null);
        }
        return (window != null) ? window : GuiUtil.findWindow(ClientFrame.class);
    }

    /**
     * The own map wins; conditional aspects are withheld while the gadget may not be accessed;
     * everything else comes from the gadget. Example: DifferenceVisualizing requested before the
     * component exists returns null.
     */
    @Override
    public final <A> A getAspect(AspectType<A> aspect) {
        final A localAspect = _aspects.get(aspect);
        if (localAspect != null) {
            return localAspect;
        }
        if (_conditionalAspects.contains(aspect) && !shouldAccessGadget()) {
            return null;
        }
        return _gadget.getAspect(aspect);
    }

    public void onModification(GadgetIdentifier identifier) {
        // Changes that the mediator is pushing itself come back from the gadget and are ignored
        // here; all others mark the value as explicitly set.
        if (_isAdjusting.get()) {
            return;
        }
        beSet(); // TODO: Do this by convention of Modification-Aspect in GadgetEventSessionBridge?
    }

    private void updateLastModification() {
        _lastModification = System.currentTimeMillis();
    }

    /**
     * Reports the modification with the current hasChanged result; in default mode the wrapper
     * also refreshes its states.
     */
    @RunsInEDT
    private void notifyOnModification(GadgetIdentifier identifier) {
        _context.getSteward().onModification(identifier.forLanguage(_context.getPersistencyLanguage()), hasChanged());

        if (_swingGadgetWrapper != null && _context.isInDefaultMode()) {
            _swingGadgetWrapper.updateStates();
        }
    }

    public void onStateChange(GadgetIdentifier identifier) {
        // Skipped while validateIntegrity is asking the gadget, because the gadget may report
        // state changes during that call.
        if (!_isValidating.get()) { // don't do an inspection loop
            synchronizeState();
            notifyOnValidation(identifier);
        }
    }

    /**
     * The reported state comes from the VALID validations, not from gadget problems.
     */
    private void notifyOnValidation(GadgetIdentifier identifier) {
        _context.getSteward().onValidation(identifier.forLanguage(_context.getPersistencyLanguage()), getValidationState());
    }

    /**
     * Approved requests set the FOCUS mark to the request's take result; Swing focus requests go
     * to the SwingFocusable aspect only when no remembered component holds real focus. Returns
     * true in every case.
     */
    @Override
    public boolean processFocus(FocusRequest request) {
        if (request.isApproved()) {
            getMarkable().setMark(Mark.FOCUS, request.take());

            final SwingFocusable focusable = getAspect(SwingFocusable.TYPE);
            if (focusable != null && request instanceof SwingGadgetFocusRequest) {
                final Component component = _lastFocusedComponent.get();
                if (component == null || !component.hasFocus()) {
                    focusable.acceptFocus(new SwingFocusHandler((SwingGadgetFocusRequest) request));
                }
            }
        }
        return true;
    }

    /**
     * Real Swing focus of the last reported component; false when none is remembered or it was
     * collected.
     */
    @Override
    public boolean isFocused() {
        final Component component = _lastFocusedComponent.get();
        return component != null && component.hasFocus();
    }

    /**
     * Brings the gadget to the front first and scrolls in a later EDT cycle, after the front
     * change has been processed.
     */
    @Override
    public void visualize() {
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            public void run() {
                _context.getSteward().setToFront(ValueHoldingSwingGadgetMediator.this);

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        _context.getSteward().scrollToView(ValueHoldingSwingGadgetMediator.this);
                    }
                });
            }
        });
    }

    /**
     * Location from the steward combined with the component's own size; an empty rectangle while
     * no wrapper or component exists.
     */
    @Override
    public Rectangle getBounds() {
        final ValueHoldingSwingGadgetWrapper<?> swingGadgetWrapper = _swingGadgetWrapper;
        if (swingGadgetWrapper != null) {
            final JComponent component = swingGadgetWrapper.getComponent();
            if (component != null) {
                final Point location = _context.getSteward().getLocation(this);
                final Rectangle componentBounds = component.getBounds();

                return new Rectangle(location.x, location.y, componentBounds.width, componentBounds.height);
            }
        }
        return new Rectangle();
    }

    /**
     * Like validate, but every gadget problem is kept, including non-error stateful ones; nothing
     * is checked without gadget access.
     */
    @Override
    public Set<? extends IntegrityValidating.Problem> validateIntegrity() {
        final Set<IntegrityValidating.Problem> problems = new HashSet<IntegrityValidating.Problem>();

        if (_valueHolder != null && shouldAccessGadget()) {
            if (!getForm().allowsEmpty() && _valueHolder.isEmpty()) {
                problems.add(new DefaultProblem(EDITOR_VALUE_EMPTY_NOT_ALLOWED));
            }

            final IntegrityValidating integrityValidating = _gadget.getAspect(IntegrityValidating.TYPE);
            if (integrityValidating != null) {
                _isValidating.set(true);
                try {
                    for (IntegrityValidating.Problem problem : integrityValidating.validateIntegrity()) {
                        problems.add(problem);
                    }
                } finally {
                    _isValidating.set(false);
                }
            }
        }

        return problems;
    }

    /**
     * Transfers reach the wrapper only once it exists; before that the call does nothing.
     */
    @Override
    public void handleTransfer(CommodityContainer commodities) throws TransferException {
        final ValueHoldingSwingGadgetWrapper<?> wrapper = _swingGadgetWrapper;
        if (wrapper != null) {
            wrapper.handleTransfer(commodities);
        }
    }

    /**
     * Drag suppliers are installed through the wrapper only once it exists.
     */
    @Override
    public void installSuppliers(TransferInstalling.DragInstaller dragInstaller) {
        final ValueHoldingSwingGadgetWrapper<?> wrapper = _swingGadgetWrapper;
        if (wrapper != null) {
            wrapper.installSuppliers(dragInstaller);
        }
    }

    /**
     * The loaded field's converter when it supports conversion, else an identity converter for the
     * value type; before load the field is null and identity is used.
     */
    private ConversionSupporting.ValueConverter<T> getValueConverter() {
        if (_field instanceof ConversionSupporting) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            ConversionSupporting.ValueConverter<T> valueConverter = (ConversionSupporting.ValueConverter<T>) ((ConversionSupporting) _field).getValueConverter();
            return valueConverter;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        ConversionSupporting.ValueConverter<T> valueConverter = (ConversionSupporting.ValueConverter<T>) IdentityValueConverter.on(_context.getValueType());
        return valueConverter;
    }

    /**
     * Passes the component chosen by the gadget on to the focus request.
     */
    private static class SwingFocusHandler implements SwingFocusable.Handler {

        private final SwingGadgetFocusRequest _request;

        SwingFocusHandler(SwingGadgetFocusRequest request) {
            _request = request;
        }

        @Override
        public void focusOn(JComponent component) {
            _request.focusOn(component);
        }
    }

    /**
     * The component is remembered first. With virtual focus a repeated gain is suppressed and a
     * loss drops the mark. Example: mark set and gained returns without notice; mark set and lost
     * clears the mark and reports FOCUS false; without mark every call is reported.
     */
    @Override
    public void onFocus(Component component, boolean gained) {
        _lastFocusedComponent = new SoftReference<Component>(component);

        final Markable markable = getMarkable();

        // if we are marked focused, therefore suppress multiple callbacks for one focus loss.
        final boolean hasVirtualFocus = markable.hasMark(Mark.FOCUS);
        if (hasVirtualFocus) {
            if (gained) {
                return; // gained when we still own the focus? -> suppress
            } else {
                markable.setMark(Mark.FOCUS, false); // lost when we still own the focus? -> drop the virtual focus
            }
        }
        _context.getSteward().onPropertyChange(_formIdentifier, new FormPropertyChange(FormProperty.FOCUS, gained));
    }

    /**
     * Display language changes go to the wrapper if built, to the gadget if it listens, and to
     * every open sub-form handle.
     */
    @Override
    public void onDisplayLanguageChange() {
        final ValueHoldingSwingGadgetWrapper<?> swingGadgetWrapper = _swingGadgetWrapper;
        if (swingGadgetWrapper != null) {
            swingGadgetWrapper.onDisplaySettingsChanged(_gadgetContext.getDisplayLanguage());
        }

        DisplaySettingsAware displaySettingsAware = _gadget.getAspect(DisplaySettingsAware.TYPE);
        if (displaySettingsAware != null) {
            displaySettingsAware.onDisplayLanguageChange();
        }
        for (ValueHoldingSwingGadgetMediator<G, T>.FormHandleImpl formHandle : _formHandles.values()) {
            formHandle.onDisplayLanguageChange();
        }
    }

    /**
     * Contrasts the stored value, not the edited one, with the reference; an unset stored value
     * counts as null.
     */
    @Override
    public List<Difference> computeDifferences(Object reference) {
        if (_contrastor == null) {
            _contrastor = EditorValueHelper.getContrastor(_specialistsBroker,
                    getForm(),
                    getLanguage(),
                    _context.isInReleaseMode());
        }

        T value = _storedValue.value;
        if (!_storedValue.isSet) {
            value = null;
        }

        return _contrastor.contrast(value, reference);
    }

    /**
     * In default mode there is no default. Otherwise the form's default for the persistency
     * language is used, else the fallback language's; with neither set it is null. Example: a
     * default set only for the fallback language yields that value.
     */
    private T getDefault() {
        if (_context.isInDefaultMode()) {
            return null;
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        final EditorValue<T> defaultEditorValue = (EditorValue) getForm().getDefaultValue();
        if (defaultEditorValue == null) {
            return null;
        }

        final Language language;
        if (defaultEditorValue.isSet(getLanguage())) {
            language = getLanguage();
        } else if (defaultEditorValue.isSet(EditorValue.FALLBACK_LANGUAGE)) {
            language = EditorValue.FALLBACK_LANGUAGE;
        } else {
            return null; // there are no defaults
        }
        return _context.getValueType().cast(defaultEditorValue.get(language));
    }

    @Override
    public boolean hasDefault() {
        // Evaluates the default again on every call.
        return getDefault() != null;
    }

    @Override
    public boolean isSet() {
        return _latestValue.isSet;
    }

    @Override
    public void switchDefault() {
        // From default to value keeps the current content and only marks it set; from value to
        // default asks the user first.
        if (!_latestValue.isSet) { // switch from default to value
            beSet();
        } else {
            // TODO: whats about languages (language UNDO-REDO)
            // TODO: after a undo, switchDefault() nothing has changed
            setToDefault(true);
        }
    }

    /**
     * In default mode the value becomes null and unset. Otherwise, after confirmation when
     * interactive, the default is written, marked set only for copy presets.
     */
    private void setToDefault(final boolean interactive) {
        if (_context.isInDefaultMode()) {
            replaceValue(null, false);
        } else {
            if (!interactive || confirmDropChanges()) {
                final T value = getDefault();
                final boolean isSet = getForm().preset().isCopy();
                replaceValue(value, isSet);
            }
        }
    }

    /**
     * Texts depend on the preset type; any result other than CANCEL counts as agreement.
     * getComponent may build the component to find the dialog owner.
     */
    private boolean confirmDropChanges() {
        final String title;
        final String message;

        if (getForm().preset().isCopy()) {
            title = _localizationAgent.getMessage("fs-resource.fs.client.access.editor_CopyFromDefaultTitle");
            message = _localizationAgent.getMessage("fs-resource.fs.client.access.editor_CopyFromDefaultMessage");
        } else {
            title = _localizationAgent.getMessage("fs-resource.fs.client.access.editor_ResetToDefaultTitle");
            message = _localizationAgent.getMessage("fs-resource.fs.client.access.editor_ResetToDefaultMessage");
        }

        final int result = CMSDialog.showOkCancelDialog(getOwnerWindow(getComponent()), title, message);
        return (result != CMSDialog.CANCEL); // -5: dialog was cancelled
    }

    /**
     * Checks in order: explicit change flag, differing set flags, any modified sub-form, the
     * gadget's ChangeManaging verdict, an unset null stored value, and finally equality with the
     * current value. Example: stored "a" and latest "b", both set, no ChangeManaging, gives true.
     */
    private boolean hasChanged() {
        if (_hasChanged) {
            return true;
        }
        if (_storedValue.isSet != _latestValue.isSet) {
            return true;
        }
        if (!_formHandles.isEmpty()) {
            for (ValueHoldingSwingGadgetMediator<G, T>.FormHandleImpl handle : _formHandles.values()) {
                if (handle.isModified()) {
                    return true;
                }
            }
        }
        if (shouldAccessGadget()) {
            final ChangeManaging<?> changeManaging = getAspect(ChangeManaging.TYPE);
            if (changeManaging != null) {
                return changeManaging.hasChanges();
            }
        }
        if (!_storedValue.isSet && _storedValue.value == null) {
            // this should avoid an unwanted evaluation on comparison sides, when they are not set
            return false;
        }
        return !isEqual(_storedValue.value);
    }

    /**
     * Uses the gadget's ValueLikening when it may be accessed, else Objects.equal against
     * getValue.
     */
    private boolean isEqual(T value) {
        if (shouldAccessGadget()) {
            final ValueLikening<T> valueLikening = (ValueLikening<T>) getAspect(ValueLikening.TYPE);
            if (valueLikening != null) {
                return valueLikening.likenTo(value);
            }
        }
        return Objects.equal(value, getValue());
    }

    /**
     * Value properties first, then form properties, then the gadget's PropertyProcessing while it
     * may be accessed. Without access the loaded field answers for the current value, and with no
     * loaded field the result is null.
     */
    @Override
    public Object getProperty(String name) throws PropertyProcessing.NoSuchPropertyException {
        final ValueProperty valueProperty = ValueProperty.from(name);
        if (valueProperty != null) {
            switch (valueProperty) {
                case VALUE:
                    return getValue();
                case EMPTY:
                    return isEmpty();
                case DEFAULT:
                    // The DEFAULT property reads true while the field shows its default, that is
                    // while it is unset.
                    return !isSet();
                case EDITABLE:
                    return isEditable();
                case VALID:
                    return getValidation();
                default:
            }
        }

        final FormProperty formProperty = FormProperty.from(name);
        if (formProperty != null) {
            switch (formProperty) {
                case FOCUS:
                    return isFocused();
                case VISIBLE:
                    // False whenever the gadget may not be accessed, even if the steward has it
                    // visible.
                    return shouldAccessGadget() && _swingGadgetWrapper != null && _swingGadgetWrapper.getComponent().isVisible();
                case LABEL:
                    return _gadgetContext.getGom().label(_gadgetContext.getDisplayLanguage().getAbbreviation());
                default:
            }
        }

        // Unknown names of the two property enums fall through the switches to the gadget below.
        final PropertyProcessing propertyProcessing = _gadget.getAspect(PropertyProcessing.TYPE);

        if (shouldAccessGadget()) {
            if (propertyProcessing != null) {
                return propertyProcessing.getProperty(name);
            }
            // A gadget without PropertyProcessing cannot answer unknown names.
            throw new PropertyProcessing.NoSuchPropertyException();
        } else {
            // For invisible and unusable gadgets we can provide some additional properties
            if (_field != null) {
                // Properties the field's validation cannot supply become NoSuchPropertyException.
                final ValueValidationSupporting.ValueValidating<T> validating = ValueValidations.fromField(_field);
                try {
                    return validating.getProperty(getValue(), name, getLanguage());
                } catch (ValueValidationSupporting.PropertiesNotSupportedException | ValueValidationSupporting.UnsupportedPropertyException e) {
                    throw new PropertyProcessing.NoSuchPropertyException();
                }
            }

            return null;
        }
    }

    /**
     * Returns whether the property was taken. Value changes require API editability, EDITABLE and
     * VALID do not, FOCUS and LABEL are read-only, and other names go to the gadget only while it
     * may be accessed.
     */
    @Override
    public boolean setProperty(final String name, final Object value)
            throws PropertyProcessing.InvalidValueException,
            PropertyProcessing.NoSuchPropertyException {
        final ValueProperty valueProperty = ValueProperty.from(name);
        if (valueProperty != null) {
            switch (valueProperty) {
                case VALUE:
                    if (isApiEditable()) {
                        try {
                            // A ClassCastException from conversion becomes InvalidValueException.
                            assimilateValue(value, true);
                            return true;
                        } catch (ClassCastException e) {
                            throw new PropertyProcessing.InvalidValueException();
                        }
                    }
                    return false;
                case EMPTY:
                    if (isApiEditable()) {
                        final Runnable notifyAboutModification = new Runnable() {
                            @Override
                            public void run() {
                                notifyOnModification(_formIdentifier);
                            }
                        };
                        final ChangeManaging<T> changeManaging = (ChangeManaging<T>) getAspect(ChangeManaging.TYPE);
                        // ChangeManaging gadgets clear on the EDT; the notification is queued with
                        // SwingUtilities.invokeLater so it runs in a later EDT cycle.
                        if (changeManaging != null) {
                            EventDispatchThreadHelper.invokeLater(new Runnable() {
                                public void run() {
                                    changeManaging.clearValue();
                                    updateLastModification();
                                }
                            });
                            SwingUtilities.invokeLater(notifyAboutModification);
                            return true;
                        }
                        // Without ChangeManaging the value becomes null but stays explicitly set.
                        adjustValue(null, true, notifyAboutModification);
                        updateLastModification();
                    }
                    return false;
                case DEFAULT:
                    if (isApiEditable()) {
                        // A non-Boolean value raises InvalidValueException; true resets to the
                        // default without a dialog, false marks the current value as set.
                        final boolean setDefault = castTo(Boolean.class, value);
                        if (setDefault) {
                            setToDefault(false);
                        } else {
                            beSet();
                        }
                        return true;
                    }
                    return false;
                case EDITABLE:
                    // Only the property flag changes; effective editability is applied again at
                    // once.
                    _propertyEditable = castTo(Boolean.class, value);
                    _setEditable(isEditable());
                    return true;
                case VALID:
                    setValidation(castTo(Validation.class, value));
                    return true;
                default:
            }
        }

        final FormProperty formProperty = FormProperty.from(name);
        if (formProperty != null) {
            switch (formProperty) {
                case FOCUS:
                    return false; // only read access
                case VISIBLE:
                    setVisible(castTo(Boolean.class, value));
                    return true;
                case LABEL:
                    return false; // only read access
                default:
            }
        }

        final PropertyProcessing propertyProcessing = _gadget.getAspect(PropertyProcessing.TYPE);

        if (shouldAccessGadget()) {
            if (propertyProcessing != null) {
                // Successful gadget property writes are reported to the steward as
                // CustomPropertyChange.
                final boolean propertSet = propertyProcessing.setProperty(name, value);
                if (propertSet) {
                    _context.getSteward().onPropertyChange(_formIdentifier, new CustomPropertyChange(name, value));
                }
                return propertSet;
            }
            throw new PropertyProcessing.NoSuchPropertyException();
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Validation> getValidations() {
        // Read-only view over the live set, so later VALID writes show through.
        return Collections.unmodifiableSet(_validation);
    }

    /**
     * @return a valid validation when the overall validation state is OK; otherwise an invalid one.
     */
    private Validation getValidation() {
        if (ValueState.OK == getValidationState()) {
            return VALIDATION_VALID;
        }
        return VALIDATION_INVALID;
    }

    /**
     * The most severe state among invalid validations; valid entries are ignored and severity
     * follows the ValueState declaration order. Example: invalid EVENT (INFO) plus invalid RELEASE
     * (WARN) gives WARN.
     */
    private ValueState getValidationState() {
        ValueState state = ValueState.OK;
        for (Validation validation : _validation) {
            if (!validation.isValid()) {
                final Rule.Scope scope = validation.getScope();
                final ValueState validationState = scopeToState(scope);
                if (validationState.compareTo(state) > 0) {
                    state = validationState;
                }
            }
        }
        return state;
    }

    /**
     * EVENT maps to INFO, RELEASE to WARN, SAVE to ERROR; any other scope counts as OK.
     */
    private ValueState scopeToState(final Rule.Scope scope) {
        switch (scope) {
            case EVENT:
                return ValueState.INFO;
            case RELEASE:
                return ValueState.WARN;
            case SAVE:
                return ValueState.ERROR;
            default:
                return ValueState.OK;
        }
    }

    /**
     * The remove-then-add replaces an equal validation with the new instance, and the state is
     * compared before and after.
     */
    private void setValidation(Validation validation) {
        final ValueState oldState = getValidationState();
        final boolean removed = _validation.remove(validation);
        final boolean added = _validation.add(validation);
        final ValueState newState = getValidationState();
        final boolean stateChanged = oldState != newState;

        if (!removed && !added && !stateChanged) {
            return; // no change, so we do nothing
        }

        // Messages come only from invalid validations at least as severe as the new state, in the
        // steward's display language, keyed by text. Example: invalid EVENT "a" and invalid SAVE
        // "b" give state ERROR and only "b" as a message.
        final Map<String, ValueState> messages;
        if (ValueState.OK == newState) {
            messages = Collections.emptyMap();
        } else {
            messages = new LinkedHashMap<String, ValueState>(_validation.size());
            for (Validation v : _validation) {
                if (!v.isValid()) {
                    final ValueState scopedState = scopeToState(v.getScope());
                    if (scopedState.compareTo(newState) >= 0) {
                        final String message = v.getMessage(_context.getSteward().getDisplayLanguage().getAbbreviation());
                        if (message != null) {
                            messages.put(message, scopedState);
                        }
                    }
                }
            }
        }

        // The steward and the marks change only when the overall state changed; the message list
        // is pushed to the wrapper in every case.
        if (stateChanged) {
            // notify our steward about a change in validation:
            _context.getSteward().onPropertyChange(_formIdentifier, new ValuePropertyChange(ValueProperty.VALID, newState));

            final Markable markable = getMarkable();
            markable.setMark(Mark.INVALID_VALUE, newState == ValueState.ERROR);
            markable.setMark(Mark.INVALID_VALUE_WARNING, newState == ValueState.WARN);
        }

        if (_swingGadgetWrapper != null) {
            _swingGadgetWrapper.setMessages(messages);
        }
    }

    /**
     * Null never matches, so it also raises InvalidValueException, which keeps the Boolean
     * unboxing in callers from failing.
     */
    private <C> C castTo(Class<C> type, Object value) throws PropertyProcessing.InvalidValueException {
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        throw new PropertyProcessing.InvalidValueException();
    }

    /**
     * The pattern is remembered only when the gadget supports highlighting, and synchronizeState
     * applies it again later.
     */
    @Override
    public boolean highlightSequences(String regExp) {
        if (shouldAccessGadget()) {
            final SequencesHighlightable delegate = _gadget.getAspect(SequencesHighlightable.TYPE);
            if (delegate != null) {
                _highlightSequence = regExp;
                return delegate.highlightSequences(regExp);
            }
        }
        return false;
    }

    /**
     * Pair of a value and its explicit-set flag; isSet false means the field shows its default.
     */
    private static class Value<V> {

        volatile V value;
        volatile boolean isSet;

        void set(V value, boolean isSet) {
            this.value = value;
            this.isSet = isSet;
        }
    }

    /**
     * Exposes a field's InappropriateValueException as a validation result: the error code is the
     * descriptor and there is no context map.
     */
    public static class InappropriateValueWrapper implements ValidationResult {

        private final InappropriateValueException _exception;

        InappropriateValueWrapper(InappropriateValueException exception) {
            _exception = exception;
        }

        public InappropriateValueException getException() {
            return _exception;
        }

        @Override
        public GomFormElement getForm() {
            return _exception.getForm();
        }

        @Override
        public String getDescriptor() {
            return _exception.getErrorCode();
        }

        @Override
        public Language getLanguage() {
            return _exception.getLanguage();
        }

        @Override
        public Object getValue() {
            return _exception.getValue();
        }

        @Override
        public Map<String, Object> getContext() {
            return null;
        }
    }

    /**
     * A linked mediator plus the relation type, which decides whether values and settings are
     * synchronized.
     */
    private class Sibling {

        private final ValueHoldingSwingGadgetMediator<G, T> _mediator;
        private final SiblingType _type;

        Sibling(final ValueHoldingSwingGadgetMediator<G, T> mediator, final SiblingType type) {
            _mediator = mediator;
            _type = type;
        }

        public ValueHoldingSwingGadgetMediator<G, T> getMediator() {
            return _mediator;
        }

        public SiblingType getType() {
            return _type;
        }
    }

    /**
     * Requires the SubFormContaining aspect. A new identifier gets a new handle that is set up; an
     * existing handle is reattached to a sub-form without handle and pushes its modified and
     * validation state to it; a different sub-form instance rebuilds the handle. Then the handle
     * is enabled, its view ensured and shown.
     */
    private void showSubForm(final String title,
                             final boolean initModified,
                             final Collection<Language> languages,
                             final Language preselectedLanguage,
                             final Serializable subFormIdentifier) {
        final SubFormContaining containing = getAspect(SubFormContaining.TYPE);
        if (containing != null) {
            try {
                SubForm subForm = containing.getSubForm(subFormIdentifier);

                if (subForm == null) {
                    // A null sub-form is turned into an exception naming title and identifier.
                    throw new NullPointerException("SubFormContaining aspect implementation should not return null for a subFormIdentifier's SubForm. " +
                            "(title= '" + title + "', subFormIdentifier='" + subFormIdentifier + "')");
                }

                FormHandleImpl formHandle = _formHandles.get(subFormIdentifier);
                if (formHandle == null) {
                    formHandle = new FormHandleImpl(subFormIdentifier);
                    _formHandles.put(subFormIdentifier, formHandle);
                    formHandle.setUp(title, initModified, languages, preselectedLanguage, subForm);
                } else if (subForm.getFormHandle() == null) {
                    subForm.setHandle(formHandle);
                    subForm.onModification(formHandle.isModified());
                    subForm.onValidation(formHandle.getValidationState(_context.getPersistencyLanguage()));
                }

                if (subForm != formHandle._subForm) {
                    formHandle.ensureSubForm(subForm);
                    formHandle.setUp(title, initModified, languages, preselectedLanguage, subForm);
                }

                formHandle.setEnabled(isEditable());
                formHandle.ensureView(title);
                formHandle.setVisible();
            } catch (NoSuchSubFormException e) {
                // An unknown identifier is only logged; nothing is shown.
                Logging.logDebug(e.getMessage(), e, LOGGER);
            }
        }
    }

    /**
     * Built on demand with the gadget component's window as owner; it always accepts unless the
     * gadget's SubFormContaining requires validation. The caller-specific arguments stay null
     * until a handle reconfigures it.
     */
    private Viewport getReusableViewPort(final boolean createIfNecessary) {
        if (_reusableInternalFormFrameViewport == null && createIfNecessary) {
            final SubFormContaining subFormContaining = _gadget.getAspect(SubFormContaining.TYPE);
            final boolean alwaysAccept = subFormContaining == null || !subFormContaining.requireValidation();

            _reusableInternalFormFrameViewport = new FormFrame(
                    getOwnerWindow(_gadget.getComponent()),
                    null, // caller argument
                    null, // caller argument
                    null, // caller argument
                    _localizationAgent.getMessage("global_OK"),
                    false,
                    isEditable(), // TODO: reusable if editable but not if viewable...
                    alwaysAccept,
                    _localizationAgent);
        }
        return _reusableInternalFormFrameViewport;
    }

    /**
     * In comparison mode, for a language-independent field without monoglot and a non-autonomous
     * child form, the child form is contrasted with the comparison sibling's instead of opened;
     * otherwise the child form view agent opens it. With no comparison sibling nothing happens.
     */
    private void showChildForm(final Serializable identifier) {
        final ChildFormContaining childFormContaining = getAspect(ChildFormContaining.TYPE);
        if (childFormContaining != null) {
            try {
                final ChildForm childForm = childFormContaining.getChildForm(identifier);

                final ComparisonInformationProvider comparisonInformation = _context.getComparisonInformation();
                final boolean isLanguageIndependent = !getForm().usesLanguages() && _context.getMonoglot() == null;
                if (comparisonInformation != null && isLanguageIndependent && !childForm.isAutonomous()) {
                    ValueHoldingSwingGadgetMediator<G, T> sibling = findComparisonSibling(_siblings, comparisonInformation);
                    ChildForm siblingChildForm = null;
                    if (sibling != null) {
                        try {
                            ChildFormContaining childContaining = sibling.getAspect(ChildFormContaining.TYPE);
                            if (childContaining != null) {
                                siblingChildForm = childContaining.getChildForm(identifier);
                            }
                        } catch (NoSuchChildFormException e) {
                            // A sibling without this child form is accepted in comparison mode;
                            // the contrast then gets null for that side.
                            Logging.logDebug("Child form not existent, that's okay in comparison mode! " + e.getMessage(), e, LOGGER);
                        }

                        // When this side is not ORIGINAL, the contrast runs on the sibling with
                        // the sibling's child form first; otherwise on this mediator with its own
                        // first.
                        if (comparisonInformation.getAspect() != Aspect.ORIGINAL) {
                            sibling.contrastChildForms(siblingChildForm, childForm);
                        } else {
                            contrastChildForms(childForm, siblingChildForm);
                        }
                    }
                } else {
                    final ChildFormViewAgent childFormViewAgent = _specialistsBroker.requireSpecialist(ChildFormViewAgent.TYPE);
                    childFormViewAgent.openChildFormView(getChildFormContext(), childForm);
                }
            } catch (NoSuchChildFormException e) {
                Logging.logDebug(e.getMessage(), e, LOGGER);
            }
        }
    }

    private void closeChildForms() {
        final ChildFormViewAgent childFormViewAgent = _specialistsBroker.requireSpecialist(ChildFormViewAgent.TYPE);
        childFormViewAgent.closeChildFormView(getChildFormContext());
    }

    /**
     * Discards the child form view except in the comparison case for language-independent,
     * non-autonomous child forms, where no view is opened for it; an unknown identifier propagates
     * as NoSuchChildFormException.
     */
    private void discardChildForm(final Serializable identifier) {
        final ChildFormContaining childFormContaining = getAspect(ChildFormContaining.TYPE);
        if (childFormContaining != null) {
            final ChildForm childForm = childFormContaining.getChildForm(identifier);

            final ComparisonInformationProvider comparisonInformation = _context.getComparisonInformation();
            final boolean isLanguageIndependent = !getForm().usesLanguages();
            if (comparisonInformation == null || !isLanguageIndependent || childForm.isAutonomous()) {
                final ChildFormViewAgent childFormViewAgent = _specialistsBroker.requireSpecialist(ChildFormViewAgent.TYPE);
                childFormViewAgent.discardChildFormView(getChildFormContext(), childForm);
            }
        }
    }

    private void validateChildForms() {
        final ChildFormContaining childFormContaining = getAspect(ChildFormContaining.TYPE);
        if (childFormContaining != null) {
            final ChildFormViewAgent childFormViewAgent = _specialistsBroker.requireSpecialist(ChildFormViewAgent.TYPE);
            childFormViewAgent.validateChildFormViews(getChildFormContext());
        }
    }

    /**
     * Needs both the contrast operation and comparison information, else it throws.
     */
    private void contrastChildForms(ChildForm childForm, ChildForm siblingChildForm) {
        final OperationAgent opAgent = _specialistsBroker.requireSpecialist(OperationAgent.TYPE);
        final ContrastChildFormsOperation operation = opAgent.getOperation(ContrastChildFormsOperation.TYPE);
        if (operation == null) {
            throw new UnsupportedOperationException();
        }

        final ComparisonInformationProvider comparisonInformation = _context.getComparisonInformation();
        if (comparisonInformation == null) {
            throw new IllegalStateException();
        }

        operation.setComparisonInformation(comparisonInformation);
        operation.setChildFormContext(getChildFormContext());
        operation.perform(childForm, siblingChildForm);
    }

    /**
     * Only when a child form context was ever created; requestSpecialist is used so a missing
     * agent is tolerated.
     */
    private void storeChildFormChanges() {
        final ChildFormContextImpl childFormContext = _childFormContext;
        if (childFormContext != null) {
            final ChildFormViewAgent childFormViewAgent = _specialistsBroker.requestSpecialist(ChildFormViewAgent.TYPE);
            if (childFormViewAgent != null) {
                childFormViewAgent.storeChanges(childFormContext);
            }
        }
    }

    private ChildFormContext getChildFormContext() {
        if (_childFormContext == null) {
            _childFormContext = new ChildFormContextImpl();
        }
        return _childFormContext;
    }

    /**
     * The required language is the own one in COMPARE mode and the host's selected language for
     * the opposite aspect in TRANSLATE mode; in any other mode it stays null and nothing matches.
     * Returns the first COMPARISON sibling with that language.
     */
    private ValueHoldingSwingGadgetMediator<G, T> findComparisonSibling(final ConcurrentLinkedQueue<ValueHoldingSwingGadgetMediator<G, T>.Sibling> siblings,
                                                                        final ComparisonInformationProvider comparisonInformation) {
        if (siblings != null) {
            final ComparisonMode mode = comparisonInformation.getHost().getMode();

            Language requiredLanguage = null;
            if (mode == ComparisonMode.COMPARE) {
                requiredLanguage = getLanguage();
            } else if (mode == ComparisonMode.TRANSLATE) {
                final Aspect aspect = comparisonInformation.getAspect();
                requiredLanguage = comparisonInformation.getHost().getSelectedLanguage(aspect.opposite());
            }

            for (ValueHoldingSwingGadgetMediator<G, T>.Sibling sibling : siblings) {
                final ValueHoldingSwingGadgetMediator<G, T> mediator = sibling.getMediator();
                if (sibling.getType() == SiblingType.COMPARISON && mediator.getLanguage().equals(requiredLanguage)) {
                    return mediator;
                }
            }
        }
        return null;
    }

    /**
     * Intercepts OperationAgent and ContextAgent requests, creating each wrapper once around the
     * delegate's agent, which may be null; every other type is forwarded.
     */
    private class DelegatingSpecialistsBroker extends AbstractSpecialistsBroker {

        private final SpecialistsBroker _delegate;

        private OperationAgent _operationAgent;
        private ContextAgentImpl _contextAgent;

        DelegatingSpecialistsBroker(final SpecialistsBroker delegate) {
            _delegate = delegate;
        }

        @Override
        public <S> S requestSpecialist(SpecialistType<S> type) {
            if (OperationAgent.TYPE.equals(type)) {
                if (_operationAgent == null) {
                    _operationAgent = new OperationAgentImpl(_delegate.requestSpecialist(OperationAgent.TYPE));
                }
                return type.cast(_operationAgent);
            } else if (ContextAgent.TYPE.equals(type)) {
                if (_contextAgent == null) {
                    _contextAgent = new ContextAgentImpl(_delegate.requestSpecialist(ContextAgent.TYPE));
                }
                return type.cast(_contextAgent);
            }
            return _delegate.requestSpecialist(type);
        }
    }

    private class ContextAgentImpl implements ContextAgent {

        private final ContextAgent _delegate;
        private final EnumSet<BaseContext.Env> _envs;

        ContextAgentImpl(final ContextAgent delegate) {
            _delegate = delegate;

            // The environment is copied from the delegate, or starts empty without one, and always
            // gains FORM.
            _envs = delegate == null ? EnumSet.<BaseContext.Env>noneOf(BaseContext.Env.class) : delegate.getEnvironment().clone();
            _envs.add(BaseContext.Env.FORM);
        }

        /**
         * The delegate's language when present, else the gadget context's display language.
         */
        @Override
        public Language getLanguage() {
            if (_delegate != null) {
                return _delegate.getLanguage();
            }

            return _gadgetContext.getDisplayLanguage();
        }

        @Override
        public EnumSet<BaseContext.Env> getEnvironment() {
            return _envs;
        }
    }

    private class OperationAgentImpl implements OperationAgent {

        private final OperationAgent _delegate;

        OperationAgentImpl(final OperationAgent delegate) {
            _delegate = delegate;
        }

        /**
         * Operations tied to this form are built anew on each call; store element selection comes
         * from the delegate but is set to this context's release mode; other types go to the
         * delegate, or null without one.
         */
        @Override
        public <P> P getOperation(OperationType<P> type) {
            if (type == OpenElementDataFormOperation.TYPE) {
                return type.cast(new OpenElementDataFormOperationImpl(_specialistsBroker));
            }
            if (type == OpenElementMetaFormOperation.TYPE) {
                return type.cast(new OpenElementMetaFormOperationImpl(_specialistsBroker));
            }
            if (type == SelectStoreElementOperation.TYPE && _delegate != null) {
                final SelectStoreElementOperation operation = _delegate.getOperation(SelectStoreElementOperation.TYPE);
                if (operation != null) {
                    operation.setSelectFromRelease(_context.isInReleaseMode());
                    return type.cast(operation);
                }
            }
            if (type == SelectContentOperation.TYPE) {
                return type.cast(new SelectContentOperationImpl(_specialistsBroker, _context.isInReleaseMode()));
            }
            if (type == RequestOperation.TYPE) {
                return type.cast(new RequestOperationImpl(_specialistsBroker));
            }
            if (type == UploadMediaOperation.TYPE) {
                return type.cast(new UploadMediaOperationImpl(_specialistsBroker, _context.isInReleaseMode(), getLanguage()));
            }
            if (type == ShowSubFormOperation.TYPE) {
                return type.cast(new ShowSubFormOperationImpl());
            }
            if (type == ShowChildFormOperation.TYPE) {
                return type.cast(new ShowChildFormOperationImpl());
            }
            if (type == CloseChildFormsOperation.TYPE) {
                return type.cast(new CloseChildFormsOperationImpl());
            }
            if (type == DiscardChildFormOperation.TYPE) {
                return type.cast(new DiscardChildFormOperationImpl());
            }
            if (type == ValidateChildFormsOperation.TYPE) {
                return type.cast(new ValidateChildFormOperationImpl());
            }
            if (type == ShowFormDialogOperation.TYPE) {
                return type.cast(new ShowFormDialogOperationImpl(_specialistsBroker));
            }
            return _delegate == null ? null : _delegate.getOperation(type);
        }
    }

    /**
     * Routes child form operations requested by gadgets to this mediator's private handlers.
     */
    private class ShowChildFormOperationImpl implements ShowChildFormOperation {

        @Override
        public void perform(final Serializable identifier) {
            showChildForm(identifier);
        }
    }

    private class CloseChildFormsOperationImpl implements CloseChildFormsOperation {

        @Override
        public void perform() {
            closeChildForms();
        }
    }

    private class DiscardChildFormOperationImpl implements DiscardChildFormOperation {

        @Override
        public void perform(Serializable identifier) {
            discardChildForm(identifier);
        }
    }

    private class ValidateChildFormOperationImpl implements ValidateChildFormsOperation {

        @Override
        public void perform() {
            validateChildForms();
        }
    }

    /**
     * Bridges child form views to this mediator: touchGadget acts like a gadget modification, and
     * open shows a child form through showChildForm.
     */
    private class ChildFormContextImpl implements ChildFormContext {

        private ChildFormsView _childFormsView;

        @Override
        public Object getHost() {
            return _context.getElement();
        }

        @Override
        public SwingGadget getGadget() {
            return ValueHoldingSwingGadgetMediator.this;
        }

        @Override
        public GadgetIdentifier getGadgetIdentifier() {
            return _formIdentifier;
        }

        @Override
        public void touchGadget() {
            onModification(_formIdentifier);
        }

        @Override
        public ChildFormsView getChildFormsView() {
            // Built once through the ChildFormsViewAware aspect; a missing aspect raises a
            // NullPointerException with a message.
            if (_childFormsView == null) {
                final ChildFormsViewAware viewAware = java.util.Objects.requireNonNull(getAspect(ChildFormsViewAware.TYPE),
                        ChildFormsViewAware.class.getSimpleName() + " must not be null!");
                _childFormsView = viewAware.create(this);
            }
            return _childFormsView;
        }

        @Override
        public Language getLanguage() {
            return _context.getPersistencyLanguage();
        }

        @Override
        public Store.Type getStoreType() {
            return _context.getStoreType();
        }

        @Override
        public void open(Serializable identifier) {
            showChildForm(identifier);
        }

        @Override
        public boolean isLanguageDependent() {
            return getForm().usesLanguages();
        }

        @Override
        public boolean isRelease() {
            return _context.isInReleaseMode();
        }

        @Override
        public boolean isEditable() {
            return ValueHoldingSwingGadgetMediator.this.isEditable();
        }

        @Override
        public boolean isDefault() {
            return _context.isInDefaultMode();
        }

        @Override
        public boolean isInDialog() {
            return _context.isInDialog();
        }

        @Override
        public Monoglot getMonoglot() {
            // Combines the context's monoglot with this form and the persistency language through
            // MonoglotImpl.from.
            Monoglot monoglot = _context.getMonoglot();
            monoglot = MonoglotImpl.from(monoglot, getForm(), _context.getPersistencyLanguage());
            return monoglot;
        }
    }

    /**
     * The setters store parameters for perform. On a non-ORIGINAL comparison side of a
     * language-independent form, a sub-form that the comparison sibling can identify is shown by
     * that sibling; otherwise this mediator shows it.
     */
    private class ShowSubFormOperationImpl implements ShowSubFormOperation {

        private String _title;
        private boolean _initModified;
        private Collection<Language> _languages;
        private Language _preselectedLanguage;

        @Override
        public void setModified(boolean value) {
            _initModified = value;
        }

        @Override
        public void setTitle(String title) {
            _title = title;
        }

        @Override
        public void setLanguages(Collection<Language> languages) {
            _languages = languages;
        }

        @Override
        public void setPreselectedLanguage(Language preselectedLanguage) {
            _preselectedLanguage = preselectedLanguage;
        }

        @Override
        public void perform(final Serializable subFormIdentifier) {
            final ComparisonInformationProvider comparisonInformation = _context.getComparisonInformation();
            final boolean isLanguageIndependent = !getForm().usesLanguages();
            if (comparisonInformation != null
                    && comparisonInformation.getAspect() != Aspect.ORIGINAL && isLanguageIndependent) {

                ValueHoldingSwingGadgetMediator<G, T> sibling = findComparisonSibling(_siblings, comparisonInformation);

                if (sibling != null) {
                    final SubFormContaining subContaining = sibling.getAspect(SubFormContaining.TYPE);

                    if (subContaining != null && subContaining.supportsIdentification()) {
                        try {
                            final SubForm subForm = subContaining.getSubForm(subFormIdentifier);
                            if (subForm != null) {
                                sibling.showSubForm(_title, _initModified, _languages, _preselectedLanguage, subFormIdentifier);
                                return;
                            }
                        } catch (NoSuchSubFormException ignore) { // NOSONAR
                            // ignore
                        }
                    }
                }
            }

            showSubForm(_title, _initModified, _languages, null, subFormIdentifier);
        }
    }

    /**
     * State of one open sub-form: its view and viewport, a snapshot of the form data for undo and
     * cancel, and for autonomous forms the edit, save and undo buttons. It listens to the view's
     * modifications and validations and to lock changes.
     */
    private class FormHandleImpl implements FormHandle,
            MultiSourceModificationListener,
            MultiSourceValidationListener,
            SubFormLockListener {

        /**
         * Changes through onIdentifierModification; the handle map and sibling registrations are
         * re-keyed to follow it.
         */
        private Serializable _subFormIdentifier;
        /**
         * True while setUp loads the snapshot; modification and validation callbacks are ignored
         * during that time.
         */
        private final AtomicBoolean _isInitializingForm;
        private SubForm _subForm;
        private SubFormView _view;
        private Viewport _viewport;
        private StoreHoverButton _btnEdit;
        private StoreHoverButton _btnSave;
        private StoreHoverButton _btnUndo;
        /**
         * Form data snapshot that undo and cancel load back into the view.
         */
        private FormData _originalData;
        private boolean _isRelease;
        /**
         * Set once by beModified and cleared by a successful save; it makes isModified true
         * regardless of the view.
         */
        private boolean _forcedModified;
        private JComponent _viewComponent;
        private List<Language> _languages;
        private Language _persistencyLanguage;
        private String _title;

        FormHandleImpl(Serializable subFormIdentifier) {
            _subFormIdentifier = subFormIdentifier;
            _isInitializingForm = new AtomicBoolean();
        }

        /**
         * For autonomous forms the steward's showing check runs first, and its
         * IllegalStateException is ignored so the form still opens. A handle without view
         * component is set up with its remembered parameters before the view is placed into its
         * viewport.
         */
        void ensureView(final String title) {
            _title = title;

            if (_subForm instanceof AutonomousForm) {
                final IDProvider element = ((AutonomousForm) _subForm).getElement();
                if (element != null) {
                    try {
                        _context.getSteward().onBeforeShowing(element, _subForm.getFormData().getForm().getUid());
                    } catch (IllegalStateException e) {
                        // no lock, allow open
                    }
                }
            }

            if (_viewComponent == null) {
                ensureSubForm(_subForm);
                setUp(title, _forcedModified, _languages, _persistencyLanguage, _subForm);
            }

            if (_viewComponent != null) {
                de.galbevo.common.gui.GuiUtil.setGuiTestName(_viewComponent, GUI_TEST_IDENTIFIER_SUBFORMVIEW + _subFormIdentifier);

                final Viewport viewport = getViewport(true);

                if (_reusableInternalFormFrameViewport != null) {
                    // The shared frame is pointed at this handle and title before the view goes
                    // into it.
                    _reusableInternalFormFrameViewport.reconfigure(_subFormIdentifier, this, title);
                }

                assert viewport != null;
                viewport.setView(title, _subFormIdentifier, _viewComponent);
            }
        }

        /**
         * Replaces any previous view, builds a comparison view or a tabbed form view, places it in
         * a viewport, loads the snapshot under the initializing flag and links the new view with
         * sibling views. An IllegalStateException while building the regular view shows an error
         * panel instead.
         */
        void setUp(String title,
                   final boolean initModified,
                   final Collection<Language> languagesToUse,
                   final Language preselectedLanguage,
                   final SubForm subForm) {
            _title = title;

            // The old view is torn down and unlinked from sibling views and from sibling
            // mediators' registrations before a new one is built.
            final SubFormView oldView = _view;
            if (oldView != null) {
                oldView.tearDown();

                synchronized (_subFormSiblings) {
                    final Collection<SubFormView> subFormSiblings = getSubFormSiblings().get(_subFormIdentifier);
                    for (SubFormView subFormSibling : subFormSiblings) {
                        oldView.removeSibling(subFormSibling);
                    }
                }
                final ConcurrentLinkedQueue<Sibling> siblings = getSiblings();
                for (Sibling sibling : siblings) {
                    sibling.getMediator().unregisterSubForm(_subFormIdentifier, oldView);
                }
            }

            Runnable afterSetup = null;

            final ComparisonInformationProvider comparisonInformation = _context.getComparisonInformation();
            final SubFormContaining subFormContaining = getAspect(SubFormContaining.TYPE);
            final boolean supportsComparison = subFormContaining != null && subFormContaining.supportsIdentification();

            JComponent viewComponent;
            // Comparison view when comparison information exists, the form is language independent
            // or the host compares, and the sub-form containing supports identification.
            if (comparisonInformation != null
                    && (!getForm().usesLanguages() || comparisonInformation.getHost().getMode() == ComparisonMode.COMPARE)
                    && supportsComparison) {
                ValueHoldingSwingGadgetMediator<G, T> sibling = findComparisonSibling(_siblings, comparisonInformation);
                SubForm siblingSubForm = null;
                if (sibling != null) {
                    try {
                        // Legacy gadgets locate the sibling's sub-form by identifier plus
                        // sub-element identifier; others by identifier alone. A missing sibling
                        // sub-form is logged and the view is built with null for that side.
                        final LegacySubFormContaining legacyContaining = getAspect(LegacySubFormContaining.TYPE);
                        if (legacyContaining != null) {
                            final Object subElementIdentifier = legacyContaining.getSubElementIdentifier(_subFormIdentifier);

                            final LegacySubFormContaining siblingLegacyContaining = sibling.getAspect(LegacySubFormContaining.TYPE);
                            if (siblingLegacyContaining != null) {
                                siblingSubForm = siblingLegacyContaining.getSubForm(_subFormIdentifier, subElementIdentifier);
                            }
                        } else {
                            final SubFormContaining containing = sibling.getAspect(SubFormContaining.TYPE);
                            if (containing != null) {
                                siblingSubForm = containing.getSubForm(_subFormIdentifier);
                            }
                        }
                    } catch (NoSuchSubFormException e) {
                        Logging.logDebug("Sub form not existent, that's okay in comparison mode! " + e.getMessage(), e, LOGGER);
                    }
                }

                final Aspect aspect = comparisonInformation.getAspect();
                // The ORIGINAL side works on the given sub-form, the other side on the sibling's,
                // which may be null.
                _subForm = aspect == Aspect.ORIGINAL ? subForm : siblingSubForm;

                _originalData = unwrapIfNecessary(_subForm != null ? _subForm.getFormData() : null);

                // Passed as true exactly when the form does not use languages.
                final boolean useLanguages = !getForm().usesLanguages();
                _view = new ComparisonSubFormView(comparisonInformation, subForm, siblingSubForm, this, title, useLanguages);
                _viewport = new ComparisonSubFormViewport(getOwnerWindow(getComponent()), title, this, _localizationAgent, comparisonInformation);
                viewComponent = _view.getComponent();
            } else {
                try {
                    final IDProvider element;
                    if (subForm instanceof AutonomousForm) {
                        element = ((AutonomousForm) subForm).getElement();
                        if (element != null) {
                            _context.getSteward().onBeforeShowing(element, subForm.getFormData().getForm().getUid());
                        }
                    } else {
                        element = _context.getElement();
                    }
                    _subForm = subForm;

                    final Store.Type storeType = _subForm.getStoreType();
                    final Collection<Rule> ruleset = _subForm.getRuleset();
                    final Language persistencyLanguage = (preselectedLanguage != null) ? preselectedLanguage : _context.getPersistencyLanguage();
                    final List<Language> languages = new ArrayList<Language>();

                    final LanguageAgent languageAgent = _specialistsBroker.requireSpecialist(LanguageAgent.TYPE);
                    final Language metaLanguage = languageAgent.getMetaLanguage();
                    // Meta language alone when it is the persistency language; else the requested
                    // languages; else all project languages in default mode; else the user's
                    // visible languages. Example: requested [EN, DE] with a non-meta persistency
                    // language gives [EN, DE]. An empty project or visible list throws and ends in
                    // the error panel below.
                    if (metaLanguage.equals(persistencyLanguage)) {
                        languages.add(metaLanguage);
                    } else if (languagesToUse != null && !languagesToUse.isEmpty()) {
                        languages.addAll(languagesToUse);
                    } else if (_context.isInDefaultMode()) {
                        final Map<String, Language> availableLanguages = languageAgent.getProjectLanguages(true);
                        if (availableLanguages.isEmpty()) {
                            throw new IllegalStateException("No languages defined in project!");
                        }
                        languages.addAll(availableLanguages.values());
                    } else {
                        final List<Language> visibleLanguages = languageAgent.getVisibleLanguages();
                        if (visibleLanguages.isEmpty()) {
                            throw new IllegalStateException("No visible languages defined for the current user in this project!");
                        }
                        languages.addAll(visibleLanguages);
                    }

                    _languages = languages;
                    _persistencyLanguage = persistencyLanguage;
                    // The snapshot is taken through DataUtil.duplicate with the chosen languages
                    // from the unwrapped form data.
                    _originalData = DataUtil.duplicate(unwrapIfNecessary(_subForm.getFormData()), _languages);

                    final Viewport viewport = _subForm.getViewport();
                    // Application-window use needs a sub-form viewport and a context that is not a
                    // dialog.
                    final boolean forUseInApplicationWindow = !_context.isInDialog() && viewport != null;
                    final TabbedFormView view = new TabbedFormView(_context.getSpecialistsBroker(),
                            _originalData.getForm(),
                            _formContainerType,
                            ruleset,
                            languages,
                            persistencyLanguage,
                            storeType,
                            element,
                            _context.isModifiable(),
                            false,
                            forUseInApplicationWindow);
                    view.setDisplayLanguage(_context.getSteward().getDisplayLanguage());
                    view.addShowingListener(new ShowingListener() {
                        @Override
                        public void onShowing(IDProvider elt,
                                              String uid) throws IllegalStateException {
                            _context.getSteward().onBeforeShowing(elt, uid);
                        }
                    });

                    // Listeners are attached only after the snapshot load further down, so the
                    // initial load is not reported as a modification.
                    afterSetup = new Runnable() {
                        @Override
                        public void run() {
                            view.addModificationListener(FormHandleImpl.this);
                            view.addValidationListener(FormHandleImpl.this);
                        }
                    };

                    _view = view;
                    _view.setEditable(_editable);
                    _viewport = viewport;

                    // Autonomous forms take their release flag from the form, get this handle as
                    // lock listener and a toolbar panel; toolbar parts are built later on the EDT.
                    if (_subForm instanceof AutonomousForm) {
                        final AutonomousForm autonomousForm = (AutonomousForm) _subForm;

                        _isRelease = autonomousForm.isRelease();

                        autonomousForm.addLockListener(this);

                        final Container toolbar = FsPanel.create(new FlowLayout(FlowLayout.RIGHT, 2, 0));

                        if (autonomousForm instanceof ToolbarAssembling) {
                            EventDispatchThreadHelper.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    final ToolbarAssembling toolbarAssembler = (ToolbarAssembling) autonomousForm;
                                    final ValueHoldingSwingGadgetWrapper.ToolbarHostImpl toolbarHost = new ValueHoldingSwingGadgetWrapper.ToolbarHostImpl(ToolbarHost.Position.TOP, storeType, _gadget, _specialistsBroker);

                                    toolbarAssembler.assemble(toolbarHost);

                                    ListMultimap<ToolbarHost.Position, ToolbarImpl> hostedToolbars = toolbarHost.getToolbars();
                                    List<ToolbarImpl> toolbars = hostedToolbars.get(ToolbarHost.Position.NONE);
                                    // The first toolbar at position NONE is reused with a spacer
                                    // appended; without one a new TOP toolbar is created.
                                    Toolbar tBar = toolbars.isEmpty() ? null : toolbars.get(0);
                                    if (tBar == null) {
                                        tBar = toolbarHost.create(ToolbarHost.Position.TOP, storeType);
                                    } else {
                                        tBar.getComponent().add(Box.createHorizontalStrut(5));
                                    }

                                    final JComponent comp = tBar.getComponent();
                                    comp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
                                    toolbar.add(comp);
                                }
                            });
                        }

                        // Edit, save and undo buttons exist only for forms using their own lock
                        // that allow editing and use editing tools; all three start disabled until
                        // lock or modification state enables them.
                        if (autonomousForm.useAutonomousLock() && autonomousForm.allowsEditing() && autonomousForm.useEditingTools()) {
                            EventDispatchThreadHelper.invokeLater(new Runnable() {
                                public void run() {
                                    _btnEdit = new StoreHoverButton(storeType, IconLibrary.CST_edit_off);
                                    _btnEdit.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client.editorcomponent.ObjectChooserEditorComponent.edit"));
                                    _btnEdit.addActionListener(new ActionListener() {
                                        public void actionPerformed(ActionEvent ae) {
                                            handleEdit();
                                        }
                                    });
                                    _btnEdit.setOpaque(false);
                                    _btnEdit.setEnabled(false);
                                    _btnEdit.setToggleMode(true);

                                    de.galbevo.common.gui.GuiUtil.setGuiTestName(_btnEdit, GUI_TEST_IDENT_EDIT);

                                    toolbar.add(_btnEdit);

                                    _btnSave = new StoreHoverButton(storeType, IconLibrary.CST_save_normal);
                                    _btnSave.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_SaveMsg"));
                                    _btnSave.addActionListener(new ActionListener() {
                                        public void actionPerformed(ActionEvent e) {
                                            try {
                                                handleSave();
                                            } catch (RulesDoNotTerminateException x) {
                                                // user already informed in this case
                                            } catch (PreconditionFailedException x) {
                                                showError(x.getMessage());
                                            }
                                        }
                                    });
                                    _btnSave.setEnabled(false);

                                    de.galbevo.common.gui.GuiUtil.setGuiTestName(_btnSave, GUI_TEST_IDENT_SAVE);

                                    toolbar.add(_btnSave);

                                    _btnUndo = new StoreHoverButton(storeType, IconLibrary.CONTENTSTORE_UNDO);
                                    _btnUndo.setToolTipText(_localizationAgent.getMessage("de.galbevo.firstspirit.client_UndoMsg"));
                                    _btnUndo.addActionListener(new ActionListener() {
                                        public void actionPerformed(ActionEvent e) {
                                            handleUndo();
                                        }
                                    });
                                    _btnUndo.setEnabled(false);

                                    de.galbevo.common.gui.GuiUtil.setGuiTestName(_btnUndo, GUI_TEST_IDENT_UNDO);

                                    toolbar.add(_btnUndo);
                                }
                            });
                        }

                        final JComponent panel = FsPanel.create(new BorderLayout(0, 0));
                        // The toolbar panel is placed north only if it holds components when this
                        // line runs.
                        if (toolbar.getComponentCount() > 0) {
                            panel.add(toolbar, BorderLayout.NORTH);
                        }
                        panel.add(_view.getComponent(), BorderLayout.CENTER);
                        viewComponent = panel;
                    } else {
                        _isRelease = _context.isInReleaseMode();
                        viewComponent = _view.getComponent();
                    }
                } catch (IllegalStateException e) {
                    // Shows localized error text with an error icon; without a sub-form viewport
                    // an error FormFrame titled with the error message is created for it.
                    final JTextArea message = new JTextArea(_localizationAgent.getMessage("fs-resource.gui.ui.gadgets.swing.Form_InfiniteLoop"));
                    message.setForeground(GUIResources.getColor("error-basic"));

                    final JComponent panel = FsPanel.create(new FlowLayout(FlowLayout.LEFT));
                    panel.setOpaque(true);
                    panel.add(new JLabel(IconLibrary.error));
                    panel.add(message);
                    viewComponent = panel;

                    final Viewport viewport = subForm.getViewport();
                    if (viewport == null) {
                        title = _localizationAgent.getMessage("global_Error");
                        final String ok = _localizationAgent.getMessage("global_OK");

                        _viewport = new FormFrame(getOwnerWindow(getComponent()),
                                _subFormIdentifier,
                                this,
                                title,
                                ok,
                                false,
                                false,
                                false,
                                _localizationAgent);
                    } else {
                        _viewport = viewport;
                    }
                }
            }
            // The handle is attached to the given sub-form, even when the comparison branch chose
            // the sibling's.
            subForm.setHandle(this);

            de.galbevo.common.gui.GuiUtil.setGuiTestName(viewComponent, GUI_TEST_IDENTIFIER_SUBFORMVIEW + _subFormIdentifier);

            _viewComponent = viewComponent;

            final Viewport viewport = getViewport(true);
            assert viewport != null;
            viewport.setView(title, _subFormIdentifier, _viewComponent);

            // The snapshot is loaded through handleUndo under the initializing flag, ignoring lock
            // failures; listeners follow, then the initial modified state, then links to sibling
            // views.
            if (_view != null) {
                _isInitializingForm.set(true);
                try {
                    handleUndo();
                } catch (IllegalStateException e) {
                    // ignore in this case (no lock, do not break all)
                } finally {
                    _isInitializingForm.set(false);
                }

                if (afterSetup != null) {
                    afterSetup.run();
                }

                if (initModified) {
                    _subForm.onModification(true);
                    viewport.onModification(true);
                }

                synchronized (_subFormSiblings) {
                    final Collection<SubFormView> subFormSiblings = getSubFormSiblings().get(_subFormIdentifier);
                    for (SubFormView subFormSibling : subFormSiblings) {
                        _view.addSibling(subFormSibling);
                    }
                }
                final ConcurrentLinkedQueue<Sibling> siblings = getSiblings();
                for (Sibling sibling : siblings) {
                    sibling.getMediator().registerSubForm(_subFormIdentifier, _view);
                }
            }
        }

        /**
         * Passes the form data through ApiDelegatesFactory.extract before it is used as a
         * snapshot.
         */
        private FormData unwrapIfNecessary(final FormData formData) {
            return ApiDelegatesFactory.extract(formData);
        }

        /**
         * Toggles the autonomous lock. A LockException while acquiring shows the holder, other
         * storage failures are logged, and the button selection always follows the actual lock
         * state.
         */
        private void handleEdit() {
            if (_subForm != null && isEditable()) {
                final AutonomousForm autonomousForm = (AutonomousForm) _subForm;
                final boolean wasLocked = autonomousForm.isLocked();
                try {
                    autonomousForm.setLock(!wasLocked);
                } catch (StorageException e) {
                    final Throwable cause = e.getCause();
                    if (cause instanceof LockException) {
                        if (!wasLocked) {
                            showLockedDialog((LockException) cause);
                        }
                    } else {
                        Logging.logWarning(e.getLocalizedMessage(), e, LOGGER);
                    }
                } finally {
                    _btnEdit.setSelected(autonomousForm.isLocked());
                }
            }
        }

        /**
         * An unlocked form is locked only for the save and unlocked again in finally. The
         * before-store hook may throw PreconditionFailedException to the button handler; lock
         * conflicts show the holder and other storage failures are logged and reported.
         */
        private void handleSave() {
            if (_subForm instanceof AutonomousForm) {
                try {
                    final AutonomousForm autonomousForm = (AutonomousForm) _subForm;
                    final boolean wasLocked = autonomousForm.isLocked();

                    if (!wasLocked) {
                        autonomousForm.setLock(true);
                    }

                    try {
                        if (_view != null) {
                            _view.onBeforeStore();
                        }

                        save();
                    } finally {
                        if (!wasLocked) {
                            autonomousForm.setLock(false);
                        }
                    }
                } catch (StorageException e) {
                    final Throwable cause = e.getCause();
                    if (cause instanceof LockException) {
                        showLockedDialog((LockException) cause);
                    } else {
                        Logging.logWarning(e.getLocalizedMessage(), e, LOGGER);
                        showError(_localizationAgent.getMessage("fs-resource.gui.store_FailedSavingData"));
                    }
                }
            }
        }

        /**
         * Shows the message through the RequestOperation as an error; without that operation
         * nothing is shown.
         */
        private void showError(final String message) {
            final OperationAgent operationAgent = _specialistsBroker.requireSpecialist(OperationAgent.TYPE);
            final RequestOperation infoOperation = operationAgent.getOperation(RequestOperation.TYPE);
            if (infoOperation != null) {
                infoOperation.setKind(RequestOperation.Kind.ERROR);
                infoOperation.perform(message);
            }
        }

        void showLockedDialog(final LockException exception) {
            final OperationAgent operationAgent = _specialistsBroker.requireSpecialist(OperationAgent.TYPE);
            final RequestOperation operation = operationAgent.getOperation(RequestOperation.TYPE);
            if (operation != null) {
                // The message combines a generic lock error with the login name of the user
                // holding the lock.
                final String user = exception.getUserLoginName();
                final String message = _localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockErrorMsg") + '\n'
                        + _localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockedMsg", user);
                operation.setKind(RequestOperation.Kind.ERROR);
                operation.perform(message);
            }
        }

        /**
         * Reloads the snapshot into the view and disables save and undo.
         */
        private void handleUndo() {
            if (_view != null) {
                _view.load(_originalData, _isRelease);
                setModificationButtons(false);
            }
        }

        @Override
        public void load(final FormData data, final boolean isRelease) {
            // The snapshot is replaced by the new data, taken through DataUtil.duplicate when
            // languages are known, and the view loads the data.
            if (_view != null) {
                if (_languages == null) {
                    _originalData = data;
                } else {
                    _originalData = DataUtil.duplicate(data, _languages);
                }
                _isRelease = isRelease;
                _view.load(data, isRelease);
            }
        }

        @Override
        public void onBeforeStore() throws PreconditionFailedException {
            if (_view != null) {
                _view.onBeforeStore();
            }
        }

        @Override
        public void store(final FormData data) {
            if (_view != null) {
                _view.store(data);
            }
        }

        @Override
        public Map<Language, ValueHoldingGadgetChangeSet> collectChanges() {
            if (_view != null) {
                return _view.collectChanges();
            }
            return Collections.emptyMap();
        }

        @Override
        public void applyChanges(final Map<Language, ValueHoldingGadgetChangeSet> changes) {
            if (_view != null) {
                _view.applyChanges(changes);
            }
        }

        /**
         * Re-keys the handle in the handle map, the sibling-view multimap and every sibling
         * mediator's registration, updates an FsList viewport for Long identifiers and a FormFrame
         * viewport, and stores the new identifier last.
         */
        @Override
        public void onIdentifierModification(final Serializable newSubFormIdentifier) {
            if (!NullSafe.equal(_subFormIdentifier, newSubFormIdentifier)) {
                _formHandles.remove(_subFormIdentifier);
                _formHandles.put(newSubFormIdentifier, this);

                synchronized (_subFormSiblings) {
                    final Multimap<Serializable, SubFormView> siblings = getSubFormSiblings();
                    final Collection<SubFormView> subFormSiblings = siblings.removeAll(_subFormIdentifier);
                    siblings.putAll(newSubFormIdentifier, subFormSiblings);
                }

                final ConcurrentLinkedQueue<Sibling> siblings = getSiblings();
                for (Sibling sibling : siblings) {
                    sibling.getMediator().unregisterSubForm(_subFormIdentifier, _view);
                    sibling.getMediator().registerSubForm(newSubFormIdentifier, _view);
                }

                if (_viewport instanceof FsListViewport
                        && _subFormIdentifier instanceof Long
                        && newSubFormIdentifier instanceof Long) {
                    ((FsListViewport) _viewport).onIdentifierModification((Long) _subFormIdentifier, (Long) newSubFormIdentifier);
                }

                if (_viewport instanceof FormFrame) {
                    ((FormFrame) _viewport).reconfigure(_subFormIdentifier, this, _title);
                }

                if (_viewComponent != null) {
                    de.galbevo.common.gui.GuiUtil.setGuiTestName(_viewComponent, GUI_TEST_IDENTIFIER_SUBFORMVIEW + _subFormIdentifier);
                }

                _subFormIdentifier = newSubFormIdentifier;
            }
        }

        @Override
        public void resetModified() {
            if (_view != null) {
                _view.resetModified();
            }
        }

        @Override
        public void setShowLanguageSelector(final boolean show) {
            if (_view != null) {
                _view.setShowTabs(show);
            }
        }

        /**
         * Confirming saves first; a rules loop or failed precondition returns early and keeps the
         * handle open. Cancelling tears the view down and reloads the snapshot. Then the sub-form
         * and viewport are torn down, links removed and the handle leaves the map.
         */
        @Override
        public void tearDown(final boolean isConfirmed) {
            if (isConfirmed) {
                try {
                    handleSave();
                } catch (RulesDoNotTerminateException e) {
                    // aborted: user already informed in this case
                    return;
                } catch (PreconditionFailedException e) {
                    showError(e.getMessage());
                    return;
                }
            } else {
                if (_view != null) {
                    _view.tearDown();

                    _view.load(_originalData, _isRelease);
                }
            }

            if (_subForm != null) {
                _subForm.onTearDown(isConfirmed);
            }

            final Viewport viewport = getViewport(false);
            if (viewport != null) {
                viewport.tearDown();
            }

            // Clearing the shared frame makes the next handle without viewport build a fresh one.
            if (_reusableInternalFormFrameViewport != null) {
                _reusableInternalFormFrameViewport = null;
            }

            if (_view != null) {
                synchronized (_subFormSiblings) {
                    final Collection<SubFormView> subFormSiblings = getSubFormSiblings().get(_subFormIdentifier);
                    for (SubFormView subFormSibling : subFormSiblings) {
                        _view.removeSibling(subFormSibling);
                    }
                }
                final ConcurrentLinkedQueue<Sibling> siblings = getSiblings();
                for (Sibling sibling : siblings) {
                    sibling.getMediator().unregisterSubForm(_subFormIdentifier, _view);
                }

                // After a cancel the reloaded snapshot may have a different validation state, so
                // it is reported again.
                if (!isConfirmed) { // data may have changed
                    updateValidationState(_view.getValidationState());
                }
            }

            _formHandles.remove(_subFormIdentifier);
        }

        /**
         * A FormFrame viewport is remembered as the shared frame before it is shown.
         */
        private void setVisible() {
            final Viewport viewport = getViewport(false);
            if (viewport != null) {
                if (viewport instanceof FormFrame) {
                    _reusableInternalFormFrameViewport = (FormFrame) viewport;
                }
                viewport.setVisible(true);
            }
        }

        /**
         * Autonomous forms that allow editing lock when enabled, if they lock on enabling, and
         * update the edit button; others only switch view editability. Autonomous forms that
         * disallow editing are left unchanged.
         */
        private void setEnabled(final boolean enable) {
            if (_subForm instanceof AutonomousForm) {
                final AutonomousForm autonomousForm = (AutonomousForm) _subForm;
                if (!autonomousForm.allowsEditing()) {
                    return;
                }
                if (autonomousForm.lockOnEnabling()) {
                    try {
                        autonomousForm.setLock(enable);
                    } catch (StorageException e) {
                        Logging.logWarning(e.getLocalizedMessage(), e, LOGGER);
                    }
                }
                if (_btnEdit != null) {
                    EventDispatchThreadHelper.invokeLater(new Runnable() {
                        public void run() {
                            _btnEdit.setEnabled(enable);
                        }
                    });
                }
            } else {
                setEditable(enable);
            }
        }

        @Override
        public void setEditable(final boolean editable) {
            if (_view != null) {
                _view.setEditable(editable);
            }
        }

        @Override
        public void beModified() {
            // Fires only once until a save clears the flag, with a source that reports itself
            // modified.
            if (!_forcedModified) {
                _forcedModified = true;
                onModification(new MultiSourceModificationAware() {
                    @Override
                    public boolean isModified() {
                        return true;
                    }

                    @Override
                    public boolean isModified(Object sourceId) {
                        return true;
                    }
                });
            }
        }

        @Override
        public void adjustStates(final ValueStateProvider provider) {
            // Only editable views adjust their validation states.
            if (_view != null && _view.isEditable()) {
                _view.adjustValidationStates(provider);
            }
        }

        @Override
        public ValueState getValidationState(final Language language) {
            if (_view == null) {
                return ValueState.OK;
            }
            return _view.getValidationState(language);
        }

        @Override
        public ValueState getValidationState() {
            if (_view == null) {
                return ValueState.OK;
            }
            return _view.getValidationState();
        }

        @Override
        public void revalidate() {
            if (_view != null) {
                _view.revalidate();
            }
        }

        /**
         * Saves only an editable view of an autonomous form, then disables save and undo and
         * clears the forced flag.
         */
        private void save() throws StorageException {
            if (_view != null && _view.isEditable() && _subForm instanceof AutonomousForm) {
                ((AutonomousForm) _subForm).save();
                setModificationButtons(false);
                _forcedModified = false;
            }
        }

        @Override
        public void onModification(final MultiSourceModificationAware source) {
            // Skipped during the snapshot load; otherwise, on the EDT, the sub-form, viewport and
            // buttons learn the state and the mediator treats it as a gadget modification, which
            // marks the field set.
            if (_isInitializingForm.get()) {
                return;
            }
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                public void run() {
                    final boolean modified = source.isModified();

                    if (_subForm != null) {
                        _subForm.onModification(modified);
                    }

                    final Viewport viewport = getViewport(true);
                    assert viewport != null;
                    viewport.onModification(modified);

                    updateModificationButtons();

                    ValueHoldingSwingGadgetMediator.this.onModification(_formIdentifier);
                }
            });
        }

        @Override
        public void onValidation(final MultiSourceValidationAware source) {
            // Skipped during the snapshot load.
            if (_isInitializingForm.get()) {
                return;
            }
            updateValidationState(source.getValidationState());
        }

        /**
         * Pushes the state to the sub-form and viewport, refreshes the buttons on the EDT and has
         * the mediator report its own validation state again.
         */
        private void updateValidationState(final ValueState state) {
            if (_subForm != null) {
                _subForm.onValidation(state);
            }

            final Viewport viewport = getViewport(false);
            if (viewport != null) {
                viewport.onValidation(state);
            }

            EventDispatchThreadHelper.invokeLater(new Runnable() {
                public void run() {
                    updateModificationButtons();
                }
            });

            notifyOnValidation(_formIdentifier);
        }

        /**
         * Buttons react only for autonomous forms, enabled while the view is editable and
         * modified.
         */
        private void updateModificationButtons() {
            if (_subForm instanceof AutonomousForm) {
                final boolean enable = (_view != null && _view.isEditable() && _view.isModified());
                setModificationButtons(enable);
            }
        }

        private void setModificationButtons(final boolean enable) {
            if (_btnSave != null) {
                // Save is also disabled while the view is at ERROR; undo only needs a
                // modification.
                _btnSave.setEnabled(enable && _view != null && _view.getValidationState() != ValueState.ERROR);
            }
            if (_btnUndo != null) {
                _btnUndo.setEnabled(enable);
            }
        }

        public Collection<? extends ValidationResult> validate() {
            return Collections.emptyList();
        }

        /**
         * True when forced or when the view reports modifications.
         */
        public boolean isModified() {
            return _forcedModified || (_view != null && _view.isModified());
        }

        public void onDisplayLanguageChange() {
            if (_view != null) {
                _view.setDisplayLanguage(_context.getSteward().getDisplayLanguage());
            }
        }

        @Override
        public void onLockChange(final SubFormLockAware source) {
            if (_btnEdit != null) {
                EventDispatchThreadHelper.invokeLater(new Runnable() {
                    public void run() {
                        _btnEdit.setSelected(source.isLocked());
                    }
                });
            }
        }

        @Override
        public <R extends SwingGadgetResponse> R handle(SwingGadgetRequest<R> request) {
            // Without a view the request is answered as not responsible.
            if (_view == null) { // just in case
                return request.notResponsible();
            }

            return _view.handle(request);
        }

        /**
         * The handle's own viewport, else the shared frame, created only when asked.
         */
        private Viewport getViewport(final boolean createIfNecessary) {
            if (_viewport == null) {
                return getReusableViewPort(createIfNecessary);
            }
            return _viewport;
        }

        private void ensureSubForm(final SubForm subForm) {
            _subForm = subForm;
        }

        public void onBeforeAbort() {
            if (_view != null) {
                _view.onBeforeAbort();
            }
        }
    }

    /**
     * Validation result tied to this form and persistency language; the value is read when asked,
     * not when the result is built.
     */
    private class SimpleValidationResult implements ValidationResult {

        private final String _descriptor;
        private Map<String, Object> _validationContext;

        SimpleValidationResult(String descriptor) {
            _descriptor = descriptor;
        }

        /**
         * Takes descriptor and context from the problem's message code and message context.
         */
        SimpleValidationResult(final IntegrityValidating.Problem problem) {
            this(problem.getMessageCode());
            _validationContext = problem.getMessageContext();
        }

        @Override
        public GomFormElement getForm() {
            return ValueHoldingSwingGadgetMediator.this.getForm();
        }

        @Override
        public Language getLanguage() {
            return _context.getPersistencyLanguage();
        }

        @Override
        public String getDescriptor() {
            return _descriptor;
        }

        @Override
        public Object getValue() {
            return ValueHoldingSwingGadgetMediator.this.getValue();
        }

        @Override
        public Map<String, Object> getContext() {
            return _validationContext;
        }
    }

    /**
     * Handed out as ValueHolder instead of the gadget's holder: reads are cloned, writes check API
     * editability, and conversion failures become InappropriateValueException.
     */
    private class ValueHolderMediator implements ValueHolder<T>, ControlSupporting {

        private EditorValueHelper.Cloner<T> _cloner;

        @Override
        public Class<?> getValueType() {
            return _context.getValueType();
        }

        @Override
        public T getValue() {
            // Non-null values are cloned with the lazily created cloner before they leave the
            // mediator.
            final T value = ValueHoldingSwingGadgetMediator.this.getValue();
            return value == null ? null : getCloner().clone(value);
        }

        @Override
        public void setValue(T value) {
            // Writes straight into the gadget and stamps the change only while it may be accessed;
            // the cache catches up on the next getValue.
            if (shouldAccessGadget() && _valueHolder != null) {
                _valueHolder.setValue(value);
                updateLastModification();
            }
        }

        @Override
        public void assimilateValue(final Object value) throws InappropriateValueException {
            // Rejected with UnmodifiableException unless the API editability allows changes.
            if (!isApiEditable()) {
                throw new UnmodifiableException("cannot modify value for '" + _formName + "'");
            }

            assimilateValue(value, true);
        }

        private void assimilateValue(final Object value, final boolean isSet) {
            try {
                ValueHoldingSwingGadgetMediator.this.assimilateValue(value, isSet);
            } catch (ClassCastException e) {
                final GomFormElement formElement = _context.getGom();
                throw new InappropriateValueException(formElement, getLanguage(), value,
                        new de.galbevo.firstspirit.access.editor.value.InvalidValueException(formElement, null));
            }
        }

        @Override
        public void setToDefault() {
            if (!isApiEditable()) {
                throw new UnmodifiableException("cannot modify value for '" + _formName + '\'');
            }
            // Only a set value is reset; passing isSet false makes the outer assimilateValue write
            // the default.
            if (isSet()) {
                assimilateValue(getDefault(), false);
            }
        }

        @Override
        public boolean isSet() {
            return ValueHoldingSwingGadgetMediator.this.isSet();
        }

        @Override
        public boolean isEmpty() {
            // Without gadget access only the cached value is checked for null.
            if (shouldAccessGadget() && _valueHolder != null) {
                return _valueHolder.isEmpty();
            } else {
                return _latestValue.value == null;
            }
        }

        /**
         * Created on first use with the form, persistency language and release mode.
         */
        EditorValueHelper.Cloner<T> getCloner() {
            if (_cloner == null) {
                _cloner = EditorValueHelper.getCloner(_specialistsBroker, getForm(), getLanguage(), _context.isInReleaseMode());
            }
            return _cloner;
        }
    }
}
