/*
 * Stores the template store constraints given to the constructor in the inherited typed element
 * list, and joins the element constraint visitor walk. Like the global store source, its interface
 * comes from the constraint package.
 */
package de.galbevo.firstspirit.search.query.source;

import de.galbevo.firstspirit.search.query.common.TypedElements;
import de.galbevo.firstspirit.search.query.constraint.ElementConstraintVisitor;
import de.galbevo.firstspirit.search.query.constraint.TemplateStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.TemplateStoreSource;
import de.galbevo.firstspirit.search.query.constraint.VisitableElementConstraint;

public class TemplateStoreSourceImpl extends TypedElements<TemplateStoreConstraint>
        implements TemplateStoreSource, VisitableElementConstraint {
    private static final long serialVersionUID = 1L;

    public TemplateStoreSourceImpl(TemplateStoreConstraint... constraints) {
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
