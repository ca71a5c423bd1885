/*
 * Presents a catalog as a collection whose cards carry identifiers. Every collection operation is
 * delegated to the wrapped catalog. Cards coming out through create or the iterator are wrapped
 * with this catalog's identifiers and meta flag. Cards going in through add, contains or remove
 * are unwrapped first, so the wrapped catalog works with the card objects it handed out rather
 * than with the wrappers.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.forms.FormData;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Wraps a {@link Catalog} and wraps all {@link Catalog#create(Template, FormData) created} or
 * {@link #iterator() iterated} {@link Card}s.
 *
 */
class IdentifiableCatalog extends AbstractCollection<Catalog.Card> implements Catalog, Identifiable {

  private final List<Serializable> _identifiers;
  private final Catalog _value;
  private final boolean _meta;

  IdentifiableCatalog(final List<Serializable> identifiers, final Catalog value, final boolean meta) {
    // A null identifier list becomes an empty list, so cards built from this catalog start their
    // path with only their own id.
    _identifiers = identifiers == null ? Collections.emptyList() : identifiers;
    _value = value;
    _meta = meta;
  }

  @Override
  public Catalog.Card create(final Template template, final FormData item) {
    return wrap(_value.create(template, item));
  }

  @Override
  public int size() {
    return _value.size();
  }

  @Override
  public boolean contains(final Object o) {
    // An argument that is not a card gives false without reaching the wrapped catalog.
    return o instanceof Card && _value.contains(unwrap((Card) o));
  }

  @Override
  public Iterator<Catalog.Card> iterator() {
    return new Itr(_value.iterator());
  }

  @Override
  public boolean add(final Card card) {
    return _value.add(unwrap(card));
  }

  @Override
  public boolean remove(final Object o) {
    return o instanceof Card && _value.remove(unwrap((Card) o));
  }

  @Override
  public void clear() {
    _value.clear();
  }

  @Override
  public List<? extends Serializable> getIdentifiers() {
    return _identifiers;
  }

  @Override
  public Catalog getValue() {
    return _value;
  }

  @Override
  public boolean isMeta() {
    return _meta;
  }

  private Card wrap(Card card) {
    // Only IdentifiedCard instances are wrapped, since the card wrapper takes its id from them;
    // any other card is returned unchanged.
    if (card instanceof CatalogImpl.IdentifiedCard) {
      card = new IdentifiableCatalogCard(_identifiers, (CatalogImpl.IdentifiedCard) card, _meta);
    }
    return card;
  }

  private Card unwrap(Card card) {
    if (card instanceof IdentifiableCatalogCard) {
      card = ((IdentifiableCatalogCard) card).getValue();
    }
    return card;
  }

  private class Itr implements Iterator<Card> {

    private final Iterator<Card> _iterator;

    Itr(Iterator<Card> iterator) {
      _iterator = iterator;
    }

    @Override
    public boolean hasNext() {
      return _iterator.hasNext();
    }

    @Override
    public Card next() {
      // Each call builds a new wrapper, so iterating twice returns different wrapper objects for
      // the same card.
      return wrap(_iterator.next());
    }

    @Override
    public void remove() {
      // Removal goes straight to the wrapped catalog's iterator, so it changes the wrapped
      // catalog.
      _iterator.remove();
    }
  }
}
