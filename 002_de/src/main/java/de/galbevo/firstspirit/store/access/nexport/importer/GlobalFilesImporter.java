/*
 * Runs during context initialisation of a server-side import and registers every entry of the
 * internal Files.txt as a read-only global file info in the import context. It uses the same
 * comment and column rules as FilesImporter. Name-only entries take their size, crc and
 * modification time from the actual file when the context can resolve it. All other import phases
 * do nothing and report no references.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.BaseSyncContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;
import de.galbevo.firstspirit.store.access.nexport.GlobalImporter;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Read the project files on server-side import.
 * <p>
 * Read-only file info, modeled as global file infos.
 */
public class GlobalFilesImporter implements GlobalImporter {
  /**
   * Returns no constraint type.
   */
  @Override
  public ExportUtil.GlobalExport getConstraintType() {
    return null;
  }

  /**
   * Files.txt is read from the internal area, and nothing happens if it is absent.
   */
  @Override
  public void contextInit(final BaseImportContext importContext, final FileHandleProvider fileHandleProvider) throws IOException {
    FileHandle filesFile = fileHandleProvider.getFileHandle("Files.txt", true);
    if (filesFile != null && filesFile.exists()) {
      InputStream input = null;
      try {
        input = filesFile.load();
        // Starts in the four-column layout, and each comment line switches the layout for the
        // lines that follow.
        int expectedTokens = 4;
        final BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));

        String line = reader.readLine();
        while (line != null) {
          line = line.trim();
          if (!line.isEmpty()) {
            if (FilesImporter.isComment(line)) {
              expectedTokens = FilesImporter.getExpectedTokens(line);
            } else {
              final GlobalImportFileInfo parsedInfo = parseLine(importContext, line, expectedTokens);
              if (parsedInfo != null) importContext.addGlobalFileInfo(parsedInfo);
            }
          }
          line = reader.readLine();
        }
      } catch (UnsupportedEncodingException e) {
        throw new IllegalStateException(e);
      } finally {
        IoUtil.safeClose(input);
      }
    }
  }

  /**
   * Contributes no object references to the analysis.
   */
  @Override
  public Set<NamedObjectReference> analyse(final BaseImportContext importContext,
                                           final FileHandleProvider fileHandleProvider) throws IOException {
    return Collections.emptySet();
  }

  @Override
  public void importFiles(final BaseImportContext importContext, final FileHandleProvider fileHandleProvider) throws IOException {
    // nop
  }

  @Override
  public void targetAdjust(final BaseImportContext importContext,
                           final FileHandleProvider fileHandleProvider) throws IOException {
    // nop
  }

  @Override
  public void afterImport(final BaseImportContext importContext) {
    // nop
  }

  /**
   * Unlike FilesImporter.parseLine, this keeps any "FS_" prefix as part of the path name.
   */
  static GlobalImportFileInfo parseLine(final BaseSyncContext importContext, final String line, final int expectedNumberOfTokens) {
    final List<String> tokens = FilesImporter.tokenize(line, expectedNumberOfTokens);
    if (tokens.size() > 4) {
      final long crc = Long.parseLong(tokens.get(0), 16);
      final long size = Long.parseLong(tokens.get(1));
      final long lastModified = FilesImporter.parseTime(tokens.get(2));
      final String mime = tokens.get(3);
      final String pathName = tokens.get(4);
      return new GlobalImportFileInfo(crc, size, lastModified, mime, pathName);
    } else if (tokens.size() > 1) {
      final String mime = tokens.get(0);
      final String pathName = tokens.get(1);
      // -1 marks crc, size and time as unknown until they are filled in from a resolvable file
      // handle below.
      final GlobalImportFileInfo fileInfo = new GlobalImportFileInfo(-1L, -1L, -1L, mime, pathName);
      // assume that files information for name-only syntax can be provided
      if (importContext instanceof BaseImportContext) {
        final FileHandle fileHandle = ExportUtil.getFileHandle((BaseImportContext) importContext, fileInfo);
        if (fileHandle != null) {
          try {
            fileInfo.setSize(fileHandle.getSize());
            fileInfo.setCrc(fileHandle.getCrc());
            fileInfo.setLastModified(fileHandle.getLastModified());
          } catch (IOException e) {
            throw new IllegalStateException("Error accessing file handle '" + fileHandle.getPath() + "' - " + e, e);
          }
        }
      }
      return fileInfo;
    } else {
      // too few tokens
      return null;
    }
  }
}
