/*
 * Checks that every model the action context yields passes the given filter, so an action can be
 * gated on the kinds of objects it would act on.
 */
package de.galbevo.firstspirit.ui.actions.model;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.ui.actions.ActionContext;
import de.galbevo.firstspirit.ui.actions.Actions;

import java.util.Collection;

class ModelTypeRequirement implements Requirement {

    private final Filter.TypedFilter<Object> _filter;

    ModelTypeRequirement(final Filter.TypedFilter<Object> filter) {
		_filter = filter;
    }

    public boolean isMet(final ActionContext context) {
		final Collection<Object> models = Actions.getModels(context, Object.class);

		// A null model collection counts as met, the same as an empty one.
		if (models != null) {
			for (final Object model : models) {
				if (!_filter.accept(model)) {
					return false;
				}
			}
		}

		return true;
    }
}
