/*
 * Holds one fslist entry's form data together with the FormHandle that displays it, and keeps
 * modified and validation state that it pushes to listeners. The handle is attached later through
 * setHandle, which passes on the language selector flag and applies any highlight pattern
 * requested while no handle was present. Until then, handle-dependent methods fall back to cached
 * values or do nothing. onModification and onValidation update the state and notify the matching
 * listener list. A confirmed onTearDown stores the handle's values, removes the entry from the
 * SubFormModelOperation, notifies once more and then drops the handle, gadget, listeners and
 * action provider.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptor;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.FormHandle;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.Viewport;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListUtil;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.GadgetAction;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ValueStateProvider;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetHighlightSequencesRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetHighlightSequencesResponse;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Default implementation of a SubForm.
 *
 *
 * @see de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm
 */
public class DefaultSubForm implements SubForm, SubFormModificationAware, SubFormValidationAware {
  /**
   * The Form handle associated with this subForm
   */
  private FormHandle _formHandle;
  /**
   * The Gadget of this entity
   */
  protected FsListSwingGadget _gadget;
  /**
   * The form data wrapped by this subForm
   */
  private final IdProvidingFormData _formData;
  /**
   * The viewport of this subForm
   */
  private final Viewport _viewport;
  /**
   * Indicates if the form data is referenced.
   */
  private final boolean _subFormDataIsReferenced;
  /**
   * The context of the form.
   */
  private final GadgetActionEvent.GadgetUIContext _gadgetContext;
  /**
   * Indicates that the form is modified
   */
  private boolean _setModified;

  /**
   * Flag that indicates if the language selector is shown.
   */
  private boolean _showLanguageSelector;

  /**
   * Modification listeners. addIfAbsent keeps each listener only once, and the copy-on-write list
   * allows changes while notifying.
   */
  private final CopyOnWriteArrayList<SubFormModificationListener> _listener;
  private final CopyOnWriteArrayList<SubFormValidationListener> _validationListeners;
  /**
   * Last state passed to onValidation, starting at OK; only an ERROR state is refined by asking
   * the handle.
   */
  private ValueState _validationState;
  /**
   * Highlight pattern kept while no handle exists; setHandle applies it on the event queue.
   */
  private String _highlightRegexp;
  /**
   * Supplies the actions searched by getActionDescriptor; a confirmed onTearDown tears it down and
   * clears it.
   */
  private SubFormActionProvider _formActionProvider;

  /**
   * Constructs the {@code DefaultSubForm}.
   *
   * @param gadget   the gadget
   * @param formData the form data to display.
   * @param gadgetContext       the navigation context of the form.
   * @param subFormDataIsReferenced true if wrapped {@code formData} belongs to another holder.
   * @param viewport the view properties of the form.
   */
  public DefaultSubForm(final FsListSwingGadget gadget, final IdProvidingFormData formData,
                        final GadgetActionEvent.GadgetUIContext gadgetContext, final boolean subFormDataIsReferenced, final Viewport viewport) {
    // The gadget and form data are assigned before the null checks, but a thrown exception still
    // leaves no usable instance. The gadget and viewport themselves are not checked and may be
    // null.
    _gadget = gadget;
    _formData = formData;
    if (gadgetContext == null) {
      throw new NullPointerException("Expected not null SwingGadgetContext<GomFsList>");
    }
    if (formData == null) {
      throw new NullPointerException("Expected not null FormData");
    }
    _gadgetContext = gadgetContext;
    _subFormDataIsReferenced = subFormDataIsReferenced;
    _viewport = viewport;
    _validationState = ValueState.OK;
    _listener = new CopyOnWriteArrayList<SubFormModificationListener>();
    _validationListeners = new CopyOnWriteArrayList<SubFormValidationListener>();
  }

  @Override
  public Collection<Rule> getRuleset() {
    return Rules.from(_formData.getTemplate());
  }

  @Override
  public FormData getFormData() {
    return _formData;
  }

  @Override
  public ContainerType getContainerType() {
    return ContainerType.FS_LIST;
  }

  @Override
  public Store.Type getStoreType() {
    return FsListUtil.getStoreTypeForDataSource(_gadgetContext);
  }

  @Override
  public Viewport getViewport() {
    return _viewport;
  }

