package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequest;

/**
 * View request to query the ruleset definition of the corresponding selection from the navigation tree.
 */
public interface RulesetDefinitionRequest extends ViewRequest<RulesetDefinitionRequest.Response> {

	/**
	 * Provides the ruleset for a selection in the navigation tree.
	 */
	public interface Response {
		/**
		 * Returns the ruleset.
		 *
		 * @return ruleset of selection
		 */
		String getRulesetDefinition();
	}

}
