package de.galbevo.firstspirit.search.query.common;

import de.galbevo.firstspirit.search.query.constraint.ElementConstraintVisitor;
import de.galbevo.firstspirit.search.query.constraint.VisitableContentConstraint;
import de.galbevo.firstspirit.search.query.constraint.VisitableElementConstraint;
import de.galbevo.firstspirit.search.query.constraint.VisitableUserConstraint;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps elements to search for.
 */
public abstract class TypedElements<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept in insertion order; duplicates and null entries are stored as given.
     */
    final List<T> _elements = new LinkedList<>();

    /**
     * Adds element to search for.
     * 
     * @param element
     *            the element to search for
     */
    public void add(T element) {
        _elements.add(element);
    }

    /**
     * Adds elements to search for.
     * 
     * @param elements
     *            the elements to search for
     */
    public void add(T... elements) {
        // Delegates to addAll, so an empty array adds nothing and a null array throws.
        addAll(Arrays.asList(elements));
    }

    /**
     * Adds all elements from the list specified to search for.
     * 
     * @param elements
     *            the elements to search for
     */
    public void addAll(List<? extends T> elements) {
        _elements.addAll(elements);
    }

    /**
     * Returns the list of elements added to search for.
     * 
     * @return the elements
     */
    public List<T> getElements() {
        // A read-only view over the live list, so later additions show through it.
        return Collections.unmodifiableList(_elements);
    }

    /**
     * Elements that implement none of the three visitable interfaces are skipped without notice;
     * an element matching several is visited only once, through the first matching branch.
     */
    protected void visitElements(ElementConstraintVisitor visitor) {
        for (T element : _elements) {
            if (element instanceof VisitableElementConstraint) {
                ((VisitableElementConstraint) element).visit(visitor);
            } else if (element instanceof VisitableUserConstraint) {
                ((VisitableUserConstraint) element).visit(visitor);
            } else if (element instanceof VisitableContentConstraint) {
                ((VisitableContentConstraint) element).visit(visitor);
            }
        }
    }

}
