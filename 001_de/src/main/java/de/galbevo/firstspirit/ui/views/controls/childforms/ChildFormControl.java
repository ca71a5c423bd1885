/*
 * Wraps a child form model as a Control. The constructor builds the form's language views,
 * registers this control's aspects in an AspectMap, and routes the DataProcessing aspect's calls
 * to the views' own aspects and to their data processors. Data processors load lazily, when a view
 * reports its construction, and a flag per processor records whether it has loaded. Modification
 * and validation signals from views go to the context's notification host, with the view
 * identifier as the source id. Vetoes raised while syncing or storing are rewrapped so that acting
 * on them first brings the host and the failing view into focus.
 */
package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.control.ViewEvents;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceValidationAware;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.Control;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.DataProcessing;
import de.galbevo.firstspirit.ui.views.aspects.LifeCycleAware;
import de.galbevo.firstspirit.ui.views.aspects.ModificationStateAware;
import de.galbevo.firstspirit.ui.views.aspects.Refreshable;
import de.galbevo.firstspirit.ui.views.aspects.ShowingAware;
import de.galbevo.firstspirit.ui.views.aspects.StoreAware;
import de.galbevo.firstspirit.ui.views.aspects.StoringAware;
import de.galbevo.firstspirit.ui.views.aspects.Styling;
import de.galbevo.firstspirit.ui.views.aspects.Validating;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.aspects.ViewSynchronizing;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.controls.aspects.Modifiable;
import de.galbevo.firstspirit.ui.views.swing.ControllableView;
import de.galbevo.firstspirit.ui.views.swing.DataProcessor;
import de.galbevo.firstspirit.ui.views.swing.ViewListener;
import de.galbevo.firstspirit.ui.views.swing.childforms.ChildFormLanguageViews;

import java.awt.Color;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.Icon;

/**
 * Each source of the two multi-source interfaces is a view identifier, which is also the key into
 * _views.
 */
public class ChildFormControl implements Control, MultiSourceModificationAware, MultiSourceValidationAware {
    private final ChildFormModel _model;
    private final ControlContext _context;
    private final Control _parentControl;
    private final ChildFormsMediator _mediator;
    private final boolean _readOnly;
    /**
     * Insertion order is kept, so every loop over the views runs in the order addView saw them; a
     * second view with the same identifier would replace the first.
     */
    private final Map<Object, ControllableView> _views;
    /**
     * The value is false until the processor's first load and true afterwards; reload and store
     * act only on entries marked true.
     */
    private final Map<DataProcessor, Boolean> _dataProcessors;
    private final AspectMap _aspects;
    /**
     * Set by beModified and cleared at the end of store; while set, isModified returns true
     * whatever the views report.
     */
    private boolean _forcedModified;

