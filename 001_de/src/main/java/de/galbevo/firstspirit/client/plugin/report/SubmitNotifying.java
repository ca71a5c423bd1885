package de.galbevo.firstspirit.client.plugin.report;

import de.galbevo.firstspirit.ui.common.SignalListener;

/**
 * Interface for input fields that notify the listener if their content shall be used.
 *
 * This is typically invoked by pressing the ENTER/RETURN key.
 */
public interface SubmitNotifying {

	/**
	 * The listener is called when the field's content is to be used, e.g. on ENTER.
	 */
	void setSubmitListener(SignalListener listener);
}
