package de.galbevo.firstspirit.feature;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileHandleDelegatingFileSystem;
import de.galbevo.firstspirit.io.FileSystem;

import javax.swing.JComponent;

/**
 * Storage that uses a file system for storing/retrieving project specific artifacts.
 *
 */
public class LocalProjectFeatureStorage implements FeatureStorage<LocalProjectFeatureStorage.LocalProjectFeatureStorageConfiguration> {

  /**
   * Name of this feature storage.
   */
  public static final String NAME = "Project-Local-Storage";

  /**
   * displayed name of this feature storage.
   */
  public static final String DISP_NAME = "project local feature storage";

  private FileHandle _configDir;

  /**
   * {@inheritDoc}
   */
  @Override
  public String getType() {
    return "ProjectLocal";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FileSystem<? extends FileHandle> getFileSystem() {
    // Artifacts live directly in the directory passed to init, so this is only usable after init.
    return new FileHandleDelegatingFileSystem(_configDir);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(final FileHandle configDir) {
    _configDir = configDir;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<LocalProjectFeatureStorageConfiguration> getConfigurationClass() {
    return LocalProjectFeatureStorageConfiguration.class;
  }

  /**
   * Needs no settings: there is no GUI and nothing is loaded or stored, because the location is
   * the storage's own config directory.
   */
  public static class LocalProjectFeatureStorageConfiguration implements SubConfigHandler.Configuration {

    @Override
    public void init(final FileHandle confDir) {
      //nothing to do
    }

    @Override
    public boolean hasGui() {
      return false;
    }

    @Override
    public JComponent getGui(final SpecialistsBroker broker) {
      return null;
    }

    @Override
    public void load() {
      //nothing to do
    }

    @Override
    public void store() {
      //nothing to do
    }

  }

}
