package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.client.plugin.Plugin;

/**
 * PluginsAgent
 *
 * This agent provides access to the {@link de.galbevo.firstspirit.client.plugin.Plugin}-Implementations registered by installed modules.
 */
public interface PluginsAgent {

	/**
	 * Specialist type signature - do not reuse.
	 */
	public static final SpecialistType<PluginsAgent> TYPE = new SpecialistType<PluginsAgent>() {
	};

	/**
	 * Returns the Plugin with the given id that is of a class depending on the given abstract plugin class type.
	 *
	 * @param id          the unique id of the plugin
	 * @param pluginClass the type specification to enforce a certain plugin type
	 * @param <T>         the actual type signature
	 *
	 * @return the plugin specified by the given {@code id}
	 *
	 * @throws NoSuchPluginException if the type does not exist
	 */
	<T extends Plugin> T getPlugin(final String id, final Class<T> pluginClass) throws NoSuchPluginException;

	// Thrown when no matching plugin exists
	class NoSuchPluginException extends Exception {
		/**
		 * Carries no message or cause, so callers learn only that the lookup failed.
		 */
		private static final long serialVersionUID = 1L;
	}

}
