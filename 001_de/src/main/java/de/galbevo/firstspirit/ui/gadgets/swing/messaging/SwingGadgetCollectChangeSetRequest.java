/*
 * Broadcast request that gathers the current values of one language's gadgets into one change set.
 * The same instance is handed to each gadget in turn; each accepted responder adds an entry to the
 * shared _changeSet, and every response returns that same growing set. Values come from the
 * ControlSupporting aspect when present, otherwise from ValueHolder.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.client.control.ControlSupporting;
import de.galbevo.firstspirit.client.gui.GadgetChangeSet;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSetImpl;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.FormConfigurationAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueHolder;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContextAware;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

import java.io.Serializable;

public class SwingGadgetCollectChangeSetRequest extends AbstractSwingGadgetRequest<SwingGadgetCollectChangeSetResponse> {

  private static final GadgetIdentifier ANY_GADGET_IDENTIFIER = GadgetIdentifier.on("any gadget", new Serializable() {
    private static final long serialVersionUID = -1L;
  });

  /**
   * Accumulates across all handle calls on this instance, so reusing a request would carry over
   * the entries of an earlier pass.
   */
  private final ValueHoldingGadgetChangeSetImpl _changeSet = new ValueHoldingGadgetChangeSetImpl();
  /**
   * Decides which gadgets take part; only gadgets it contains are asked for values.
   */
  private final GadgetChangeSet _uninformedChangeSet;
  private final Language _language;
  private final boolean _universalOnly;

  public SwingGadgetCollectChangeSetRequest(final Language language, final GadgetChangeSet changeSet, final boolean universalOnly) {
    super(ANY_GADGET_IDENTIFIER.forLanguage(language));
    _uninformedChangeSet = changeSet;
    _language = language;
    _universalOnly = universalOnly;
  }

  @Override
  public SwingGadgetCollectChangeSetResponse notResponsible() {
    return new SwingGadgetCollectChangeSetResponse(UNKNOWN_GADGET, null);
  }

  @Override
  public SwingGadgetCollectChangeSetResponse handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) throws SwingGadgetFailure {
    if (getIdentifier().equals(responder) || !_language.equals(responder.getLanguage()) || !_uninformedChangeSet.contains(responder)) {
      return notResponsible();
    }

    // A gadget with child forms stores its pending edits before its value is read, so the
    // collected value includes them.
    final ChildFormContextAware childFormContextAware = mediator.getAspect(ChildFormContextAware.TYPE);
    if (childFormContextAware != null) {
      childFormContextAware.storeChanges();
    }

    Object value = null;
    boolean isSet = false;
    final ControlSupporting controlSupporting = mediator.getAspect(ControlSupporting.TYPE);
    if (controlSupporting != null) {
      value = controlSupporting.getValue();
      isSet = controlSupporting.isSet();
    } else {
      final ValueHolder<?> valueHolder = mediator.getAspect(ValueHolder.TYPE);
      // Without either aspect the entry is still added, with a null value and isSet false; with
      // only a ValueHolder, isSet is true even when the value is null.
      if (isSet = (valueHolder != null)) {
        value = valueHolder.getValue();
      }

    }
    final FormConfigurationAware formConfigurationAware = mediator.getAspect(FormConfigurationAware.TYPE);
    // A gadget counts as universal when it has no form configuration aspect or its configuration
    // does not use languages.
    final boolean isUniversal = formConfigurationAware == null || !formConfigurationAware.getFormConfiguration().usesLanguages();

    // With universalOnly true, language-dependent gadgets are skipped, yet they still answer with
    // the shared change set.
    if (isUniversal || !_universalOnly) {
      _changeSet.add(responder, value, isSet, isUniversal);
    }

    return new SwingGadgetCollectChangeSetResponse(getIdentifier(), _changeSet);
  }
}
