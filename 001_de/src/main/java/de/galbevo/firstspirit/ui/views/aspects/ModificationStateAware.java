package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Indicates a changes status of a view.
 */
@SuppressWarnings("unused")
public interface ModificationStateAware {
	/**
	 * {@link AspectType} for this {@link ModificationStateAware}.
	 */
	AspectType<ModificationStateAware> TYPE = new AspectType<ModificationStateAware>() {
	};

	/**
	 * Returns true if the view is modified.
	 */
	boolean isModified();
}
