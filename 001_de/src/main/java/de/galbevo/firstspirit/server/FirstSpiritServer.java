/*
 * Owns a single manager host built from the environment, root path and server type, and forwards
 * manager start, stop, registration and lookup to it. The inner host answers base-directory,
 * file-handle and server-type queries from the outer fields. It sends exit requests to the
 * environment's shutdown and reports startup progress to the service wrapper.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.bootstrap.AppEnvironment;
import de.galbevo.common.bootstrap.ApplicationException;
import de.galbevo.firstspirit.io.FileFileHandle;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileHandle;

import java.io.File;
import java.io.IOException;

import org.tanukisoftware.wrapper.WrapperManager;

public class FirstSpiritServer {

  private final AppEnvironment _environment;
  private final ManagerHost.ServerType _serverType;
  private final File _baseDir;
  private final FileFileHandle _baseDirHandle;
  private final FirstSpiritManagerHost _firstSpiritManagerHost;

  public FirstSpiritServer(final AppEnvironment environment, final String rootpath, final ManagerHost.ServerType serverType) {
    _environment = environment;
    _serverType = serverType;
    _baseDir = new File(rootpath);
    try {
      // obtain("") returns a handle for the root directory itself. An IOException fails
      // construction as an ApplicationException with code -1.
      _baseDirHandle = new FileFileSystem(rootpath).obtain("");
    } catch (IOException e) {
      throw new ApplicationException(-1, "Cannot init file system!", e);
    }
    _firstSpiritManagerHost = new FirstSpiritManagerHost();
  }
  
  public void startManagerHost() {
    _firstSpiritManagerHost.startManagers();
  }
  
  public void shutdownManagerHost() {
    _firstSpiritManagerHost.stopManagers();
  }

  public void addManagerToHost(final CMSManager manager) {
    _firstSpiritManagerHost.addManager(manager);
  }
  
  public <T> T getManager(final Class<T> managerClass) {
    return _firstSpiritManagerHost.getManager(managerClass);
  }
  
  /*
   * Inner host class
   */
  private class FirstSpiritManagerHost extends AbstractManagerHost {
    @Override
    public void exitServer(final int exitCode) {
      // Exit codes pass straight to the environment, which performs the actual shutdown.
      _environment.shutdown(exitCode);
    }

    @Override
    public File getBaseDir() {
      return _baseDir;
    }

    @Override
    public FileHandle getBaseDirHandle() {
      return _baseDirHandle;
    }

    @Override
    public ServerType getServerType() {
      return _serverType;
    }

    @Override
    public boolean isFirstStartAfterInstall() {
      // First-start detection is delegated to InstallUtil, which is given this host.
      return InstallUtil.isFirstStart(this);
    }
    
    @Override
    public void signalStarting(final int waitHint) {
      // Send a signal to the wrapper that we are starting
      if (CMSServer.isWrapped()) {
        // The wait hint is in seconds and the wrapper takes milliseconds, so 30 becomes 30000;
        // without the wrapper nothing is sent.
        WrapperManager.signalStarting(waitHint * 1000);
      }
    }
  };

}
