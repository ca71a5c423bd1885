package de.galbevo.firstspirit.webedit.server;

import de.galbevo.firstspirit.agency.OperationType;

/**
 * Creates client resources to any client context when its executed.
 *
 * @see ClientScriptOperation if you want to return an object as a result created by the client
 */
public interface ClientResourceOperation {
	/**
	 * Type of this {@link ClientResourceOperation}.
	 */
	OperationType<ClientResourceOperation> TYPE = new OperationType<ClientResourceOperation>() {};

	/**
	 * Add the script and stylesheet URLs first, then call perform, which creates the resources on
	 * the client.
	 */
	void addScriptUrl(String scriptUrl);

	void addStylesheetUrl(String stylesheetUrl);

	void perform(boolean wait);
}
