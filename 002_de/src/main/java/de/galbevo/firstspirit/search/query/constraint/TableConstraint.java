/*
 * Content store constraint for one table ID plus dataset constraints, such as row IDs, within that
 * table.
 */
package de.galbevo.firstspirit.search.query.constraint;

import java.io.Serializable;

public class TableConstraint implements ContentStoreConstraint, Serializable {

	private static final long serialVersionUID = 1L;

	private final long _id;
	/**
	 * The varargs array is kept and returned as is; calling with no datasets gives an empty array.
	 */
	private final DatasetConstraint[] _constraints;

	/**
	 * Constructor.
	 *
	 * @param id          the table ID
	 * @param constraints the constraints
	 */
	public TableConstraint(final long id, final DatasetConstraint... constraints) {
		_id = id;
		_constraints = constraints;
	}

	public long getId() {
		return _id;
	}

	public DatasetConstraint[] getDatasets() {
		return _constraints;
	}
}
