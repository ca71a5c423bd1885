/*
 * Answers module queries for a connection. The class loader always comes from the connection
 * itself, while component and type lookups go through the ModuleManager only when the connection
 * is a ServerConnection.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ModuleAgent;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;

import java.util.Collection;
import java.util.Collections;

/**
 * Implementation of the ModuleAgent. This variant is capable to access resources on server context.
 */
public class ModuleAgentImpl implements ModuleAgent {

	final Connection _connection;

	public ModuleAgentImpl(final Connection connection) {
		_connection = connection;
	}

	@Override
	public ClassLoader getClassLoader() {
		return _connection.getClassLoader();
	}

	@Override
	public Collection<ComponentDescriptor> getComponents(final Class<?> componentType) {
		if (_connection instanceof ServerConnection) {
			return ((ServerConnection) _connection).getManager(ModuleManager.class).getComponents(componentType);
		} else {
			// Non-server connections get an empty, immutable list rather than null.
			return Collections.emptyList();
		}
	}

	@Override
	public <T> Class<? extends T> getTypeForName(final String superType, final Class<T> typeToEnforce) {
		if (_connection instanceof ServerConnection) {
			return ((ServerConnection) _connection).getManager(ModuleManager.class).getPublicClass(superType, typeToEnforce);
		}
		// Non-server connections get null, so callers must check the result before using the type.
		return null;
	}
}
