package de.galbevo.firstspirit.webserver.aggregating;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.WebServerHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Used for loading / saving the set of web server instances to use in order to supply them to an AggregatingWebServer.
 */
class AggregatingWebServerSelection implements Serializable {

	/**
	 * Instance names are kept in a TreeSet, so row positions follow alphabetical order and shift
	 * whenever a name is added or removed.
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * The logger class to use.
	 */
	private static final Class<?> LOGGER = AggregatingWebServerSelection.class;

	/**
	 * The file name of the configuration resource.
	 */
	final static String CONFIG_FILE_NAME = "AggregatingWebServerConfiguration.properties";

	/**
	 * Stores all selected web server instance names.
	 */
	private final SortedSet<String> _selectedInstanceNames = new TreeSet<String>();

	/**
	 * Keeps track of the types of configured servers.
	 */
	private final Map<String, String> _serverTypes = new HashMap<String, String>();

	/**
	 * Keeps track of the default server.
	 */
	private String _defaultServerInstanceName;


	/**
	 * Adds the given web server instance name to the list.
	 *
	 * @param instanceName The instance name to add.
	 * @param type         The web server type.
	 *
	 * @throws IllegalArgumentException if the given web server instance name is already part of the list.
	 */
	void addWebServer(String instanceName, String type) {
		// Duplicate names are rejected rather than ignored, so load relies on property names being
		// unique.
		if (_selectedInstanceNames.contains(instanceName)) {
			throw new IllegalArgumentException("Server '" + instanceName + "' can not be added twice.");
		}
		_selectedInstanceNames.add(instanceName);
		_serverTypes.put(instanceName, type);

		// The first server added becomes the default; later additions never override an existing
		// default.
		if (_defaultServerInstanceName == null) {
			// since it's the first element being added, make this the default
			_defaultServerInstanceName = instanceName;
		}
	}

	/**
	 * Removes the given web server instance name from the list.
	 *
	 * @param instanceName The instance name to remove.
	 */
	void removeWebServer(String instanceName) {
		_selectedInstanceNames.remove(instanceName);
		_serverTypes.remove(instanceName);

		// make sure the default is valid again
		if (instanceName.equals(_defaultServerInstanceName)) {
			if (_selectedInstanceNames.isEmpty()) {
				_defaultServerInstanceName = null;
			} else {
				// When the default is removed, the alphabetically first remaining name takes its
				// place, e.g. removing "b" from {a, b, c} makes "a" the default.
				_defaultServerInstanceName = _selectedInstanceNames.iterator().next();
			}
		}
	}

	/**
	 * Sets the default server by row number.
	 * @param rowNumber The row that corresponds to the desired default.
	 */
	void setDefaultServer(int rowNumber) {
		// Row numbers index the sorted name set; an out-of-range row throws
		// IndexOutOfBoundsException from the list lookup.
		setDefaultServer(getInstanceNameAtPosition(rowNumber));
	}

	/**
	 * Sets the default server by instance name.
	 * @param instanceName The instance name that corresponds to the desired default.
	 */
	private void setDefaultServer(String instanceName) {
		if (_selectedInstanceNames.contains(instanceName)) {
			_defaultServerInstanceName = instanceName;
		} else {
			throw new IllegalArgumentException("Server '" + instanceName + "' can not be set as default because it is not part of this configuration.");
		}
	}

	/**
	 * Returns true if the given instance is selected.
	 */
	boolean isSelected(String instanceName) {
		return _selectedInstanceNames.contains(instanceName);
	}

	/**
	 * Returns the number of web servers that are part of this instance's configuration.
	 */
	int getNumberOfServers() {
		return _selectedInstanceNames.size();
	}

