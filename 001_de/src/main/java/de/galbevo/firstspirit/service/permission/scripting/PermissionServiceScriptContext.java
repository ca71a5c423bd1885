package de.galbevo.firstspirit.service.permission.scripting;

import de.galbevo.firstspirit.access.ScriptContext;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.service.permission.groups.GroupRootImpl;
import de.galbevo.firstspirit.service.permission.groups.Users;

import java.io.IOException;

import javax.naming.directory.DirContext;

/**
 * Context of the scripts of the permission service: the group hierarchy, the users, an ldap context and
 * connections to the server.
 */
public interface PermissionServiceScriptContext extends ScriptContext {

	GroupRootImpl getRoot();

	Users getUsers();

	/**
	 * Failures to get the ldap context are reported as IOException.
	 */
	DirContext getLdapContext() throws IOException;

	/**
	 * Connects to the server with the given credentials. Failures are reported as IOException.
	 */
	ServerConnection getConnection(String login, String password) throws IOException;
}
