package de.galbevo.firstspirit.server.clientapp;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.common.FileUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The Class XulrunnerExtensionUtil.
 */
public class XulRunnerExtensionUtil {
  private final static Class<?> LOGGER = XulRunnerExtensionUtil.class;

  private static final String EXTENSION_DIRS_SECTION = "[ExtensionDirs]";
  private static final String EXTENSIONS_INI_FILE_NAME = "extensions.ini";

  /**
   * Instantiates a new xulRunner extension util.
   */
  private XulRunnerExtensionUtil() {
  }

  /**
   * Install pdf plugin for mac os.
   *
   * @param xulrunnerProfile
   *     the xulrunner profile
   * @param xulrunnerCustom
   *     the xulrunner custom
   */
  public static void installMacOsPDFPlugin(final File xulrunnerProfile, final File xulrunnerCustom) {
    // Does nothing on other platforms.
    if (!OsUtil.isAnyMac()) {
      return;
    }

    final String profileDir = xulrunnerProfile.getAbsolutePath();
    // The key is fixed to Extension0, so this always registers a single entry under that name.
    final String extensionKeyValue = "Extension0=" + xulrunnerCustom.getAbsolutePath();
    createExtensionFileWithSpecificContent(profileDir, extensionKeyValue);
  }


  /**
   * Creates the extension file with specific content.
   *
   * @param extensionFilePath the extension file path
   * @param extensionKeyValue the extension key value
   */
  private static void createExtensionFileWithSpecificContent(final String extensionFilePath, final String extensionKeyValue) {
    BufferedReader reader = null;
    PrintWriter writer = null;

    final File file = new File(extensionFilePath, EXTENSIONS_INI_FILE_NAME);
    // Contents are written to a temporary file and moved over extensions.ini at the end, so the
    // original is replaced in one step.
    final File newFile =  FileUtilities.createTempFile(EXTENSIONS_INI_FILE_NAME, true);

    try {
      writer = new PrintWriter(new FileWriter(newFile));

      if (file.exists()) {

        final String content = FileUtilities.fileToString(file);
        reader = new BufferedReader(new FileReader(file));
        //do we already have an ExtensionDir
        if (content.contains(EXTENSION_DIRS_SECTION)) {

          //if the ExtensionDirs already exists, but without the *needed* extension we add it
          final boolean addKeyValue = !content.contains(extensionKeyValue);
          String line;
          while ((line = reader.readLine()) != null) {
            writer.println(line);
            if (addKeyValue && EXTENSION_DIRS_SECTION.equals(line)) {
              writer.println(extensionKeyValue);
            }
          }
        }

        //there is no ExtensionDirs so let's do so
        else {
          writer.println(EXTENSION_DIRS_SECTION);
          writer.println(extensionKeyValue);
        }
      }
      //If the file not exists we simply create it with necessary content.
      else {
        writer.println(EXTENSION_DIRS_SECTION);
        writer.println(extensionKeyValue);
      }
    } catch (final FileNotFoundException e) {
      Logging.logError("Creating the extension.ini failed. file=" + extensionFilePath + ", keyValue=" + extensionKeyValue, e, LOGGER);
    } catch (final IOException e) {
      Logging.logError("Creating the extension.ini failed. file=" + extensionFilePath + ", keyValue=" + extensionKeyValue, e, LOGGER);
    } finally {
      // Both streams are closed before the move so the written data is flushed and the target file
      // is no longer open.
      IoUtil.safeClose(reader);
      IoUtil.safeClose(writer);
      // The move happens even after a logged write error, so a partial temporary file can replace
      // the original.
      if (newFile.exists()) {
        FileUtilities.move(newFile, file);
      }
    }
  }
}
