package de.galbevo.firstspirit.client.gui.navigation;

/** Platzierungsart beim Ablegen. */
public enum DropMode {
	/** Oberhalb des Ziels. */
	ABOVE,
	/** Unterhalb des Ziels. */
	BELOW,
	/** Im Ziel. */
	INLINE
}
