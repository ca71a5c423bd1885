package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;

/**
 * Environment-class for serverside components.
 */
public interface ServerEnvironment
{
  /**
   * @return the configuration directory.
   */
  FileSystem<? extends FileHandle> getConfDir();

  /**
   * @return the data directory.
   */
  FileSystem<? extends FileHandle> getDataDir();

  /**
   * @return the log directory.
   */
  FileSystem<? extends FileHandle> getLogDir();

  /**
   * @return the connection
   */
  Connection getConnection();

  /**
   * @return the broker
   */
  SpecialistsBroker getBroker();

  /**
   * Scope of the component this environment serves, taken from its descriptor;
   * ServerEnvironmentImpl reads it from the environment descriptor on every call rather than
   * caching it.
   */
  ComponentDescriptor.Scope getScope();

  /**
   * @return the version of the installed environment.
   */
  String getInstalledVersion();
}
