package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.forms.FormData;

/**
 * The GuiScriptContext can be used within a GUIScript. It provides access
 * to the FirstSpirit client components such as the GUI host and is used
 * to display forms.
 */
public interface GuiScriptContext extends ClientScriptContext, BaseContext {

	/**
	 * Returns the GUI host for storing data or invoking various action on it.
	 *
	 * @see Host
	 */
	Host getGuiHost();

	/**
	 * Displays the form associated to the GUI script and waits until it is
	 * closed.
	 * @see #showForm(boolean, String)
	 * @return FormData object with result of the user deal with the FirstSpirit form attached to the {@link Script}
	 */
	@SuppressWarnings("UnusedDeclaration")
	FormData showForm();

	/**
	 * Displays the form associated to the GUI script without a title and waits
	 * until it is closed.
	 * @param readOnly whether the form shall be readonly, i.e. the
	 *   form component cannot be changed
	 * @see #showForm(boolean, String)
	 * @return FormData object with result of the user deal with the FirstSpirit form attached to the {@link Script}
	 */
	@SuppressWarnings("UnusedDeclaration")
	FormData showForm(boolean readOnly);

	/**
	 * Displays the form associated to the GUI script and waits until it is
	 * closed. The title is set to the argument, if it is not null; otherwise
	 * the default title is used.
	 * @param readOnly wether the user has the possibility to change the form
	 * @param formTitle the title for the dialog, or null for the default title
	 * @return FormData object with result of the user deal with the FirstSpirit form attached to the {@link Script}
	 */
	FormData showForm(boolean readOnly, String formTitle);

	/**
	 * Returns the current {@link Script}.
	 */
	Script getScript();

	/**
	 * Returns whether the current script has been invoked from the
	 * workspace's home page.
	 * @return true if the script was invoked from the workspace's home page
	 */
	@SuppressWarnings("UnusedDeclaration")
	boolean isOnHomePage();
}
