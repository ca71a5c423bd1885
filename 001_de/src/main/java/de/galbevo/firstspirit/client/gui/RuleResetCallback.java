/*
 * Callback for the rule engine's resetLater; success handling is inherited from
 * DoneCallback.Adapter, and a failure is only logged at debug level under SwingFormView.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.DoneCallback;

class RuleResetCallback extends DoneCallback.Adapter {
	final SwingFormViewClosure2 owner;

	RuleResetCallback(final SwingFormViewClosure2 owner) {
		this.owner = owner;
	}

	@Override
	public void onFailure(final Throwable cause) {
		Logging.logDebug("failed running rule engine. " + cause.getMessage(), SwingFormView.class);
	}
}
