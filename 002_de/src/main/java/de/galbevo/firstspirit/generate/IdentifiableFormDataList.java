/*
 * Presents a form data list as a java.util.List whose entries are identifiable. Entries returned
 * by get, set and remove are wrapped with the list's identifiers and meta flag. Entries passed to
 * add or set are unwrapped before they reach the underlying list. Iteration and the other
 * inherited AbstractList methods go through these overrides. Creating the wrapper also removes
 * entities that no longer exist from the underlying list.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.editor.FormDataProducer;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormData;
import de.galbevo.firstspirit.forms.FormDataList;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class IdentifiableFormDataList extends AbstractList<IdProvidingFormData> implements FormDataList, Identifiable {

  private final List<Serializable> _identifiers;
  private final FormDataList _value;
  private final boolean _meta;

  IdentifiableFormDataList(final List<Serializable> identifiers, final FormDataList value, final boolean meta) {
    _identifiers = identifiers == null ? Collections.emptyList() : identifiers;
    _value = value;
    _meta = meta;
    // This runs during construction, so merely wrapping a list changes the wrapped list itself.
    removeInvalidEntities();
  }

  /**
   * Removes contained entities if they do not exist anymore.
   */
  private void removeInvalidEntities() {
    final Iterator<IdProvidingFormData> formDataIterator = _value.iterator();
    while (formDataIterator.hasNext()) {
      final IdProvidingFormData idProvidingFormData = formDataIterator.next();
      // Only entity-backed entries are checked. An entity whose exists() is false is logged and
      // removed through the iterator, so the loop can continue over the rest.
      if (idProvidingFormData instanceof EntityFormData && !((EntityFormData) idProvidingFormData).exists()) {
        Logging.logWarning("removing not existing entity from formdatalist", IdentifiableFormDataList.class);
        formDataIterator.remove();
      }
    }
  }

  @Override
  public List<? extends Serializable> getIdentifiers() {
    return _identifiers;
  }

  @Override
  public Object getValue() {
    return _value;
  }

  @Override
  public boolean isMeta() {
    return _meta;
  }

  @Override
  public FormDataProducer getProducer() {
    return _value.getProducer();
  }

  @Override
  public int size() {
    return _value.size();
  }

  private IdProvidingFormData unwrap(final IdProvidingFormData value) {
    return value instanceof IdentifiableIdProvidingFormData ? ((IdentifiableIdProvidingFormData) value).getFormData() : value;
  }

  private IdentifiableIdProvidingFormData wrap(final IdProvidingFormData value) {
    // Null stays null. Every non-null result is a new wrapper that carries the list's identifiers
    // unchanged, without the entry's position.
    return value == null ? null : new IdentifiableIdProvidingFormData(_identifiers, value, _meta);
  }

  @Override
  public void add(final int i, final IdProvidingFormData value) {
    _value.add(i, unwrap(value));
  }

  @Override
  public IdProvidingFormData set(final int i, final IdProvidingFormData value) {
    return wrap(_value.set(i, unwrap(value)));
  }

  @Override
  public IdProvidingFormData remove(final int i) {
    return wrap(_value.remove(i));
  }

  @Override
  public IdProvidingFormData get(final int i) {
    return wrap(_value.get(i));
  }
}
