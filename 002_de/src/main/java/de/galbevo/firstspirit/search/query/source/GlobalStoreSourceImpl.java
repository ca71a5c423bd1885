/*
 * Stores the global store constraints given to the constructor in the inherited typed element
 * list, and joins the element constraint visitor walk. Its GlobalStoreSource interface is imported
 * from the constraint package, not the source package.
 */
package de.galbevo.firstspirit.search.query.source;

import de.galbevo.firstspirit.search.query.common.TypedElements;
import de.galbevo.firstspirit.search.query.constraint.ElementConstraintVisitor;
import de.galbevo.firstspirit.search.query.constraint.GlobalStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.GlobalStoreSource;
import de.galbevo.firstspirit.search.query.constraint.VisitableElementConstraint;

public class GlobalStoreSourceImpl extends TypedElements<GlobalStoreConstraint>
        implements GlobalStoreSource, VisitableElementConstraint {
    private static final long serialVersionUID = 1L;

    public GlobalStoreSourceImpl(GlobalStoreConstraint... constraints) {
        add(constraints);
    }

    @Override
    public void visit(ElementConstraintVisitor visitor) {
        // Calls visitor.visit on this source first and visitElements second, so the visitor always
        // meets the source before its held elements are processed.
        visitor.visit(this);
        visitElements(visitor);
    }
}
