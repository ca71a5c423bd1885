package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.io.FileHandle;

import java.io.IOException;

/**
 * Provider for export file handles.
 */
public interface FileHandleProvider {

    /**
     * Returns the file handle for the specified path.
     * @param path the path of the file
     * @param allowReserved whether a reserved name is allowed
     * @param metaFileNameParts additional file name parts
     * @return the file handle
     */
    FileHandle getFileHandle(String path, boolean allowReserved, String... metaFileNameParts) throws IOException;

}
