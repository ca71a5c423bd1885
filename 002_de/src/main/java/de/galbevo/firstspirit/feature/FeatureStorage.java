package de.galbevo.firstspirit.feature;

import de.galbevo.firstspirit.access.Public;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;

/**
 * A feature storage abstraction. A feature storage can be considered
 * as a medium with options to store a feature.
 */
public interface FeatureStorage<T extends SubConfigHandler.Configuration> extends Public, SubConfigHandler.SubConfigProvider<T> {

    /**
     * Get the filesystem for this feature storage.
     *
     * @return the file system
     */
    FileSystem<? extends FileHandle> getFileSystem();

}
