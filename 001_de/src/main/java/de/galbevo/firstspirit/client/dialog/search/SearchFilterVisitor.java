/*
 * Double-dispatch callbacks: one visit overload for each concrete filter type.
 */
package de.galbevo.firstspirit.client.dialog.search;

public interface SearchFilterVisitor {

  void visit(ElementTypeFilter search);

  void visit(MetaDataFilter search);

  void visit(PeriodFilter search);

  void visit(StoreElementSearchFilter search);

  void visit(UserGroupFilter search);

}
