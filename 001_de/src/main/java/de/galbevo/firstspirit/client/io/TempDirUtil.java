package de.galbevo.firstspirit.client.io;

import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;

public class TempDirUtil {

    private static final Class<?> LOGGER = TempDirUtil.class;

    private static final String TEMP_DIR_PREFIX = "FirstSpirit_";
    private static final String TEMP_DIR_PROPERTY = "java.io.tmpdir";

    private static final Duration TEMP_DIR_CLEANUP_AGE = Duration.ofHours(36);

    /**
     * Must run before anything reads java.io.tmpdir, since later readers see the new per-start
     * directory.
     */
    public static void setupTempDir() {
        final Path tempBase = Paths.get(System.getProperty(TEMP_DIR_PROPERTY));
        cleanupTempDir(tempBase);

        // a new temp dir per start, named after the current time
        final Path tempDir = tempBase.resolve(TEMP_DIR_PREFIX + System.currentTimeMillis());
        try {
            Files.createDirectories(tempDir);
            // deleteOnExit only removes the directory if it is empty at JVM exit; leftovers are
            // handled by cleanupTempDir on a later start.
            tempDir.toFile().deleteOnExit();

            System.setProperty(TEMP_DIR_PROPERTY, tempDir.toAbsolutePath().toString());
            Logging.logInfo("Setting " + TEMP_DIR_PROPERTY + "=" + System.getProperty(TEMP_DIR_PROPERTY), LOGGER);
        } catch (final IOException e) {
            Logging.logError("Unable to create tmpdir=" + tempDir + " - " + e, e, LOGGER);
            // in case this happens, we just keep whatever "java.io.tmpdir" was initialized to by JVM
        }
    }

    /**
     * Removes old temp dirs from earlier starts.
     *
     * @param tempBase temp dir base
     */
    private static void cleanupTempDir(final Path tempBase) {
        // Directories from starts more than 36 hours ago are candidates, e.g. at 48 h, a dir
        // stamped 40 h ago qualifies.
        final Instant removeAge = Instant.now().minus(TEMP_DIR_CLEANUP_AGE);

        // our dirs are named FirstSpirit_<timestamp>
        try {
            // The stream from Files.list is not closed here.
            Files.list(tempBase)
                    .filter(path -> path.getFileName().toString().startsWith(TEMP_DIR_PREFIX))
                    .forEach(path -> {
                        cleanupTempDir(removeAge, path);
                    });
        } catch (final IOException e) {
            Logging.logError("Unable to cleanup temporary directories - " + e, e, LOGGER);
            // just keep going...
        }
    }

    private static void cleanupTempDir(final Instant removeAge, final Path fsTempDir) {
        try {
            // try to read timestamp from dir name and only fully scan really old directories
            final String name = fsTempDir.getFileName().toString();
            // A name with a non-numeric suffix throws NumberFormatException, which is caught below
            // so that directory is skipped.
            final long timeStamp = Long.parseLong(name.substring(TEMP_DIR_PREFIX.length()));
            final Instant dirTime = Instant.ofEpochMilli(timeStamp);

            if (dirTime.isBefore(removeAge)) {

                // visit all files under fsTempDir to see if any is modified after removeAge
                final FileAgeVisitor visitor = new FileAgeVisitor(removeAge);
                Files.walkFileTree(fsTempDir, visitor);

                // if there are no files left that are newer than removeAge, we can safely delete the whole dir
                if (visitor.isOlder()) {
                    IoUtil.deleteTree(fsTempDir, Logger.LogLevel.DEBUG);
                    Logging.logInfo("Cleaned up tmpdir=" + fsTempDir, LOGGER);
                }
            }
        } catch (RuntimeException | IOException e) {
            Logging.logError("Unable to cleanup tmpdir=" + fsTempDir + " - " + e, e, LOGGER);
            // again, just keep going
        }
    }

    /**
     * Checks file modification times.
     */
    private static class FileAgeVisitor extends SimpleFileVisitor<Path> {

        private final Instant _removeAge;
        private boolean _isOlder;

        FileAgeVisitor(final Instant removeAge) {
            _removeAge = removeAge;
            // An empty directory stays "older" and is deleted.
            _isOlder = true; // until proven otherwise
        }

        @Override
        public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
            final Instant lastModified = Files.getLastModifiedTime(file).toInstant();
            if (lastModified.isAfter(_removeAge)) {
                _isOlder = false;
                // One recent file settles the result; no need to scan the rest.
                return FileVisitResult.TERMINATE;
            }
            return FileVisitResult.CONTINUE;
        }

        boolean isOlder() {
            return _isOlder;
        }
    }
}
