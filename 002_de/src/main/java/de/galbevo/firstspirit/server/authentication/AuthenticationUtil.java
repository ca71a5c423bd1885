package de.galbevo.firstspirit.server.authentication;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.manager.AuthenticationManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import javax.security.auth.login.LoginException;

public class AuthenticationUtil
{
	/**
	 * Throws LoginException when authentication fails; the context is closed whether or not login
	 * succeeds, and safeClose also handles a null context left by a failed creation.
	 */
	public static void validateLogin(ManagerProvider managerProvider, String authMethod, String login, String password) throws LoginException
	{
		AuthLoginContext context = null;
		try
		{
			MapCallbackHandler handler = new MapCallbackHandler(ConnectionManager.createLoginParams(login, password));
			context = managerProvider.getManager(AuthenticationManager.class).createLoginContext(getMappedLoginModule(managerProvider, authMethod), handler);
			context.login();
		}
		finally
		{
			IoUtil.safeClose(context);
		}
	}


	/**
	 * Resolves a login module name defined by the calling client.
	 *
	 * @param managerProvider the ManagerProvider instance
	 * @param name the name of the loginModule
	 * @return the resolved loginModule
	 */
	public static String getMappedLoginModule(ManagerProvider managerProvider, String name)
	{
		// A server property "JAAS.<name>" may redirect the name; without it the name is returned
		// as it is. For example, "ldap" resolves to the value of "JAAS.ldap" if that is set.
		return managerProvider.getManager(ServerManager.class).getProperty("JAAS." + name, name);
	}
}
