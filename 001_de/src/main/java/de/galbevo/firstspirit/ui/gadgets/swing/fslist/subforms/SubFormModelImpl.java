/*
 * Keeps the open subforms in a concurrent map keyed by identifier, together with a concurrent set
 * of identifiers whose subforms were reported as modified and one changed flag for the whole
 * model. Most lookups by identifier go through _get, which scans the entries with equals instead
 * of hashing. shift and onIdentifierModification move an entry to a new identifier and carry its
 * modified mark with it. They also inform the entry's form handle: shift tears the handle down,
 * while onIdentifierModification passes it the new identifier. Modification events set the flag,
 * record the identifier and reach the modification listeners; lock events are passed on unchanged.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms;

import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.FormHandle;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormLockAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormLockListener;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ValueStateProvider;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hauptklasse der verwendeten Datenstruktur für SubForm-Verwaltung.
 * Bietet gesamte komplexe Logik für SubForm-Manipulation.
 *
 * @see FsListViewport
 * @see FsListDataModel
 */
public final class SubFormModelImpl<I extends Serializable, F extends DefaultSubForm> implements SubFormModel<I, F> {
  /**
   * Typ-sicherer Indikator für Modifikationen (Bearbeitung) des SubForms.
   */
  private final CopyOnWriteArrayList<SubFormModificationListener> _modificationListeners = new CopyOnWriteArrayList<SubFormModificationListener>();
  /**
   * Typ-sicherer Indikator für Locks.
   */
  private final CopyOnWriteArrayList<SubFormLockListener> _lockListeners = new CopyOnWriteArrayList<SubFormLockListener>();
  /**
   * Change listeners receive the new flag value on each real transition; the copy-on-write lists
   * let listeners register or unregister during a notification without disturbing the loop in
   * progress.
   */
  private final CopyOnWriteArrayList<ChangeListener> _changeListeners = new CopyOnWriteArrayList<ChangeListener>();

  /**
   * Wird für die Kontrolle der geöffneten SubForms verwendet.
   */
  private final Map<I, SubFormEntry<I, F>> _subForms = new ConcurrentHashMap<I, SubFormEntry<I, F>>();
  /**
   * getModified returns this live set, so callers such as the operation classes add and remove
   * identifiers in it directly.
   */
  private final Collection<I> _modifiedForms = new ConcurrentHashSet<I>();
  /**
   * Changed only through setChanged, which keeps the listener notifications in step with this
   * value.
   */
  private boolean _hasChanged;

  /**
   * {@inheritDoc}
   * Erzeugt gegebenenfalls neuen Eintrag oder aktualisiert bereits vorhandenen.
   */
  @Override
  public SubFormEntry<I, F> update(I subFormIdentifier, F subForm) {
    // When an entry exists, only its key is reset and it is put again; the subForm argument is not
    // stored then, and the entry keeps the form it already holds.
    SubFormEntry<I, F> entry = _get(subFormIdentifier);
    if (entry == null) {
      entry = new SubFormEntryImpl<I, F>(subFormIdentifier, subForm);
    } else {
      entry.setKey(subFormIdentifier);
    }
    // Stored under entry.key(), which at this point equals subFormIdentifier, so later removal by
    // entry.key() finds it.
    _subForms.put(entry.key(), entry);
    return entry;
  }

  @Override
  public void shift(I oldSubFormIdentifier, I newSubFormIdentifier) {
    // Unlike onIdentifierModification, this tears the form handle down before the form is filed
    // under the new identifier.
    SubFormEntry<I, F> subFormEntry = _get(oldSubFormIdentifier);
    if (subFormEntry != null) {
      _subForms.remove(oldSubFormIdentifier);
      // remove returns true only if the old identifier was marked, so the new one is marked only
      // in that case.
      if (_modifiedForms.remove(oldSubFormIdentifier)) {
        _modifiedForms.add(newSubFormIdentifier);
      }
      final FormHandle formHandle = subFormEntry.value().getFormHandle();
      if (formHandle != null) {
        formHandle.tearDown(false);
      }
      // The old key is already gone, so update creates a fresh entry unless the new identifier
      // already has one.
      update(newSubFormIdentifier, subFormEntry.value());
    }
  }

  /**
   * Linear scan with equals over all entries, so each call costs time proportional to the number
   * of open subforms; it returns null when nothing matches.
   */
  private SubFormEntry<I, F> _get(I subFormIdentifier) {
    //TODO eventuell optimieren
    for (Map.Entry<I, SubFormEntry<I, F>> entry : _subForms.entrySet()) {
      if (entry.getKey().equals(subFormIdentifier)) {
        return entry.getValue();
      }
    }
    return null;
  }

