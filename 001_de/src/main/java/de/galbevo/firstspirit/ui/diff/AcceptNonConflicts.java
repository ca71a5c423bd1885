package de.galbevo.firstspirit.ui.diff;

/**
 * Enum listing all possibilities which values to accept automatically.
 */
public enum AcceptNonConflicts {

	/**
	 * All conflicts are being highlighted.
	 */
	NONE,
	/**
	 * Non conflicting entries of the original text are being accepted.
	 */
	ORIGINAL,
	/**
	 * Non conflicting entries of the modified text are being accepted.
	 */
	MODIFIED,
	/**
	 * All non conflicting entries of the original and modified text are being accepted.
	 */
	ALL
}
