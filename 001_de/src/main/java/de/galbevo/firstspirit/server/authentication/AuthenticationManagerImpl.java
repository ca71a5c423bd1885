/*
 * Keeps the server's JAAS configuration, read from a file under the host base directory, installed
 * as the JVM-wide Configuration, and refreshes it on a fixed schedule. Each login context is
 * stored in a concurrent map under a random non-negative int handle; it holds the context's
 * instantiated login modules, a fresh Subject and a shared state map. The initialize, login,
 * commit, abort and logout calls each carry a handle and a module position and run that single
 * module's step. Callbacks sent with each call are stored first, so the on-demand handler can
 * answer module requests from them or from the defaults; when neither has a match, it throws
 * RequestCallbackException so the caller can supply them.
 */
package de.galbevo.firstspirit.server.authentication;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.NotAuthorized;
import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.auth.PropertyCallback;
import de.galbevo.firstspirit.io.DefaultServerHandler;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.AuthenticationManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.module.MutableClassLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * This is the manager implementation for the server side.
 */
public class AuthenticationManagerImpl extends AbstractManager implements ServerAuthenticationManager {

	/**
	 * Class passed as the category to every Logging call in this manager.
	 */
	private static final Class<?> LOGGER = AuthenticationManagerImpl.class;

	/**
	 * Period for the reload schedule: 60 * 1000 = 60000.
	 */
	private static final int RELOAD_CONF_INTERVAL = 60 * 1000;

	/**
	 * Login contexts still open, keyed by handle; filled only by createLoginContext through
	 * putIfAbsent and emptied only by destroyLoginContext.
	 */
	private final ConcurrentMap<Integer, LoginInfo> _loginContext = new ConcurrentHashMap<Integer, LoginInfo>();
	/**
	 * Set in startManager. getConfiguration reads this file and saveConfiguration writes it.
	 */
	private FileHandle _jaasConfPath;
	/**
	 * Kept so stopManager can cancel the periodic reload.
	 */
	private ScheduledFuture<?> _reloadConfSchedule;

	@Override
	public void startManager() {
		final String path = getJaasConfPath();
		try {
			_jaasConfPath = getHost().getBaseDirHandle().getChild(path);
			// Replaces the process-wide JAAS Configuration; getConfigFile casts it back to
			// FSConfigFile. If loading throws IOException, only a fatal log is written and startup
			// continues.
			Configuration.setConfiguration(new FSConfigFile(_jaasConfPath));
		} catch (IOException e) {
			Logging.logFatal("cannot load JAAS conf from '" + path + "' - " + e, LOGGER);
		}

		// The refresh is scheduled after the configuration has been installed.
		_reloadConfSchedule = getManager(ExecutionManager.class).scheduleAtFixedRate(new ReloadConfiguration(), "reload fs-jaas.conf", RELOAD_CONF_INTERVAL);
		super.startManager();
	}

	/**
	 * Turns the JAAS property into a path relative to the base directory, e.g. JAAS
	 * "C:\fs\conf\a.conf" with cmsroot "C:\fs" gives "\conf\a.conf" and then "/conf/a.conf"; if
	 * cmsroot is unset or not a prefix, the whole path is kept.
	 */
	private String getJaasConfPath() {
		final ServerManager serverManager = getManager(ServerManager.class);
		final String path = serverManager.getProperty("JAAS");
		final String cmsroot = serverManager.getProperty("cmsroot", null);

		String filePath;
		if ((cmsroot != null) && path.startsWith(cmsroot)) {
			filePath = path.substring(cmsroot.length());
		}
		else {
			filePath = path;
		}

		return filePath.replace('\\', '/');
	}

	private void reloadConfiguration() {
		getConfigFile().refresh();
	}

	@Override
	public void stopManager() {
		super.stopManager();
		if (_reloadConfSchedule != null) {
			// Passing true interrupts a reload that is running; nulling the field lets a second
			// stop skip this step.
			_reloadConfSchedule.cancel(true);
			_reloadConfSchedule = null;
		}
	}

