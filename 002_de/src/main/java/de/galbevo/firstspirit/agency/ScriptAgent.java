package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.script.SyntaxError;

/**
 * Agent for script processing.
 */
public interface ScriptAgent {

	/**
	 * The specialist type to use for connection retrieval.
	 */
	public static final SpecialistType<ScriptAgent> TYPE = new SpecialistType<ScriptAgent>() {};

	/**
	 * Checks the syntax of the given script.
	 *
	 * @param source script source to check
	 * @throws de.galbevo.firstspirit.access.script.SyntaxError if a syntax error exists
	 */
	void checkSyntax(String source) throws SyntaxError;
}
