/*
 * Base for value-holding Swing gadgets that, on construction, pulls the UI, localization and
 * operation agents from the context's broker once and keeps the form element and an identifier
 * derived from it. It registers itself in an aspect map under the value, editable and label aspect
 * types, and under optional aspects only when a subclass implements them, so getAspect answers
 * aspect lookups from that map. Subclasses then use the protected accessors for context data such
 * as languages, release flag and view mode. They report changes through the notify methods, which
 * forward to the context's notification host.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.Editable;
import de.galbevo.firstspirit.ui.gadgets.aspects.Labelable;
import de.galbevo.firstspirit.ui.gadgets.aspects.SingleLineable;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueHolder;
import de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable;

import java.util.UUID;

/**
 * Abstract base class for both single- and multivalue gadgets.
 *
 * @param <T> Type of value to handle.
 * @param <F> Type of {@link GomFormElement} owning this gadget.
 */
public abstract class AbstractValueHoldingSwingGadget<T, F extends GomFormElement> implements SwingGadget, ValueHolder<T>, Editable {

  /**
   * Keyed by aspect type and read by getAspect; filled by addAspect, which the constructor calls
   * and subclasses may call too.
   */
  private final AspectMap _aspects = new AspectMap();

  private final SwingGadgetContext<F> _context;

  private final LocalizationAgent _localizationAgent;

  private final OperationAgent _operationAgent;

  private final UIAgent _uiAgent;

  private final F _form;

  private final GadgetIdentifier _gadgetId;

  protected AbstractValueHoldingSwingGadget(final SwingGadgetContext<F> context) {
    _context = context;
    // The agents are looked up once here, so the accessors below hand out the same instances
    // without querying the broker again.
    _uiAgent = context.getBroker().requireSpecialist(UIAgent.TYPE);
    _localizationAgent = context.getBroker().requireSpecialist(LocalizationAgent.TYPE);
    _operationAgent = context.getBroker().requireSpecialist(OperationAgent.TYPE);
    _form = context.getGom();
    _gadgetId = GadgetIdentifier.from(_form);

    // Registering this instance means getAspect returns this gadget itself for each of these
    // aspect types.
    addAspect(ValueHolder.TYPE, this);
    addAspect(Editable.TYPE, this);
    addAspect(Labelable.TYPE, this);
    // Optional aspects are registered only when the concrete subclass implements them; the
    // instanceof test guards the cast.
    if (this instanceof SequencesHighlightable) {
      addAspect(SequencesHighlightable.TYPE, (SequencesHighlightable) this);
    }
    if (this instanceof SingleLineable) {
      addAspect(SingleLineable.TYPE, (SingleLineable) this);
    }
    // The tracking id is a name-based UUID built from the class name bytes, so every instance of
    // the same subclass reports the same id.
    TrackingUtil.track(_context.getBroker(), "init-gadget-" + getClass().getName(), UUID.nameUUIDFromBytes(getClass().getName().getBytes()).toString(), HitCategory.SA);
  }

  /**
   * Returns aggregated information about this gadget.
   *
   * @return the context of this gadget.
   */
  public SwingGadgetContext<F> getContext() {
    return _context;
  }

  protected SwingFormViewMode getViewMode() {
    return getContext().getViewMode();
  }

  @Override
  public final String getLabel() {
    // The label is resolved with the display language's abbreviation, not the persistence
    // language.
    return getForm().label(getDisplayLanguage().getAbbreviation());
  }

  protected final String getDescription() {
    return getForm().description(getDisplayLanguage().getAbbreviation());
  }

  @Override
  public final <A> A getAspect(final AspectType<A> type) {
    return _aspects.get(type);
  }

  protected final <A> void addAspect(final AspectType<A> type, final A aspect) {
    _aspects.put(type, aspect);
  }

  protected final F getForm() {
    return _form;
  }

  protected final GadgetIdentifier getGadgetId() {
    return _gadgetId;
  }

  protected final NotificationHost getNotificationHost() {
    return _context.getNotificationHost();
  }

  /**
   * The identifier is passed in rather than taken from getGadgetId, so callers choose which gadget
   * the modification is reported for.
   */
  protected final void notifyValueChange(final GadgetIdentifier identifier) {
    getNotificationHost().onModification(identifier);
  }

  /**
   * Like notifyValueChange, but routed to the host's state-change callback.
   */
  protected final void notifyStateChange(final GadgetIdentifier identifier) {
    getNotificationHost().onStateChange(identifier);
  }

  protected final Language getDisplayLanguage() {
    return _context.getDisplayLanguage();
  }

  protected final Language getPersistencyLanguage() {
    return _context.getPersistencyLanguage();
  }

  protected final boolean isRelease() {
    return _context.isRelease();
  }

  protected final SpecialistsBroker getBroker() {
    return _context.getBroker();
  }

  protected final LocalizationAgent getLocalizationAgent() {
    return _localizationAgent;
  }

  protected final OperationAgent getOperationAgent() {
    return _operationAgent;
  }

  protected final UIAgent getUiAgent() {
    return _uiAgent;
  }

  /**
   * Returns a string with the gadget's name, its type and its hash code.
   *
   * @return a string representation of the object.
   */
  @HideJavaDoc
  @Override
  public String toString() {
    // The result joins the identifier's name, the simple class name and the hex hash code, e.g. a
    // TextGadget named "x" gives "ValueGadget[name=x,type=TextGadget]@" plus its hash in hex.
    return "ValueGadget[name=" + _gadgetId.getName() + ",type=" + getClass().getSimpleName() + "]@" + Integer.toHexString(hashCode());
  }
}
