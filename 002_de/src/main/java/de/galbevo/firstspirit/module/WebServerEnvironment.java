/*
 * Gives a web server instance its server-scoped environment: a connection, the installed version,
 * and configuration, data and log file systems. The broker and each file system are created on
 * first request and then reused. The file systems come from the WebServerManager, which is looked
 * up from the connection on each call, keyed by module, component and instance name plus the
 * directory type. The reported scope is always SERVER.
 */
package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.ConnectionDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;

/**
 * The {@code WebServerEnvironment}-Class implements the {@link ServerEnvironment}-Interface and provides
 * file-system access for {@link WebServer}-Instances.
 *
 */
public class WebServerEnvironment implements ServerEnvironment {

	private final ServerConnection _connection;
	private final String _moduleName;
	private final String _componentName;
	private final String _instanceName;
	private final String _version;
	/**
	 * The three file systems stay null until their getter first runs.
	 */
	private FileSystem<?> _confFileSystem;
	private FileSystem<?> _dataFileSystem;
	private FileSystem<?> _logFileSystem;
	private SpecialistsBroker _broker;

	public WebServerEnvironment(final ServerConnection connection, final String moduleName, final String componentName, final String instanceName, final String version) {
		this._connection = connection;
		this._moduleName = moduleName;
		this._componentName = componentName;
		this._instanceName = instanceName;
		this._version = version;
	}

	public Connection getConnection() {
		return this._connection;
	}

	public SpecialistsBroker getBroker() {
		if (_broker == null) {
			// Built from the same connection that getConnection returns, and only on the first
			// call.
			_broker = ConnectionDelegatingSpecialistsBroker.from(_connection);
		}
		return _broker;
	}

	public ComponentDescriptor.Scope getScope() {
		return ComponentDescriptor.Scope.SERVER;
	}

	public String getInstalledVersion() {
		return _version;
	}

	public FileSystem<? extends FileHandle> getConfDir() {
		if (this._confFileSystem == null) {
			// Asks the manager for the CONF directory of this module, component and instance; the
			// data and log getters differ only in the directory type.
			this._confFileSystem = getWebServerManager().getFileSystem(this._moduleName, this._componentName, this._instanceName, ModuleManager.DirType.CONF);
		}
		return this._confFileSystem;
	}

	public FileSystem<? extends FileHandle> getDataDir() {
		if (this._dataFileSystem == null) {
			this._dataFileSystem = getWebServerManager().getFileSystem(this._moduleName, this._componentName, this._instanceName, ModuleManager.DirType.DATA);
		}
		return this._dataFileSystem;
	}

	public FileSystem<? extends FileHandle> getLogDir() {
		if (this._logFileSystem == null) {
			this._logFileSystem = getWebServerManager().getFileSystem(this._moduleName, this._componentName, this._instanceName, ModuleManager.DirType.LOG);
		}
		return this._logFileSystem;
	}

	protected WebServerManager getWebServerManager() {
		// Not cached, so each call looks up the manager again; because it is protected, a subclass
		// can override it, and all three directory getters then use that manager.
		return _connection.getManager(WebServerManager.class);
	}
}
