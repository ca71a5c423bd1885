package de.galbevo.firstspirit.client.wizard;

/**
 * Told by a {@link WizardComponent} whether the user may go on to the next step.
 */
public interface NextListener {
	
	/**
	 * Wizard enables Next only if this is true and a next step exists.
	 */
	void nextEnabled(boolean enabled);
}