  @Override
  public void remove(I subFormIdentifier) {
    final SubFormEntry<I, F> entry = _get(subFormIdentifier);
    if (entry != null) {
      // Removal uses the entry's own key, which update and onIdentifierModification keep equal to
      // its map key.
      _subForms.remove(entry.key());
      _modifiedForms.remove(entry.key());
    }
  }

  @Override
  public void clear() {
    _subForms.clear();
    _modifiedForms.clear();
    // Clearing counts as a change; listeners hear of it only if the flag was false before.
    setChanged(true);
  }

  @Override
  public void setChanged(boolean hasChanged) {
    // The XOR is true only when the value differs; e.g. with the flag false, setChanged(true)
    // notifies once, and a second setChanged(true) does nothing.
    if (_hasChanged ^ hasChanged) {
      _hasChanged = hasChanged;
      for (ChangeListener listener : _changeListeners) {
        listener.onChange(hasChanged);
      }
    }
  }

  @Override
  public void addChangeListener(ChangeListener listener) {
    // addIfAbsent stops duplicate registration, so a listener is called at most once per
    // transition.
    _changeListeners.addIfAbsent(listener);
  }

  @Override
  public void removeChangeListener(ChangeListener listener) {
    _changeListeners.remove(listener);
  }

  @Override
  public F getSubForm(I subFormIdentifier) {
    final SubFormEntry<I, F> subFormEntry = _get(subFormIdentifier);
    if (subFormEntry != null) {
      return subFormEntry.value();
    }
    return null;
  }

  @Override
  public F findAndUpdate(I subFormIdentifier) {
    // Matches on the entry's own key rather than the map key, then re-puts it through update,
    // which keeps the existing form.
    for (Map.Entry<I, SubFormEntry<I, F>> entry : _subForms.entrySet()) {
      SubFormEntry<I, F> value = entry.getValue();
      F formValue = value.value();
      I key = value.key();
      if (key.equals(subFormIdentifier)) {
        update(subFormIdentifier, formValue);
        return formValue;
      }
    }
    return null;
  }

  @Override
  @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
  public I getIdentifier(FormData formData) {
    // Scans a snapshot copy, comparing form data with equals; the first match wins.
    for (SubFormEntry<I, F> subFormEntry : entrySet()) {
      if (subFormEntry.value().getFormData().equals(formData)) {
        return subFormEntry.key();
      }
    }
    // Fallback: Identifier direkt aus der FormData, falls die Instanz nicht im Modell gefunden wird
    return (I) ((IdentifiedFormData) formData).getId();
  }

  @Override
  public SubFormEntry<I, F> getEntry(I subFormIdentifier) {
    // Direct hash lookup on the map, unlike the equals scan in _get.
    return _subForms.get(subFormIdentifier);
  }

  @Override
  public Collection<I> getModified() {
    // Live set, not a copy.
    return _modifiedForms;
  }

  @Override
  public Collection<I> identifier() {
    return _subForms.keySet();
  }

  @Override
  public void onIdentifierModification(I oldSubFormIdentifier, I newSubFormIdentifier) {
    // Unlike shift, the form handle stays alive and is only told the new identifier.
    final SubFormEntry<I, F> subFormEntry = _subForms.remove(oldSubFormIdentifier);
    if (subFormEntry != null) {
      _subForms.remove(subFormEntry);
      _subForms.put(newSubFormIdentifier, subFormEntry);
      if (_modifiedForms.remove(oldSubFormIdentifier)) {
        _modifiedForms.add(newSubFormIdentifier);
      }
      // The key is reset so that key() matches the new map key for later removal by entry.key().
      subFormEntry.setKey(newSubFormIdentifier);
      final FormHandle formHandle = subFormEntry.value().getFormHandle();
      if (formHandle != null) {
        formHandle.onIdentifierModification(newSubFormIdentifier);
      }
    }
  }

  @Override
  public Iterator<I> identifierIterator() {
    return _subForms.keySet().iterator();
  }