	@Override
	public String getName() {
		return "AuthenticationManager";
	}

	@Override
	public Class<AuthenticationManager> getManagerInterface() {
		return AuthenticationManager.class;
	}

	@Override
	public Class<? extends ManagerCallHandler> getClientHandler() {
		return AuthenticationManagerProxy.class;
	}

	@Override
	public ManagerCallHandler _getServerHandler() {
		return new DefaultServerHandler(getHost(), this);
	}

	@NotAuthorized
	@Override
	public AuthLoginContext createLoginContext(final String name, final CallbackHandler cbHandler) throws LoginException {
		final int handle = createLoginContext(name, AuthConfiguration.callDefaultCallbacks(cbHandler));
		return new AuthLoginContext(this, handle, name, cbHandler, new AuthConfiguration(getHost(), this, handle, name, getLoginModuleClassLoader()));
	}

	@NotAuthorized
	@Override
	public boolean isSSOConfiguration(String name) throws IllegalArgumentException {
		final AuthenticationManager.ModuleInfo[] conf = getConfiguration(name);
		for (AuthenticationManager.ModuleInfo moduleInfo : conf) {
			if (moduleInfo.isSSOModule()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The cast holds only while the Configuration set in startManager is still the global one.
	 */
	private FSConfigFile getConfigFile() {
		return (FSConfigFile) Configuration.getConfiguration();
	}

	@NotAuthorized
	@Override
	public InputStream getConfiguration() {
		try {
			return new ByteArrayInputStream(IoUtil.inputStreamToByteArray(_jaasConfPath.load(), _jaasConfPath.getSize(), true));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void saveConfiguration(InputStream inputStream) throws IOException {
		_jaasConfPath.save(inputStream);
		// Refreshing right after the save makes the new entries active now, not at the next
		// scheduled reload.
		getConfigFile().refresh();
	}

	@NotAuthorized
	@Override
	public AuthenticationManager.ModuleInfo[] getConfiguration(String name) {
		AppConfigurationEntry[] appConfigurationEntries = getConfigFile().getAppConfigurationEntry(name);
		if (appConfigurationEntries == null) {
			throw new IllegalArgumentException("unknown login configuration: " + name);
		}
		AuthenticationManager.ModuleInfo[] result = new AuthenticationManager.ModuleInfo[appConfigurationEntries.length];
		for (int i = 0; i < appConfigurationEntries.length; i++) {
			result[i] = new ModuleInfoImpl(getLoginModuleClass(appConfigurationEntries[i].getLoginModuleName()),
					appConfigurationEntries[i].getControlFlag(), appConfigurationEntries[i].getOptions());
		}
		return result;
	}

	@Override
	public void addConfiguration(String name, AuthenticationManager.ModuleInfo[] moduleInfo) throws IllegalArgumentException {
		getConfigFile().addAppConfigurationEntry(name, moduleInfo);
	}

	@Override
	public void removeConfiguration(String name) throws IllegalArgumentException {
		getConfigFile().removeAppConfigurationEntry(name);
	}

	@Override
	public List<String> getConfigurationNames() {
		return getConfigFile().getConfigurationNames();
	}

	@Override
	public AuthenticationManager.ModuleInfo createLoginModule(String name, String controlFlag, Map<String, ?> options) {
		AppConfigurationEntry.LoginModuleControlFlag controlFlagEntry;
		if ("optional".equalsIgnoreCase(controlFlag)) { //NON-NLS
			controlFlagEntry = AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
		}
		else if ("required".equalsIgnoreCase(controlFlag)) { //NON-NLS
			controlFlagEntry = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
		}
		else if ("requisite".equalsIgnoreCase(controlFlag)) { //NON-NLS
			controlFlagEntry = AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
		}
		else if ("sufficient".equalsIgnoreCase(controlFlag)) { //NON-NLS
			controlFlagEntry = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
		}
		else {
			throw new IllegalArgumentException("unknown login module control flag '" + controlFlag + '\'');
		}

		return new ModuleInfoImpl(getLoginModuleClass(name), controlFlagEntry, options);
	}

	@NotAuthorized
	@Override
	public int createLoginContext(final String name, final Callback[] defaultCallbacks) {
		final AppConfigurationEntry[] conf = getConfigFile().getAppConfigurationEntry(name);
		if (conf == null) {
			throw new IllegalArgumentException("unknown login configuration: " + name);
		}

		final LoginModuleEntry[] modules = new LoginModuleEntry[conf.length];
		for (int i = 0; i < conf.length; i++) {
			try {
				// The options are copied so that adding "FS.ManagerHost" does not change the
				// configuration's own map; FSTicketLoginModule reads that key.
				final Map<String, Object> options = new HashMap<String, Object>(conf[i].getOptions());
				options.put("FS.ManagerHost", getHost());

				modules[i] = new LoginModuleEntry(conf[i].getLoginModuleName(),
						(LoginModule) Objects.classForName(conf[i].getLoginModuleName(), true, getLoginModuleClassLoader()).newInstance(),
						conf[i].getControlFlag(), options);
			} catch (Exception e) {
				Logging.logWarning("couldn't instantiate LoginModule: " + conf[i].getLoginModuleName(), e, LOGGER);
				// A module that cannot be instantiated leaves a null slot. Any later call for that
				// position fails with IllegalArgumentException.
				modules[i] = null;
			}
		}

		final LoginInfo loginInfo = new LoginInfo(modules, defaultCallbacks);

		int handle;
		do {
			// nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE - 1, so handles are never negative.
			// putIfAbsent retries on a collision, so every open context gets its own handle.
			handle = CryptoUtilities.getSecureRandom().nextInt(Integer.MAX_VALUE);
		} while (_loginContext.putIfAbsent(handle, loginInfo) != null);
		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug('[' + Integer.toString(handle) + "] login context '" + name + "' created.", LOGGER);
		}
		return handle;
	}

	// SUPPRESS CHECKSTYLE NEXT: IllegalThrows
	@NotAuthorized
	@Override
	public ServerAuthenticationManager.LoginResult initialize(final ServerAuthenticationManager.LoginParameter param) {
		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug('[' + Integer.toString(param.getHandle()) + "] initialize...", LOGGER);
		}
		final LoginInfo loginInfo = _loginContext.get(param.getHandle());
		loginInfo.handle(param);
		final LoginModuleEntry[] modules = loginInfo.getModules();
		if (modules == null) {
			throw new IllegalArgumentException("unknown login handle: " + param.getHandle());
		}
		final LoginModuleEntry entry = modules[param.getPosition()];
		if (entry == null) {
			throw new IllegalArgumentException("unknown login handle: " + param.getHandle());
		}

		entry.getLoginModule().initialize(loginInfo.getSubject(), new RequestOnDemandCallbackHandler(loginInfo), loginInfo.getState(), entry.getOptions());

		return new LoginResultImpl(loginInfo.getState(), loginInfo.getSubject(), true);
	}

	// SUPPRESS CHECKSTYLE NEXT: IllegalThrows
	@NotAuthorized
	@Override
	public ServerAuthenticationManager.LoginResult login(final ServerAuthenticationManager.LoginParameter param) throws RequestCallbackException, LoginException {
		final LoginInfo loginInfo = _loginContext.get(param.getHandle());
		loginInfo.handle(param);
		final LoginModuleEntry[] modules = loginInfo._modules;
		if (modules == null) {
			throw new IllegalArgumentException("unknown login handle: " + param.getHandle());
		}
		final LoginModuleEntry entry = modules[param.getPosition()];
		if (entry == null) {
			throw new IllegalArgumentException("unknown login handle: " + param.getHandle());
		}

		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug('[' + Integer.toString(param.getHandle()) + "] login: " + entry, LOGGER);
		}
		return new LoginResultImpl(loginInfo.getState(), loginInfo.getSubject(), entry.getLoginModule().login());
	}

	// SUPPRESS CHECKSTYLE NEXT: IllegalThrows
	@NotAuthorized
	@Override
	public ServerAuthenticationManager.LoginResult commit(final ServerAuthenticationManager.LoginParameter param) throws LoginException {
		final LoginInfo loginInfo = _loginContext.get(param.getHandle());
		loginInfo.handle(param);
		final LoginModuleEntry[] modules = loginInfo._modules;
		if (modules == null) {
			throw new IllegalArgumentException("unknown login handle: " + param.getHandle());
		}
		final LoginModuleEntry entry = modules[param.getPosition()];
		if (entry == null) {
			throw new IllegalArgumentException("unknown login handle: " + param.getHandle());
		}


		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug('[' + Integer.toString(param.getHandle()) + "] commit: " + entry, LOGGER);
		}
		return new LoginResultImpl(loginInfo.getState(), loginInfo.getSubject(), entry.getLoginModule().commit());
	}

	// SUPPRESS CHECKSTYLE NEXT: IllegalThrows
	@NotAuthorized
	@Override
	public ServerAuthenticationManager.LoginResult abort(final ServerAuthenticationManager.LoginParameter param) throws LoginException {
		final LoginInfo loginInfo = _loginContext.get(param.getHandle());
		loginInfo.handle(param);
		final LoginModuleEntry[] modules = loginInfo._modules;
		if (modules == null) {
			throw new IllegalArgumentException("unknown login handle: " + param.getHandle());
		}
		final LoginModuleEntry entry = modules[param.getPosition()];
		if (entry == null) {
			throw new IllegalArgumentException("unknown login handle: " + param.getHandle());
		}

		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug('[' + Integer.toString(param.getHandle()) + "] abort: " + entry, LOGGER);
		}
		return new LoginResultImpl(loginInfo.getState(), loginInfo.getSubject(), entry.getLoginModule().abort());
	}

