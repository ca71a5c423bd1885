/*
 * Visitor with a single overload that receives the concrete content constraint.
 */
package de.galbevo.firstspirit.search.query.constraint;

public interface ContentConstraintVisitor {

    void visit(ContentConstraintImpl constraint);

}