  @Override
  public Set<SubFormEntry<I, F>> entrySet() {
    final Set<SubFormEntry<I, F>> result;
    // Snapshot copy: changing the result does not touch the model, and its order is the map's
    // iteration order.
    result = new LinkedHashSet<SubFormEntry<I, F>>(_subForms.size());
    final Collection<SubFormEntry<I, F>> values = _subForms.values();
    result.addAll(values);
    return result;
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
  public Collection<SubFormEntry<I, F>> subValues(Collection<I> keys) {
    // Result follows the order of keys, skips unknown identifiers and repeats an entry for each
    // duplicate key.
    final Collection<SubFormEntry<I, F>> result = new LinkedList<SubFormEntry<I, F>>();
    for (I key : keys) {
      final SubFormEntry<I, F> entry = _get(key);
      if (entry != null) {
        result.add(entry);
      }
    }
    return result;
  }

  @Override
  public void resetModified() {
    // Only the modified set is cleared; the changed flag and its listeners are left as they are.
    _modifiedForms.clear();
  }

  // --- Informationen ------------------------------------------------------------------------------------------------

  @Override
  public int size() {
    return _subForms.size();
  }

  @Override
  public boolean hasChanged() {
    return _hasChanged;
  }

  @Override
  public void onModification(SubFormModificationAware source) {
    // Only a source that reports itself modified sets the flag and records its identifier, which
    // getIdentifier resolves from the form data.
    final DefaultSubForm subForm = source.subForm();
    if (source.isModified()) {
      setChanged(true);

      final FormData formData = subForm.getFormData();
      _modifiedForms.add(getIdentifier(formData));
    }
    // Listeners are notified for unmodified sources too.
    notifyModificationListener(subForm);
  }

  @Override
  public void addModificationListener(SubFormModificationListener listener) {
    _modificationListeners.addIfAbsent(listener);
  }

  @Override
  public void removeModificationListener(SubFormModificationListener listener) {
    _modificationListeners.remove(listener);
  }

  private void notifyModificationListener(DefaultSubForm subForm) {
    for (SubFormModificationListener listener : _modificationListeners) {
      listener.onModification(subForm);
    }
  }

  @Override
  public void onValidation(SubFormValidationAware validationAware) {
  }

  @Override
  public ValueStateProvider getValidationStateProvider(I id) {
    // The entry itself serves as the state provider; an unknown id yields null.
    return _subForms.get(id);
  }

  @Override
  public void lockSubFormActions(boolean lock) {
  }

  @Override
  public void onLockChange(SubFormLockAware source) {
    // Lock changes are not stored in the model, only forwarded to the lock listeners.
    notifyLockListener(source);
  }

  @Override
  public void addLockListener(SubFormLockListener listener) {
    _lockListeners.addIfAbsent(listener);
  }

  @Override
  public void removeLockListener(SubFormLockListener listener) {
    _lockListeners.remove(listener);
  }

  private void notifyLockListener(SubFormLockAware lockAware) {
    for (SubFormLockListener listener : _lockListeners) {
      listener.onLockChange(lockAware);
    }
  }


  // --- inner classes ------------------------------------------------------------------------------------------------

  private static class SubFormEntryImpl<I extends Serializable, F extends DefaultSubForm> implements SubFormEntry<I, F> {
    /**
     * Mutable so an entry can be re-keyed; the form it wraps stays fixed.
     */
    private I _identifier;
    private final F _subForm;

    SubFormEntryImpl(I identifier, F subForm) {
      _identifier = identifier;
      _subForm = subForm;
    }

    @Override
    public I key() {
      return _identifier;
    }

    @Override
    public F value() {
      return _subForm;
    }

    @Override
    public boolean modified() {
      return _subForm.isModified();
    }

    @Override
    public void setKey(I identifier) {
      _identifier = identifier;
    }

    @Override
    public ValueState getState(Language language) {
      return _subForm.getValidationState(language);
    }

    /**
     * Equality and hash depend on the mutable identifier, so an entry held in a hash-based set
     * must not be re-keyed while it is there.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof SubFormEntryImpl)) return false;

      SubFormEntryImpl<I, F> that = (SubFormEntryImpl<I, F>) o;

      if (!_identifier.equals(that._identifier)) return false;
      if (!_subForm.equals(that._subForm)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Combines both field hashes with the factor 31, matching the two fields used in equals.
      int result = _identifier.hashCode();
      result = 31 * result + _subForm.hashCode();
      return result;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("SubFormEntryImpl");
      sb.append("{_identifier=").append(_identifier);
      sb.append(", _subForm=").append(_subForm);
      sb.append('}');
      return sb.toString();
    }
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("SubFormModelImpl");
    sb.append("{_subForms=").append(_subForms);
    sb.append(", _modifiedForms=").append(_modifiedForms);
    sb.append('}');
    return sb.toString();
  }
}
