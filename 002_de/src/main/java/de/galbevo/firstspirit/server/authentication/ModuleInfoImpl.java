/*
 * Describes one login module: its class name, control flag, options map, and whether the class
 * carries the ClientModule or SingleSignOnModule annotation, both checked once at construction.
 * The flag is stored as an int code and turned back into a JAAS flag on each getFlag call, so the
 * object keeps only plain fields.
 */
package de.galbevo.firstspirit.server.authentication;

import de.galbevo.firstspirit.manager.AuthenticationManager;

import java.io.Serializable;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

class ModuleInfoImpl implements AuthenticationManager.ModuleInfo, Serializable {
	private static final long serialVersionUID = -6055910943461059127L;

	/**
	 * Codes local to this class; RemoteConfiguration numbers the same flags differently, so these
	 * ints must not be passed between the two.
	 */
	private static final int OPTIONAL = 1;
	private static final int REQUIRED = 2;
	private static final int REQUISITE = 3;
	private static final int SUFFICIENT = 4;

	private final int _flag;
	private final String _name;
	private final Map<String, ?> _options;
	private final boolean _clientModule;
	private final boolean _ssoModule;

	ModuleInfoImpl(final Class<?> moduleClass, final AppConfigurationEntry.LoginModuleControlFlag flag, final Map<String,?> options) {
		_name = moduleClass.getName();
		_flag = toInt(flag);
		// Kept as given, not copied.
		_options = options;
		// isAnnotationPresent also reports annotations a superclass carries when the annotation is
		// @Inherited, as SingleSignOnModule is.
		_clientModule = moduleClass.isAnnotationPresent(ClientModule.class);
		_ssoModule = moduleClass.isAnnotationPresent(SingleSignOnModule.class);
	}

	/**
	 * Compares by identity with the four JAAS flags, so REQUISITE becomes 3; any other value, null
	 * included, is rejected.
	 */
	private int toInt(final AppConfigurationEntry.LoginModuleControlFlag flag) {
		if (flag == AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL) {
			return ModuleInfoImpl.OPTIONAL;
		} else if (flag == AppConfigurationEntry.LoginModuleControlFlag.REQUIRED) {
			return ModuleInfoImpl.REQUIRED;
		} else if (flag == AppConfigurationEntry.LoginModuleControlFlag.REQUISITE) {
			return ModuleInfoImpl.REQUISITE;
		} else if (flag == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT) {
			return ModuleInfoImpl.SUFFICIENT;
		} else {
			throw new IllegalArgumentException("unknown LoginModuleControlFlag: " + flag);
		}
	}

	@Override
	public AppConfigurationEntry.LoginModuleControlFlag getFlag() {
		// Inverse of toInt, for example 3 back to REQUISITE.
		switch (_flag) {
			case OPTIONAL:
				return AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
			case REQUIRED:
				return AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
			case REQUISITE:
				return AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
			case SUFFICIENT:
				return AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
		}

		throw new IllegalStateException("unknown LoginModuleControlFlag: " + _flag);
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public boolean isClientModule() {
		return _clientModule;
	}

	@Override
	public boolean isSSOModule() {
		return _ssoModule;
	}

	@Override
	public Map<String, ?> getOptions() {
		return _options;
	}
}
