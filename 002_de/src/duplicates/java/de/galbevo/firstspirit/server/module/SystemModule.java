/*
 * Loads the module descriptor of the built-in system module from a classpath resource and gives it
 * the running server's version. It throws SystemModuleNotFoundException when the resource is
 * absent.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.VersionManager;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;

import java.io.IOException;
import java.io.InputStream;

public class SystemModule {
  private final static String SYSTEM_MODULE = "de/galbevo/firstspirit/server/fs-module.xml";
  public static final String NAME = "System";

  public static ModuleDescriptor loadDescriptor() throws SystemModuleNotFoundException, IOException {
    final InputStream descriptorStream = SystemModule.class.getClassLoader().getResourceAsStream(SYSTEM_MODULE);
    // A null stream means the class loader found no such resource, so a missing descriptor is
    // reported as its own exception.
    if (descriptorStream == null) throw new SystemModuleNotFoundException();
    // The version string is assembled as major.minor.build from VersionManager.
    return ModuleDescriptor.create(null, descriptorStream, VersionManager.getMajorVersion() + "." + VersionManager.getMinorVersion() + '.' + VersionManager.getBuildVersion(), true);
  }

  public static class SystemModuleNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public SystemModuleNotFoundException() {
      super("System module not found!");
    }
  }
}
