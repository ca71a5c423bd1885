/*
 * Wraps a form's gadget mediator in a Swing panel, records which gadgets hold unsaved changes,
 * keeps the latest validation state of each gadget, and, when validation is on, drives an
 * event-scoped rule engine. Gadget callbacks reach the view through the private steward class,
 * which sends modification, validation, focus and other property events into the handler methods;
 * these update the shared change set (always locked on itself) and the concurrent state map, then
 * notify the listener lists. Clients build a view with Builder.toView, take its panel from
 * getComponent, call load, and then either onBeforeStore, store and onAfterStore, or
 * onBeforeAbort. Each gadget request goes through handle to the mediator, and onBeforeStore waits
 * for the rule engine, showing a cancellable progress dialog if the queue does not drain.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.InterruptedError;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.common.base.control.Scheduler;
import de.galbevo.common.function.Generator;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.FsPanel;
import de.galbevo.common.lock.MonitorImpl;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.HashedMultiMap;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.validation.ValidationResult;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Monoglot;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.AbstractSpecialistsBroker;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.SwingGadgetControlSetRequest;
import de.galbevo.firstspirit.client.control.SwingGadgetControlValueRequest;
import de.galbevo.firstspirit.client.control.SwingGadgetControlValueResponse;
import de.galbevo.firstspirit.client.control.SwingGadgetControlValueTypeRequest;
import de.galbevo.firstspirit.client.control.SwingGadgetControlValueTypeResponse;
import de.galbevo.firstspirit.client.gui.comparison.ComparisonInformationProvider;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.IndeterminateProgressBarDialog;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.forms.PreconditionFailedException;
import de.galbevo.firstspirit.forms.RemoteFormData;
import de.galbevo.firstspirit.forms.RemoteFormField;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.FailureHandler;
import de.galbevo.firstspirit.forms.rules.FormProperty;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.RuleEngine;
import de.galbevo.firstspirit.forms.rules.RulesDoNotTerminateException;
import de.galbevo.firstspirit.forms.rules.Validation;
import de.galbevo.firstspirit.forms.rules.ValueProperty;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.store.access.FormAccessingFactBase;
import de.galbevo.firstspirit.store.access.GlobalPropertyFacts;
import de.galbevo.firstspirit.ui.gadgets.GadgetFocusListener;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.properties.FormPropertyChange;
import de.galbevo.firstspirit.ui.gadgets.properties.PropertyChange;
import de.galbevo.firstspirit.ui.gadgets.properties.ValuePropertyChange;
import de.galbevo.firstspirit.ui.gadgets.swing.SiblingType;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingFormViewMode;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediatorContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediatorFactory;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetRequestingFactBase;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetSteward;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetAbortRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetApplyChangeSetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetCollectChangeSetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetCollectChangeSetResponse;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetFailure;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetStoreEventRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetSynchronizeRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetValidationMessageRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetValidationMessageResponse;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetVisualizationRequest;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A Swing view of a form which tracks the modifications and validation states of its gadgets
 * and runs the form's rules.
 */
public class SwingFormView implements FormFieldModificationAware {

    /**
     * Holds the simple class name, "SwingFormView"; getComponent uses it as the prefix of the
     * panel's GUI test name, and CLIENT_PROPERTY_VIEW reuses it as the client-property key.
     */
    public static final String TEST_NAME_PREFIX = SwingFormView.class.getSimpleName();

    /** A client property under which the component holds a reference to its view. */
    public static final String CLIENT_PROPERTY_VIEW = SwingFormView.TEST_NAME_PREFIX;

    /**
     * Identifiers of the gadgets that currently hold unsaved changes; the view counts as modified
     * exactly when this set is non-empty. Every read and write in this class is done while
     * synchronized on this object.
     */
    private final GadgetChangeSetImpl _changeSet;
    /**
     * Owns the gadgets; component creation, loading, storing, validation and request handling are
     * all delegated to it.
     */
    private final SwingGadgetMediator<GomEditorProvider> _mediator;
    private final SpecialistsBroker _specialistsBroker;
    private final GomEditorProvider _form;
    /**
     * Fixed at construction and forced false for section references by the builder; it caps
     * _editable and gates store, collectChanges, invalidate and applyChanges.
     */
    private final boolean _modifiable;
    /**
     * Copy-on-write lists allow listeners to be added or removed while a notification loop is
     * iterating, and addIfAbsent keeps each listener in a list at most once.
     */
    private final CopyOnWriteArrayList<FormModificationListener> _formModificationListeners =
            new CopyOnWriteArrayList<FormModificationListener>();
    private final CopyOnWriteArrayList<GadgetModificationListener> _gadgetModificationListeners =
            new CopyOnWriteArrayList<GadgetModificationListener>();
    private final CopyOnWriteArrayList<FormValidationListener> _validationListeners =
            new CopyOnWriteArrayList<FormValidationListener>();
    private final CopyOnWriteArrayList<ShowingListener> _showingListeners = new CopyOnWriteArrayList<ShowingListener>();
    /**
     * At most one focus listener; it may be null, so handleGadgetFocus copies it into a local
     * before the null check.
     */
    private GadgetFocusListener _focusListener;

    /**
     * Language of the data being edited; gadget requests, rule facts and the ignoreValidation
     * checks all use it, unlike the display language.
     */
    private final Language _dataLanguage;

    private final FailureHandler _failureHandler;
    /**
     * Never null: a missing ruleset is replaced by an empty list, and both the event engine and
     * the save-scope engine in validateForm receive it.
     */
    private final Collection<Rule> _ruleset;
    /**
     * Null when the builder turned validation off or the data language ignores validation; every
     * use in this class checks for null first, so rule firing and waiting become no-ops.
     */
    final RuleEngine _ruleEngine;
    private final boolean _defaultMode;

    /**
     * Mutable, unlike the data language; a fallback or meta language is always swapped for the
     * master language before it is stored here.
     */
    private Language _displayLanguage;

    /**
     * Built once, on the first getComponent call, and then returned unchanged; waitForRules also
     * uses it to find the owner frame of its dialog.
     */
    private JPanel _component;
    /**
     * Null when the builder was told to omit the validation bar; getComponent and onValidation
     * both check for that.
     */
    private ValidationBar _validationBar;
    /**
     * Always _modifiable && the last value requested through setEditable; while it is false,
     * gadget modifications are not recorded in the change set.
     */
    boolean _editable;

    /**
     * Shared by the event engine's fact base and the fact base of the save-scope engine that
     * validateForm builds.
     */
    private final GlobalPropertyFacts _globalPropertyFacts;

    /**
     * Set while a queued form-modification notification pass is running, so a second pass that
     * starts before the first has finished is skipped rather than nested.
     */
    private final AtomicBoolean _isNotifying;
    /**
     * Latest ValueState reported for each gadget through the VALID property. Entries are added or
     * replaced here but never removed, and the map feeds getValidationState, getSources and the
     * store check.
     */
    private final Map<GadgetIdentifier, ValueState> _valueStates;

