/*
 * Holds an element query's constraints and walks them for a visitor in two passes. visitSelect
 * hands the whole select to a SelectVisitor. visitConstraints dispatches each constraint by the
 * visitable interface it implements, and constraints implementing none of the three are skipped
 * silently.
 */
package de.galbevo.firstspirit.search.query.factory;

import de.galbevo.firstspirit.search.query.ElementSelect;
import de.galbevo.firstspirit.search.query.SelectVisitor;
import de.galbevo.firstspirit.search.query.common.TypedElements;
import de.galbevo.firstspirit.search.query.constraint.CommonStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.ElementConstraint;
import de.galbevo.firstspirit.search.query.constraint.ElementConstraintVisitor;
import de.galbevo.firstspirit.search.query.constraint.VisitableContentConstraint;
import de.galbevo.firstspirit.search.query.constraint.VisitableElementConstraint;
import de.galbevo.firstspirit.search.query.constraint.VisitableUserConstraint;

import java.util.LinkedList;
import java.util.List;

public class ElementSelectImpl extends TypedElements<ElementConstraint> implements VisitableSelect<ElementConstraint, ElementConstraintVisitor>, ElementSelect {

	private static final long serialVersionUID = 0L;

	/**
	 * Constructor.
	 *
	 * @param constraints the constraints
	 */
	public ElementSelectImpl(final ElementConstraint... constraints) {
		add(constraints);
	}

	@Override
	public void visitSelect(final SelectVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public void visitConstraints(final ElementConstraintVisitor visitor) {
		// common store constraints are visited first, all other element constraints afterwards
		final List<ElementConstraint> elements = getElements();
		// Defers element constraints that are not common store constraints until after the loop,
		// e.g. for [A, B] where only B is a CommonStoreConstraint, B is visited first and A
		// afterwards.
		final List<VisitableElementConstraint> remaining = new LinkedList<>();
		for (final ElementConstraint elementConstraint : elements) {
			// Element visitability is checked first, so a constraint that is also user- or
			// content-visitable is dispatched only once, through its element visit.
			if (elementConstraint instanceof VisitableElementConstraint) {
				final VisitableElementConstraint visitable = (VisitableElementConstraint) elementConstraint;
				if (elementConstraint instanceof CommonStoreConstraint) {
					visitable.visit(visitor);
				} else {
					remaining.add(visitable);
				}
			} else if (elementConstraint instanceof VisitableUserConstraint) {
				final VisitableUserConstraint visitable = (VisitableUserConstraint) elementConstraint;
				visitable.visit(visitor);
			} else if (elementConstraint instanceof VisitableContentConstraint) {
				final VisitableContentConstraint visitable = (VisitableContentConstraint) elementConstraint;
				visitable.visit(visitor);
			}
		}
		for (final VisitableElementConstraint visitable : remaining) {
			visitable.visit(visitor);
		}
	}

}
