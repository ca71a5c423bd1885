package de.galbevo.firstspirit.client.plugin.report;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Updating;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for handling {@link de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Updating}.
 *
 * <strong>Note:</strong> The only suitable entry point is the public method {@link #updateFields(de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Updating, ParameterMap, java.util.List)}.
 */
public final class Updatables {

	/**
	 * Collects the current parameter of each field in list order, as passed to Updating.
	 */
	static List<Parameter<?>> getParametersFromFields(final List<ParameterField<?>> parameterFields) {
		final List<Parameter<?>> parameters = new ArrayList<Parameter<?>>();
		for (ParameterField<?> field : parameterFields) {
			parameters.add(field.getParameter());
		}
		return parameters;
	}

	/**
	 * The main method to update the forms of report parameters.
	 *
	 * @param updating the {@link Updating} aspect
	 * @param parameterMap current parameter values
	 * @param parameterFields UI components to be updated
	 */
	public static void updateFields(final Updating updating, final ParameterMap parameterMap, final List<ParameterField<?>> parameterFields) {
		// A null Updating aspect makes this a no-op.
		if (updating != null) {
			// Call updating to get new parameter definitions
			final List<Parameter<?>> newParameters = updating.updateParameters(parameterMap, getParametersFromFields(parameterFields));

			// Update parameters
			for (ParameterField<?> field : parameterFields) {
				// New parameters are matched to fields by name; unmatched ones are ignored, and
				// fields without a match keep their parameter.
				for (Parameter<?> newParameter : newParameters) {
					if (newParameter.getName().equals(field.getParameter().getName())) {
						try {
							field.updateParameter(newParameter);
						} catch (ParameterField.ParameterTypeDoesNotMatchException e) {
							// A type mismatch is logged and skipped, so the other fields are still
							// updated.
							Logging.logWarning("Parameter types do not match!", e, Updatables.class);
						}
					}
				}
			}
		}
	}
}
