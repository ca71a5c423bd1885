package de.galbevo.firstspirit.client.gui;

import java.util.Map;

/**
 * The JavaClientApi provides methods to execute client code.
 *
 */
public interface JavaClientApi
{
	 /**
	  * Execute {@link #execute(String, Map)} with parameters = null.
	  *
	  * @param expression Client-Code String
	  *
	  * @return Return value Client-Code
	  */
	 Object execute(String expression);

	/**
	 * Execute a ClientScript.
	 *
	 * @param expression   ServerCode
	 * @param parameterMap Additional References values (JavaScript).
	 *
	 * @return Return value Client-Code
	 */
	Object execute(String expression, Map<String, Object> parameterMap);

	/**
	 * Reload FirstSpirit GUI.
	 */
	void reload();
}
