package de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms;

import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormLockListener;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ValueStateProvider;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * The {@code SubFormModel} serves as abstraction for managing a collection of {@link SubForm}s.
 *
 * @param <I> the concrete type of the identifier references a subform
 * @param <F> the SubForm type
 */
public interface SubFormModel<I extends Serializable, F extends SubForm> extends SubFormModificationListener, SubFormValidationListener, SubFormLockListener {
  /**
   * Adds a new element to the submodel for future lookup.
   *
   * @param subFormIdentifier the identifier
   * @param subForm the SubForm to remember
   *
   * @return the resulting {@code SubFormEntry}.
   */
  SubFormEntry<I, F> update(final I subFormIdentifier, final F subForm);

  /**
   * Removes an existing entry of the model, indicated by the given {@code subFormIdentifier}.
   *
   * @param subFormIdentifier the identifier
   */
  void remove(final I subFormIdentifier);

  /**
   * Clears the model from all it's data
   */
  void clear();

  /**
   * Gets a {@code SubForm} for the given {@code subFormIdentifier}.
   *
   * @param subFormIdentifier The identifier.
   *
   * @return the associated {@code SubForm}.
   */
  F getSubForm(final I subFormIdentifier);

  /**
   * Gets a {@code SubForm} for the given {@code subFormIdentifier} thereby updating the model entry.
   *
   * @param subFormIdentifier The identifier.
   *
   * @return the associated {@code SubForm}.
   */
  F findAndUpdate(final I subFormIdentifier);

  /**
   * Gets an identifier for the given {@code formData}.
   *
   * @param data the data
   *
   * @return the identifier
   */
  I getIdentifier(final FormData data);

  /**
   * Returns the {@code SubFormEntry} for the given  {@code subFormIdentifier}.
   *
   * @param subFormIdentifier The identifier.
   *
   * @return the associated {@code SubFormEntry}.
   */
  SubFormEntry<I, F> getEntry(final I subFormIdentifier);

  /**
   * Gets a {@code Collections} of modified identifier.
   *
   * @return a {@code Collections} of all modified identifier.
   */
  Collection<I> getModified();

  /**
   * Gets a {@code Iterator} over all identifiers.
   *
   * @return a {@code Iterator} over all identifier.
   */
  Iterator<I> identifierIterator();

  /**
   * Gets a {@code Set} over all{@link #update(Serializable, SubForm)}ed {@code SubForms}.
   *
   * @return a {@code Set} over all SubForms.
   */
  Set<SubFormEntry<I, F>> entrySet();

  /**
   * Gets a {@code Set} over all{@link #update(Serializable, SubForm)}ed {@code SubForms} identifiers.
   *
   * @return a {@code Set} over all SubForm identifiers.
   */
  Set<I> keySet();

  /**
   * Gets a {@code Collection} over all {@link #update(Serializable, SubForm)}ed {@code SubForms}.
   *
   * @return a {@code Collection} over all SubForms.
   */
  Collection<SubFormEntry<I, F>> values();

  /**
   * Gets a {@code Collection} of {@link #update(Serializable, SubForm)}ed {@code SubForms} for the given identifiers.
   *
   * @param subFormIdentifiers The identifiers.
   *
   * @return a {@code Collection} of SubForms.
   */
  Collection<SubFormEntry<I, F>> subValues(final Collection<I> subFormIdentifiers);

  /**
   * Reset the dirty flag for all stored subforms.
   */
  void resetModified();

  /**
   * Gets the number of contained entries.
   *
   * @return number of contained entries.
   */
  int size();

  /**
   * Checks if the model itself has changed.
   *
   * @return true if model has been changed.
   *
   * @see #setChanged(boolean)
   */
  boolean hasChanged();

  /**
   * Set the change state of the model itself.
   *
   * @param hasChanged indicates if model has been changed.
   *
   * @see #hasChanged()
   */
  void setChanged(final boolean hasChanged);

  /**
   * Add listener.
   *
   * @param listener The listener that is notified by changes.
   */
  void addChangeListener(final ChangeListener listener);

  /**
   * Remove listener.
   *
   * @param listener The listener that should be removed.
   */
  void removeChangeListener(final ChangeListener listener);

  /**
   * Registers a {@link SubFormModificationListener} that will be informed if a {@link #update(Serializable, SubForm)}ed SubForm modifes its data.
   *
   * @param listener The listener.
   *
   * @see #update(java.io.Serializable, de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm)
   */
  void addModificationListener(final SubFormModificationListener listener);

  /**
   * Removes a {@link SubFormModificationListener} that will not be not informed anymore if a {@link #update(Serializable, SubForm)}ed SubForm modifes its data.
   *
   * @param listener The listener.
   *
   * @see #update(java.io.Serializable, de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm)
   */
  void removeModificationListener(final SubFormModificationListener listener);

  /**
   * Registers a listener for lock changes of the contained subforms; the model itself also acts as
   * a lock listener.
   */
  void addLockListener(final SubFormLockListener listener);

  void removeLockListener(final SubFormLockListener listener);

  /**
   * Shifts a {@link SubFormEntry} already contained within the model from an old to a new identifier.
   *
   * @param oldSubFormIdentifier The old identifier.
   * @param newSubFormIdentifier The new identifier.
   *
   * @see #update(java.io.Serializable, de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm)
   */
  void shift(final I oldSubFormIdentifier, final I newSubFormIdentifier);


  /**
   * Gets a {@code Collection} over all identifiers.
   *
   * @return a {@code Collection} over all identifiers.
   */
  Collection<I> identifier();

  /**
   * @param oldSubFormIdentifier the subform identifier to be replaced
   * @param newSubFormIdentifier the subform identifier replacing the old identifier
   */
  void onIdentifierModification(final I oldSubFormIdentifier, final I newSubFormIdentifier);

  /**
   * Gives access to the validation state of the entry with the given identifier.
   */
  ValueStateProvider getValidationStateProvider(final I id);

  /**
   * Locks or unlocks the actions of all contained subforms together.
   */
  void lockSubFormActions(final boolean locked);

  /**
   * A single model entry. The key can be reassigned, which is how shift() and identifier changes
   * move an entry without recreating it.
   */
  interface SubFormEntry<I, F> extends ValueStateProvider {
    I key();

    F value();

    boolean modified();

    void setKey(final I key);
  }

  /**
   * Receives the new value of the model-level change flag.
   */
  interface ChangeListener {
    void onChange(final boolean hasChanged);
  }
}
