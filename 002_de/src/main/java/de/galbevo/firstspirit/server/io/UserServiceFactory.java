/*
 * Declares a single factory method that builds a UserServiceImpl from a server connection, a
 * project, a SecurityManager and a UserServiceImpl.CacheType.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.io.ServerConnection;

public interface UserServiceFactory
{

  UserServiceImpl createUserService( final ServerConnection connection, final Project project, final de.galbevo.firstspirit.access.SecurityManager securityManager, final UserServiceImpl.CacheType type );

}
