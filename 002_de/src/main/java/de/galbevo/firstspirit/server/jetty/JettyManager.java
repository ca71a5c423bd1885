/*
 * Manager interface, marked @PublicManager and named by NAME, for controlling an embedded web
 * server. It covers starting and stopping it, getting or replacing its class loader, listing or
 * restarting contexts, and adding or removing web applications from a WAR file URL.
 */
package de.galbevo.firstspirit.server.jetty;

import de.galbevo.common.PublicManager;

import java.io.IOException;
import java.util.List;

@PublicManager
public interface JettyManager
{

  String NAME = "JettyManager";
  public static final String
      FS_SERVER_HOST_ATTRIBUTE = "FS_SERVER_HOST",
      FS_SERVER_PORT_ATTRIBUTE = "FS_SERVER_PORT";

  void startManager();

  void stopManager();

  void restartService()
      throws IOException;

  ClassLoader getClassLoader()
      throws IOException;

  void setClassLoader( final ClassLoader cl )
      throws IOException;

  List<String> getContexts( final boolean activeOnly );

  boolean restartContext( final String context )
      throws IOException;

  void addWebApplication( final String context, final String warFileUrl )
      throws IOException;

  void removeWebApplication( final String context )
      throws IOException;

}
