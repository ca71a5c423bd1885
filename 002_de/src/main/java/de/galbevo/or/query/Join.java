package de.galbevo.or.query;

import de.galbevo.or.ORException;
import de.galbevo.or.impl.schema.AggregateAttribute;

import java.io.Serializable;

/**
 * Constraint that applies a join over an aggregate attribute to the where conditions.
 */
public class Join implements Constraint, Serializable {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;



	private final String _entityType;

	private final String _attribute;

	/**
	 * Constructs the join based on the owning entity type and the name of the attribute that
	 * is used to join entities.
	 *
	 * @param attribute The mapped aggregation type which joins must be applied too.
	 */
	public Join(final AggregateAttribute attribute) {
		// Only names are stored, not the schema objects, so the constraint stays serializable and
		// immutable.
		_entityType = attribute.getOwner().getName();
		_attribute = attribute.getName();
	}

	@Override
	public void accept(final ConstraintVisitor visitor) throws ORException {
		visitor.visit(this);
	}

	@Override
	public Type getType() {
		return Type.JOIN;
	}

	@Override
	@findbugs.SuppressWarnings("CN_IDIOM_NO_SUPER_CALL")
	public Constraint clone() throws CloneNotSupportedException {
		// Returns the same instance, which is possible because both fields are final strings. A
		// cloned query therefore shares this node.
		return this;
	}

	/**
	 * Returns the name of the type for which a join should be applied.
	 */
	public String getEntityType() {
		return _entityType;
	}

	/**
	 * Returns the name of the attribute of the entity for which a join should be applied.
	 */
	public String getAttribute() {
		return _attribute;
	}

	/**
	 * A join always contributes, so it keeps a containing composition from counting as empty.
	 */
	public boolean isEmpty() {
		return false;
	}

}