    /**
     * Stays false until load has run once; getComponent passes it to fireRules, so the rules are
     * treated as initial only when data has already been loaded.
     */
    private final AtomicBoolean _formLoaded;

    /**
     * Passed to the rule engine's waitForEmptyQueue; each invoke sleeps 100 ms and returns true,
     * or returns false when the sleep is interrupted.
     */
    private static final Generator<Boolean> SLEEPER = new Generator<Boolean>() {

        @Override
        public Boolean invoke() {
            try {
                TimeUnit.MILLISECONDS.sleep( 100 );
                return true;
            }
            catch ( InterruptedException e ) {
                return false;
            }
        }
    };

    /**
     * Constructs a new view.
     *
     * @param configuration the configuration for the view
     */
    private SwingFormView( final Builder configuration ) {
        // Copies the configuration first, because the steward, the broker wrapper and the mediator
        // built below already receive this view and read its fields.
        _specialistsBroker = configuration.broker;
        _form = configuration.form;
        _modifiable = configuration.modifiable;
        _dataLanguage = configuration.language;
        _displayLanguage = configuration.displayLanguage;
        _defaultMode = configuration.defaultMode;

        _isNotifying = new AtomicBoolean();
        _valueStates = new ConcurrentHashMap<>();
        _formLoaded = new AtomicBoolean();
        // The bar's host gets this view so the bar can fetch messages and trigger visualization
        // through handle.
        if ( configuration.withValidationBar ) {
            _validationBar = new ValidationBar( _specialistsBroker, new ValidationBarHost( this, _specialistsBroker ) );
        }

        // Assigned before the steward and mediator are created, because the steward's modification
        // callbacks end up in handleGadgetModification, which locks and updates this set.
        _changeSet = new GadgetChangeSetImpl();
        final SwingGadgetSteward steward = new SwingFormViewGadgetSteward( _form, this );
        final IDProvider element = configuration.element;
        // Wraps the caller's broker so that requests for FormModificationAgent are answered by
        // this view, while every other specialist type is forwarded unchanged.
        final DelegatingSpecialistsBroker localBroker = new DelegatingSpecialistsBroker( this, _specialistsBroker );
        // Passes true for the comparison flag only when no comparison information was given, and
        // passes the negation of isInApplicationWindow as the last argument.
        final SwingGadgetMediatorContext<GomEditorProvider, Void> context = SwingGadgetMediatorContext
                .from( localBroker, steward, _form, Void.class, configuration.storeType, element, configuration.elementFormData,
                        _dataLanguage, configuration.release, configuration.monoglot, configuration.comparisonInformation, _defaultMode,
                        configuration.metaMode, _modifiable, configuration.comparisonInformation == null, configuration.viewMode,
                        !configuration.isInApplicationWindow );

        _mediator = SwingGadgetMediatorFactory.create( context );

        // Replacing null with an empty list means neither rule engine ever receives a null
        // ruleset.
        if ( configuration.ruleset == null ) {
            _ruleset = Collections.emptyList();
        }
        else {
            _ruleset = configuration.ruleset;
        }
        _failureHandler = new FailureHandlerImpl();

        // The element and container type come from the builder; the false argument is passed as it
        // stands.
        _globalPropertyFacts =
                new GlobalPropertyFacts( _specialistsBroker, _dataLanguage, element, configuration.containerType, false, _defaultMode );

        // The engine exists only when validation was requested and the data language does not
        // ignore validation; otherwise it stays null and all rule handling in this view is
        // skipped.
        if ( configuration.validate && ( !_dataLanguage.ignoreValidation() ) ) {
            // The event engine takes its facts from the live gadgets through the mediator, whereas
            // validateForm uses facts read from stored form data.
            final SwingGadgetRequestingFactBase factBase =
                    new SwingGadgetRequestingFactBase( _specialistsBroker, _mediator, _dataLanguage, _globalPropertyFacts );
            // Event-scoped engine; its scheduler runs commands through GuiUtil, and it receives
            // the same failure handler as the save-scope engine.
            _ruleEngine = new RuleEngine( Rule.Scope.EVENT, _ruleset, _failureHandler, SchedulerImpl.INSTANCE, new MonitorImpl() );
            _ruleEngine.setFactBase( factBase );
        }
        else {
            _ruleEngine = null;
        }
    }

    /**
     * Does nothing without an engine; otherwise it queues a closure holding this view and the
     * flag. load and a change in editability pass true, revalidate passes false, and getComponent
     * passes whether a form has been loaded.
     */
    private void fireRules( final boolean treatAsInitial ) {
        if ( _ruleEngine != null ) {
            EventDispatchThreadHelper.invokeLater( new SwingFormViewClosure2( this, treatAsInitial ) );
        }
    }

    /**
     * Every gadget event reaches the engine as the gadget's name with a null second argument;
     * without an engine the event is dropped.
     */
    private void onGadgetEvent( final GadgetIdentifier identifier ) {
        if ( _ruleEngine != null ) {
            _ruleEngine.onEvent( identifier.getName(), null );
        }
    }

    /**
     * Records a modification only while the view is editable, but always forwards the rule event.
     * Example: with an empty set, gadget A reporting true adds A, and the status flips from false
     * to true, so form listeners are queued. If B then reports false while A stays in the set, the
     * status does not flip and changed is false, so form listeners are not queued.
     */
    private void handleGadgetModification( final GadgetIdentifier identifier, final boolean changed ) {
        if ( _editable ) {
            // Read before the update so the comparison below can tell whether this call flipped
            // the overall modified state.
            final boolean wasModified = isModified();
            synchronized ( _changeSet ) {
                if ( changed ) {
                    _changeSet.add( identifier );
                }
                else {
                    _changeSet.remove( identifier );
                }
            }
            // Gadget listeners are called on the current thread, once for each report, before the
            // form-level notification is queued.
            notifyGadgetModificationListeners( identifier, changed );

            /* notify listener if modification status has changed */
            final boolean modificationStatusHasChanged = wasModified != isModified();
            // A true report queues a notification even when the form was already modified, so
            // listeners hear about each new change, while a false report queues one only if it
            // emptied the set.
            if ( modificationStatusHasChanged || changed ) {
                EventDispatchThreadHelper.invokeLater( new Runnable() {

                    @Override
                    public void run() {
                        // compareAndSet lets only one pass run at a time; a pass that finds the
                        // flag already set returns at once, and the finally block clears the flag
                        // even when a listener throws.
                        if ( _isNotifying.compareAndSet( false, true ) ) {
                            try {
                                notifyFormModificationListeners();
                            }
                            finally {
                                _isNotifying.set( false );
                            }
                        }
                    }
                } );
            }
        }
        // Sent even when the view is not editable, so the rules still see gadget activity in
        // read-only mode.
        onGadgetEvent( identifier );
    }

