/*
 * Provides file helpers: deletion that checks afterwards that the path is gone, conversion of Unix
 * octal mode bits into a PosixFilePermission set, and reading and writing of the basic
 * "lastAccessTime" file attribute.
 */
package de.galbevo.firstspirit.launcher.utils;

import com.exe4j.runtime.util.FileUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilesUtil {

	private static final String LAST_ACCESS_TIME = "lastAccessTime";

	/**
	 * Returns false only for an IOException; runtime exceptions still propagate.
	 */
	public static boolean deleteSilent(@NotNull final Path path) {
		try {
			delete(path);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void delete(@NotNull final Path path) throws IOException {
		if (Files.isRegularFile(path)) {
			Files.delete(path);
		} else if (Files.isDirectory(path)) {
			// The directory delete is left to the exe4j helper, and the existence check below
			// decides whether it succeeded.
			FileUtil.deleteDirectory(path.toFile());
		}
		// A path that never existed passes both branches and this check, so deleting a missing
		// path is a no-op.
		if (Files.exists(path)) {
			throw new IOException("Failed to delete file or directory " + path.toString());
		}
	}

	@NotNull
	public static Set<PosixFilePermission> permissionsFromMode(final int mode) {
		final Set<PosixFilePermission> result = EnumSet.noneOf(PosixFilePermission.class);
		if (isSet(mode, 0400)) {
			result.add(PosixFilePermission.OWNER_READ);
		}
		if (isSet(mode, 0200)) {
			result.add(PosixFilePermission.OWNER_WRITE);
		}
		if (isSet(mode, 0100)) {
			result.add(PosixFilePermission.OWNER_EXECUTE);
		}
		if (isSet(mode, 0040)) {
			result.add(PosixFilePermission.GROUP_READ);
		}
		if (isSet(mode, 0020)) {
			result.add(PosixFilePermission.GROUP_WRITE);
		}
		if (isSet(mode, 0010)) {
			result.add(PosixFilePermission.GROUP_EXECUTE);
		}
		if (isSet(mode, 0004)) {
			result.add(PosixFilePermission.OTHERS_READ);
		}
		if (isSet(mode, 0002)) {
			result.add(PosixFilePermission.OTHERS_WRITE);
		}
		if (isSet(mode, 0001)) {
			result.add(PosixFilePermission.OTHERS_EXECUTE);
		}
		return result;
	}

	private static boolean isSet(final int mode, final int bit) {
		// Requires every bit of the mask, which for these single-bit masks is the same as a
		// nonzero test.
		return (mode & bit) == bit;
	}

	public static void updateLastAccessTime(@NotNull final Path path) throws IOException {
		setLastAccessTime(path, FileTime.from(Instant.now()));
	}

	static void setLastAccessTime(@NotNull final Path path,
	                                     @NotNull final FileTime fileTime) throws IOException {
		// A missing path is skipped silently rather than raising NoSuchFileException.
		if (Files.exists(path)) {
			Files.setAttribute(path, LAST_ACCESS_TIME, fileTime);
		}
	}

	@Nullable
	public static FileTime getLastAccessTime(@NotNull final Path path) throws IOException {
		if (Files.exists(path)) {
			// Returns null when the path is missing or the attribute value is not a FileTime.
			final Object value = Files.getAttribute(path, LAST_ACCESS_TIME);
			if (value instanceof FileTime) {
				return (FileTime) value;
			}
		}
		return null;
	}

}
