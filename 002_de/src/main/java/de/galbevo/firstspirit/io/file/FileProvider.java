/*
 * Source behind an ExternalFile: supplies name, extension, types, child listing and a local File,
 * possibly loaded lazily.
 */
package de.galbevo.firstspirit.io.file;

import de.galbevo.firstspirit.io.ProgressListener;

import java.io.File;

interface FileProvider {
    String getName();

    String getExtension();

    boolean isLoaded();

    File getFile(ProgressListener progress);

    ExternalFile[] listFiles();

    ExternalFile.FileType getFileType();

    ExternalFile.MediaType getMediaType();
}