	@Override
	public ServerAuthenticationManager.LoginResult logout(final ServerAuthenticationManager.LoginParameter param) throws LoginException {
		final LoginInfo loginInfo = _loginContext.get(param.getHandle());
		loginInfo.handle(param);
		final LoginModuleEntry[] modules = loginInfo._modules;
		if (modules == null) {
			throw new IllegalArgumentException("unknown login handle: " + param.getHandle());
		}
		final LoginModuleEntry entry = modules[param.getPosition()];
		if (entry == null) {
			throw new IllegalArgumentException("unknown login handle: " + param.getHandle());
		}

		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug('[' + Integer.toString(param.getHandle()) + "] logout: " + entry, LOGGER);
		}
		return new LoginResultImpl(loginInfo.getState(), loginInfo.getSubject(), entry.getLoginModule().logout());
	}

	@Override
	public void destroyLoginContext(int handle) {
		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug('[' + Integer.toString(handle) + "] login context destroyed.", LOGGER);
		}
		// Removing an unknown handle changes nothing; the modules' logout is not called here.
		_loginContext.remove(handle);
	}

	/**
	 * Prefers the module manager's server class loader so that login modules from installed
	 * modules resolve. Falls back to this class's loader.
	 */
	private ClassLoader getLoginModuleClassLoader() {
		final ModuleManager moduleManager = getManager(ModuleManager.class);
		final MutableClassLoader classLoader = moduleManager.getServerClassLoader();
		if (classLoader != null) {
			return classLoader;
		}
		return AuthenticationManagerImpl.class.getClassLoader();
	}

	private Class<?> getLoginModuleClass(final String className) {
		final GenericClassFactory genericFactory = FactoryRegistry.getFactory(GenericClassFactory.class);
		try {
			return genericFactory.loadClass(className, getLoginModuleClassLoader());
		} catch (ClassNotFoundException e) {
			// A missing login module class surfaces as an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Configuration entry that also carries the instantiated module; its options are the copy that
	 * includes the manager host.
	 */
	private static class LoginModuleEntry extends AppConfigurationEntry {
		private final LoginModule _module;

		private LoginModuleEntry(final String loginModuleName, final LoginModule module, final LoginModuleControlFlag controlFlag, final Map<String, Object> options) {
			super(loginModuleName, controlFlag, options);
			_module = module;
		}

		LoginModule getLoginModule() {
			return _module;
		}

		public String toString() {
			return '[' + _module.getClass().getSimpleName() + '/' + getControlFlag() + ']';
		}
	}

	/**
	 * State of one login context. The Subject and state map are shared by all its modules, so data
	 * one module puts in the state is visible to the next.
	 */
	private static class LoginInfo {
		private final LoginModuleEntry[] _modules;
		private final Callback[] _defaultCallbacks;
		private Callback[] _callbacks;
		private final Subject _subject;
		private final Map<String, Object> _state;

		private LoginInfo(final LoginModuleEntry[] modules, final Callback[] defaultCallbacks) {
			_modules = modules;
			_defaultCallbacks = defaultCallbacks;
			_subject = new Subject();
			_state = new HashMap<String, Object>();
		}

		public Callback[] getCallbacks() {
			return _callbacks;
		}

		public LoginModuleEntry[] getModules() {
			return _modules;
		}

		public Subject getSubject() {
			return _subject;
		}

		public Map<String, Object> getState() {
			return _state;
		}

		public void handle(final ServerAuthenticationManager.LoginParameter param) {
			// Overwrites on every call, even with null, so callbacks from an earlier call never
			// answer a later request.
			_callbacks = param.getCallbacks();
		}

		Callback[] getDefaultCallbacks() {
			return _defaultCallbacks;
		}
	}

	private class ReloadConfiguration implements Runnable {
		@Override
		public void run() {
			reloadConfiguration();
		}
	}

	/**
	 * Answers module callback requests from the current call's callbacks first, then from the
	 * defaults.
	 */
	private static class RequestOnDemandCallbackHandler implements CallbackHandler {
		private final LoginInfo _loginInfo;

		private RequestOnDemandCallbackHandler(final LoginInfo loginInfo) {
			_loginInfo = loginInfo;
		}

		@Override
		public void handle(final Callback[] callbacks) {
			final Callback[] givenCallbacks = _loginInfo.getCallbacks();
			final Callback[] defaultCallbacks = _loginInfo.getDefaultCallbacks();
			for (int i = 0; i < callbacks.length; ) {
				Callback callback = lookupCallback(callbacks[i], givenCallbacks);
				if (callback == null) {
					callback = lookupCallback(callbacks[i], defaultCallbacks);
				}
				if (callback != null) {
					callbacks[i] = callback;
					++i;
				}
				else {
					if (Logging.isDebugEnabled(LOGGER)) {
						Logging.logDebug("request for callbacks needs c/s roundtrip.", LOGGER);
					}
					throw new RequestCallbackException(callbacks);
				}
			}
			if (Logging.isDebugEnabled(LOGGER)) {
				Logging.logDebug("request for callbacks handled without c/s roundtrip.", LOGGER);
			}
		}

		/**
		 * Requires the exact same class. Name and Password callbacks match by class alone,
		 * PropertyCallbacks also need equal property names, and any other class never matches, so
		 * it always needs a round trip. A null array gives null.
		 */
		private Callback lookupCallback(final Callback callbackToFind, final Callback[] givenCallbacks) {
			if (givenCallbacks != null) {
				for (Callback givenCallback : givenCallbacks) {
					if (givenCallback.getClass() == callbackToFind.getClass()) {
						if ((callbackToFind.getClass() == NameCallback.class) || (callbackToFind.getClass() == PasswordCallback.class)) {
							return givenCallback;
						}
						else if ((callbackToFind instanceof PropertyCallback)
								&& ((PropertyCallback) callbackToFind).getPropertyName().equals(((PropertyCallback) givenCallback).getPropertyName())) {
							return givenCallback;
						}
					}
				}
			}
			return null;
		}
	}
}
