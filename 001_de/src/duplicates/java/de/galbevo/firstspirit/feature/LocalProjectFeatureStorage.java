/*
 * Supplies a feature storage whose file system works directly on the configuration directory
 * handed to init, with a configuration type that has no GUI and nothing to load or store. init
 * must run before getFileSystem, because the file system wraps whatever directory the field holds
 * at that moment, and before init that field is still null.
 */
package de.galbevo.firstspirit.feature;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileHandleDelegatingFileSystem;
import de.galbevo.firstspirit.io.FileSystem;

import javax.swing.JComponent;

/**
 * FeatureStorage that delegates all IO to the given configuration directory.
 */
public class LocalProjectFeatureStorage implements FeatureStorage<LocalProjectFeatureStorage.LocalProjectFeatureStorageConfiguration> {
    /**
     * Name under which this storage's sub-configuration is registered; ContentTransportProjectApp
     * searches for it to tell whether the storage has already been set up.
     */
    public final static String NAME = "Project-Local-Storage";
    public final static String DISP_NAME = "project local feature storage";

    private FileHandle _configDir;

    @Override public String getType() {
        return "ProjectLocal";
    }

    @Override public FileSystem<? extends FileHandle> getFileSystem() {
        return new FileHandleDelegatingFileSystem(_configDir);
    }

    @Override public void init(FileHandle configDir) {
        _configDir = configDir;
    }

    @Override public Class<LocalProjectFeatureStorageConfiguration> getConfigurationClass() {
        return LocalProjectFeatureStorageConfiguration.class;
    }

    public static class LocalProjectFeatureStorageConfiguration implements SubConfigHandler.Configuration {
        @Override
        public void init(FileHandle confDir) {}

        @Override
        public boolean hasGui() {
            return false;
        }

        @Override
        public JComponent getGui(SpecialistsBroker broker) {
            return null;
        }

        @Override
        public void load() {}

        @Override
        public void store() {}
    }
}