    private void notifyGadgetModificationListeners( final GadgetIdentifier identifier, final boolean changed ) {
        for ( GadgetModificationListener listener : _gadgetModificationListeners ) {
            listener.onGadgetModification( identifier, changed );
        }
    }

    /**
     * Each listener receives isModified() as read at that moment, under the lock. load and
     * onAfterStore call this directly on their own thread, while handleGadgetModification reaches
     * it through a queued runnable.
     */
    private void notifyFormModificationListeners() {
        for ( FormModificationListener formModificationListener : _formModificationListeners ) {
            formModificationListener.onFormModification( isModified() );
        }
    }

    /**
     * Takes the lock only long enough to check for emptiness, then returns the result outside the
     * synchronized block.
     */
    @Override
    public boolean isModified() {
        final boolean modified;

        synchronized ( _changeSet ) {
            modified = !_changeSet.isEmpty();
        }
        return modified;
    }

    /**
     * Only the rule event is sent from here; the state itself is recorded when the steward sees a
     * VALID property change and calls onValidation.
     */
    private void handleGadgetValidation( final GadgetIdentifier identifier ) {
        onGadgetEvent( identifier );
    }

    /**
     * Each validation listener receives this view and can read the states through
     * getValidationState and getSources.
     */
    private void notifyValidation() {
        for ( FormValidationListener listener : _validationListeners ) {
            listener.onFormValidation( this );
        }
    }

    /**
     * The rule event follows the listener call, so a focus change is always forwarded to the
     * engine, even when no focus listener is set.
     */
    private void handleGadgetFocus( final GadgetIdentifier identifier, final boolean gained ) {
        final GadgetFocusListener listener = _focusListener;
        if ( listener != null ) {
            listener.onFocus( identifier, gained );
        }
        onGadgetEvent( identifier );
    }

    /**
     * A listener may throw IllegalStateException; it then propagates out of the steward's
     * onBeforeShowing and the remaining listeners are not called.
     */
    private void handleElementFormShowing( final IDProvider storeElement, final String uid ) throws IllegalStateException {
        for ( ShowingListener listener : _showingListeners ) {
            listener.onShowing( storeElement, uid );
        }
    }

    /**
     * Sets the display language and notifies the mediator about the change.
     *
     * @param language the display language
     */
    public void setDisplayLanguage( final Language language ) {
        // Uses the same substitution as Builder.toView: the fallback or meta language becomes the
        // master language, and the mediator is told afterwards so it reads the final value.
        _displayLanguage = language;
        final LanguageAgent languageAgent = _specialistsBroker.requireSpecialist( LanguageAgent.TYPE );
        if ( EditorValue.FALLBACK_LANGUAGE.equals( _displayLanguage ) || languageAgent.getMetaLanguage().equals( _displayLanguage ) ) {
            _displayLanguage = languageAgent.getMasterLanguage();
        }
        _mediator.onDisplayLanguageChange();
    }

    /**
     * @return the view as JComponent.
     */
    public JComponent getComponent() {
        // The mediator's component is fetched on each call but used only on the first, when the
        // panel is built.
        JComponent component = _mediator.getComponent();

        if ( _component == null ) {
            // Broken references are still represented
            // by a valid (empty) form-object which
            // renders the mediator invalid.
            //
            // We must be prepared for this condition!
            //
            final String formUid = _form.getUid();
            // An empty form whose uid is null gets the broken-reference placeholder instead of the
            // mediator's component.
            if ( _form.isEmpty() && ( formUid == null ) ) {
                component = createBrokenReferenceView();
            }

            final JComponent centerComponent = component;
            final JComponent validationBarComponent;
            if ( _validationBar != null ) {
                validationBarComponent = _validationBar.getComponent();
            }
            else {
                validationBarComponent = null;
            }
            // The marker client property is set on the panel before it is handed out.
            final JPanel panel = new JPanel( new BorderLayout( 0, 0 ) );
            panel.putClientProperty( "__SwingFormView", true );
            // The children are added and the rules fired in a task queued through
            // EventDispatchThreadHelper, so the returned panel can still be empty when the caller
            // receives it; fireRules itself queues a further task.
            EventDispatchThreadHelper.invokeLater( new Runnable() {

                @Override
                public void run() {
                    panel.add( centerComponent, BorderLayout.CENTER );
                    if ( validationBarComponent != null ) {
                        panel.add( validationBarComponent, BorderLayout.SOUTH );
                    }

                    // this triggers the rules
                    fireRules( _formLoaded.get() );
                }
            } );
            _component = panel;
            // Example: a form uid of "abc" gives the test name "SwingFormView-abc", and a null uid
            // leaves the plain prefix.
            String uiTestName = TEST_NAME_PREFIX;
            if ( formUid != null ) {
                uiTestName += '-' + formUid;
            }
            GuiUtil.setGuiTestName( _component, uiTestName );
            // Lets code that holds only the panel get the view back through
            // getClientProperty(CLIENT_PROPERTY_VIEW).
            _component.putClientProperty( CLIENT_PROPERTY_VIEW, this );
        }
        return _component;
    }

    /**
     * Builds a centered flow panel with an error icon and a read-only, disabled, non-opaque text
     * area that shows the localized broken-reference message in the error color.
     */
    private JComponent createBrokenReferenceView() {
        final String message = _specialistsBroker.requireSpecialist( LocalizationAgent.TYPE )
                .getMessage( "fs-resource.gui.ui.gadgets.swing.Data_BrokenReference" );
        final JTextArea textArea = new FsTextArea( true );
        textArea.setText( message );
        // A client property that marks the text area as non-opaque, set alongside setOpaque(false)
        // further down.
        textArea.putClientProperty( "Synthetica.opaque", Boolean.FALSE );
        textArea.setEditable( false );
        textArea.setEnabled( false );
        textArea.setAlignmentY( 0.5f );
        textArea.setOpaque( false );
        textArea.setForeground( GUIResources.getColor( "error-basic" ) );

        final JPanel panel = FsPanel.create( new FlowLayout( FlowLayout.CENTER ) );
        panel.setOpaque( false );

        final JLabel comp = new JLabel( IconLibrary.error );
        comp.setAlignmentY( 0.5f );
        panel.add( comp );
        panel.add( textArea );
        return panel;
    }

    /**
     * Adds a sibling-view.
     *
     * @param formView the sibling-view
     * @param siblingType the way the sibling will be provided
     * @see SwingGadgetMediator#addSibling
     */
    public void addSibling( final SwingFormView formView, final SiblingType siblingType ) {
        // Siblings are linked at the level of the mediators; the views themselves keep no record
        // of each other.
        _mediator.addSibling( formView._mediator, siblingType );
    }

