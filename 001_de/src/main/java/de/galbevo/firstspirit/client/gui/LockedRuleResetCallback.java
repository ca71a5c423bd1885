/*
 * Callback passed to the rule engine's onLock by SwingFormViewClosure2: once the lock step is done
 * it asks the owner to reset the rules, and a failure is only logged at debug level.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.DoneCallback;

class LockedRuleResetCallback implements DoneCallback {

	final SwingFormViewClosure2 owner;

	LockedRuleResetCallback(final SwingFormViewClosure2 owner) {
		this.owner = owner;
	}

	@Override
	public void onDone() {
		owner.resetRules();
	}

	@Override
	public void onFailure(final Throwable cause) {
		Logging.logDebug("failed running engine. " + cause.getMessage(), SwingFormView.class);
	}
}
