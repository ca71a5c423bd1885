/*
 * Collects requirements through chained builder calls and reports whether an action context meets
 * all of them. They are checked in the order they were added, and checking stops at the first one
 * that fails.
 */
package de.galbevo.firstspirit.ui.actions.model;

import de.galbevo.common.TypedFilter;
import de.galbevo.firstspirit.ui.actions.ActionContext;

import java.util.ArrayList;
import java.util.List;

class Requirements {
    private final List<Requirement> _requirements = new ArrayList<>();

    /**
     * Instances come only from create(), which starts with no requirements.
     */
    private Requirements() {
    }

    public static Requirements create() {
		return new Requirements();
    }

    Requirements licenseFeature(final String licenseFeature) {
		_requirements.add(new LicenseFeatureRequirement(licenseFeature));
		return this; // fluent api
    }

    Requirements service(final Class<?> serviceClass) {
		_requirements.add(new ServiceRequirement(serviceClass));
		return this; // fluent api
    }

    Requirements notInstanceof(final Class<?> modelClass) {
		_requirements.add(new ModelTypeRequirement(TypedFilter.createExcludeFilter(Object.class, new Class[]{modelClass})));
		return this; // fluent api
    }


    /**
     * With no requirements added the loop never runs, so the result is true.
     */
    boolean areMet(final ActionContext context) {
		for (final Requirement requirement : _requirements) {
			if (!requirement.isMet(context)) return false;
		}
		return true;
    }

}
