package de.galbevo.firstspirit.client.wizard;

import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * Represent a single wizard page. Intended to be used with {@link WizardBuilder}.
 *
 * @see WizardBuilder
 */
public interface WizardPage {
	/**
	 * Called once after an instance of this class is created.
	 *
	 * @param buttonStateListener This consumer can be used to manipulate the overall button-states.
	 */
	void registerButtonStateChanger( Consumer<WizardBuilder.ButtonStateChange> buttonStateListener );

	/**
	 * Provides the content of this page.
	 *
	 * @return The page content
	 */
	JComponent getPageComponent();

	/**
	 * Called every time the page is displayed.
	 *
	 * @param allDataStrings Contains the user input of all preceding pages.
	 */
	void updateUi( Properties allDataStrings );

	/**
	 * Called if user wants to proceed to next page.
	 *
	 * @param dataStrings The properties of this page as collected by the page itself.
	 */
	void proceedToNextPage( Properties dataStrings );
}
