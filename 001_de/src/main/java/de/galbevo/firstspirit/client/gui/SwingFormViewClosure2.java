package de.galbevo.firstspirit.client.gui;

/**
 * Resets the rules of the view's rule engine, after the engine's lock has been
 * handled if the view is editable and treated as initial.
 */
class SwingFormViewClosure2 implements Runnable {
	final boolean treatAsInitial;
	final SwingFormView view;

	SwingFormViewClosure2(final SwingFormView view, boolean treatAsInitial) {
		this.view = view;
		this.treatAsInitial = treatAsInitial;
	}

	public void run() {
		// The engine lock is only waited for when the view is both editable and treated as
		// initial; otherwise the rules are reset directly.
		if (!treatAsInitial || !view._editable) {
			resetRules();
			return;
		}

		// The reset runs from the lock callback, so in this case rules are reset only after the
		// lock step has finished successfully.
		view._ruleEngine.onLock(new LockedRuleResetCallback(this));
	}

	final void resetRules() {
		view._ruleEngine.resetLater(new RuleResetCallback(this));
	}
}
