/*
 * Stateless aggregation constraint that only hands itself to the element visitor's aggregation
 * overload.
 */
package de.galbevo.firstspirit.search.query.constraint;

public class AggregationConstraintImpl implements AggregationConstraint, VisitableElementConstraint {

    private static final long serialVersionUID = 1L;

    public void visit(ElementConstraintVisitor visitor) {
        visitor.visit(this);
    }
}
