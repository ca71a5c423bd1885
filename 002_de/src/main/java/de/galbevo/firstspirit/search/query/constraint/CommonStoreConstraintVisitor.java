/*
 * Declares one visit overload for each constraint kind shared by all stores. Together with the
 * inherited user and content overloads, an implementor can handle every constraint by its type
 * without casting.
 */
package de.galbevo.firstspirit.search.query.constraint;

/**
 * Visitor for constraints common to all stores.
 */
public interface CommonStoreConstraintVisitor extends UserConstraintVisitor, ContentConstraintVisitor {

    /**
     * Overload resolution picks this catch-all only when the argument's static type is no more
     * specific than CommonStoreConstraint.
     */
    @Deprecated
    public void visit(CommonStoreConstraint constraint);

    public void visit(AggregationConstraint constraint);

    public void visit(DistinctConstraint constraint);

    public void visit(TypedFilterConstraint typedFilterConstraint);

    public void visit(ElementTypeConstraint typeConstraint);

    public void visit(DataConstraintImpl dataConstraintImpl);

    public void visit(IdConstraint idConstraint);

    public void visit(ReferenceConstraint referenceConstraint);

    public void visit(StoreElementTypeConstraint type);

    /**
     * Takes the nested implementation class rather than an interface, so only that class reaches
     * this overload.
     */
    public void visit(ModificationConstraintProviderImpl.ModificationTaskConstraintImpl modificationTaskConstraint);
}
