package de.galbevo.firstspirit.agency;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Agent providing a builder for operating system processes, modeled on {@link java.lang.ProcessBuilder}.
 */
public interface ProcessAgent {
	/** The singleton instance of the {@link SpecialistType} services of this agency. */
	SpecialistType<ProcessAgent> TYPE = new SpecialistType<ProcessAgent>() {/* empty */};

	/**
	 * Creates an instance of a {@link ProcessBuilder} - a builder of OS processes with a convenient API.
	 *
	 * @return A builder of {@link Process}es.
	 */
	ProcessBuilder getBuilder();


	/**
	 * This class is used to create operating system processes.
	 *
	 * @see ProcessAgent#getBuilder()
	 */
	interface ProcessBuilder {
		/**
		 * Starts a new process using the attributes of this process builder.
		 *
		 * <p> The new process will invoke the command and arguments given by {@link
		 * #command()}, with the environment given by {@link #environment()}.
		 * The {@linkplain #env(String, String) env(String, String)} method of this interface
		 * allows environment variables to be set, and {@link #redirectOutput(String)} allows
		 * the standard output to be redirected to a file.
		 *
		 * @return A new {@link Process} instance managing the subprocess.
		 *
		 * @throws IOException If an I/O error occurs when creating the subprocess
		 */
		Process start() throws IOException;


		/**
		 * Returns this process builder's operating system program and
		 * arguments.
		 *
		 * @return This process builder's program and its arguments.
		 */
		List<String> command();


		/**
		 * Sets this process builder's operating system program and
		 * arguments.
		 *
		 * @param command The new command/argument-list for this builder.
		 *
		 * @return This process builder.
		 */
		ProcessBuilder command(final List<String> command);


		/**
		 * Convenience method to set this process builder's operating system program and
		 * arguments.
		 *
		 * @param command The new program and its arguments.
		 *
		 * @return This process builder.
		 */
		ProcessBuilder command(final String... command);

		/**
		 * Returns a string-map view of this process builder's environment.
		 *
		 * @return This process builder's environment
		 */
		Map<String, String> environment();

		/**
		 * Convenience method to add an environment variable.
		 *
		 * @param name  the environment variable name.
		 * @param value the environment variable value.
		 *
		 * @return This process builder.
		 */
		ProcessBuilder env(final String name, final String value);


		/**
		 * Redirects the output to a file.
		 *
		 * @param path The path of the file the standard output should be redirected to.
		 *
		 * @return This process builder.
		 */
		ProcessBuilder redirectOutput(String path);
	}
}
