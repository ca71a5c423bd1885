/*
 * Keeps the script engine registry in step with the components that modules declare, tracks engine
 * registration and creation, and loads script permissions lazily. init must run first, because
 * startManager, getScriptPermissions and the module manager lookup all use the host it stores.
 * startManager fills the registry, subscribes to module events so that each such event clears and
 * refills it, and loads the permissions. stopManager clears the registry and drops the
 * permissions, so they load again on next use.
 */
package de.galbevo.firstspirit.server.script;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.script.ScriptEngine;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ScriptEngineManager;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.module.ServerModuleManager;

/**
 * <p>Hosts a registry for script engines.</p>
 *
 */
public class ScriptEngineManagerImpl extends ScriptEngineRegistryImpl implements CMSManager {
	private static final Class<?> LOGGER = ScriptEngineManagerImpl.class;

	/**
	 * Volatile so that isStarted sees the latest value across threads.
	 */
	private volatile boolean _running;
	private ManagerHost _host;
	/**
	 * Null until first requested, and null again after stopManager, which forces a reload.
	 */
	private ScriptPermissions _permissions;

	public ScriptEngineManagerImpl() {
		super();
	}

	@Override
	public String getName() {
		return "ScriptEngineManager";
	}

	@Override
	public void init(final ManagerHost host) {
		_host = host;
	}

	@Override
	public void startManager() {
		_running = true;
		fillRegistry();

		EventManager eventManager = _host.getManager(EventManager.class);
		// Clearing before refilling makes the registry hold only the components present after each
		// module event.
		eventManager.addEventListener(
			new TypeEventFilter(Event.EventType.MODULE), event -> {
				clearRegistry();
				fillRegistry();
			}
		);
		// load script permissions
		getScriptPermissions();
	}

	private void fillRegistry() {
		for (Class<?> clazz : getSupportedScriptEngineInterfaces()) {
			for (ComponentDescriptor component : _host.getManager(ModuleManager.class).getComponents(clazz)) {
				String componentClass = component.getComponentClass();
				// Components that declare no component class are skipped rather than registered.
				if (componentClass != null) {
					registerScriptEngine(component.getName(), componentClass, component.getModuleName());
				}
			}
		}
	}

	@Override
	public void stopManager() {
		_running = false;
		clearRegistry();
		_permissions = null;
	}

	@Override
	public boolean isStarted() {
		return _running;
	}

	@Override
	public Class<?> getManagerInterface() {
		return ScriptEngineManager.class;
	}

	@Override
	public Class<? extends ManagerCallHandler> getClientHandler() {
		return ScriptEngineManagerProxy.class;
	}

	@Override
	public ManagerCallHandler getServerHandler() {
		// No server-side handler; clients use ScriptEngineManagerProxy.
		return null;
	}

	public void start() {
		// Unlike startManager, this only sets the flag and logs; it neither fills the registry nor
		// subscribes to module events.
		_running = true;

		// log start
		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("registry started", LOGGER);
		}
	}

	public ScriptPermissions getScriptPermissions() {
		if (_permissions == null) {
			// Throws when called before init; permissions are loaded once and then cached.
			if (_host == null) {
				throw new IllegalStateException("Host not initialized");
			}
			_permissions = ScriptPermissionsParser.loadPermissions(_host);
			if (Logging.isDebugEnabled(LOGGER)) {
				Logging.logDebug(_permissions.toString(), LOGGER);
			}
		}
		return _permissions;
	}

	@Override
	protected void registerScriptEngine(String shortName, String className, String moduleName) {
		super.registerScriptEngine(shortName, className, moduleName);
		// Registration is tracked only when this feature flag is on, whereas createScriptEngine
		// tracks every time.
		if (TsFeatures.CORE_12840.isEnabled()) {
			track(UsageTrackingPoint.SCRIPT_ENGINE_REGISTERED, shortName + ' ' + className + " (" + moduleName + ')');
		}
		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("registered script engine '" + shortName + "' -> '" + className + "' (module '" +
				moduleName + "')", LOGGER);
		}
	}

	protected ClassLoader getClassLoader(final String moduleName) {
		// Uses the module's class loader when the module manager returns one, otherwise this
		// class's own loader.
		final ClassLoader classLoader = getModuleManager().getClassLoader(moduleName);
		if (classLoader != null) {
			return classLoader;
		}
		// fallback - use this class' classloader as default classloader
		return this.getClass().getClassLoader();
	}

	@Override
	protected ScriptEngine createScriptEngine(final String shortName) {
		final ScriptEngine engine = super.createScriptEngine(shortName);
		// The tracked value is the short name, the engine class and the simple name of its
		// loader's class, for example "beanshell" followed by the engine class and "(" loader name
		// ")".
		track(UsageTrackingPoint.SCRIPT_ENGINE_CREATED,
			shortName + ' ' + engine.getClass().getName() +
				" (" + engine.getClass().getClassLoader().getClass().getSimpleName() + ')');
		return engine;
	}

	protected ClassResolver getClassResolver() {
		// The receiver is evaluated when the reference is created, so this throws at once if init
		// has not run; later lookups go to getPublicClass.
		return this.getModuleManager()::getPublicClass;
	}

	private ServerModuleManager getModuleManager() {
		if (_host == null) {
			throw new IllegalStateException("Host not initialized");
		}
		// The cast assumes the host's module manager is a ServerModuleManager.
		return (ServerModuleManager) _host.getManager(ModuleManager.class);
	}

	private ServerConnection getServerConnection() {
		return getModuleManager().getServerConnection();
	}

	private void track(final UsageTrackingPoint trackingPoint, final String value) {
		TrackingUtil.track(getServerConnection(), trackingPoint, HitCategory.SRV, value);
	}
}
