package de.galbevo.firstspirit.access.script;

import de.galbevo.firstspirit.access.Public;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;

/**
 * An {@link Executable} instance represents an executable that can be
 * executed by passing the execution parameters to a {@link ScriptEngine}.
 */
public interface Executable extends Public {

	/**
	 * Execute the script represented by this {@link Executable} instance using
	 * the given context and script engine specific parameters.
	 *
	 * @param executionContextParams the context for the execution, including
	 *         script engine specific parameters
	 * @return The result of the execution, useful if this Executable
	 *         is used as part of a calculation context.
	 * @throws ExecutionException if an exception occurs during execution.
	 * As a rule, only exceptions that arise as a consequence of the script
	 * logic are reported via this exception envelope. <i>Hard</i> exceptions
	 * will be reported as RuntimeExceptions.
	 */
	default Object execute(final Map<String, Object> executionContextParams) {
		// Wraps the process streams in new auto-flushing writers, so each println shows at once.
		// The writers are not closed, which keeps System.out and System.err open for later calls.
		return execute(executionContextParams, new PrintWriter(System.out, true), new PrintWriter(System.err, true));
	}

	/**
	 * Execute the script represented by this {@link Executable} instance using
	 * the given context and script engine specific parameters.  Additionally,
	 * redirect <code>stdout</code> and <code>stderr</code> of the executed
	 * script to the given writers.
	 *
	 * @param executionContextParams the context for the execution, including
	 *         script engine specific parameters
	 * @param out output writer receiving <code>stdout</code> from
	 *         the executed script; must not be <b>null</b>
	 * @param err output writer receiving <code>stderr</code> from
	 *         the executed script; must not be <b>null</b>
	 * @return The result of the execution, useful if this Executable
	 *         is used as part of a calculation context.
	 * @throws ExecutionException if an exception occurs during execution.
	 * As a rule, only exceptions that arise as a consequence of the script
	 * logic are reported via this exception envelope. <i>Hard</i> exceptions
	 * will be reported as RuntimeExceptions.
	 */
	Object execute(
			Map<String, Object> executionContextParams,
			Writer out, Writer err);
}
