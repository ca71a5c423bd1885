/*
 * Builds a FileFileSystem rooted at a file target's path, optionally suffixed with a timestamp,
 * with CRC calculation switched off.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.common.util.Factory;
import de.galbevo.common.util.FactoryException;
import de.galbevo.firstspirit.access.schedule.FileTarget;
import de.galbevo.firstspirit.io.FileFileSystem;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This factory is used by {@link FileTargetImpl} to create a new {@link FileFileSystem}.
 * It is loaded dynamically by its class name.
 *
 *
 */
public class FileFileSystemFactory implements Factory<FileFileSystem, FileTarget> {

	@Override
	public FileFileSystem create(final FileTarget config) {
		try {
            final String path;
			if (config.getAppendDateToDirectoryName()) {
				// The suffix uses the local time in the default time zone: a path ending in out
				// becomes out_ followed by year, month, day, hour, minute and second. Two runs
				// within one second therefore get the same directory.
				final String dateString = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                path = config.getPath() + '_' + dateString;
            } else {
                path = config.getPath();
            }
			final FileFileSystem result = new FileFileSystem(path);
			result.setCalculateCrc(false);
			return result;
		} catch (IOException e) {
			// An I/O failure while opening the directory is rethrown unchecked, quoting the
			// configured path without the suffix.
			throw new FactoryException("cannot create file system layer for path '" + config.getPath() + "'", e);
		}
	}

}
