package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Describes, if a view is capable of displaying a historical FirstSpirit version of data.
 */
public interface HistoryCapable {
	/**
	 * {@link AspectType} for this {@link HistoryCapable}.
	 */
	AspectType<HistoryCapable> TYPE = new AspectType<HistoryCapable>() {
	};

	/**
	 * True if the view can display a historical version of its data.
	 */
	boolean isHistorical();
}
