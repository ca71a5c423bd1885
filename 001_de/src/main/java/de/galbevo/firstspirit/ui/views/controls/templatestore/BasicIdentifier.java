/*
 * Finds, among the given views, the first whose identifier this object equals, using the
 * subclass's equals, and returns null when none match.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.ui.views.View;

import java.util.Collection;

/**
 * Abstract Base {@link View.Identifier}.
 */
public abstract class BasicIdentifier implements View.Identifier {

	@Override
	public View identify(Collection<? extends View> views) {
		for (View view : views) {
			if (equals(view.getIdentifier())) return view;
		}
		return null;
	}
}
