/*
 * Declares a view request whose typed response hands back a GomModule form to the caller.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequest;

public interface FormRequest extends ViewRequest<FormRequest.Response> {

	interface Response {
		/**
		 * @return The {@link GomModule}
		 */
		GomModule getForm();

	}
}
