package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.project.Project;

import java.util.ResourceBundle;

/**
 * A host is the environment that executes a script. It provides global access
 * to scripts through this port.
 */
public interface Host {
	/**
	 * Service the host uses for access to stores and editors; MediaDependentContentUtil passes it
	 * to EditorWrapper.getAccessEditor when reading entity values.
	 */
	UserService getUserService();

	/**
	 * Returns the current Project that is associated with the current script.
	 */
	@SuppressWarnings("UnusedDeclaration")
	Project getProject();

	/**
	 * Returns the server connection for the current host.
	 */
	Connection getConnection();

	/**
	 * Returns whether TreeRenderer is set to UID rendering in current host.
	 */
	boolean showUidAsTreeLabel();

	/**
	 * Returns current GUI language.
	 */
	Language getGuiLanguage();

	/**
	 * Returns a resource bundle used in the client to display messages
	 */
	@SuppressWarnings("UnusedDeclaration")
	ResourceBundle getResourceBundle();
}
