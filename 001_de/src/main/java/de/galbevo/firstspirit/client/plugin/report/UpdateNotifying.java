package de.galbevo.firstspirit.client.plugin.report;

import de.galbevo.firstspirit.ui.common.SignalListener;

/**
 * Interface for input fields that notify the listener if their value gets (possibly) changed.
 */
public interface UpdateNotifying {

	/**
	 * The listener is called when the field's value may have changed, so dependent parameters can
	 * be refreshed.
	 */
	void setUpdateListener(SignalListener listener);
}
