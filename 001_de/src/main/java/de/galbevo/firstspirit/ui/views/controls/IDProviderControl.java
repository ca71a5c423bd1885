/*
 * Manages one IDProvider element shown through several views, each optionally paired with a data
 * processor, and offers the element's behaviour to callers as aspects in an AspectMap. Unless the
 * control is read-only, the DataProcessing aspect runs the storing cycle: onFinishEditing, then
 * onBeforeStore, where synchronizing, hooks or validation may throw a Veto, then store,
 * onAfterStore and onBeforeLockRemoval. Data processors load lazily, when their view is
 * constructed, before storing, or when change sets are applied, and a loaded flag per processor
 * keeps each load to once. Modification, validation and selection signals from views go to the
 * context's notification host, and requests filed by one view are offered to the other views.
 */
package de.galbevo.firstspirit.ui.views.controls;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.agency.ViewFocus;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.control.ViewEvents;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceValidationAware;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.Control;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ControlFactory;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.BackgroundEditing;
import de.galbevo.firstspirit.ui.views.aspects.ChangeSetCapable;
import de.galbevo.firstspirit.ui.views.aspects.ChangeSetsCapable;
import de.galbevo.firstspirit.ui.views.aspects.DataProcessing;
import de.galbevo.firstspirit.ui.views.aspects.DefaultHistoryCapable;
import de.galbevo.firstspirit.ui.views.aspects.HistoryCapable;
import de.galbevo.firstspirit.ui.views.aspects.LifeCycleAware;
import de.galbevo.firstspirit.ui.views.aspects.Modifiable;
import de.galbevo.firstspirit.ui.views.aspects.NavigationSynchronizationAware;
import de.galbevo.firstspirit.ui.views.aspects.ShowingAware;
import de.galbevo.firstspirit.ui.views.aspects.StoreAware;
import de.galbevo.firstspirit.ui.views.aspects.StoringAware;
import de.galbevo.firstspirit.ui.views.aspects.Validating;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.aspects.ViewSynchronizing;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequest;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestFiling;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequestHandling;
import de.galbevo.firstspirit.ui.views.aspects.selection.SelectionAware;
import de.galbevo.firstspirit.ui.views.swing.ControllableView;
import de.galbevo.firstspirit.ui.views.swing.DataProcessor;
import de.galbevo.firstspirit.ui.views.swing.ViewListener;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

/**
 * Acts as a multi-source modification and validation source whose source ids are the view
 * identifiers used as keys in the views map.
 */
