package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Enables tracking of the Focus according to a component inside a view.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface Focusable {
	/**
	 * {@link AspectType} for this {@link Focusable}.
	 */
	AspectType<Focusable> TYPE = new AspectType<Focusable>() {
	};

	// Returns the component or object that currently holds the focus inside this view.
	Object getFocus();
	// Returns whether the focus could be moved; an unsuitable focus object may raise
	// IllegalArgumentException.
	boolean setFocus(Object focus) throws IllegalArgumentException;
}
