package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.ModuleAgent;
import de.galbevo.firstspirit.client.plugin.Plugin;
import de.galbevo.firstspirit.client.plugin.Plugins;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation for the {@link PluginsAgent}
 */
public class PluginsAgentImpl implements PluginsAgent {

	/**
	 * Logger class for this agent.
	 */
	private static final Class<?> LOGGER = PluginsAgentImpl.class;


	/**
	 * The back-reference to the SpecialistsBroker.
	 */
	private final SpecialistsBroker _specialistsBroker;

	/**
	 * Internal map to hold the plugin instances.
	 */
	private final Map<Key, Plugin> _pluginCache;


	/**
	 * Constructs an instance of PluginsAgentImpl.
	 *
	 * @param specialistsBroker the actual broker for agencies
	 */
	public PluginsAgentImpl(final SpecialistsBroker specialistsBroker) {
		_specialistsBroker = specialistsBroker;
		// One cached instance per qualified name and requested type, kept for the life of this
		// agent.
		_pluginCache = new HashMap<Key, Plugin>();
	}


	@Override
	public <T extends Plugin> T getPlugin(final String name, final Class<T> pluginType) throws NoSuchPluginException {
		// The name is qualified before the key is built, so "Foo" and "/Foo" share one cache
		// entry.
		final String qualifiedName = ensureQualifiedName(name);

		final Key key = new Key(qualifiedName, pluginType);

		// A failed creation throws before put, so nothing is cached and the next call tries again.
		if (!_pluginCache.containsKey(key)) {
			_pluginCache.put(key, createPlugin(qualifiedName, pluginType));
		}

		// The key includes the requested type, so one name asked for with two types gives two
		// separate instances.
		return pluginType.cast(_pluginCache.get(key));
	}


	/**
	 * Adds a separator in front of the plugin name if nec.
	 *
	 * @param name Input name
	 *
	 * @return qualified name
	 */
	private String ensureQualifiedName(final String name) {
		// essentially we simply look for a slash
		final int separator = name.indexOf('/');
		// A slash anywhere counts: "mod/Foo" and "/Foo" stay as they are, while "Foo" becomes
		// "/Foo".
		if (separator >= 0) {
			// either a file name (absolute) or contains a module prefix
			return name;
		}
		// this must be a plugin in the default context
		return '/' + name;
	}


	/**
	 * Actually create the instance and setup it backrefs.
	 * @param name the name of the plugin
	 * @param pluginType the type of the plugin
	 * @return instance of the plugin
	 * @throws NoSuchPluginException when no such plugin exists
	 */
	private Plugin createPlugin(final String name, final Class<? extends Plugin> pluginType) throws NoSuchPluginException {
		// A null class means the module agent knows no such plugin; this ends in
		// NoSuchPluginException.
		final Class<? extends Plugin> pluginClass = getModuleAgent().getTypeForName(name, pluginType);
		if (pluginClass != null) {
			try {
				final Plugin plugin = pluginClass.newInstance();
				// Each plugin gets its own context from the broker before it is set up.
				final BaseContext context = BaseContextImpl.createContext(_specialistsBroker);
				Plugins.setUpPlugin(plugin, context);
				return plugin;
			} catch (final Plugins.PluginException e) {
				// Setup and instantiation failures are logged only at debug level and reported as
				// NoSuchPluginException without the cause.
				Logging.logDebug(e.getMessage(), LOGGER);
			} catch (final InstantiationException e) {
				Logging.logDebug(e.getMessage(), LOGGER);
			} catch (final IllegalAccessException e) {
				Logging.logDebug(e.getMessage(), LOGGER);
			}
		}
		throw new NoSuchPluginException();
	}


	/**
	 * Helper function to aquire the correct {@link ModuleAgent}.
	 *
	 * @return ModuleAgent isntance
	 */
	private ModuleAgent getModuleAgent() {
		return _specialistsBroker.requireSpecialist(ModuleAgent.TYPE);
	}


	/**
	 * Helper class to map the key for the pluginscache.
	 */
	private static class Key {

		/** The name of the plugin. */
		private final String name;

		/** The type of the plugin. */
		private final Class<?> type;


		/**
		 * Constructor.
		 *
		 * @param name the name of the plugin
		 * @param type the type of the plugin
		 */
		Key(final String name, final Class<?> type) {
			this.name = name;
			this.type = type;
		}


		/** {@inheritDoc} */
		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			return o instanceof Key && eq((Key) o);
		}


		/**
		 * Compares two keys.
		 *
		 * @param other The other key
		 *
		 * @return Result
		 */
		private boolean eq(final Key other) {
			return NullSafe.equal(name, other.name) && NullSafe.equal(type, other.type);
		}


		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			// Only the type is hashed, which stays consistent with equals because equal keys have
			// equal types; a null type hashes to 0.
			return type != null ? type.hashCode() : 0;
		}
	}
}
