package de.galbevo.firstspirit.access.script;

/**
 * Engine that compiles scripts into {@link Executable}s and checks their syntax.
 */
public interface ScriptEngine
{
	/**
	 * sets the classloader used to obtain java proxies needed to execute the script
	 *
	 * @param classloader
	 *            the classloader used to obtain java proxies
	 */
	void setClassLoader(final ClassLoader classloader);

	/**
	 * returns the name of the scriptengine
	 *
	 * @return the name of the scriptengine
	 */
	String getScriptEngineName();

	/**
	 * returns a {@link Executable} object for the script referenced by the
	 * given filepath
	 *
	 * @param file
	 *            A lookup path expression for the script.
	 * @return returns a {@link Executable} object for the script referenced by
	 *         the given filepath
	 * @throws SyntaxError
	 *             Reports a syntax error during compilation.
	 */
	Executable getExecutable(final String file) throws SyntaxError;

	/**
	 * Checks the syntax of the code passed as a parameter.
	 *
	 * @param code
	 *            The script source code
	 * @throws SyntaxError
	 *             Reports a syntax error during compilation.
	 */
	void checkSyntax(final String code) throws SyntaxError;

}
