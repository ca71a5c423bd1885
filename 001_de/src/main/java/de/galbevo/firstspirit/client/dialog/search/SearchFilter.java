/*
 * A named, typed search criterion that can be read, replaced and accepted by visitors.
 */
package de.galbevo.firstspirit.client.dialog.search;

public interface SearchFilter<T> {

  String getName();

  T get();

  void set(T value);

  void visit(SearchFilterVisitor visitor);

}
