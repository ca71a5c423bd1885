/*
 * Loads the bundled System module descriptor from the classpath and builds a ModuleDescriptor
 * stamped with the running product version. A feature flag chooses which XML resource is read
 * first, and fs-module.xml is the fallback. If neither resource is found, a
 * SystemModuleNotFoundException is thrown.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.VersionManager;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;

import java.io.IOException;
import java.io.InputStream;

public class SystemModule
{
  private static final String SYSTEM_MODULE = "de/galbevo/firstspirit/server/fs-module.xml";
  private static final String LEGACY_FS_LIST  = "de/galbevo/firstspirit/server/fs-module_legacy_fs_list.xml";
  /**
   * The symbolic name of the System module.
   */
  public static final String NAME = "System";

  public static ModuleDescriptor loadDescriptor() throws SystemModuleNotFoundException, IOException
  {
    // With the flag enabled the primary descriptor is read; with it disabled the legacy list is
    // read.
    final String systemModuleFile = TsFeatures.CORE_11741.isEnabled() ? SYSTEM_MODULE : LEGACY_FS_LIST;
    InputStream descriptorStream = SystemModule.class.getClassLoader()
        .getResourceAsStream(systemModuleFile);
    if(descriptorStream == null)
    {
      // Fallback to the primary descriptor. When the flag is enabled this retries the same
      // resource that just failed.
      descriptorStream = SystemModule.class.getClassLoader().getResourceAsStream(SYSTEM_MODULE);
      if(descriptorStream == null)
      {
        throw new SystemModuleNotFoundException();
      }
    }

    // The version comes from VersionManager as major.minor.build; for example, major 5, minor 2
    // and build 311 give "5.2.311".
    return ModuleDescriptor.create(null, descriptorStream, VersionManager.getMajorVersion()+"."+VersionManager.getMinorVersion()+'.'+VersionManager.getBuildVersion(), true);
  }

  /**
   * Used when the internal system module could not be found.
   */
  public static class SystemModuleNotFoundException extends Exception
  {
    private static final long serialVersionUID = 1L;

    public SystemModuleNotFoundException()
    {
      super("System module not found!");
    }
  }
}
