/*
 * Dataset constraint that selects one row by its numeric ID, fixed at construction.
 */
package de.galbevo.firstspirit.search.query.constraint;

public class RowIdConstraint implements DatasetConstraint {

	private static final long serialVersionUID = 1L;

	private final long _id;

	/**
	 * Constructor.
	 *
	 * @param id the row ID
	 */
	public RowIdConstraint(final long id) {
		_id = id;
	}

	public long getId() {
		return _id;
	}
}
