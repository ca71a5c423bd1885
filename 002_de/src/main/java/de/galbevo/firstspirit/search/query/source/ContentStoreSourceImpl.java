/*
 * Collects the content store constraints passed to the constructor in the inherited typed element
 * list, and takes part in the element constraint visitor walk.
 */
package de.galbevo.firstspirit.search.query.source;

import de.galbevo.firstspirit.search.query.common.TypedElements;
import de.galbevo.firstspirit.search.query.constraint.ContentStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.ElementConstraintVisitor;
import de.galbevo.firstspirit.search.query.constraint.VisitableElementConstraint;

public class ContentStoreSourceImpl extends TypedElements<ContentStoreConstraint>
        implements ContentStoreSource, VisitableElementConstraint {
    private static final long serialVersionUID = 1L;

    public ContentStoreSourceImpl(ContentStoreConstraint... constraints) {
        add(constraints);
    }

    @Override
    public void visit(ElementConstraintVisitor visitor) {
        // The visitor receives this source itself before visitElements is called, so the source is
        // handled ahead of anything visitElements reaches.
        visitor.visit(this);
        visitElements(visitor);
    }
}