    /**
     * Removes a sibling.
     *
     * @param formView the view to remove
     * @see SwingGadgetMediator#removeSibling(SwingGadgetMediator)
     */
    public void removeSibling( final SwingFormView formView ) {
        // Removes the link to the other view's mediator; this view's own listeners and state are
        // not touched.
        _mediator.removeSibling( formView._mediator );
    }

    /**
     * Sets the view editable giving operability to the controls. The modifiable flag has precedence over the "editable".
     * So if a view is created with <code>modifiable = false</code> it can't be set editable lateron.
     *
     * @param editable true to set the view editable.
     */
    public void setEditable( final boolean editable ) {
        // Example: on a non-modifiable view, setEditable(true) leaves _editable false, so nothing
        // changes and no rules fire. On a modifiable view, going from false to true pushes the
        // flag to the mediator and fires the rules as initial.
        final boolean wasEditable = _editable;
        _editable = _modifiable && editable;
        // The mediator is updated on every call, even when the effective value did not change;
        // only the rule firing below depends on a change.
        _mediator.setEditable( _editable );

        if ( wasEditable != _editable ) {
            fireRules( true );
        }
    }

    /**
     * Is to be called by the client to indicate imminent storage of the form.
     *
     * @throws PreconditionFailedException if the form cannot be stored
     */
    public void onBeforeStore() throws PreconditionFailedException {
        // Gadgets receive the before-store event before any rule runs. Without an engine the
        // method ends after this, and no validation check is made here.
        handle( new SwingGadgetStoreEventRequest( SwingGadgetStoreEventRequest.Event.ON_BEFORE_STORE ) );

        if ( _ruleEngine != null ) {
            // only tell the engine to react on before store events
            _ruleEngine.onSave( new DoneCallback.Adapter() {

                @Override
                public void onFailure( final Throwable cause ) {
                    Logging.logDebug( "failed running rule engine. " + cause.getMessage(), SwingFormView.class );
                }
            } );
            // May throw RulesDoNotTerminateException, which ends onBeforeStore before the
            // validation check.
            waitForRules( _ruleEngine );

            // Outside default mode, an ERROR as the most important state of any gadget blocks
            // storing with a localized message; warning states do not block it.
            if ( !_defaultMode && ( getValidationState() == ValueState.ERROR ) ) {
                final LocalizationAgent localizationAgent = _specialistsBroker.requireSpecialist( LocalizationAgent.TYPE );
                final String message = localizationAgent.getMessage( "fs-resource.fs.client.action.Action_OpenIssues" );
                throw new PreconditionFailedException( message );
            }
        }
    }

    /**
     * First waits through waitForEmptyQueue with the 100 ms sleeper. If that returns false, it
     * shows a progress dialog the user may cancel, which runs a loop polling isIdle every 500 ms.
     * The flag is read after setVisible returns, and unless the loop had finished by then,
     * RulesDoNotTerminateException is thrown.
     */
    private void waitForRules( final RuleEngine ruleEngine ) {
        if ( !ruleEngine.waitForEmptyQueue( SLEEPER ) ) {
            final LocalizationAgent localizationAgent = _specialistsBroker.requireSpecialist( LocalizationAgent.TYPE );
            final AtomicBoolean completedNormally = new AtomicBoolean();

            final String title = localizationAgent.getMessage( "fs-resource.fs.forms.rules.performing" );
            final Runnable action = new Runnable() {

                @Override
                public void run() {
                    while ( !ruleEngine.isIdle() ) {
                        try {
                            TimeUnit.MILLISECONDS.sleep( 500 );
                        }
                        catch ( InterruptedException e ) {
                            // Restores the interrupt flag before throwing InterruptedError, so
                            // code above the dialog can still see that the thread was interrupted.
                            Thread.currentThread().interrupt();
                            throw new InterruptedError();
                        }
                    }
                    // Set only when the loop exits because the engine became idle; a cancel or an
                    // interrupt leaves it false.
                    completedNormally.set( true );
                }
            };
            // The owner frame is looked up from the panel built by getComponent.
            final Frame parent = GuiUtil.getOwnerFrame( _component );
            IndeterminateProgressBarDialog dialog = new IndeterminateProgressBarDialog( parent, title, action, null );
            dialog.setBroker( _specialistsBroker );
            dialog.setUserMayCancel( true );
            dialog.setVisible( true );

            if ( !completedNormally.get() ) {
                throw new RulesDoNotTerminateException();
            }
        }
    }

    /**
     * Is to be used to store the form.
     *
     * @param data the data to store
     */
    public void store( final FormData data ) {
        // On a non-modifiable view this is a silent no-op, and the data is left unchanged.
        if ( _modifiable ) {
            _mediator.store( data );
        }
    }

    /**
     * Is to be called from the client to signal that the form has been stored.
     */
    public void onAfterStore() {
        // After telling the gadgets, it clears the change set and notifies form listeners on the
        // current thread, so each of them receives false.
        handle( new SwingGadgetStoreEventRequest( SwingGadgetStoreEventRequest.Event.ON_AFTER_STORE ) );
        resetModified();
        notifyFormModificationListeners();
    }

    /**
     * Resets the modified flag.
     */
    public void resetModified() {
        // Clears the set without notifying any listener; callers that need a notification, such as
        // onAfterStore and load, send it themselves.
        synchronized ( _changeSet ) {
            _changeSet.clear();
        }
    }

    /**
     * Is to be called by the client to indicate an abortion.
     */
    public void onBeforeAbort() {
        // Unlike onAfterStore, it clears the modifications without notifying form modification
        // listeners.
        handle( new SwingGadgetAbortRequest() );
        resetModified();
    }

    /**
     * Collect all changes.
     *
     * @param universalOnly true to collect the universal data only
     * @return a change set holder or null
     */
    public ValueHoldingGadgetChangeSet collectChanges( final boolean universalOnly ) {
        // Returns null on a non-modifiable view; otherwise the request carries the data language,
        // the current change set and the universal-only flag, and the change set is taken from
        // whatever response handle returns.
        if ( _modifiable ) {
            final SwingGadgetCollectChangeSetRequest request =
                    new SwingGadgetCollectChangeSetRequest( _dataLanguage, _changeSet, universalOnly );
            final SwingGadgetCollectChangeSetResponse response = handle( request );
            return response.getChangeSet();
        }
        return null;
    }

    /**
     * Validates the mediator.
     *
     * @return a non-null set containing the results of the validation
     */
    public Set<ValidationResult> validate() {
        // Delegates straight to the mediator; rule-based validation is handled separately by
        // validateForm.
        return _mediator.validate();
    }

