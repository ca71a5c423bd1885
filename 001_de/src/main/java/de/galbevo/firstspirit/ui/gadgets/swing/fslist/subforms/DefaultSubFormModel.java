/*
 * Implements SubFormModel by forwarding every call unchanged to one private SubFormModelImpl. The
 * class adds no state or checks of its own, so results, ordering and null handling all come from
 * that inner model. SubFormModel also extends the modification, validation and lock listener
 * interfaces, so this object can be registered on subforms. Their callbacks then reach the inner
 * model through onModification, onValidation and onLockChange. The type bound restricts entries to
 * DefaultSubForm and its subclasses, such as AutonomousFormImpl.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormLockAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormLockListener;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ValueStateProvider;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Default implementation of the {@link SubFormModel}.
 *
 */
public class DefaultSubFormModel<I extends Serializable, F extends DefaultSubForm> implements SubFormModel<I, F> {
  /**
   * Created once in the constructor and never replaced, so every call in this class reaches the
   * same inner model.
   */
  private final SubFormModelImpl<I, F> _subForms;

  public DefaultSubFormModel() {
    // The model starts with whatever initial content SubFormModelImpl's no-argument constructor
    // gives it.
    _subForms = new SubFormModelImpl<I, F>();
  }

  @Override
  public SubFormEntry<I, F> update(final I subFormIdentifier, final F subForm) {
    return _subForms.update(subFormIdentifier, subForm);
  }

  @Override
  public void remove(final I subFormIdentifier) {
    _subForms.remove(subFormIdentifier);
  }

  @Override
  public void clear() {
    _subForms.clear();
  }

  @Override
  public F getSubForm(final I subFormIdentifier) {
    return _subForms.getSubForm(subFormIdentifier);
  }

  @Override
  public F findAndUpdate(final I subFormIdentifier) {
    return _subForms.findAndUpdate(subFormIdentifier);
  }

  @Override
  public I getIdentifier(final FormData formData) {
    return _subForms.getIdentifier(formData);
  }

  @Override
  public SubFormEntry<I, F> getEntry(final I subFormIdentifier) {
    return _subForms.getEntry(subFormIdentifier);
  }

  @Override
  public Collection<I> getModified() {
    return _subForms.getModified();
  }

  @Override
  public Iterator<I> identifierIterator() {
    return _subForms.identifierIterator();
  }

  @Override
  public Set<SubFormEntry<I, F>> entrySet() {
    return _subForms.entrySet();
  }

  @Override
  public Set<I> keySet() {
    return _subForms.keySet();
  }

  @Override
  public Collection<SubFormEntry<I, F>> values() {
    return _subForms.values();
  }

  @Override
  public Collection<SubFormEntry<I, F>> subValues(final Collection<I> keys) {
    return _subForms.subValues(keys);
  }

  @Override
  public void resetModified() {
    _subForms.resetModified();
  }

  @Override
  public int size() {
    return _subForms.size();
  }

  @Override
  public boolean hasChanged() {
    return _subForms.hasChanged();
  }

  @Override
  public void setChanged(final boolean hasChanged) {
    _subForms.setChanged(hasChanged);
  }

  @Override
  public void addChangeListener(final ChangeListener listener) {
    _subForms.addChangeListener(listener);
  }

  @Override
  public void removeChangeListener(final ChangeListener listener) {
    _subForms.removeChangeListener(listener);
  }

  @Override
  public void addModificationListener(final SubFormModificationListener listener) {
    _subForms.addModificationListener(listener);
  }

  @Override
  public void removeModificationListener(final SubFormModificationListener listener) {
    _subForms.removeModificationListener(listener);
  }

  @Override
  public void shift(final I oldSubFormIdentifier, final I newSubFormIdentifier) {
    _subForms.shift(oldSubFormIdentifier, newSubFormIdentifier);
  }

  @Override
  public Collection<I> identifier() {
    return _subForms.identifier();
  }

  @Override
  public void onIdentifierModification(final I oldSubFormIdentifier, final I newSubFormIdentifier) {
    _subForms.onIdentifierModification(oldSubFormIdentifier, newSubFormIdentifier);
  }

  @Override
  public ValueStateProvider getValidationStateProvider(final I id) {
    return _subForms.getValidationStateProvider(id);
  }

  @Override
  public void lockSubFormActions(final boolean lock) {
    _subForms.lockSubFormActions(lock);
  }

  /**
   * Callbacks from subforms that have this model registered arrive here and are forwarded, so the
   * inner model handles them as if it were registered directly.
   */
  @Override
  public void onModification(final SubFormModificationAware source) {
    _subForms.onModification(source);
  }

  @Override
  public void onValidation(final SubFormValidationAware source) {
    _subForms.onValidation(source);
  }

  @Override
  public void onLockChange(final SubFormLockAware source) {
    // Lock changes are forwarded the same way as modification and validation callbacks.
    _subForms.onLockChange(source);
  }

  @Override
  public void addLockListener(final SubFormLockListener listener) {
    _subForms.addLockListener(listener);
  }

  @Override
  public void removeLockListener(final SubFormLockListener listener) {
    _subForms.removeLockListener(listener);
  }

  @HideJavaDoc
  @Override
  public String toString() {
    // Prints the inner model's own string form inside braces after the class name.
    final StringBuilder sb = new StringBuilder();
    sb.append("DefaultSubFormModel");
    sb.append("{_subForms=").append(_subForms);
    sb.append('}');
    return sb.toString();
  }
}
