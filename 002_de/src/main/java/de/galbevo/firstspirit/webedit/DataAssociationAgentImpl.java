/*
 * Routes association requests to handler plugins, found either by a handler Type key or by the
 * namespace string of such a Type. On first use getPlugins loads the component classes the module
 * agent lists for DataAssociationHandler, creates and sets up each one, and caches them in a map
 * keyed by their Type. Later calls reuse that map. The namespace methods look up the matching key
 * and then delegate to the Type methods, and associateIds turns a handler's result objects into ID
 * strings through that same handler's getId.
 */
package de.galbevo.firstspirit.webedit;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.ModuleAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.plugin.Plugin;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataAssociationAgentImpl implements DataAssociationAgent {
	private static final Class<DataAssociationAgentImpl> LOGGER = DataAssociationAgentImpl.class;

	private final SpecialistsBroker _broker;
	/**
	 * Null until the first lookup, then filled once by getPlugins under its lock and never
	 * rebuilt, so a plugin that failed to load is not retried.
	 */
	private Map<DataAssociationHandler.Type<?>, DataAssociationHandler<?, ?>> _handler;

	public DataAssociationAgentImpl(final SpecialistsBroker broker) {
		_broker = broker;
	}

	@Override
	public Set<String> associate(final String namespace, final Object object) {
		// The raw Type drops the generic checks so that the untyped object can be passed through;
		// the handler receives it as its own T.
		@SuppressWarnings("unchecked")
		final DataAssociationHandler.Type type = getType(namespace);
		if (type != null) {
			return associateIds(type, object);
		}

		// An unknown namespace gives null here, while getId(String, Object) throws for the same
		// case.
		return null;
	}

	@Override
	public <T, A> Set<String> associateIds(final DataAssociationHandler.Type<? extends DataAssociationHandler<T, A>> type, final T object) {
		final DataAssociationHandler<T, A> handler = getHandler(type);
		if (handler != null) {
			return associateIds(handler, object);
		}

		return null;
	}

	/**
	 * If the handler returns two folders, the result holds two ID strings, or one if both map to
	 * the same ID. An empty set gives an empty set, and null stays null.
	 */
	private <T, A> Set<String> associateIds(final DataAssociationHandler<T, A> handler, final T object) {
		final Set<A> associations = handler.associate(object);
		if (associations != null) {
			final Set<String> result = new HashSet<String>();
			for (A a : associations) {
				result.add(handler.getId(a));
			}

			return result;
		}

		return null;
	}

	@Override
	public <T, A> Set<A> associate(final DataAssociationHandler.Type<? extends DataAssociationHandler<T, A>> type, final T object) {
		final DataAssociationHandler<T, A> handler = getHandler(type);
		if (handler != null) {
			return handler.associate(object);
		}

		return null;
	}

	@Override
	public <T, A> String getId(final DataAssociationHandler.Type<? extends DataAssociationHandler<T, A>> type, final A association) {
		final DataAssociationHandler<T, A> handler = getHandler(type);
		if (handler != null) {
			return handler.getId(association);
		}

		// Unlike associate and getFromId, a missing handler is an error here, not a null result.
		throw new IllegalStateException("unknown handler: " + type);
	}

	@Override
	public String getId(final String namespace, final Object association) {
		// Precheck to avoid `unknown handler`
		@SuppressWarnings("unchecked")
		final DataAssociationHandler.Type type = getType(namespace);
		if (type == null) {
			throw new IllegalStateException("no handler for namespace: " + namespace);
		}

		return getId(type, association);
	}

	@Override
	public <T, A> A getFromId(final DataAssociationHandler.Type<? extends DataAssociationHandler<T, A>> type, final String id) {
		final DataAssociationHandler<T, A> handler = getHandler(type);
		if (handler != null) {
			return handler.getAssociation(id);
		}

		return null;
	}

	/**
	 * A linear scan over the registered keys. Registration keeps namespaces unique, so at most one
	 * key can match. A null namespace throws NullPointerException at equals.
	 */
	private DataAssociationHandler.Type<?> getType(final String namespace) {
		for (DataAssociationHandler.Type<?> key : getPlugins().keySet()) {
			if (namespace.equals(key.getNamespace())) {
				return key;
			}
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	protected <T, A, H extends DataAssociationHandler<T, A>> H getHandler(final DataAssociationHandler.Type<H> type) {
		// Gives null when no handler was registered under this key.
		return (H) getPlugins().get(type);
	}

	/**
	 * The lock makes sure only one thread builds the map, and callers get it only after every
	 * plugin has been processed.
	 */
	private synchronized Map<DataAssociationHandler.Type<?>, DataAssociationHandler<?, ?>> getPlugins() {
		if (_handler == null) {
			_handler = new ConcurrentHashMap<DataAssociationHandler.Type<?>, DataAssociationHandler<?, ?>>();

			for (Class<? extends DataAssociationHandler> pluginType : getPluginTypes(DataAssociationHandler.class)) {
				try {
					DataAssociationHandler<?, ?> plugin = pluginType.newInstance();

					// Each plugin gets its own context, built from the broker, before getType is
					// read, since the type may depend on setup.
					plugin.setUp(BaseContextImpl.createContext(_broker));

					DataAssociationHandler.Type<? extends DataAssociationHandler<?, ?>> type = plugin.getType();
					// If a second plugin reports an already registered type, the first one loaded
					// stays and the later one is dropped.
					if (!_handler.containsKey(type)) {

						// a namespace may only be registered once
						boolean valid = true;
						// For example, two different types that both use namespace "sitestore"
						// would make namespace lookup ambiguous, so the later one is rejected and
						// logged.
						for(DataAssociationHandler.Type<?> key : _handler.keySet()) {
							if (type.getNamespace().equals(key.getNamespace())) {
								valid = false;
								Logging.logError("Namepace '" + type.getNamespace() + "' already used by type '" + key.getType() + "'!", LOGGER);
								break;
							}
						}

						if (valid) {
							_handler.put(type, plugin);
						}
					}
				} catch (IllegalAccessException e) {
					Logging.logError("couldn't create client-plugin: " + pluginType, e, LOGGER);
				} catch (InstantiationException e) {
					Logging.logError("couldn't create client-plugin: " + pluginType, e, LOGGER);
				} catch (RuntimeException e) {
					Logging.logError("couldn't initialize client-plugin: " + pluginType, e, LOGGER);
				}
			}
		}

		return _handler;
	}

	/**
	 * Resolves each listed component class name with the module class loader. Names whose classes
	 * cannot be loaded are logged and skipped rather than aborting the list.
	 */
	private <T extends Plugin> List<Class<? extends T>> getPluginTypes(final Class<T> type) {
		ModuleAgent moduleAgent = _broker.requireSpecialist(ModuleAgent.TYPE);
		List<Class<? extends T>> result = new LinkedList<Class<? extends T>>();
		for (ComponentDescriptor descriptor : moduleAgent.getComponents(type)) {
			try {
				Class<?> pluginType = moduleAgent.getClassLoader().loadClass(descriptor.getComponentClass());
				result.add(pluginType.asSubclass(type));
			} catch (NoClassDefFoundError e) {
				Logging.logError("couldn't get plugin '" + descriptor.getComponentClass() + "': " + e, LOGGER);
			} catch (ClassNotFoundException e) {
				Logging.logError("couldn't get plugin '" + descriptor.getComponentClass() + "': " + e, LOGGER);
			}
		}
		return result;
	}
}
