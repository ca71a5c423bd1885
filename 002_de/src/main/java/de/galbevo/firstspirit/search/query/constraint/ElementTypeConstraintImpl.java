/*
 * Type filter that holds the store element classes an element must match and dispatches itself to
 * the element visitor.
 */
package de.galbevo.firstspirit.search.query.constraint;

import de.galbevo.firstspirit.access.store.StoreElement;

import java.util.ArrayList;
import java.util.List;

public class ElementTypeConstraintImpl implements ElementTypeConstraint, VisitableElementConstraint {

    private final List<Class<? extends StoreElement>> _types;
    private static final long serialVersionUID = 1L;

    /**
     * Copies the list, so later changes to the caller's list do not reach the filter. A null list
     * throws NullPointerException.
     */
    public ElementTypeConstraintImpl(List<Class<? extends StoreElement>> filter) {
        _types = new ArrayList<Class<? extends StoreElement>>(filter);
    }

    public void visit(ElementConstraintVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<Class<? extends StoreElement>> getTypes() {
        return _types;
    }

}
