/*
 * Runs a BeanShell script from the configuration file system that fills in a group root, then
 * writes that root back through the ServerGroupRoot. The script sees this handler as its context,
 * from which it can reach the root, the users and an LDAP connection built from properties.
 * checkReload compares the script's CRC with the one recorded at the last run and re-runs the
 * script only when they differ. An optional property gives the interval in seconds between such
 * checks.
 */
package de.galbevo.firstspirit.service.permission.scripting;

import bsh.Interpreter;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.impl.access.ScriptContextImpl;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.service.permission.groups.GroupRootImpl;
import de.galbevo.firstspirit.service.permission.groups.ServerGroupRoot;
import de.galbevo.firstspirit.service.permission.groups.Users;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * @exclude
 */
public class ServiceScriptHandler extends ScriptContextImpl implements PermissionServiceScriptContext {

	/**
	 * Keys looked up with getProperty in the properties map given to the constructor; the LDAP
	 * ones feed getLdapContext.
	 */
	public static final String INTERVAL = "script.interval";
	public static final String LDAP = "ldap";
	public static final String LDAP_URL = LDAP + ".URL";
	public static final String LDAP_BASE_DN = LDAP + ".baseDN";
	public static final String LDAP_USER_DN = LDAP + ".userDN";
	public static final String LDAP_PASSWORD = LDAP + ".password";
	public static final String LDAP_VERSION = LDAP + ".version";
	public static final String LDAP_SSL = LDAP + ".SSL";

	private FileSystem _configDir;
	private final ServerGroupRoot _serverGroupRoot;
	private GroupRootImpl _root;
	/**
	 * -1 means no interval configured; hasExecuteInterval tests for exactly this value.
	 */
	private long _executeInterval = -1;
	/**
	 * CRC recorded at the last run; it starts at 0, so the first checkReload runs the script
	 * unless its CRC is 0.
	 */
	private long _hash;
	private static final Class<ServiceScriptHandler> LOGGER = ServiceScriptHandler.class;

	public ServiceScriptHandler(FileSystem configDir, ServerGroupRoot serverGroupRoot, Map<String, Object> properties) {
		super(null, properties);
		_configDir = configDir;
		_serverGroupRoot = serverGroupRoot;
		_root = serverGroupRoot.getRoot();
		if (getProperty(INTERVAL) != null) {
			// Seconds are turned into milliseconds: "60" gives 60000. A value that is not a number
			// makes the constructor throw NumberFormatException.
			_executeInterval = Long.parseLong((String) getProperty(INTERVAL)) * 1000;
		}
	}

	public String getScriptPath() {
		return (String) getProperty("script");
	}

	@Override
	public GroupRootImpl getRoot() {
		return _root;
	}

	public Users getUsers() {
		return _root.getUsers();
	}

	@SuppressWarnings("Duplicates")
	public DirContext getLdapContext() throws IOException {

		// Without an LDAP URL no context is built and null is returned, so scripts must check the
		// result.
		if (getProperty(LDAP_URL) != null) {
			Hashtable<Object, Object> env = new Hashtable<Object, Object>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, getProperty(LDAP_URL));

			// Simple authentication is used only when a user DN is set; the password is added
			// separately, whether or not a DN exists.
			if (getProperty(LDAP_USER_DN) != null) {
				env.put(Context.SECURITY_AUTHENTICATION, "simple");
				env.put(Context.SECURITY_PRINCIPAL, getProperty(LDAP_USER_DN));
			}

			if (getProperty(LDAP_PASSWORD) != null) {
				env.put(Context.SECURITY_CREDENTIALS, getProperty(LDAP_PASSWORD));
			}

			if (getProperty(LDAP_VERSION) != null) {
				env.put("java.naming.ldap.version", getProperty(LDAP_VERSION));
			}

			// Only the exact string "1" turns on SSL; "true" or "yes" leave it off.
			if (getProperty(LDAP_SSL) != null && getProperty(LDAP_SSL).equals("1")) {
				env.put("java.naming.security.protocol", "ssl");
			}

			env.put(Context.REFERRAL, "follow");
			try {
				return new InitialDirContext(env);
			} catch (NamingException e) {
				// The NamingException is wrapped so that callers deal only with IOException.
				throw new AccessIOException("LDAP-Error: " + e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * @exclude
	 */
	public boolean hasExecuteInterval() {
		return _executeInterval != -1;
	}

	/**
	 * @exclude
	 */
	public long getExecuteInterval() {
		// Callers are expected to check hasExecuteInterval first.
		if (hasExecuteInterval()) {
			return _executeInterval;
		} else {
			throw new IllegalStateException("No interval specified!");
		}
	}

	/**
	 * @exclude
	 */
	public void checkReload() throws IOException {
		// A missing script is an error here, while excuteScript only logs it.
		FileHandle script = _configDir.obtain(getScriptPath());
		if (script.exists()) {
			final long longCRC = script.getCrc();
			if (_hash != longCRC) {
				excuteScript();
			}
		} else {
			throw new FileNotFoundException(getScriptPath());
		}
	}

	public ServerConnection getConnection(String login, String password) throws IOException {
		throw new IOException();
	}

	@Override
	public  Connection getConnection() {
		// Scripts cannot get a connection without credentials.
		throw new IllegalStateException("getConnection() without login and password not allowed");
	}

	/**
	 * @exclude
	 */
	public void excuteScript() throws IOException {
		FileHandle script = _configDir.obtain(getScriptPath());
		if (script.exists()) {
			Logging.logInfo("executing " + script.getPath(), LOGGER);
			// Hash and timestamp are updated before evaluation. A script that then fails is not
			// re-run by checkReload until its file changes.
			_hash = script.getCrc();
			_serverGroupRoot.setTimestamp(System.currentTimeMillis());

			final InputStream is = script.load();
			final InputStreamReader isr = new InputStreamReader(is);

			try {
				final Interpreter interpreter = new Interpreter();
				// Binding this handler as "context" is how the script reaches getRoot, getUsers
				// and getLdapContext.
				interpreter.set("context", this);
				interpreter.eval(isr);
				// nun gültige Datei speichern
				_serverGroupRoot.updateRoot(_root);
				_serverGroupRoot.save();

			} catch (final Exception e) {
				// Any failure, including one from updateRoot or save, is wrapped with the script
				// path.
				throw new AccessIOException("Error executing script '" + script.getPath() + "': " + e.getMessage(), e);
			} finally {
				try {
					// Closing the reader also closes the stream from script.load().
					isr.close();
				} catch (final Exception ex) {
					// ignore
				}
			}
		} else {
			// Unlike checkReload, a missing script here is logged rather than thrown.
			Logging.logError("script '" + getScriptPath() + "' not found", LOGGER);
		}
	}
}
