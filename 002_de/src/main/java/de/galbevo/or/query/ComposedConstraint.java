package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Super class for compound constraints that combines other constraints
 */
public abstract class ComposedConstraint implements Constraint {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;

	private List<Constraint> _childs;

	/**
	 * @post		(_childs != null)
	 */
	@HideJavaDoc
	protected ComposedConstraint() {
		_childs = new ArrayList<Constraint>();
	}

	public List<Constraint> getConstraints() {
		return Collections.unmodifiableList(_childs);
	}

	@HideJavaDoc
	@Override
	public ComposedConstraint clone() throws CloneNotSupportedException {
		final ComposedConstraint clone = (ComposedConstraint)super.clone();

		// Children are deep-cloned so that changing the clone's tree does not affect the original.
		clone._childs = new ArrayList<Constraint>(_childs.size());

		for (final Constraint constraint : _childs) {
			clone._childs.add(constraint.clone());
		}

		return clone;
	}



	/**
	 * Adds a constraint. Duplicates are ignored. <code>null</code> is ignored.
	 *
	 * @param	constraint sub-constraint to add
	 */
	public void add(final Constraint constraint) {
		// Duplicate detection relies on the children's equals, and most constraint classes keep
		// Object identity for that.
		if (constraint != null && !_childs.contains(constraint)) {
			_childs.add(constraint);
		}
	}

	/**
	 * Returns the number of added sub-constraints.
	 *
	 * @return number of added sub-constraints
	 */
	public int size() {
		return _childs.size();
	}

	/**
	 * A composition with no children, or with only empty children, counts as empty, e.g.
	 * And(EmptyConstraint.INSTANCE) is empty.
	 */
	public boolean isEmpty() {
		for (final Constraint child : _childs) {
			if (!child.isEmpty()) {
				return false;
			}
		}
		return true;
	}


	@HideJavaDoc
	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder(256);

		buffer.append(getClass().getSimpleName());

		buffer.append(" [");
		// Output looks like "And [(c1)(c2)]".
		for (final Constraint child : _childs) {
			buffer.append("(");
			buffer.append(child);
			buffer.append(")");
		}
		buffer.append("]");

		return buffer.toString();
	}

}