  @Override
  public void setHandle(final FormHandle handle) {
    _formHandle = handle;
    // The handle must not be null. The flag comes from setShowLanguageSelector, which only stores
    // it, so a change made later reaches only handles attached afterwards.
    handle.setShowLanguageSelector(_showLanguageSelector);

    final String regExp = _highlightRegexp;
    // A pattern is pending only when setHighlights ran while no handle was attached.
    if (regExp != null) {
      // apply the pending highlights on the AWT event queue
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          // Uses the _formHandle field at run time, not the handle passed in, so a handle replaced
          // or cleared before the task runs affects what happens. No highlights are applied once it
          // is cleared.
          final FormHandle currentHandle = _formHandle;
          if (currentHandle != null) {
            setHighlights(regExp, currentHandle);
          }
          _highlightRegexp = regExp;
        }
      });
    }
  }

  @Override
  public void onModification(final boolean isModified) {
    // Listeners are notified on every call, even when the flag keeps its value.
    _setModified = isModified;
    notifyModification();
  }
  
  @Override
  public DefaultSubForm subForm() {
    return this;
  }

  @Override
  public boolean isModified() {
    return _setModified;
  }

  @Override
  public FormHandle getFormHandle() {
    return _formHandle;
  }

  public GadgetActionEvent.GadgetUIContext getGadgetContext() {
    return _gadgetContext;
  }

  public void addModificationListener(final SubFormModificationListener listener) {
    _listener.addIfAbsent(listener);
  }

  public void removeModificationListener(final SubFormModificationListener listener) {
    _listener.remove(listener);
  }

  @HideJavaDoc
  private void notifyModification() {
    for (final SubFormModificationListener listener : _listener) {
      listener.onModification(this);
    }
  }

  @Override
  public void onTearDown(final boolean isConfirmed) {
    if (isConfirmed) {
      //Make sure, the current valid state is stored to the FormData
      if (_formHandle != null) {
        // The handle's current values are written into the form data before the handle reference
        // is dropped below; after that, this object can no longer read them.
        _formHandle.store(_formData);
      }

      final OperationAgent operationAgent = getGadgetContext().getSpecialistsBroker().requestSpecialist(OperationAgent.TYPE);
      if (operationAgent != null) {
        final Long id = ((IdProvidingFormData) getFormData()).getId();
        final SubFormModelOperation subFormModelOperation = operationAgent.getOperation(SubFormModelOperation.TYPE);
        // purge data from model
        if (subFormModelOperation != null) {
          // Purges by the form data's id, so the model no longer tracks this entry.
          subFormModelOperation.remove(id);
        }

      }

      // notify listeners
      notifyModification();
      // clear listeners
      _listener.clear();
      // set form handle to null
      _formHandle = null;
      // clear validation listeners
      _validationListeners.clear();

      // With the gadget gone, AutonomousFormImpl.allowsEditing returns false.
      _gadget = null;

      // Only the provider held at this moment is torn down.
      if (_formActionProvider != null) {
        _formActionProvider.tearDown();
        _formActionProvider = null;
      }
    }

    // Runs on confirmed and unconfirmed tear-down alike, so isModified() is false afterwards. An
    // unconfirmed tear-down changes nothing else and keeps the handle, gadget and listeners.
    if (isModified()) {
      //reset modification state
      _setModified = false;
    }
  }

  public void addValidationListener(final SubFormValidationListener listener) {
    _validationListeners.addIfAbsent(listener);
  }

  public boolean removeValidationListener(final SubFormValidationListener listener) {
    return _validationListeners.remove(listener);
  }

  private void notifyValidation() {
    for (final SubFormValidationListener listener : _validationListeners) {
      listener.onValidation(this);
    }
  }

  @Override
  public ValueState getValidationState() {
    // A cached ERROR defers to the handle's own answer. Any other cached state, or ERROR with no
    // handle attached, is returned as stored.
    if (_validationState == ValueState.ERROR && _formHandle != null) {
      return _formHandle.getValidationState();
    }
    return _validationState;
  }

  @Override
  public void onValidation(final ValueState state) {
    // Repeated states are ignored: ERROR followed by ERROR notifies nobody, while OK followed by
    // ERROR notifies each validation listener once.
    if (_validationState != state) {
      _validationState = state;
      notifyValidation();
    }
  }

  @Override
  public void revalidate() {
    if (_formHandle != null) {
      _formHandle.revalidate();
    }
  }

  /**
   * Set the language selector state.
   *
   * @param showLanguageSelector {@code true} if language selector should be shown.
   *
   * @see de.galbevo.firstspirit.ui.gadgets.aspects.subforms.FormHandle
   */
  public void setShowLanguageSelector(final boolean showLanguageSelector) {
    _showLanguageSelector = showLanguageSelector;
  }

  public void adjustStates(final ValueStateProvider provider) {
    if (_formHandle != null) {
      _formHandle.adjustStates(provider);
    }
  }

  public ValueState getValidationState(Language language) {
    // Without a handle, every language counts as valid.
    if (_formHandle == null) {
      return ValueState.OK;
    }

    return _formHandle.getValidationState(language);
  }

  /**
   * TRUE and FALSE report the handle's answer. UNKNOWN means no handle was present, so the pattern
   * was stored rather than applied.
   */
  public static enum HighlightRequestResult {
    TRUE, FALSE, UNKNOWN;
  }

  public HighlightRequestResult setHighlights(final String regepx) {
    final FormHandle formHandle = getFormHandle();
    if (formHandle != null) {
      return setHighlights(regepx, formHandle) ? HighlightRequestResult.TRUE : HighlightRequestResult.FALSE;
    }
    // The stored pattern replaces any earlier one and is applied on the event queue when the next
    // handle is set.
    _highlightRegexp = regepx;
    return HighlightRequestResult.UNKNOWN;
  }

  private boolean setHighlights(final String regepx, final FormHandle formHandle) {
    final SwingGadgetHighlightSequencesRequest request = new SwingGadgetHighlightSequencesRequest(regepx);
    final SwingGadgetHighlightSequencesResponse response = formHandle.handle(request);
    // True when the handle's response reports that it highlighted something.
    return response.hasHighlighted();
  }

  protected ActionDescriptor getActionDescriptor(final String actionCommand) {
    if (_formActionProvider != null) {
      // Actions are fetched on each call using this form's id. The first action whose command
      // equals actionCommand wins; null comes back when there is no provider or no match.
      final List<GadgetAction> subFormActions = _formActionProvider.getSubFormActions(((IdentifiedFormData) getFormData()).getId());

      for (final GadgetAction action : subFormActions) {
        if (action.getActionDescriptor().actionCommand().equals(actionCommand)) {
          return action.getActionDescriptor();
        }
      }
    }

    return null;
  }

  public void setFormActionProvider(final SubFormActionProvider formActionProvider) {
    // Replaces any earlier provider without tearing it down.
    _formActionProvider = formActionProvider;
  }

  @Override
  public String toString() {
    return "DefaultSubForm{" +
      "_formData=" + _formData +
      ", _subFormDataIsReferenced=" + _subFormDataIsReferenced +
      ", _setModified=" + _setModified +
      '}';
  }
}
