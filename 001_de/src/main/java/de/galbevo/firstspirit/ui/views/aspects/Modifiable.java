package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.common.SignalListener;

/**
 * Indicates a changes status of a view and that a given
 * {@link de.galbevo.firstspirit.ui.common.SignalListener} can be listened
 * for changes.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface Modifiable {
	// AspectType for this Modifiable, so the aspect can be looked up on a view.
	AspectType<Modifiable> TYPE = new AspectType<Modifiable>() {
	};

	// True if the view holds changes that are not stored yet.
	boolean isModified();

	// Registers a listener that is signalled when the modification state changes; remove it again
	// with removeModificationListener.
	void addModificationListener(SignalListener listener);
	void removeModificationListener(SignalListener listener);
}