    /**
     * Validates the form data against the save scope rules.
     *
     * @return validation errors
     */
    public HashedMultiMap<String, Validation> validateForm() {
        // When the data language ignores validation, an empty map is returned and no data is
        // built.
        if ( _dataLanguage.ignoreValidation() ) {
            return HashedMultiMap.create();
        }

        // Builds fresh data from the form definition, and the mediator then stores its current
        // gadget values into it, so the check sees unsaved edits without touching the element's
        // own data.
        final Data data = new DataBuilder( _specialistsBroker ).basedOn( _form ).forDefault( _defaultMode ).toData();
        final FormData formData = new DataWrappingFormData( data );
        _mediator.store( formData );

        // create a new engine target scope
        final RuleEngine ruleEngine =
                new RuleEngine( Rule.Scope.SAVE, _ruleset, _failureHandler, SchedulerImpl.INSTANCE, new MonitorImpl() );
        final FormAccessingFactBase factBase = new FormAccessingFactBase( Rule.Scope.SAVE, formData, _dataLanguage, _globalPropertyFacts );
        ruleEngine.setFactBase( factBase );
        // reset(null) is the only call made on this engine before the fact base's validation
        // states are returned as the result.
        ruleEngine.reset( null );
        return factBase.getValidationStates();
    }

    /**
     * Is to be called to invalidate the mediator, especially when the language has changed.
     */
    public void invalidate() {
        // Does nothing on a non-modifiable view.
        if ( _modifiable ) {
            _mediator.invalidate();
        }
    }

    /**
     * re-evaluates rules on the current contents.
     */
    public void revalidate() {
        // Fires with treatAsInitial false, so the rules run again over the current contents;
        // without an engine nothing happens.
        fireRules( false );
    }

    /**
     * Handles a request.
     *
     * @param request the request to handle
     * @return the response to the request or a 'not responsible' response, if the request has not been responded to
     */
    public <R extends SwingGadgetResponse> R handle( final SwingGadgetRequest<R> request ) {
        // A response is returned only when its identifier equals the request's. On a mismatch, or
        // on a SwingGadgetFailure, which is logged as an error, the request's own notResponsible()
        // answer is returned. Other exceptions propagate to the caller.
        try {
            final R response = _mediator.handle( request );
            if ( response.getIdentifier().equals( request.getIdentifier() ) ) {
                return response;
            }
        }
        catch ( SwingGadgetFailure failure ) {
            Logging.logError( request + " - " + failure, failure, SwingFormView.class );
        }
        return request.notResponsible();
    }

    /**
     * Loads the given form data into the view.
     *
     * @param formData formData
     */
    public void load( final FormData formData ) {
        // Order matters: the mediator loads first, the loaded flag is set so later getComponent
        // calls treat rules as initial, the change set is cleared because fresh data has no user
        // edits, listeners are told the form is unmodified, and the rules then fire as initial.
        _mediator.load( formData );
        _formLoaded.set( true );

        synchronized ( _changeSet ) {
            _changeSet.clear();
        }
        notifyFormModificationListeners();

        fireRules( true );
    }

    /**
     * call this method to force the sub editors to adopt the data in the specified language and call their onSynchronize method
     *
     * @param language       the language
     * @param waitForRules   true to wait until the rules have been processed
     */
    public void adoptFromLanguage( final Language language, final boolean waitForRules ) {
        // After the synchronize request, it waits for the engine only when asked to and an engine
        // exists; the wait may throw RulesDoNotTerminateException.
        handle( new SwingGadgetSynchronizeRequest( language ) );
        if ( waitForRules && _ruleEngine != null ) {
            waitForRules( _ruleEngine );
        }
    }

    /**
     * Applies the given change set and fires events for the gadgets.
     *
     * @param changeSet the change set to apply
     */
    public void applyChanges( final ValueHoldingGadgetChangeSet changeSet ) {
        // On a modifiable view, the change set is passed to the gadgets together with the data
        // language; the response is ignored.
        if ( _modifiable ) {
            final SwingGadgetApplyChangeSetRequest request = new SwingGadgetApplyChangeSetRequest( _dataLanguage, changeSet );
            handle( request );
        }
    }

    /**
     * Adds a listener unless it is already registered.
     *
     * @param modificationListener listener to notify on modification changes
     */
    public void addModificationListener( final FormModificationListener modificationListener ) {
        _formModificationListeners.addIfAbsent( modificationListener );
    }

    /**
     * Returns whether the listener was registered.
     */
    public boolean removeModificationListener( final FormModificationListener modificationListener ) {
        return _formModificationListeners.remove( modificationListener );
    }

    /**
     * Replaces any earlier focus listener; null removes it.
     */
    public void setFocusListener( final GadgetFocusListener focusListener ) {
        _focusListener = focusListener;
    }

    /**
     * Adds a listener unless it is already registered.
     *
     * @param modificationListener listener
     */
    public void addGadgetModificationListener( final GadgetModificationListener modificationListener ) {
        // FormModificationAgentImpl registers itself here for each listener added to it, and
        // addIfAbsent keeps it in the list only once.
        _gadgetModificationListeners.addIfAbsent( modificationListener );
    }

    public boolean removeGadgetModificationListener( final GadgetModificationListener modificationListener ) {
        return _gadgetModificationListeners.remove( modificationListener );
    }

    /**
     * Adds a listener unless it is already registered; a newly added listener is notified immediately.
     *
     * @param validationListener listener
     */
    public void addValidationListener( final FormValidationListener validationListener ) {
        // Only a listener that was not already registered is told about the current state at once,
        // on the caller's thread.
        if ( _validationListeners.addIfAbsent( validationListener ) ) {
            validationListener.onFormValidation( this );
        }
    }

    public boolean removeValidationListener( final FormValidationListener validationListener ) {
        return _validationListeners.remove( validationListener );
    }

    /**
     * Adds a listener unless it is already registered.
     *
     * @param showingListener listener
     */
    public void addShowingListener( final ShowingListener showingListener ) {
        // Listeners are called from handleElementFormShowing, in the order they were added.
        _showingListeners.addIfAbsent( showingListener );
    }

    public void removeShowingListener( final ShowingListener showingListener ) {
        _showingListeners.remove( showingListener );
    }

    /**
     * Combines all recorded gadget states with ValueState.getMostImportant; onBeforeStore uses the
     * result to block saving on ERROR.
     */
    public ValueState getValidationState() {
        return ValueState.getMostImportant( _valueStates.values() );
    }

    /**
     * A source that is not a GadgetIdentifier, or a gadget with no recorded state, is reported as
     * OK.
     */
    public ValueState getValidationState( final Object sourceId ) {
        if ( sourceId instanceof GadgetIdentifier ) {
            final ValueState valueState = _valueStates.get( sourceId );
            if ( valueState != null ) {
                return valueState;
            }
        }
        return ValueState.OK;
    }

    /**
     * Returns the live key set of the concurrent map, so it reflects later updates and holds every
     * gadget that has reported a state.
     */
    public Set<?> getSources() {
        return _valueStates.keySet();
    }

