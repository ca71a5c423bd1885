package de.galbevo.firstspirit.server.reference;

import java.io.Serializable;

/**
 * Bean holding information about repair references action's progress.
 *
 */
public class RepairReferencesProgressBean implements Serializable {

	/**
	 * Instances are serializable so progress can be transferred between server and client.
	 */
	private static final long serialVersionUID = 1L;

	/** the calculated number of references. */
	private long _calculated;

	/**
	 * Returns the calculated number of references so far.
	 *
	 * @return the calculated number of references.
	 */
	public long getCalculated() {
		return _calculated;
	}

	/**
	 * Sets the calculated number of references so far.
	 *
	 * @param calculated the calculated number of references.
	 */
	public void setCalculated(final long calculated) {
		// The value is stored as given, with no check for being negative or decreasing.
		_calculated = calculated;
	}
}
