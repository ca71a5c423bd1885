/*
 * Deletes leftover versioned copies of a module file in a directory. The name without path and
 * extension, followed by '-', forms the required prefix, and the original extension must also
 * match. Regular files meeting both tests are deleted one by one, except those CoreModuleUtil
 * recognises as the core module FSM. A listing failure is logged as an error, while a single
 * failed delete is only logged at debug level so the other files are still tried.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.server.module.CoreModuleUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Helper class for handling non-CoreFSM module files.
 */
public class CoreModuleFileUtil {
  private static final Class<?> LOGGER = CoreModuleFileUtil.class;

  /**
   * Deletes the obsolete version files of the given core FSM.
   *
   * @param targetDir the target directory
   * @param fileName  the filename of the core FSM
   */
  static void cleanupCoreFsm(Path targetDir, String fileName) {
    // For example, "lib/core.fsm" gives prefix "core" and extension ".fsm", which matches
    // "core-1.2.fsm" but not "core.fsm" or "core-1.2.jar".
    final String prefix = getFileNamePrefix(fileName);
    final String extension = getFileNameExtension(fileName);
    try {
      Files.list(targetDir)
          .filter(path -> matches(path, prefix, extension))
          .forEach(CoreModuleFileUtil::safeDelete);
    } catch (RuntimeException | IOException e) {
      Logging.logError("Error accessing module '" + fileName + "' files - " + e, e, LOGGER);
    }
  }

  private static String getFileNamePrefix(final String fileName) {
    String prefix = fileName;

    // Remove the path
    int i = prefix.lastIndexOf('/');
    if (i != -1) {
      prefix = prefix.substring(i + 1);
    }

    // Remove the extension
    i = prefix.lastIndexOf('.');
    if (i != -1) {
      prefix = prefix.substring(0, i);
    }

    return prefix;
  }


  private static String getFileNameExtension(final String fileName) {
    final int i = fileName.lastIndexOf('.');
    if (i != -1) {
      return fileName.substring(i);
    }
    // With no dot the extension is empty, and endsWith("") is always true, so any file starting
    // with the prefix and '-' matches.
    return "";
  }


  private static boolean matches(final Path path, final String prefix, final String extension) {
    final String fileName = path.getFileName().toString();

    return Files.isRegularFile(path)
        && !CoreModuleUtil.isCoreModuleFsm(fileName)
        && fileName.startsWith(prefix + '-')
        && fileName.endsWith(extension);
  }


  private static void safeDelete(final Path path) {
    try {
      Logging.logInfo("Deleting " + path.getFileName(), LOGGER);
      // deleteIfExists means a file that vanished after the listing is not an error.
      Files.deleteIfExists(path);
    } catch (RuntimeException | IOException e) {
      Logging.logDebug("Unable to delete file '" + path + "' - " + e, e, LOGGER);
    }
  }
}
