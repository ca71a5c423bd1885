package de.galbevo.or.impl.generic;

import de.galbevo.or.schema.PrimaryKey;

/**
 * Implementations decide when two primary keys count as the same.
 */
public interface PrimaryKeyComparator {

	/**
	 * Returns a boolean indicating whether two primary keys are the same.
	 *
	 * @param pk1  primary key 1
	 * @param pk2  primary key 2
	 * @return boolean same = true, not same = false
	 */
	boolean isSame(PrimaryKey pk1, PrimaryKey pk2);
}
