/*
 * Resolves the server's log directory from a ManagerHost, either as an absolute path string or as
 * a FileHandle. On a slave cluster node, both forms add a subdirectory named after the node.
 */
package de.galbevo.firstspirit.server.logging;

import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.server.ManagerHost;

import java.io.File;
import java.io.IOException;

public final class LoggingUtil
{
  private LoggingUtil()
  {
  }


  public static String getLogDir( final ManagerHost host )
  {
    // Example: base dir /opt/fs gives /opt/fs/log/, or /opt/fs/log/node1/ on slave node node1. The
    // string always ends with a separator.
    final String logDir = host.getBaseDir().getAbsolutePath() + File.separatorChar + "log" + File.separatorChar;
    if ( host.getServerType().isSlave() )
    {
      return logDir + host.getClusterNodeName() + File.separatorChar;
    }
    else
    {
      return logDir;
    }
  }


  public static FileHandle getLogDirHandle( final ManagerHost host )
  {
    try
    {
      final FileHandle logDirHandle = host.getBaseDirHandle().getChild( "log" );
      if ( host.getServerType().isSlave() )
      {
        final String clusterNodeName = host.getClusterNodeName();
        assert clusterNodeName != null;
        return logDirHandle.getChild( clusterNodeName );
      }
      return logDirHandle;
    }
    catch ( final IOException ioException )
    {
      // Access failures become an unchecked exception, so callers need not handle IOException.
      throw new IllegalStateException( "Failed accessing log directory." );
    }
  }
}
