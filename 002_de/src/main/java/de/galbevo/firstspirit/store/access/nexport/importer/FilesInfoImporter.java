/*
 * Loads the project-specific file info list "Files_<serverProjectIdentifier>.txt" from the
 * internal files and attaches its entries to source info providers. The file consists of blocks
 * separated by blank lines. The first line of each block is a header that chooses either a global
 * export source or an element source, and the remaining lines are file entries with four leading
 * columns. Global blocks are parsed by GlobalFilesImporter.parseLine and element blocks by
 * FilesImporter.parseLine.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.nexport.AbstractContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FilesInfoProvider;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalExportSourceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Importer for project specific info file holding the information about existing files.
 */
public class FilesInfoImporter extends AbstractImporter {
  public static final String FILES_INFO_PREFIX = "Files_";

  public static final String FILES_INFO_SUFFIX = ".txt";

  @Override
  public void contextInit(final ImportContext context,
                          final List<FileHandle> fileList,
                          final List<FileHandle> internalFilesFileList) throws IOException {
    // read project specific files file
    final FileHandle filesFile = ExportUtil.getFileHandle(internalFilesFileList,
        FILES_INFO_PREFIX + context.getServerProjectIdentifier() + FILES_INFO_SUFFIX);

    // Without this file nothing is loaded. The stream is closed here, because loadFilesInfo does
    // not close it.
    if (filesFile != null) {
      InputStream input = null;
      try {
        input = filesFile.load();
        loadFilesInfo(context, input);
      } finally {
        IoUtil.safeClose(input);
      }
    }
  }
  
  /**
   * Collects lines until a blank line and then flushes them as one block. Several blank lines in a
   * row produce empty blocks, which addFilesInfo ignores.
   */
  public static void loadFilesInfo(final AbstractContext context,
                                   final InputStream input) throws IOException {
    try {
      final BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
      final List<String> lines = new ArrayList<String>();
      String line = reader.readLine();
      while (line != null) {
        line = line.trim();
        if (line.isEmpty()) {
          addFilesInfo(context, lines);
        } else {
          lines.add(line);
        }
        line = reader.readLine();
      }
      // Flushes the last block, which is not followed by a blank line when the file ends.
      addFilesInfo(context, lines);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The header line is handed to the source info lookup, and entries are parsed starting from
   * index 1. If the lookup returns null, the whole block is dropped. The list is cleared
   * afterwards, so the caller can reuse it for the next block.
   */
  private static void addFilesInfo(final AbstractContext context,
                                   final List<String> lines) {
    if (!lines.isEmpty()) {
      // Global blocks produce GlobalImportFileInfo, which keeps the path name as written. Element
      // blocks go through FilesImporter.parseLine, which strips the "FS_" prefix.
      if (GlobalExportSourceInfo.isGlobalExportSourceInfo(lines)) {
        final FilesInfoProvider sourceInfo = GlobalExportSourceInfo.getGlobalExportSourceInfo(context, lines);
        if (sourceInfo != null) {
          for (int i = 1; i < lines.size(); i++) {
            final GlobalImportFileInfo fileInfo = GlobalFilesImporter.parseLine(context, lines.get(i), 4);
            if (fileInfo != null) sourceInfo.addFileInfo(fileInfo);
          }
        }
      } else {
        final FilesInfoProvider sourceInfo = ElementSourceInfo.getElementSourceInfo(context, lines);
        if (sourceInfo != null) {
          for (int i = 1; i < lines.size(); i++) {
            final ImportFileInfo fileInfo = FilesImporter.parseLine(lines.get(i), 4);
            if (fileInfo != null) sourceInfo.addFileInfo(fileInfo);
          }
        }
      }
      lines.clear();
    }
  }
}
