/*
 * Presents one persistency language of a shared SwingMultiFormView as a standalone
 * ControllableView. The constructor fills an AspectMap with small adapters, and each adapter
 * forwards to the form view scoped to this view's language; getAspect simply looks them up. The
 * _showing flag is set and cleared only by the ShowingAware callbacks, and both synchronize and
 * the owning container read it. Storing and aborting both end by resetting the modification
 * mediator to unmodified.
 */
package de.galbevo.firstspirit.ui.views.swing.childforms;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.gui.SwingMultiFormView;
import de.galbevo.firstspirit.client.gui.ValueStates;
import de.galbevo.firstspirit.forms.PreconditionFailedException;
import de.galbevo.firstspirit.forms.rules.RulesDoNotTerminateException;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequestHandler;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetValidationMessageRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetValidationMessageResponse;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetVisualizationRequest;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.LifeCycleAware;
import de.galbevo.firstspirit.ui.views.aspects.Modifiable;
import de.galbevo.firstspirit.ui.views.aspects.ShowingAware;
import de.galbevo.firstspirit.ui.views.aspects.StoringAware;
import de.galbevo.firstspirit.ui.views.aspects.Validating;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.aspects.ViewSynchronizing;
import de.galbevo.firstspirit.ui.views.swing.ControllableView;
import de.galbevo.firstspirit.ui.views.swing.ModificationMediator;
import de.galbevo.firstspirit.ui.views.swing.ValidationMediator;
import de.galbevo.firstspirit.ui.views.swing.ViewListener;
import de.galbevo.firstspirit.ui.views.swing.ViewListenerMediator;

import java.util.Objects;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A view of a child form on a single persistency language.
 */
class ChildFormLanguageView implements ControllableView {

  private final SpecialistsBroker _broker;
  private final SwingMultiFormView _formView;
  private final Language _persistencyLanguage;
  private final ViewListenerMediator _viewListeners;
  private final AspectMap _aspects;

  private final ModificationMediator _modificationMediator;
  /**
   * Null until the first getComponent call, which builds and caches it.
   */
  private JComponent _component;
  /**
   * Only the ShowingAware callbacks below change this; synchronize does nothing while it is false,
   * and ChildFormLanguageViews reads it through isShowing to find the active language.
   */
  private boolean _showing;

  ChildFormLanguageView(final SpecialistsBroker broker, final SwingMultiFormView formView, final Language persistencyLanguage) {
    _broker = broker;
    _formView = formView;
    _persistencyLanguage = persistencyLanguage;

    _viewListeners = new ViewListenerMediator();
    _aspects = new AspectMap();

    // No modification state is kept here: the host asks the shared form view whether this
    // particular language is modified. The same mediator is also registered as a modification
    // listener on the form view.
    _modificationMediator = new ModificationMediator(new ModificationMediator.Host() {
      @Override
      public boolean isModified() {
        return _formView.isModified(_persistencyLanguage);
      }
    });

    _aspects.put(Modifiable.TYPE, _modificationMediator);
    _formView.addModificationListener(_modificationMediator);

    _aspects.put(StoringAware.TYPE, new StoringAware.Adapter() {
      @Override
      public void onBeforeStore() throws Veto {
        ChildFormLanguageView.this.onBeforeStore();
      }

      @Override
      public void onAfterStore() {
        ChildFormLanguageView.this.onAfterStore();
      }
    });

    _aspects.put(LifeCycleAware.TYPE, new LifeCycleAware.Adapter() {
      @Override
      public void onBeforeAbort() {
        ChildFormLanguageView.this.onBeforeAbort();
      }
    });

    _aspects.put(ViewSynchronizing.TYPE, new ViewSynchronizing() {
      @Override
      public void synchronize() throws Veto {
        ChildFormLanguageView.this.synchronize();
      }
    });

    _aspects.put(ShowingAware.TYPE, new ShowingAware.Adapter() {
      @Override
      public void onBeforeHide() throws Veto {
        // Before hiding, this language's values are adopted into the sibling views with
        // waitForRules false; synchronize passes true instead.
        ChildFormLanguageView.this.synchronizeSiblingViews(false);
      }

      @Override
      public void onAfterHide() {
        _showing = false;
      }

      @Override
      public void onAfterShow() {
        _showing = true;
      }
    });

    // The host answers every validation query by delegating to the form view, restricted to this
    // view's language.
    final ValidationHost validationHost = new ValidationHost();
    final ValidationMediator validationMediator = new ValidationMediator(validationHost);

    _aspects.put(Validating.TYPE, validationMediator);
    // Gadget requests are not scoped to a language; they go straight to the shared form view.
    _aspects.put(SwingGadgetRequestHandler.TYPE, new SwingGadgetRequestHandler() {
      @Override
      @SuppressWarnings("unchecked")
      public <R extends SwingGadgetResponse> R handle(final SwingGadgetRequest<R> request) {
        return _formView.handle(request);
      }
    });
    // The mediator is added as a validation listener only after it has been stored as the
    // Validating aspect.
    _formView.addValidationListener(validationMediator);
  }

