package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * React on finish of a background processing
 */
public interface BackgroundEditing {
	/**
	 * {@link AspectType} for this {@link BackgroundEditing background processing}.
	 */
	AspectType<BackgroundEditing> TYPE = new AspectType<BackgroundEditing>() {
	};

	/**
	 * Is called after background processing launched from this view
	 * is finished. A good place to (re) load data.
	 */
	void onFinishEditing();
}