    /**
     * put returns the previous state, so the first report for a gadget (previous null) always
     * notifies. Listeners are notified only when the state object changes, but the validation bar
     * is updated on every report.
     */
    public void onValidation( final GadgetIdentifier identifier, final ValueState state ) {
        final ValueState oldState = _valueStates.put( identifier, state );
        final boolean notify = oldState != state;
        if ( notify ) {
            notifyValidation();
        }

        // update the ValidationBar
        if ( _validationBar != null ) {
            _validationBar.onValidation( identifier, state );
        }
    }

    /**
     * True only for a gadget whose last modification report was true and that has not been cleared
     * since.
     */
    @Override
    public boolean isModified( final GadgetIdentifier gadgetId ) {
        synchronized ( _changeSet ) {
            return _changeSet.contains( gadgetId );
        }
    }

    /**
     * True when any gadget other than the given one is modified. Example: {A} with A gives false,
     * {A, B} with A gives true, and an empty set gives false.
     */
    @Override
    public boolean isModifiedExceptOf( final GadgetIdentifier gadgetId ) {
        synchronized ( _changeSet ) {
            for ( GadgetIdentifier gadgetIdentifier : _changeSet ) {
                if ( !gadgetIdentifier.equals( gadgetId ) ) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * @return a {@link RemoteFormField} which represents the form field with the provided name.
     *
     * @throws NoSuchFormFieldException if a form field with the given name does not exist in this form.
     */
    public RemoteFormField<?> getFormField( final String fieldName ) {
        // Only checks that the form defines an editor with that name; the returned field reads and
        // writes values through handle on each call.
        final GomFormElement editor = _form.findEditor( fieldName );
        if ( editor == null ) {
            throw new NoSuchFormFieldException( fieldName );
        }
        return new ViewFormField<>( fieldName, this );
    }

    /**
     * Used by the steward and the validation bar host, so gadget messages follow the display
     * language rather than the data language.
     */
    private Language getDisplayLanguage() {
        return _displayLanguage;
    }

    /**
     * Used by ViewFormField, so field reads and writes always use the data language.
     */
    private Language getDataLanguage() {
        return _dataLanguage;
    }

    /**
     * INTERNAL USE ONLY!
     *
     * @return the rule engine, or <code>null</code> if rules have been disabled
     */
    RuleEngine getRuleEngine() {
        // Package-visible for code in this package; callers must handle null.
        return _ruleEngine;
    }

    /**
     * Fluent API object builder for {@link SwingFormView}s.
     */
    public static final class Builder {

        // required arguments
        private final SpecialistsBroker broker;
        /**
         * The broker, form, data language and store type are required and final; every other
         * option has a default or may stay null.
         */
        private final GomEditorProvider form;
        private final Store.Type storeType;
        private final Language language;

        // optional arguments
        private Language displayLanguage;
        private IDProvider element;
        private RemoteFormData elementFormData;
        private boolean release;
        private boolean editable;
        private boolean modifiable;
        private boolean defaultMode;
        private boolean metaMode;
        private Monoglot monoglot;
        private ComparisonInformationProvider comparisonInformation;
        private Collection<Rule> ruleset;
        /**
         * Defaults to true, so rules run unless validate(false) is called; the data language can
         * still turn them off.
         */
        private boolean validate = true; // true if the rules have to be run
        private boolean withValidationBar = true;
        private SwingFormViewMode viewMode;
        private boolean isInApplicationWindow;

        // side arguments
        private ContainerType containerType; // default: NONE

        /**
         * The container type starts as NONE, so GlobalPropertyFacts always receives a non-null
         * value unless a caller sets null explicitly.
         */
        private Builder( final SpecialistsBroker broker, final GomEditorProvider form, final Language language, final Store.Type storeType ) {
            this.broker = broker;
            this.form = form;
            this.language = language;
            this.storeType = storeType;

            // defaults
            this.containerType = ContainerType.NONE;
        }

        /**
         * The only way to obtain a builder, since the constructor is private.
         */
        public static Builder on( final SpecialistsBroker broker, final GomEditorProvider form, final Language language, final Store.Type storeType ) {
            return new Builder( broker, form, language, storeType );
        }

        public Builder displayLanguage( final Language displayLanguage ) {
            this.displayLanguage = displayLanguage;
            return this;
        }

        public Builder element( final IDProvider element ) {
            this.element = element;
            return this;
        }

        public Builder elementFormData( final RemoteFormData elementFormData ) {
            this.elementFormData = elementFormData;
            return this;
        }

        /**
         * toView overrides this with false when the element is a SectionReference.
         */
        public Builder modifiable( final boolean modifiable ) {
            this.modifiable = modifiable;
            return this;
        }

        public Builder release( final boolean release ) {
            this.release = release;
            return this;
        }

        /**
         * Applied through setEditable after construction, so it only takes effect on a modifiable
         * view.
         */
        public Builder editable( final boolean editable ) {
            this.editable = editable;
            return this;
        }

        public Builder monoglot( final Monoglot monoglot ) {
            this.monoglot = monoglot;
            return this;
        }

        public Builder comparisonInformation( final ComparisonInformationProvider comparisonInformation ) {
            this.comparisonInformation = comparisonInformation;
            return this;
        }

        public Builder defaultMode( final boolean defaultMode ) {
            this.defaultMode = defaultMode;
            return this;
        }

        public Builder metaMode( final boolean metaMode ) {
            this.metaMode = metaMode;
            return this;
        }

        public Builder ruleset( final Collection<Rule> ruleset ) {
            this.ruleset = ruleset;
            return this;
        }

        public Builder containerType( final ContainerType containerType ) {
            this.containerType = containerType;
            return this;
        }

        /**
         * Even when true, no engine is built if the data language ignores validation.
         */
        public Builder validate( final boolean validate ) {
            this.validate = validate;
            return this;
        }

        public Builder withValidationBar( final boolean withValidationBar ) {
            this.withValidationBar = withValidationBar;
            return this;
        }

        public Builder viewMode( final SwingFormViewMode viewMode ) {
            this.viewMode = viewMode;
            return this;
        }

        /**
         * The mediator context receives the negation of this flag.
         */
        public Builder setInApplicationWindow( final boolean isInApplicationWindow ) {
            this.isInApplicationWindow = isInApplicationWindow;
            return this;
        }

        /**
         * Example of the default display language: with no display language set and the meta
         * language as data language, the master language is used. If it is still null after that,
         * a NullPointerException is thrown. toView also overwrites builder fields, so a second
         * call reuses the derived values.
         */
        public SwingFormView toView() {
            if ( displayLanguage == null ) {
                displayLanguage = language;
                final LanguageAgent languageAgent = broker.requireSpecialist( LanguageAgent.TYPE );
                if ( EditorValue.FALLBACK_LANGUAGE.equals( displayLanguage ) || languageAgent.getMetaLanguage().equals( displayLanguage ) ) {
                    displayLanguage = languageAgent.getMasterLanguage();
                }
                if ( displayLanguage == null ) {
                    throw new NullPointerException( "Must define a display language!" );
                }
            }

            // when element is a SectionReference, the form view should never be modifiable
            modifiable &= !( element instanceof SectionReference );

            // ensure a valid ViewMode
            viewMode = NullSafe.nvl( viewMode, SwingFormViewMode.DEFAULT );

            final SwingFormView formView = new SwingFormView( this );
            // _editable starts false, so asking for an editable, modifiable view flips it and
            // fires the rules as initial right away.
            formView.setEditable( editable );
            return formView;
        }
    }

    // //////////////////////////////////////////////////////////////
    //
    // internal helper classes
    //
    // //////////////////////////////////////////////////////////////

    private static class FailureHandlerImpl implements FailureHandler {

        /**
         * Warnings go to the warning log, while notes and their causes go only to the debug log.
         */
        public void warn( final String message, final Class<?> reportingClass ) {
            Logging.logWarning( message, reportingClass );
        }

        public void note( final String message, final Exception cause, final Class<?> reportingClass ) {
            Logging.logDebug( message, cause, reportingClass );
        }
    }

    /**
     * Serves the mediator: only the FormModificationAgent type is answered locally, and every
     * other type is passed to the wrapped broker.
     */
    private static class DelegatingSpecialistsBroker extends AbstractSpecialistsBroker {

        private final SwingFormView _swingFormView;
        private final SpecialistsBroker _delegate;
        private FormModificationAgentImpl _formModificationAgent;

        DelegatingSpecialistsBroker( final SwingFormView swingFormView, final SpecialistsBroker delegate ) {
            _swingFormView = swingFormView;
            _delegate = delegate;
        }

        @Override
        @SuppressWarnings( "unchecked" )
        public <S> S requestSpecialist( final SpecialistType<S> type ) {
            if ( FormModificationAgent.TYPE.equals( type ) ) {
                // Created on the first request and reused afterwards, so all callers share one
                // agent and one set of listeners.
                if ( _formModificationAgent == null ) {
                    _formModificationAgent = new FormModificationAgentImpl( _swingFormView );
                }
                return type.cast( _formModificationAgent );
            }
            return _delegate.requestSpecialist( type );
        }
    }

    /**
     * Turns gadget modification events from the view into form-field modification callbacks,
     * registering with the view only while it has listeners.
     */
    private static class FormModificationAgentImpl implements FormModificationAgent, GadgetModificationListener {

        private final Collection<FormFieldModificationListener> _listeners = new ConcurrentHashSet<FormFieldModificationListener>();
        private final SwingFormView _swingFormView;

        FormModificationAgentImpl( final SwingFormView swingFormView ) {
            _swingFormView = swingFormView;
        }

        @Override
        public void addModificationListener( final FormFieldModificationListener listener ) {
            // Registers with the view on each add; the view's addIfAbsent keeps a single
            // registration.
            _listeners.add( listener );
            _swingFormView.addGadgetModificationListener( this );
        }

        @Override
        public void removeModificationListener( final FormFieldModificationListener listener ) {
            _listeners.remove( listener );
            // Unregisters from the view once the last listener is gone, so gadget events stop
            // reaching this agent.
            if ( _listeners.isEmpty() ) {
                _swingFormView.removeGadgetModificationListener( this );
            }
        }

        /**
         * Reports the view's overall modified state, not the state of a single field.
         */
        public boolean isModified() {
            return _swingFormView.isModified();
        }

        @Override
        public void onGadgetModification( final GadgetIdentifier identifier, final boolean changed ) {
            // The changed flag is not passed on; each listener gets the gadget and the view, and
            // can ask isModified or isModifiedExceptOf.
            for ( FormFieldModificationListener listener : _listeners ) {
                listener.onFormFieldModification( identifier, _swingFormView );
            }
        }
    }

    /**
     * Single-instance scheduler for the event rule engine that runs commands through GuiUtil's
     * executors.
     */
    private enum SchedulerImpl implements Scheduler {

        INSTANCE;

        /**
         * The first run comes after one period, and later runs follow with a fixed delay of that
         * period between them.
         */
        public Task repeat( final long period, final Command command ) {
            final Runnable runnable = new RunnableCommand( command );
            final ScheduledFuture<?> future = GuiUtil.scheduleWithFixedDelay( runnable, period, period );
            return new TaskImpl( future );
        }

        @Override
        public Task schedule( final long delay, final Command command ) {
            // The cast selects GuiUtil.execute's Callable overload for a single run after the
            // delay.
            final Future<?> future = GuiUtil.execute( (Callable<Void>)new RunnableCommand( command ), delay );
            return new TaskImpl( future );
        }

        /**
         * Does nothing; tasks handed out earlier keep running until they are cancelled or done.
         */
        @Override
        public void shutDown() {
            // not implemented, is not needed here
        }
    }

    /**
     * Adapts a scheduler command to both Runnable and Callable; call runs the command and returns
     * null.
     */
    private static class RunnableCommand implements Runnable, Callable<Void> {

        private final Scheduler.Command _command;

        RunnableCommand( final Scheduler.Command command ) {
            _command = command;
        }

        @Override
        public void run() {
            _command.execute();
        }

        @Override
        public Void call() throws Exception {
            run();
            return null;
        }
    }

    /**
     * Exposes a future as a scheduler task; cancel interrupts a command that is running.
     */
    private static class TaskImpl implements Scheduler.Task {

        private final Future<?> _future;

        TaskImpl( final Future<?> future ) {
            _future = future;
        }

        public void cancel() {
            // A null future makes cancel a no-op.
            if ( _future != null ) {
                _future.cancel( true );
            }
        }

        /**
         * Counts a cancelled future as done.
         */
        public boolean isDone() {
            return _future.isDone() || _future.isCancelled();
        }
    }

    /**
     * A field handle that does not hold a value: each call sends a request for its name and the
     * data language through the view's handle, and only the value type is cached.
     */
    private static class ViewFormField<T> implements RemoteFormField<T> {

        private final String _name;
        private final SwingFormView _swingFormView;
        private Class<T> _type;

        ViewFormField( final String fieldName, final SwingFormView swingFormView ) {
            _name = fieldName;
            _swingFormView = swingFormView;
        }

        @Override
        public String getName() throws RemoteFormData.InaccessibleException {
            return _name;
        }

        @SuppressWarnings( "unchecked" )
        @Override
        public Class<T> getType() throws RemoteFormData.InaccessibleException {
            // The type is requested once and cached; later calls return the cached class without
            // asking the gadgets.
            if ( _type == null ) {
                final SwingGadgetControlValueTypeRequest request =
                        new SwingGadgetControlValueTypeRequest( _name, _swingFormView.getDataLanguage() );
                final SwingGadgetControlValueTypeResponse response = _swingFormView.handle( request );
                _type = (Class<T>)response.type;
            }
            return _type;
        }

        @Override
        public boolean isSet() throws RemoteFormData.InaccessibleException {
            final SwingGadgetControlValueRequest request = new SwingGadgetControlValueRequest( _name, _swingFormView.getDataLanguage() );
            final SwingGadgetControlValueResponse response = _swingFormView.handle( request );
            // Negates the default flag of a fresh value response, so a field counts as set exactly
            // when it does not hold its default.
            return !response.isDefault;
        }

        @Override
        public boolean isEmpty() throws RemoteFormData.InaccessibleException {
            final SwingGadgetControlValueRequest request = new SwingGadgetControlValueRequest( _name, _swingFormView.getDataLanguage() );
            final SwingGadgetControlValueResponse response = _swingFormView.handle( request );
            return response.isEmpty;
        }

        @Override
        public boolean isDefault() throws RemoteFormData.InaccessibleException {
            final SwingGadgetControlValueRequest request = new SwingGadgetControlValueRequest( _name, _swingFormView.getDataLanguage() );
            final SwingGadgetControlValueResponse response = _swingFormView.handle( request );
            return response.isDefault;
        }

        @SuppressWarnings( "unchecked" )
        @Override
        public T get() throws RemoteFormData.InaccessibleException {
            final SwingGadgetControlValueRequest request = new SwingGadgetControlValueRequest( _name, _swingFormView.getDataLanguage() );
            final SwingGadgetControlValueResponse response = _swingFormView.handle( request );
            // The unchecked cast is only checked when the caller uses the value as T.
            return (T)response.value;
        }

        @Override
        public void set( final Object value ) throws InappropriateValueException, UnsupportedOperationException,
                RemoteFormData.InaccessibleException {
            // The value is placed on the request before handle is called, and the response is
            // ignored.
            final SwingGadgetControlSetRequest request = new SwingGadgetControlSetRequest( _name, _swingFormView.getDataLanguage() );
            request.value = value;
            _swingFormView.handle( request );
        }

        @Override
        public void setToDefault() throws UnsupportedOperationException, RemoteFormData.InaccessibleException {
            // Sends the same kind of set request as set, but leaves its value field unassigned.
            final SwingGadgetControlSetRequest request = new SwingGadgetControlSetRequest( _name, _swingFormView.getDataLanguage() );
            _swingFormView.handle( request );
        }

        /**
         * Validating a single value is not supported through this handle; calling it always
         * throws.
         */
        @Override
        public void validate( final T value ) throws UnsupportedOperationException {
            /* Unsupported */
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Receives the gadgets' callbacks and routes them into the view's handler methods; its
     * placement operations do nothing.
     */
    private static class SwingFormViewGadgetSteward implements SwingGadgetSteward {

        private final GomEditorProvider _form;
        private final SwingFormView _swingFormView;

        SwingFormViewGadgetSteward( final GomEditorProvider form, final SwingFormView swingFormView ) {
            _form = form;
            _swingFormView = swingFormView;
        }

        @Override
        public void onModification( final GadgetIdentifier identifier, final boolean modified ) {
            _swingFormView.handleGadgetModification( identifier, modified );
        }

        @Override
        public void onValidation( final GadgetIdentifier identifier, final ValueState validationState ) {
            // The reported state is ignored here; the stored state arrives through the VALID
            // property change.
            _swingFormView.handleGadgetValidation( identifier );
        }

        @Override
        public void onPropertyChange( final GadgetIdentifier identifier, final PropertyChange change ) {
            // A VALID value change updates the stored state and returns without a rule event. A
            // FOCUS change goes to handleGadgetFocus, which sends the event itself. Any other
            // change just sends the rule event.
            if ( change instanceof ValuePropertyChange ) {
                final ValuePropertyChange propertyChange = (ValuePropertyChange)change;
                if ( propertyChange.property == ValueProperty.VALID ) {
                    _swingFormView.onValidation( identifier, (ValueState)propertyChange.value );
                    return;
                }
            }
            else if ( change instanceof FormPropertyChange ) {
                final FormPropertyChange propertyChange = (FormPropertyChange)change;
                if ( propertyChange.property == FormProperty.FOCUS ) {
                    _swingFormView.handleGadgetFocus( identifier, (Boolean)propertyChange.value );
                    return;
                }
            }
            _swingFormView.onGadgetEvent( identifier );
        }

        /**
         * This steward has no window of its own to bring forward, scroll or hide, so these
         * requests are left empty.
         */
        @Override
        public void setToFront( final SwingGadget gadget ) {
            // nothing to do here
        }

        @Override
        public void scrollToView( final SwingGadget gadget ) {
            // nothing to do here
        }

        @Override
        public Point getLocation( final SwingGadget gadget ) {
            // Always returns a new origin point (0, 0).
            return new Point();
        }

        @Override
        public void setVisible( final SwingGadget gadget, final boolean visible ) {
            // nothing to do here
        }

        @Override
        public String getFormUid() {
            // Reads the uid from the form each time, so it can be null for a broken reference.
            return _form.getUid();
        }

        @Override
        public Language getDisplayLanguage() {
            // Gadgets receive the view's current display language, including any later change made
            // through setDisplayLanguage.
            return _swingFormView.getDisplayLanguage();
        }

        @Override
        public void onBeforeShowing( final IDProvider storeElement, final String uid ) throws IllegalStateException {
            // Any IllegalStateException thrown by a showing listener passes through to the gadget
            // that called this method.
            _swingFormView.handleElementFormShowing( storeElement, uid );
        }
    }

    /**
     * Lets the validation bar fetch messages and trigger visualization through the view's request
     * handling.
     */
    private static class ValidationBarHost implements ValidationBar.Host {

        private final SwingFormView _formView;
        private final SpecialistsBroker _broker;

        ValidationBarHost( final SwingFormView formView, final SpecialistsBroker broker ) {
            _formView = formView;
            _broker = broker;
        }

        @Override
        public String getMessage( final Object sourceId ) {
            // The message is requested in the display language; for a source that is not a
            // GadgetIdentifier, null is returned without a request.
            if ( sourceId instanceof GadgetIdentifier ) {
                final SwingGadgetValidationMessageRequest messageRequest =
                        new SwingGadgetValidationMessageRequest( (GadgetIdentifier)sourceId, _formView.getDisplayLanguage() );
                final SwingGadgetValidationMessageResponse messageResponse = _formView.handle( messageRequest );
                return messageResponse.getMessage();
            }
            return null;
        }

        @Override
        public void visualize( final Object sourceId ) {
            // Sources that are not GadgetIdentifiers are ignored.
            if ( sourceId instanceof GadgetIdentifier ) {
                final SwingGadgetVisualizationRequest request = new SwingGadgetVisualizationRequest( (GadgetIdentifier)sourceId );
                _formView.handle( request );
            }
        }

        @Override
        public String getMessageForState( final ValueState state ) {
            // The text for a state depends only on the state and the broker, not on any gadget.
            return ValueStates.getMessageForState( state, _broker );
        }
    }
}
