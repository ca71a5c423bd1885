package de.galbevo.firstspirit.client.wizard;

/**
 * Builds a wizard of {@link WizardPage}s.
 */
public class WizardBuilder {
	
	/**
	 * Changes of the wizard's button states a {@link WizardPage} may ask for.
	 */
	public enum ButtonStateChange {
		/**
		 * The only button changes a page can ask for concern the Next button.
		 */
		ENABLE_NEXT,
		DISABLE_NEXT
	}
}
