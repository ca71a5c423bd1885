/*
 * Stateless distinct constraint that only hands itself to the element visitor's distinct overload.
 */
package de.galbevo.firstspirit.search.query.constraint;

public class DistinctConstraintImpl implements DistinctConstraint, VisitableElementConstraint {

    private static final long serialVersionUID = 1L;

    public void visit(ElementConstraintVisitor visitor) {
        visitor.visit(this);
    }
}
