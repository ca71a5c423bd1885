/*
 * Contract for a select that stores typed constraints and accepts one visitor for itself and a
 * visitor of type V for its constraints.
 */
package de.galbevo.firstspirit.search.query.factory;

import de.galbevo.firstspirit.search.query.SelectVisitor;
import de.galbevo.firstspirit.search.query.source.ConstraintContainer;

import java.util.List;

public interface VisitableSelect<E, V> extends ConstraintContainer<E> {
  void addAll(final List<? extends E> elements);

  List<E> getElements();

  void visitSelect(SelectVisitor visitor);

  void visitConstraints(V visitor);
}