	/**
	 * Returns the web server handlers represented by this list.
	 */
	Collection<WebServerHandler> getWebServerHandlers(ServerConnection connection) {
		final WebServerManager webServerManager = connection.getManager(WebServerManager.class);
		final Collection<WebServerHandler> webServerHandlers = new ArrayList<>(_selectedInstanceNames.size());

		// Add web servers in alphabetical order of their instance names.
		for (final String instanceName : _selectedInstanceNames) {
			// Names whose handler no longer exists are skipped with a warning, so the returned
			// collection can be smaller than the selection.
			final WebServerHandler handler = webServerManager.getWebServerHandler(connection, instanceName);
			if (handler != null) {
				webServerHandlers.add(handler);
			} else {
				Logging.logWarning("The web server '" + instanceName + "' could not be found. Has it been renamed or removed?", LOGGER);
			}
		}

		return webServerHandlers;
	}

	/**
	 * Returns the web server instance name at the specified position.
	 */
	String getInstanceNameAtPosition(int position) {
		// A new list is copied on every call, so position lookups cost time linear in the
		// selection size.
		return new ArrayList<String>(_selectedInstanceNames).get(position);
	}

	/**
	 * Returns the web server type at the specified position.
	 */
	Optional<String> getTypeAtPosition(int position) {
		return Optional.ofNullable(_serverTypes.get(getInstanceNameAtPosition(position)));
	}

	/**
	 * Returns true if the web server element at the given position is the default server.
	 */
	boolean isDefaultServer(int position) {
		// The size check makes an out-of-range position return false instead of throwing.
		return _selectedInstanceNames.size() > position && new ArrayList<String>(_selectedInstanceNames).get(position).equals(_defaultServerInstanceName);
	}

	/**
	 * Returns the default server's instance name.
	 */
	Optional<String> getDefault() {
		return Optional.ofNullable(_defaultServerInstanceName);
	}

	/**
	 * Loads the sets of web servers from a configuration file.
	 *
	 * @param serverEnvironment used to access configuration file resources.
	 * @param conn        used to retrieve data on the currently configured web servers such as their names.
	 */
	void load(ServerEnvironment serverEnvironment, ServerConnection conn) {
		// Clearing first means an IO failure below leaves an empty selection rather than stale
		// data.
		clear();
		final Properties webServers = new Properties();

		try {
			final FileHandle handle = serverEnvironment.getConfDir().obtain(CONFIG_FILE_NAME);
			if (handle.exists()) {
				// A missing file is not an error; it simply yields an empty selection.
				webServers.load(handle.load());
			}
		} catch (IOException e) {
			Logging.logError("Error while reading multi web server configuration.", e, LOGGER);
			return;
		}

		final Set<String> names = webServers.stringPropertyNames();

		// wrap WebServerHandlers for these names.
		final WebServerManager webServerManager = conn.getManager(WebServerManager.class);
		// Iteration order of property names is unspecified, so the implicit first-added default
		// can vary; an explicit "true" entry overrides it.
		for (String name : names) {
			final WebServerHandler handler = webServerManager.getWebServerHandler(conn, name);
			if (handler != null) {
				addWebServer(name, handler.getDescriptor().getName());
			} else {
				// Servers that cannot be resolved are still selected, with a null type, so they
				// survive the next store.
				addWebServer(name, null);
			}

			// If several entries are "true", whichever is processed last wins.
			if (Boolean.parseBoolean(webServers.getProperty(name))) {
				// set as default
				_defaultServerInstanceName = name;
			}
		}
	}

	/**
	 * Stores the current selection of web server instances in a configuration file.
	 *
	 * @param serverEnvironment used to store configuration file resources.
	 */
	void store(ServerEnvironment serverEnvironment) {
		final Properties webServers = new Properties();
		// Each name is stored with "true" only for the default, which is the format load reads
		// back.
		_selectedInstanceNames.forEach(name -> webServers.setProperty(name, Boolean.toString(name.equals(_defaultServerInstanceName))));
		try {
			try (OutputStream outputStream = serverEnvironment.getConfDir().obtain(CONFIG_FILE_NAME).getOutputStream()) {
				webServers.store(outputStream, null);
			}
		} catch (IOException e) {
			Logging.logError("Error while writing multi web server configuration.", e, LOGGER);
		}
	}

	/**
	 * Clears the list of selected web server instance names.
	 */
	void clear() {
		_selectedInstanceNames.clear();
		_serverTypes.clear();
		_defaultServerInstanceName = null;
	}
}