  /**
   * Returns {@code true} if the view is visible.
   *
   * @return {@code true} if the view is visible.
   */
  public boolean isShowing() {
    return _showing;
  }

  /**
   * Returns the persistency language of the form view.
   * @return the language
   */
  public Language getPersistencyLanguage() {
    return _persistencyLanguage;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public View.Identifier getIdentifier() {
    // The identifier comes from the language via UIViewAgent, so each view has an identifier tied
    // to its own language.
    return _broker.requireSpecialist(UIViewAgent.TYPE).getIdentifier(_persistencyLanguage);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Icon getIcon() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName() {
    return _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(_persistencyLanguage);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JComponent getComponent() {
    // The component is fetched once, and only that first call fires onViewConstruction. Listeners
    // added after it never receive that event.
    if (_component == null) {
      _component = _formView.getComponent(_persistencyLanguage);
      _viewListeners.onViewConstruction();
    }

    return _component;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addViewListener(final ViewListener listener) {
    _viewListeners.add(listener);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> T getAspect(final AspectType<T> type) {
    return _aspects.get(type);
  }

  /**
   * Hidden views are skipped. A RulesDoNotTerminateException while adopting values becomes a Veto
   * whose action does nothing.
   */
  private void synchronize() throws Veto {
    if (_showing) {
      try {
        synchronizeSiblingViews(true);
      } catch (final RulesDoNotTerminateException e) {
        throw new Veto(ChildFormLanguageView.this, new Runnable() {
          @Override
          public void run() {}
        });
      }
    }
  }

  /**
   * Two failures are handled differently. A non-terminating rule set yields a Veto with an empty
   * action. A failed precondition yields a Veto whose action shows the exception message as an
   * error.
   */
  private void onBeforeStore() {
    try {
      _formView.onBeforeStore(_persistencyLanguage);
    } catch (final RulesDoNotTerminateException e) {
      throw new Veto(ChildFormLanguageView.this, new Runnable() {
        @Override
        public void run() {}
      });
    } catch (final PreconditionFailedException e) {
      throw new Veto(ChildFormLanguageView.this, new Runnable() {
        @Override
        public void run() {
          handleInvalidStateException(e.getMessage());
        }
      });
    }
  }

  /**
   * Shows the message through the RequestOperation from OperationAgent, set to ERROR with a single
   * OK button. requireNonNull throws if the agent returns no operation.
   */
  private void handleInvalidStateException(final String message) {
    final RequestOperation operation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
    operation.setKind(RequestOperation.Kind.ERROR);
    operation.addOk();
    operation.perform(message);
  }

  private void onAfterStore() {
    _formView.onAfterStore(_persistencyLanguage);
    // After a successful store the mediator is told the view is no longer modified.
    _modificationMediator.onModification(false);
  }

  private void synchronizeSiblingViews(final boolean waitForRules) {
    // Called by synchronize with true and by onBeforeHide with false.
    _formView.adoptFromLanguage(_persistencyLanguage, waitForRules);
  }

  private void onBeforeAbort() {
    _formView.onBeforeAbort(_persistencyLanguage);
    // Abort, like store, ends with the view reported as unmodified.
    _modificationMediator.onModification(false);
  }

  private class ValidationHost extends ValidationMediator.HostAdapter {
    @Override
    public Set<?> getSources() {
      return _formView.getSources(_persistencyLanguage);
    }

    @Override
    public ValueState getValidationState() {
      return _formView.getValidationState(_persistencyLanguage);
    }

    @Override
    public ValueState getValidationState(final Object sourceId) {
      return _formView.getValidationState(_persistencyLanguage, sourceId);
    }

    @Override
    public String getValidationMessage(final Object sourceId) {
      // Only gadget sources get a message, and any other source returns null. The message is
      // requested in the form view's display language, or in the persistency language when there
      // is no display language.
      if (sourceId instanceof GadgetIdentifier) {
        final Language displayLanguage = _formView.getDisplayLanguage();
        final SwingGadgetValidationMessageRequest messageRequest =
            new SwingGadgetValidationMessageRequest((GadgetIdentifier)sourceId, displayLanguage != null ? displayLanguage : _persistencyLanguage);
        final SwingGadgetValidationMessageResponse messageResponse = _formView.handle(messageRequest);
        return messageResponse.getMessage();
      }
      return null;
    }

    @Override
    public String getMessageForState(final ValueState state) {
      return ValueStates.getMessageForState(state, _broker);
    }

    @Override
    public void visualize(final Object sourceId) {
      // Sources that are not GadgetIdentifiers are silently ignored.
      if (sourceId instanceof GadgetIdentifier) {
        _formView.handle(new SwingGadgetVisualizationRequest((GadgetIdentifier)sourceId));
      }
    }

    @Override
    public void invalidate() {
      _formView.invalidate(_persistencyLanguage);
    }

    @Override
    public void revalidate() {
      _formView.revalidate(_persistencyLanguage);
    }
  }
}
