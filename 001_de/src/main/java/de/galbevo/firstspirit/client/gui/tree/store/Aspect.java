package de.galbevo.firstspirit.client.gui.tree.store;

/**
 * This enum represents at which side (original vs. reference) a revision is displayed
 */
public enum Aspect implements Boundable<Aspect>
{
	/**
	 * A revision that is bound to the original side
	 */
	ORIGINAL {
		@Override public Aspect opposite() { return Aspect.REFERENCE; }
		// Zero is bound to both sides: ORIGINAL takes 0 and above, REFERENCE takes 0 and below.
		@Override public boolean isBound(final int revision) { return revision >= 0; }
	},

	/**
	 * A revision that is bound to the reference side
	 */
	REFERENCE {
		@Override public Aspect opposite() { return Aspect.ORIGINAL; }
		@Override public boolean isBound(final int revision) { return revision <= 0; }
	};

}