    ChildFormControl(ChildFormModel model, ControlContext context, Control parentControl, ChildFormsMediator mediator) {
        _model = model;
        _context = context;
        _parentControl = parentControl;
        _mediator = mediator;
        _views = new LinkedHashMap<Object, ControllableView>();
        _dataProcessors = new HashMap<DataProcessor, Boolean>();
        // Read-only when the context is read-only or the gadget has no ChildFormModifiable aspect.
        // In that case no modification or validation listeners are attached, setEnabled does
        // nothing, and the syncing and storing steps return at once.
        _readOnly = _context.isReadOnly() || _model.getContext().getGadget().getAspect(de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormModifiable.TYPE) == null;

        _aspects = new AspectMap();
        putAspect(DataProcessing.TYPE, new DataProcessing.Adapter() {
            @Override public void setEnabled(boolean enable) { ChildFormControl.this.setEnabled(enable); }
            @Override public void reload() { ChildFormControl.this.reload(); }
            @Override public void invalidate() { ChildFormControl.this.invalidate(); }
            @Override public void revalidate() { ChildFormControl.this.revalidate(); }

            @Override public void onBeforeStore() throws Veto { ChildFormControl.this.onBeforeStore(); }
            @Override public void store() { ChildFormControl.this.store(); }
            @Override public void onAfterStore() { ChildFormControl.this.onAfterStore(); }
            @Override public void onBeforeLockRemoval() { ChildFormControl.this.onBeforeLockRemoval(); }
        });
        putAspect(Styling.TYPE, new Styling() {
            @Override public Color getBorderColor() { return ChildFormControl.this.getBorderColor(); }
        });
        putAspect(StoreAware.TYPE, new StoreAware() {
            @Override public Store.Type getStoreType() { return model.getStoreType(); }
        });
        putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
            @Override public void setUp(final Statusbar statusbar) {
                final Template template = model.getChildForm().getTemplate();
                if (template != null) {
                    statusbar.addFiller();
                    IDProviderControls.Status.addReference(statusbar, template, _context);
                }
            }
        });
        // Hiding with unsaved changes syncs and stores first. A Veto from synchronize propagates
        // and can stop the hide. The pre-store hooks and the validation check in onBeforeStore are
        // not run on this path.
        putAspect(ShowingAware.TYPE, new ShowingAware.Adapter() {
            @Override public void onBeforeHide() throws Veto {
                if (ChildFormControl.this.isModified()) {
                    ChildFormControl.this.synchronize();
                    ChildFormControl.this.store();
                }
            }
        });
        // The Modifiable aspect is offered only for editable, autonomous child forms.
        if (!_readOnly && _model.getChildForm().isAutonomous()) {
            putAspect(Modifiable.TYPE, new ChildFormModifiable(_model, _context));
        }
        putAspect(ModificationStateAware.TYPE, new ModificationStateAware() {
            @Override public boolean isModified() { return ChildFormControl.this.isModified(); }
        });
        putAspect(Refreshable.TYPE, new ChildFormRefreshable(_model));

        // The same ChildFormLanguageViews object is passed as the data processor for every view,
        // so _dataProcessors ends up with one entry for all of them. The first view to be
        // constructed loads it, and views constructed later find it already loaded.
        final ChildFormLanguageViews formViews = new ChildFormLanguageViews(context, model);
        for (final ControllableView view : formViews.getViews()) {
            addView(view, formViews);
        }
    }

    public ChildFormModel getModel() {
        return _model;
    }

    public Control getParentControl() {
        return _parentControl;
    }

    /**
     * Color precedence: the snippet provider's border color, then the color of the child form's
     * store type (or else its context's), then the global store color.
     */
    private Color getBorderColor() {
        final Color borderColor = _model.getChildForm().getSnippetProvider().getBorderColor();
        if (borderColor != null) {
            return borderColor;
        }

        final Store.Type storeType = _model.getStoreType();
        if (storeType != null) {
            return FsColors.Generic.getColor(storeType);
        }

        return FsColors.Generic.GLOBALSTORE_COLOR;
    }

    /**
     * Registers the view under its identifier, records the processor as not yet loaded, and hooks
     * up listeners. The processor may be null for views without one.
     */
    private void addView(final ControllableView view, final DataProcessor dataProcessor) {
        _views.put(view.getIdentifier(), view);
        if (dataProcessor != null) {
            _dataProcessors.put(dataProcessor, false);
        }

        // Loading is deferred until the view signals that it has been constructed, rather than
        // done when it is added.
        view.addViewListener(new ViewListener() {
            @Override public void onViewConstruction() {
                ChildFormControl.this.onViewConstruction(view.getIdentifier(), dataProcessor);
            }
        });
        // Listeners are attached only when editable, so a read-only control sends no modification
        // or validation notifications to the host.
        if (!_readOnly) {
            final de.galbevo.firstspirit.ui.views.aspects.Modifiable modifiable = view.getAspect(de.galbevo.firstspirit.ui.views.aspects.Modifiable.TYPE);
            if (modifiable != null) {
                modifiable.addModificationListener(new SignalListener() {
                    @Override public void onEvent() {
                        _context.getNotificationHost().onModification(ChildFormControl.this, view.getIdentifier());
                    }
                });
            }
            final Validating validating = view.getAspect(Validating.TYPE);
            if (validating != null) {
                validating.addValidationListener(new SignalListener() {
                    @Override public void onEvent() {
                        _context.getNotificationHost().onValidation(ChildFormControl.this, view.getIdentifier());
                    }
                });
            }
        }
    }

    private void onViewConstruction(final View.Identifier identifier, final DataProcessor dataProcessor) {
        // The data is loaded before the view-ready event is sent, so handlers of that event see a
        // loaded view.
        ensureLoaded(dataProcessor);
        _context.requireSpecialist(ActionEventsAgent.TYPE).process(ViewEvents.viewReady(this, _model, identifier), null);
    }

    /**
     * The processor must already have been registered by addView. For an unknown key, put returns
     * null, and unboxing that into the boolean would fail.
     */
    private void ensureLoaded(DataProcessor dataProcessor) {
        if (dataProcessor == null) {
            return;
        }
        // put returns the previous flag. On the first call it returns false, so the load runs
        // once; every later call returns true and is skipped.
        final boolean loaded = _dataProcessors.put(dataProcessor, true);
        if (!loaded) {
            dataProcessor.onBeforeLoad();
            dataProcessor.load();
        }
    }

    private void setEnabled(boolean enable) {
        if (!_readOnly) {
            final Set<DataProcessor> processors = _dataProcessors.keySet();
            for (final DataProcessor processor : processors) {
                processor.setEnabled(enable);
            }
        }
    }

    /**
     * With a parent control, the model is refreshed through ChildFormModels before reloading. Only
     * processors already loaded are reloaded; the others load when their view is constructed.
     */
    private void reload() {
        if (_parentControl != null) {
            ChildFormModels.refresh(_model,_context,_parentControl);
        }
        final Set<DataProcessor> processors = _dataProcessors.keySet();
        for (final DataProcessor processor : processors) {
            if (_dataProcessors.get(processor)) {
                processor.onBeforeLoad();
                processor.load();
            }
        }
    }

    private void invalidate() {
        for (final View view : _views.values()) {
            final Validating validating = view.getAspect(Validating.TYPE);
            if (validating != null) {
                validating.invalidate();
            }
        }
    }

    private void revalidate() {
        for (final View view : _views.values()) {
            final Validating validating = view.getAspect(Validating.TYPE);
            if (validating != null) {
                validating.revalidate();
            }
        }
    }

    /**
     * Order: sync view state, run each view's pre-store hook, then reject the store if any view
     * reports an ERROR validation state.
     */
    private void onBeforeStore() {
        if (_readOnly) {
            return;
        }

        synchronize();

        for (final View view : _views.values()) {
            final StoringAware storingAware = view.getAspect(StoringAware.TYPE);
            if (storingAware != null) {
                try {
                    storingAware.onBeforeStore();
                } catch (Veto veto) {
                    // The original view and callback are kept, but the callback is wrapped so that
                    // the child form view is opened before the veto is reported.
                    throw new Veto(veto.getView(), getElementFocusingCallback(view.getIdentifier(), veto.getCallback()));
                } catch (RuntimeException unexpected) {
                    // Unexpected failures in one view's hook are logged so that the remaining
                    // views still get their hook.
                    Logging.logError(unexpected.getMessage(), unexpected, ChildFormControl.class);
                }
            }
        }

        // Runs after every hook has finished. The first view in ERROR throws, and its callback
        // focuses that view and then shows the open-issues error dialog.
        for (final View view : _views.values()) {
            final Validating validating = view.getAspect(Validating.TYPE);
            if (validating != null) {
                final ValueState validationState = validating.getValidationState();
                if (validationState == ValueState.ERROR) {
                    throw new Veto(view, getElementFocusingCallback(view.getIdentifier(), new Runnable() {
                        @Override public void run() { showValidationError(); }
                    }));
                }
            }
        }
    }

    /**
     * Stops at the first view that vetoes; views later in the order are not synced.
     */
    private void synchronize() throws Veto {
        if (_readOnly) {
            return;
        }
        for (final ControllableView view : _views.values()) {
            final ViewSynchronizing aspect = view.getAspect(ViewSynchronizing.TYPE);
            if (aspect != null) {
                try {
                    aspect.synchronize();
                } catch (Veto veto) {
                    throw new Veto(veto.getView(), getElementFocusingCallback(view.getIdentifier(), veto.getCallback()));
                }
            }
        }
    }

    private void showValidationError() {
        // The message is looked up through the localization agent by this resource key.
        final String message = _context.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.action.Action_OpenIssues");
        // requireNonNull turns a missing request operation into an immediate exception instead of
        // a later null dereference.
        final RequestOperation operation = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
        operation.setKind(RequestOperation.Kind.ERROR);
        operation.addOk();
        operation.perform(message);
    }

    /**
     * The returned Runnable only does work when it is run. With a host model, the host is shown
     * first and the view is opened and reported in the done callback. Without one, both happen
     * directly. Opening is skipped when no mediator is present.
     */
    private Runnable getElementFocusingCallback(final View.Identifier identifier, final Runnable reportingCallback) {
        return new Runnable() {
            @Override
            public void run() {
                final Object hostModel = _model.getContext().getHost();
                if (hostModel != null) {
                    DoneCallback callback = new DoneCallback.Adapter() {
                        @Override public void onDone() {
                            if (_mediator != null) {
                                _mediator.open(_model, identifier);
                            }
                            reportingCallback.run();
                        }
                    };
                    // Opening and reporting wait for the host to be shown, because the child form
                    // view can only be focused inside its host.
                    ClientUtil.show(hostModel).callBack(callback).execute();
                } else {
                    if (_mediator != null) {
                        _mediator.open(_model, identifier);
                    }
                    reportingCallback.run();
                }
            }
        };
    }

    private void store() {
        if (_readOnly) {
            return;
        }

        // Processors whose views were never constructed were never loaded, so they are not stored.
        final Set<DataProcessor> processors = _dataProcessors.keySet();
        for (final DataProcessor processor : processors) {
            if (_dataProcessors.get(processor)) {
                processor.store();
            }
        }

        // notify the host for every modifiable view so that it picks up the stored state
        for (final View view : _views.values()) {
            final de.galbevo.firstspirit.ui.views.aspects.Modifiable modifiable = view.getAspect(de.galbevo.firstspirit.ui.views.aspects.Modifiable.TYPE);
            if (modifiable == null) {
                continue;
            }

            // Sent for each view that has a Modifiable aspect, whether or not it reported a
            // change.
            _context.getNotificationHost().onModification(this, view.getIdentifier());
        }

        // Cleared only after the processors have stored, so a forced modification still counts as
        // unsaved until a store completes.
        _forcedModified = false;
    }

    private void onAfterStore() {
        if (_readOnly) {
            return;
        }

        // As in onBeforeStore, a failure in one view's post-store hook is logged and does not stop
        // the other views.
        for (final View view : _views.values()) {
            final StoringAware storingAware = view.getAspect(StoringAware.TYPE);
            if (storingAware != null) {
                try {
                    storingAware.onAfterStore();
                } catch (RuntimeException unexpected) {
                    Logging.logError(unexpected.getMessage(), unexpected, ChildFormControl.class);
                }
            }
        }

        // Runs after all post-store hooks, once per store cycle.
        _model.getContext().touchGadget();
    }

    /**
     * Not gated by _readOnly: every view with a LifeCycleAware aspect gets onBeforeAbort, even in
     * read-only mode.
     */
    private void onBeforeLockRemoval() {
        for (final View view : _views.values()) {
            final LifeCycleAware lifeCycleAware = view.getAspect(LifeCycleAware.TYPE);
            if (lifeCycleAware == null) {
                continue;
            }
            lifeCycleAware.onBeforeAbort();
        }
    }

    public void beModified() {
        _forcedModified = true;
    }

    @Override
    public boolean isModified() {
        // The forced flag short-circuits the loop; otherwise the first view that reports a
        // modification decides the result.
        if (_forcedModified) {
            return true;
        }

        for (final View view : _views.values()) {
            final de.galbevo.firstspirit.ui.views.aspects.Modifiable modifiable = view.getAspect(de.galbevo.firstspirit.ui.views.aspects.Modifiable.TYPE);
            if (modifiable != null && modifiable.isModified()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An identifier not in _views, or a view without a Modifiable aspect, counts as unmodified.
     */
    @Override public boolean isModified(final Object sourceId) {
        final ControllableView view = _views.get(sourceId);
        if (view == null) {
            return false;
        }
        final de.galbevo.firstspirit.ui.views.aspects.Modifiable modifiable = view.getAspect(de.galbevo.firstspirit.ui.views.aspects.Modifiable.TYPE);
        return modifiable != null && modifiable.isModified();
    }

    @Override
    public ValueState getValidationState() {
        // Seeding with OK makes a control with no validating views yield the result for {OK}. The
        // EnumSet drops duplicates, so three views all in WARNING give {OK, WARNING}, and
        // ValueState.getMostImportant picks from that set.
        final EnumSet<ValueState> states = EnumSet.of(ValueState.OK);
        for (final View view : _views.values()) {
            final Validating validating = view.getAspect(Validating.TYPE);
            if (validating != null) {
                states.add(validating.getValidationState());
            }
        }
        return ValueState.getMostImportant(states);
    }

    /**
     * As with isModified, an unknown identifier or a view that does not validate counts as OK.
     */
    @Override public ValueState getValidationState(final Object sourceId) {
        final ControllableView view = _views.get(sourceId);
        if (view == null) {
            return ValueState.OK;
        }
        final Validating validating = view.getAspect(Validating.TYPE);
        return validating == null? ValueState.OK: validating.getValidationState();
    }

    @Override public Set<?> getSources() {
        // This is the map's live key set, so it reflects views added later.
        return _views.keySet();
    }

    @Override
    public Icon getIcon() {
        return _model.getChildForm().getSnippetProvider().getIcon();
    }

    @Override
    public String getDisplayName() {
        return _model.getChildForm().getSnippetProvider().getHeader();
    }

    @Override
    public Collection<? extends View> getViews() {
        // Copies into a new list, so callers can change the result without touching _views.
        final LinkedList<View> views = new LinkedList<View>();
        for (final View view : _views.values()) {
            views.add(view);
        }
        return views;
    }

    @Override
    public <T> T getAspect(AspectType<T> aspect) {
        return _aspects.get(aspect);
    }

    /**
     * Public, so code outside the constructor can register further aspects in the same map that
     * getAspect reads from.
     */
    public <T> void putAspect(AspectType<T> aspectType, T aspect) {
        _aspects.put(aspectType, aspect);
    }
}
