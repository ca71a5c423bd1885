package de.galbevo.common.io;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Visitors for the Files.walkFileTree method that finds the maximum lastModifiedTime
 * of the visited directories and files.
 *
 */
class MaxLastModifiedVisitor extends SimpleFileVisitor<Path>
{
	private final long _lastModifiedUpperBoundary;
	/**
	 * Starts at 0, so an entry with a negative millisecond time never raises it.
	 */
	private long _maxLastModified;

	/**
	 * Constructs an instance of this visitor.
	 *
	 * @param lastModifiedUpperBoundary Emulates the ifModifiedSince-functionality: the walk is
	 *                                  terminated as soon as a lastModifiedTime larger than this is found.
	 */
	MaxLastModifiedVisitor(final long lastModifiedUpperBoundary)
	{
		_lastModifiedUpperBoundary = lastModifiedUpperBoundary;
	}

	/**
	 * After the Files.walkFileTree method completes, returns the largest
	 * lastModifiedTime that was recorded from any one file or directory
	 * in the walked tree.
	 *
	 * @return the largest lastModifiedTime that was recorded from one file
	 * or directory
	 */
	long getMaxLastModified()
	{
		return _maxLastModified;
	}

	/**
	 * Called for the root directory and all directories recursively under it.
	 *
	 * The implementation of this method compares the directory's lastModifiedTime
	 * with the previously stored lastModifiedTime, keeping the larger of the
	 * two, and has identical behavior to VisitFile().
	 */
	@Override
	public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException
	{
		// NB: pre-dir and file have equivalent behavior
		return visitFile(dir, attrs);
	}

	/**
	 * Called for all files (but not the root directory) recursively under the root
	 * directory.
	 *
	 * The implementation of this method compares the file's lastModifiedTime with the
	 * previously stored lastModifiedTime, keeping the larger of the two. If a file's
	 * lastModifiedTime is larger than the upper boundary, the walk is terminated.
	 */
	@Override
	public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs)
	{
		// Directories reach here through preVisitDirectory, so a directory's own timestamp counts
		// the same as a file's and can also stop the walk.
		final long lastModified = attrs.lastModifiedTime().toMillis();
		// The maximum is recorded before the boundary test, so the value that triggers TERMINATE
		// is still reported by getMaxLastModified.
		_maxLastModified = Math.max(_maxLastModified, lastModified);
		// Strictly greater: a timestamp equal to the boundary keeps the walk going. After
		// TERMINATE the maximum covers only the entries visited so far.
		return lastModified > _lastModifiedUpperBoundary ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
	}
}
