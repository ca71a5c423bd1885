package de.galbevo.common.bootstrap;

/**
 * Launch environment. Encapsulates where client code is launched.
 * Loaded by {@link Bootstrap} from the factory registry.
 */
public interface BootstrapEnvironment {
	/** The shutdown code indicating erroneous termination. */
	int ERROR = -1;

	/** The shutdown code indicating successful termination. */
	int SUCCESS = 0;

	/**
	 * Terminates the application.
	 *
	 * @param exitCode The shutdown code to use when shutting down the JVM
	 */
	void shutdown(int exitCode);

	/**
	 * Just an empty dummy bootstrap environment.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public static class EmptyBootstrapEnvironment implements BootstrapEnvironment {

		/**
		 * Dummy implementation that does nothing.
		 */
		@Override
		public void shutdown(final int exitCode) {
			// nothing to do
		}
	}
}