public class IDProviderControl<T extends IDProvider> implements Control,
        MultiSourceModificationAware, MultiSourceValidationAware {

    private final T _element;
    private final ControlContext _context;
    private final ControlFactory<T> _controlFactory;
    private final boolean _readOnly;
    /**
     * Keyed by view identifier; the LinkedHashMap keeps the order in which views were added, and
     * that order drives every loop below, so it decides which view's Veto or request handling wins
     * first.
     */
    private final Map<Object, ControllableView> _views;
    /**
     * Maps each processor to whether it has been loaded yet; entries start as false and
     * ensureLoaded flips them to true, while iteration order over this HashMap is not defined.
     */
    private final Map<DataProcessor, Boolean> _dataProcessors;
    private final AspectMap _aspects;

    /**
     * Read-only state is checked once here, so a control read-only at construction never gets the
     * DataProcessing aspect.
     */
    IDProviderControl(T element, ControlContext context,
                      ControlFactory<T> controlFactory, boolean readOnly) {
        _element = element;
        _context = context;
        _controlFactory = controlFactory;
        _readOnly = readOnly;
        _views = new LinkedHashMap<Object, ControllableView>();
        _dataProcessors = new HashMap<DataProcessor, Boolean>();
        _aspects = new AspectMap();

        if (!isReadOnly()) {
            // Forwards each DataProcessing call to the private method of the same name on this
            // control, which does the real work.
            _aspects.put(DataProcessing.TYPE, new DataProcessing() {

                public void setEnabled(boolean enable) {
                    IDProviderControl.this.setEnabled(enable);
                }

                public void reload() {
                    IDProviderControl.this.reload();
                }

                public void invalidate() {
                    IDProviderControl.this.invalidate();
                }

                public void revalidate() {
                    IDProviderControl.this.revalidate();
                }

                public void onFinishEditing() {
                    IDProviderControl.this.onFinishEditing();
                }

                public void onBeforeStore() {
                    IDProviderControl.this.onBeforeStore();
                }

                public void store() {
                    IDProviderControl.this.store();
                }

                public void onAfterStore() {
                    IDProviderControl.this.onAfterStore();
                }

                public void onBeforeLockRemoval() {
                    IDProviderControl.this.onBeforeLockRemoval();
                }

            });
        }

        // The history aspect gets true when the element's store is read-only or a release store.
        _aspects.put(HistoryCapable.TYPE,
                     DefaultHistoryCapable.create(_element.getStore().isReadOnly() || _element.getStore().isRelease()));
        _aspects.put(ChangeSetsCapable.TYPE, new ChangeSetsCapableImpl());

        // Navigation synchronization is only offered for elements that StoreElements does not
        // classify as remote; it selects the element in the client, with force passed through.
        if (!StoreElements.isRemote(_element)) {
            _aspects.put(NavigationSynchronizationAware.TYPE, new NavigationSynchronizationAware() {

                public void synchronizeNavigation(boolean force) {
                    ClientUtil.select(_element).force(force).execute();
                }

            });
        }

        // Reads the constructor parameter, which is the same object as _element.
        _aspects.put(StoreAware.TYPE, new StoreAware() {

            public Store.Type getStoreType() {
                return element.getStore().getType();
            }

        });

        _aspects.put(ShowingAware.TYPE, new ShowingAwareImpl());

        // Adds the breadcrumb aspect through the IDProviderControls helper, which receives this
        // control, the element and the context.
        IDProviderControls.addBreadcrumbAspect(this, element, context);
    }

    private Collection<DataProcessor> getDataProcessors() {
        return _dataProcessors.keySet();
    }

    /**
     * Enables or disables every registered processor, loaded or not, then refreshes the caret of
     * the focused text field.
     */
    private void setEnabled(boolean enable) {
        for (DataProcessor dataProcessor : getDataProcessors()) {
            dataProcessor.setEnabled(enable);
        }
        updateFocus();
    }

    /**
     * Queued on the event dispatch thread, so the focus owner and its enabled and editable state
     * are read there rather than on the caller's thread.
     */
    private void updateFocus() {
        EventDispatchThreadHelper.invokeLater(new Runnable() {

            public void run() {
                KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                Component focusOwner = focusManager.getFocusOwner();
                if (focusOwner instanceof JTextComponent) {
                    JTextComponent textComponent = (JTextComponent) focusOwner;
                    Caret caret = textComponent.getCaret();
                    if (caret != null) {
                        // show the caret only in enabled, editable text components
                        caret.setVisible(textComponent.isEnabled() && textComponent.isEditable());
                    }
                }
            }

        });
    }

    /**
     * Offers the request to every view except the one that filed it, in insertion order, and stops
     * at the first whose handler returns true; e.g. with views A, B, C and A filing, B returning
     * false and C returning true, C handles it and onReject is never called. If no view accepts,
     * including when no other view exists, the request is rejected.
     */
    private void handleRequest(ViewRequest<?> request, ControllableView requestingView) {
        for (ControllableView view : _views.values()) {
            if (view != requestingView) {
                ViewRequestHandling handling = view.getAspect(ViewRequestHandling.TYPE);
                if (handling != null) {
                    if (handling.handle(request)) {
                        return;
                    }
                }
            }
        }

        request.onReject();
    }

    /**
     * Reloads only processors already marked loaded; processors never loaded stay lazy and are
     * loaded later by ensureLoaded.
     */
    private void reload() {
        for (DataProcessor dataProcessor : getDataProcessors()) {
            if (_dataProcessors.get(dataProcessor)) {
                dataProcessor.onBeforeLoad();
                dataProcessor.load();
            }
        }
    }

    private void invalidate() {
        for (ControllableView view : _views.values()) {
            Validating validating = view.getAspect(Validating.TYPE);
            if (validating != null) {
                validating.invalidate();
            }
        }
    }

    private void revalidate() {
        for (ControllableView view : _views.values()) {
            Validating validating = view.getAspect(Validating.TYPE);
            if (validating != null) {
                validating.revalidate();
            }
        }
    }

    private void onFinishEditing() {
        for (ControllableView view : _views.values()) {
            BackgroundEditing backgroundEditing = view.getAspect(BackgroundEditing.TYPE);
            if (backgroundEditing != null) {
                backgroundEditing.onFinishEditing();
            }
        }
    }

    /**
     * Runs four phases in a fixed order, and a Veto in any phase stops the rest: synchronize view
     * content, load processors that need no view setup, call each view's pre-store hook, then
     * check validation. Nothing happens for a read-only control.
     */
    private void onBeforeStore() throws Veto {
        if (isReadOnly()) {
            return;
        }

        for (ControllableView view : _views.values()) {
            ViewSynchronizing aspect = view.getAspect(ViewSynchronizing.TYPE);
            if (aspect != null) {
                try {
                    aspect.synchronize();
                } catch (Veto veto) {
                    // Rewraps the Veto so its callback first brings the element into view focused
                    // on the vetoing view, then runs the original callback.
                    Runnable reportingCallback = getElementFocusingCallback(view.getIdentifier(), veto.getCallback());
                    throw new Veto(veto.getView(), reportingCallback);
                }
            }
        }

        // Loading these processors here makes them pass the loaded-flag check in store(), so their
        // data is written even if their view was never constructed.
        for (DataProcessor dataProcessor : _dataProcessors.keySet()) {
            if (!dataProcessor.requiresViewSetup()) {
                ensureLoaded(dataProcessor);
            }
        }

        for (ControllableView view : _views.values()) {
            StoringAware storingAware = view.getAspect(StoringAware.TYPE);
            if (storingAware != null) {
                try {
                    storingAware.onBeforeStore();
                } catch (Veto veto) {
                    Runnable reportingCallback = getElementFocusingCallback(view.getIdentifier(), veto.getCallback());
                    throw new Veto(veto.getView(), reportingCallback);
                } catch (RuntimeException rex) {
                    Logging.logError(rex.getMessage(), rex, IDProviderControl.class);
                }
            }
        }

        // Validation is checked after the hooks; the first view in insertion order in ERROR state
        // vetoes, with a callback that focuses that view and then shows the error dialog.
        for (ControllableView view : _views.values()) {
            Validating validating = view.getAspect(Validating.TYPE);
            if (validating != null) {
                ValueState validationState = validating.getValidationState();
                if (validationState == ValueState.ERROR) {
                    throw new Veto(view, getElementFocusingCallback(view.getIdentifier(), new Runnable() {
                        public void run() {
                            showValidationError();
                        }
                    }));
                }
            }
        }
    }

    /**
     * Shows an error-kind request dialog with a single OK button, titled by the localized
     * open-issues message; requireNonNull throws if the operation agent offers no
     * RequestOperation.
     */
    private void showValidationError() {
        LocalizationAgent localizationAgent = _context.requireSpecialist(LocalizationAgent.TYPE);
        String title = localizationAgent.getMessage("fs-resource.fs.client.action.Action_OpenIssues");

        OperationAgent operationAgent = _context.requireSpecialist(OperationAgent.TYPE);
        RequestOperation operation = Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
        operation.setKind(RequestOperation.Kind.ERROR);
        operation.addOk();
        operation.perform(title);
    }

    /**
     * Builds a callback that, when run, shows the element focused on the given view and calls
     * reportingCallback only once that show completes, through the DoneCallback.
     */
    private Runnable getElementFocusingCallback(final View.Identifier identifier,
                                                final Runnable reportingCallback) {
        return new Runnable() {

            public void run() {
                UIViewAgent viewAgent = _context.requireSpecialist(UIViewAgent.TYPE);
                ViewFocus viewFocus = viewAgent.createFocus(identifier, null);

                DoneCallback callback = new DoneCallback.Adapter() {

                    @Override
                    public void onDone() {
                        reportingCallback.run();
                    }

                };

                ClientUtil.show(_element).focusOn(viewFocus).callBack(callback).execute();
            }

        };
    }

    /**
     * Stores only processors whose loaded flag is true, so never-loaded processors are skipped,
     * and skips everything when read-only.
     */
    private void store() {
        if (isReadOnly()) {
            return;
        }

        for (DataProcessor dataProcessor : getDataProcessors()) {
            if (_dataProcessors.get(dataProcessor)) {
                dataProcessor.store();
            }
        }

        // Sends a modification notice for each view that has the Modifiable aspect, whether or not
        // that view reported a change.
        for (ControllableView view : _views.values()) {
            Modifiable modifiable = view.getAspect(Modifiable.TYPE);
            if (modifiable != null) {
                _context.getNotificationHost().onModification(this, view.getIdentifier());
            }
        }
    }

    /**
     * Failures in one view's post-store hook are logged so the remaining views still receive
     * theirs.
     */
    private void onAfterStore() {
        if (isReadOnly()) {
            return;
        }

        for (ControllableView view : _views.values()) {
            StoringAware storingAware = view.getAspect(StoringAware.TYPE);
            if (storingAware != null) {
                try {
                    storingAware.onAfterStore();
                } catch (RuntimeException rex) {
                    Logging.logError(rex.getMessage(), rex, IDProviderControl.class);
                }
            }
        }
    }

    /**
     * Signals onBeforeAbort to every lifecycle-aware view before the lock goes; runtime failures
     * are logged and the loop continues.
     */
    private void onBeforeLockRemoval() {
        if (isReadOnly()) {
            return;
        }

        for (ControllableView view : _views.values()) {
            LifeCycleAware lifeCycleAware = view.getAspect(LifeCycleAware.TYPE);

            if (lifeCycleAware != null) {
                try {
                    lifeCycleAware.onBeforeAbort();
                } catch (RuntimeException rex) {
                    Logging.logError(rex.getMessage(), rex, IDProviderControl.class);
                }
            }
        }
    }

    /**
     * True when the control was created read-only or the element's store is read-only at the
     * moment of the call.
     */
    public final boolean isReadOnly() {
        return _readOnly || _element.getStore().isReadOnly();
    }

    /**
     * Shorthand for a view that is its own data processor.
     */
    public <V extends ControllableView & DataProcessor> void addView(final V view) {
        addView(view, view);
    }

    /**
     * A second view with an equal identifier replaces the first but keeps its original position in
     * the map. The processor may be null; otherwise it is registered as not loaded, and re-adding
     * an already known processor resets its flag to false, so it loads again.
     */
    public void addView(final ControllableView view, DataProcessor dataProcessor) {
        _views.put(view.getIdentifier(), view);
        if (dataProcessor != null) {
            _dataProcessors.put(dataProcessor, false);
        }
        view.addViewListener(new ViewListener() {

            public void onViewConstruction() {
                IDProviderControl.this.onViewConstruction(view.getIdentifier(), dataProcessor);
            }

        });

        // Modification and validation listeners are attached only when the control is not
        // read-only at the time the view is added.
        if (!isReadOnly()) {
            Modifiable modifiable = view.getAspect(Modifiable.TYPE);
            if (modifiable != null) {
                modifiable.addModificationListener(new SignalListener() {

                    public void onEvent() {
                        _context.getNotificationHost().onModification(IDProviderControl.this, view.getIdentifier());
                    }

                });
            }

            Validating validating = view.getAspect(Validating.TYPE);
            if (validating != null) {
                validating.addValidationListener(new SignalListener() {

                    public void onEvent() {
                        _context.getNotificationHost().onValidation(IDProviderControl.this, view.getIdentifier());
                    }

                });
            }
        }

        // Requests filed with fileLater are handed to GuiUtil.execute, while fileAndWait handles
        // them at once on the calling thread.
        ViewRequestFiling requestFiling = view.getAspect(ViewRequestFiling.TYPE);
        if (requestFiling != null) {
            requestFiling.setClerk(new ViewRequestFiling.Clerk() {

                public void fileLater(final ViewRequest<?> request) {
                    GuiUtil.execute(new Runnable() {

                        public void run() {
                            IDProviderControl.this.handleRequest(request, view);
                        }

                    });
                }

                public void fileAndWait(ViewRequest<?> request) {
                    IDProviderControl.this.handleRequest(request, view);
                }

            });
        }

        SelectionAware selectionAware = view.getAspect(SelectionAware.TYPE);
        if (selectionAware != null) {
            selectionAware.addSelectionListener(new SignalListener() {

                public void onEvent() {
                    _context.getNotificationHost().onSelection(view.getIdentifier());
                }

            });
        }
    }

    /**
     * Loads the view's processor before the view-ready event is processed, so that event follows
     * the data load.
     */
    private void onViewConstruction(View.Identifier identifier, DataProcessor dataProcessor) {
        ensureLoaded(dataProcessor);

        ActionEventsAgent actionEventsAgent = _context.requireSpecialist(ActionEventsAgent.TYPE);
        actionEventsAgent.process(ViewEvents.viewReady(_context.getOrigin(), _element, identifier), null);
    }

    /**
     * Map.put marks the processor loaded and returns its previous flag, so the load runs only when
     * that flag was false; e.g. the first call sees false and loads, a second call sees true and
     * does nothing.
     */
    private void ensureLoaded(DataProcessor dataProcessor) {
        if (dataProcessor != null && !_dataProcessors.put(dataProcessor, true)) {
            dataProcessor.onBeforeLoad();
            dataProcessor.load();
        }
    }

    public Icon getIcon() {
        return _controlFactory.getIcon(_element);
    }

    public String getDisplayName() {
        return _controlFactory.getDisplayName(_element, _context);
    }

    /**
     * Returns a new list in insertion order; changing it does not alter the control's views.
     */
    public Collection<ControllableView> getViews() {
        LinkedList<ControllableView> views = new LinkedList<ControllableView>();
        for (final ControllableView view : _views.values()) {
            views.add(view);
        }
        return views;
    }

    /**
     * The method's type parameter T is its own and unrelated to the class's element type T.
     */
    public <T> T getAspect(AspectType<T> aspectType) {
        return _aspects.get(aspectType);
    }

    /**
     * Lets code outside the constructor register further aspects on this control.
     */
    public <T> void putAspect(AspectType<T> aspectType, T aspect) {
        _aspects.put(aspectType, aspect);
    }

    /**
     * True as soon as one view reports a modification; views without the Modifiable aspect count
     * as unmodified.
     */
    public boolean isModified() {
        for (ControllableView view : _views.values()) {
            Modifiable modifiable = view.getAspect(Modifiable.TYPE);
            if (modifiable != null && modifiable.isModified()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown source id or a view without the Modifiable aspect yields false.
     */
    public boolean isModified(Object sourceId) {
        ControllableView view = _views.get(sourceId);
        if (view == null) {
            return false;
        }
        Modifiable modifiable = view.getAspect(Modifiable.TYPE);
        return modifiable != null && modifiable.isModified();
    }

    /**
     * Returns the map's live key set, so it reflects views added later.
     */
    public Set<?> getSources() {
        return _views.keySet();
    }

    /**
     * Starting the set with OK means no views, or no validating views, still yield OK; e.g. views
     * in OK, ERROR and OK give the set {OK, ERROR}, from which ValueState.getMostImportant
     * chooses.
     */
    public ValueState getValidationState() {
        EnumSet<ValueState> states = EnumSet.of(ValueState.OK);

        for (ControllableView view : _views.values()) {
            Validating validating = view.getAspect(Validating.TYPE);
            if (validating != null) {
                states.add(validating.getValidationState());
            }
        }

        return ValueState.getMostImportant(states);
    }

    /**
     * An unknown source id or a view without the Validating aspect is reported as OK.
     */
    public ValueState getValidationState(Object sourceId) {
        ControllableView view = _views.get(sourceId);
        if (view == null) {
            return ValueState.OK;
        }

        Validating validating = view.getAspect(Validating.TYPE);
        return validating == null ? ValueState.OK : validating.getValidationState();
    }

    /**
     * Collects and restores per-view change sets keyed by view identifier, covering only views
     * with the ChangeSetCapable aspect.
     */
    private class ChangeSetsCapableImpl implements ChangeSetsCapable {

        public Map<View.Identifier, ValueHoldingGadgetChangeSet> getChangeSets() {
            Map<View.Identifier, ValueHoldingGadgetChangeSet> changeSets =
                    new HashMap<View.Identifier, ValueHoldingGadgetChangeSet>();
            for (ControllableView view : getViews()) {
                ChangeSetCapable changeSetCapable = view.getAspect(ChangeSetCapable.TYPE);
                if (changeSetCapable != null) {
                    changeSets.put(view.getIdentifier(), changeSetCapable.getChangeSet());
                }
            }
            return changeSets;
        }

        public void setChangeSets(Map<View.Identifier, ValueHoldingGadgetChangeSet> changeSets) {
            // Loads every processor first, whatever its view-setup requirement, so the views hold
            // their loaded data before the change sets are applied on top.
            for (DataProcessor dataProcessor : _dataProcessors.keySet()) {
                ensureLoaded(dataProcessor);
            }

            for (ControllableView view : getViews()) {
                final ChangeSetCapable changeSetCapable = view.getAspect(ChangeSetCapable.TYPE);
                if (changeSetCapable != null) {
                    final ValueHoldingGadgetChangeSet changeSet = changeSets.get(view.getIdentifier());
                    // Views with no entry in the given map keep their current state.
                    if (changeSet != null) {
                        changeSetCapable.setChangeSet(changeSet);
                    }
                }
            }
        }

    }

    /**
     * Only hiding has an effect: it synchronizes every view, and a Veto from synchronize
     * propagates unchanged, without the focusing callback onBeforeStore adds.
     */
    private class ShowingAwareImpl implements ShowingAware {

        public void onBeforeShow(TabContext context) throws Veto {
            // currently, nothing to do
        }

        public void onAfterShow() {
            // currently, nothing to do
        }

        public void onBeforeHide() throws Veto {
            for (ControllableView view : _views.values()) {
                ViewSynchronizing synchronizing = view.getAspect(ViewSynchronizing.TYPE);
                if (synchronizing != null) {
                    synchronizing.synchronize();
                }
            }
        }

        public void onAfterHide() {
            // currently, nothing to do
        }

    }

}
