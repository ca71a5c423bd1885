/*
 * Builds controls for ChildFormModel keys and gives each one a breadcrumb aspect and a
 * navigation-context aspect. The icon and display name come from the child form's snippet
 * provider. Navigation context views are cached per context delegate in a weak map, so models with
 * the same delegate share one view. A second weak map records which model contexts are hidden,
 * with an absent key meaning showing. show and hide update that map before firing the control
 * event and undo the change in the failure callback.
 */
package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.control.ControlEvents;
import de.galbevo.firstspirit.ui.common.LockMediator;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormModifiable;
import de.galbevo.firstspirit.ui.views.Control;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ControlFactory;
import de.galbevo.firstspirit.ui.views.aspects.NavigationContextAware;
import de.galbevo.firstspirit.ui.views.aspects.breadcrumb.BreadcrumbSettingUp;
import de.galbevo.firstspirit.ui.views.controls.childforms.swing.ChildFormNavigationContextView;

import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Control factory for child forms models.
 */
public class ChildFormModelControlFactory implements ControlFactory<ChildFormModel> {
  /**
   * Passed on to every created control; both it and the mediator are null when the no-argument
   * constructor is used.
   */
  private final Control _parentControl;
  private final ChildFormsMediator _mediator;
  private final Map<ChildFormContext, ChildFormNavigationContextView> _navigationContextViews;
  private final Map<ChildFormContext, Object> _hiddenNavigationContexts;

  public ChildFormModelControlFactory() {
    this(null, null);
  }

  ChildFormModelControlFactory(final Control parentControl, final ChildFormsMediator mediator) {
    _parentControl = parentControl;
    _mediator = mediator;
    // Weak keys let an entry vanish once its context is no longer referenced elsewhere.
    _navigationContextViews = new WeakHashMap<ChildFormContext, ChildFormNavigationContextView>();
    // Used as a set: only the presence of a key matters, and the stored values are always null.
    _hiddenNavigationContexts = new WeakHashMap<ChildFormContext, Object>();
  }

  @Override
  public Icon getIcon(final ChildFormModel model) {
    return model.getChildForm().getSnippetProvider().getIcon();
  }

  @Override
  public String getDisplayName(final ChildFormModel model, final SpecialistsBroker broker) {
    return model.getChildForm().getSnippetProvider().getHeader();
  }

  @Override
  public ChildFormControl create(final ChildFormModel model, final ControlContext context) {
    final ChildFormControl control = new ChildFormControl(model, context, _parentControl, _mediator);

    // Mark as modified if target form is already modified
    final ChildFormModifiable childFormModifiable = model.getContext().getGadget().getAspect(ChildFormModifiable.TYPE);
    // The control starts modified when the gadget's ChildFormModifiable aspect reports this form's
    // identifier as modified; gadgets without that aspect skip this.
    if (childFormModifiable != null && childFormModifiable.isModified(model.getChildForm().getIdentifier())) {
      control.beModified();
    }

    // Autonomous forms get a breadcrumb built from the control context, all others one built from
    // the mediator.
    if (model.getChildForm().isAutonomous()) {
      control.putAspect(BreadcrumbSettingUp.TYPE, new AutonomousChildFormBreadcrumbSettingUp(model, context));
    }
    else {
      control.putAspect(BreadcrumbSettingUp.TYPE, new ChildFormBreadcrumbSettingUp(model, _mediator));
    }

    control.putAspect(NavigationContextAware.TYPE, new ChildFormNavigationContextAware(model, context));
    return control;
  }

  private ChildFormNavigationContextView getNavigationContextView(final ChildFormContext context, final ChildFormModel parentModel, final SpecialistsBroker broker) {
    // On a cache miss the broker and parent model of this first call are fixed into the new view.
    ChildFormNavigationContextView navigationContextView = _navigationContextViews.get(context);
    if (navigationContextView == null) {
      navigationContextView = new ChildFormNavigationContextView(context, broker, _mediator, parentModel);
      _navigationContextViews.put(context, navigationContextView);
    }

    return navigationContextView;
  }

  @Override
  public LockMediator createLockMediator(final ChildFormModel key, final SpecialistsBroker broker) {
    return new ChildFormsLockMediator(key);
  }

  @Override
  public SpecialistsBroker determineSpecialistsBroker(final ChildFormModel key, final SpecialistsBroker fallback) {
    // Always hands back the fallback unchanged.
    return fallback;
  }

  private class ChildFormNavigationContextAware implements NavigationContextAware {
    private final ChildFormModel _model;
    private final ControlContext _context;

    ChildFormNavigationContextAware(final ChildFormModel model, final ControlContext context) {
      _model = model;
      _context = context;
    }

    @Override
    public Store.Type getStoreType() {
      // Reads the context's store type directly, unlike ChildFormModel.getStoreType, which prefers
      // the child form's own value.
      return _model.getContext().getStoreType();
    }

    @Override
    public JComponent getComponent() {
      final ChildFormNavigationContextView view = getView();
      // The view can be shared by several models, so the selection is set to this model's form
      // each time the component is requested.
      view.setSelection(_model.getChildForm().getIdentifier());
      return view.getComponent();
    }

    private ChildFormNavigationContextView getView() {
      // Keyed by the delegate, not by the model's wrapper, so after setContextDelegate the view
      // cached for the new delegate is used.
      final ChildFormContext delegate = _model.getContextDelegate();
      return getNavigationContextView(delegate, _model.getParent(), _context);
    }

    @Override
    public void onDisplayLanguageChange() {
      getView().onDisplayLanguageChange();
    }

    @Override
    public void show(final boolean force) {
      // Already showing means nothing to do.
      if (isShowing()) {
        return;
      }

      // Marked as showing before the event's outcome is known.
      _hiddenNavigationContexts.remove(_model.getContext());

      _context.requireSpecialist(ActionEventsAgent.TYPE).process(ControlEvents.showControlContext(_context.getOrigin(), _model, force), new DoneCallback.Adapter() {
        @Override
        public void onFailure(final Throwable cause) {
          // Restores the hidden mark when showing fails.
          _hiddenNavigationContexts.put(_model.getContext(), null);
        }
      });
    }

    @Override
    public void hide() {
      if (!isShowing()) {
        return;
      }

      // Marked as hidden before the event's outcome is known.
      _hiddenNavigationContexts.put(_model.getContext(), null);

      _context.requireSpecialist(ActionEventsAgent.TYPE).process(ControlEvents.hideControlContext(_context.getOrigin(), _model), new DoneCallback.Adapter() {
        @Override
        public void onFailure(final Throwable cause) {
          // Clears the hidden mark again when hiding fails.
          _hiddenNavigationContexts.remove(_model.getContext());
        }
      });
    }

    @Override
    public boolean isShowing() {
      // Lookups go through the wrapper's equals and hashCode, so wrappers around equal delegates
      // share one mark.
      return !_hiddenNavigationContexts.containsKey(_model.getContext());
    }
  }
}
