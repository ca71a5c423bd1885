/*
 * Reads the "Files.txt" listing of an import element into ImportFileInfo objects and checks,
 * during target adjustment, that each listed file exists. Each non-empty line is a file entry,
 * while a "#" comment line sets how many leading columns the following entries have. Four leading
 * columns mean crc, size, time and mime type; the special header "# mimeType        name" means
 * mime type only. The remainder of each line, spaces included, becomes the path name, and a
 * leading "FS_" marks an internal file. The static parsing helpers are also used by
 * GlobalFilesImporter and FilesInfoImporter.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Importer for the "Files" definition file.
 */
public class FilesImporter extends AbstractImporter {
  /**
   * Passed to logWarning as the logging source.
   */
  public static final Class<?> LOGGER = FilesImporter.class;

  /**
   * A missing Files.txt leaves the element without file infos and is not an error.
   */
  @Override
  public void sourceInit(final ImportContext context,
                         final ImportElement importElement) throws IOException {
    // read files file
    final FileHandle filesFile = ExportUtil.getFileHandle(importElement, true, "Files.txt");
    if (filesFile != null) {
      // add files
      final List<ImportFileInfo> fileInfos = readFileInfos(filesFile);
      for (ImportFileInfo fileInfo : fileInfos) {
        importElement.addFileInfo(fileInfo);
      }
    }
  }

  /**
   * Missing files only produce warnings, so the import continues with whatever files are present.
   */
  @Override
  public void targetAdjust(final ImportContext context,
                           final ImportElement importElement,
                           final IDProvider targetIDProvider) {
    for (ImportFileInfo fileInfo : importElement.getFileInfos()) {
      final FileHandle importFile = ExportUtil.getFileHandle(importElement, fileInfo.isInternal(), fileInfo.getName());
      final String message = "Missing import file " + importElement.getPathString() + '/' + fileInfo.getName();
      if (importFile == null) {
        // warn only
        context.logWarning(message, LOGGER);
      }
    }
  }

  /**
   * The caller owns the handle, but the stream loaded here is closed by this method. An encoding
   * failure for UTF-8 is turned into IllegalStateException.
   */
  public static List<ImportFileInfo> readFileInfos(final FileHandle fileHandle) throws IOException {
    final List<ImportFileInfo> fileInfos = new ArrayList<ImportFileInfo>();

    InputStream input = null;
    try {
      input = fileHandle.load();
      // Entries before any comment line are parsed with four leading columns. Each comment line
      // resets this for the lines after it.
      int expectedTokens = 4;
      final BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));

      String line = reader.readLine();
      while (line != null) {
        line = line.trim();
        if (!line.isEmpty()) {
          // Comment lines never produce entries, since a hex crc cannot begin with "#".
          if (isComment(line)) {
            expectedTokens = getExpectedTokens(line);
          } else {
            final ImportFileInfo parsedInfo = parseLine(line, expectedTokens);
            if (parsedInfo != null) fileInfos.add(parsedInfo);
          }
        }
        line = reader.readLine();
      }
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    } finally {
      IoUtil.safeClose(input);
    }
    return fileInfos;
  }

  /**
   * The result depends on the token count from tokenize, which is always the number of leading
   * tokens found plus one for the remainder. With four leading columns a full line yields 5
   * tokens. With one leading column it yields 2. Any other count of 2 to 4 takes the mime-and-name
   * branch using the first two tokens. A single token returns null.
   */
  static ImportFileInfo parseLine(final String line, final int expectedNumberOfTokens) {
    final List<String> tokens = tokenize(line, expectedNumberOfTokens);
    // The crc is hexadecimal, the size decimal, and the time is in the parseTime format.
    if (tokens.size() > 4) {
      final long crc = Long.parseLong(tokens.get(0), 16);
      final long size = Long.parseLong(tokens.get(1));
      final long lastModified = parseTime(tokens.get(2));
      final String mime = tokens.get(3);
      final String pathName = tokens.get(4);
      final boolean internal;
      final String name;
      // The "FS_" prefix marks an internal file and is removed from the stored name. For example,
      // "FS_img/logo.png" becomes internal "img/logo.png".
      if (pathName.startsWith("FS_")) {
        internal = true;
        name = pathName.substring("FS_".length());
      } else {
        internal = false;
        name = pathName;
      }
      return new ImportFileInfo(crc, size, lastModified, mime, name, internal);
    } else if (tokens.size() > 1) {
      final String mime = tokens.get(0);
      final String pathName = tokens.get(1);
      final boolean internal;
      final String name;
      if (pathName.startsWith("FS_")) {
        internal = true;
        name = pathName.substring("FS_".length());
      } else {
        internal = false;
        name = pathName;
      }
      return new ImportFileInfo(mime, name, internal);
    } else {
      // too few tokens
      return null;
    }
  }

  /**
   * Splits off up to expectedTokens non-blank leading tokens and returns them followed by
   * everything else as one trimmed string.
   */
  static List<String> tokenize(final String input, final int expectedTokens) {
    final List<String> tokens = new ArrayList<String>();
    // Delimiters are returned as tokens (third argument true). This lets the remainder keep its
    // original whitespace, so a path with spaces stays intact.
    final StringTokenizer st = new StringTokenizer(input, " \t\n\r\f", true);
    // read up to expected tokens, concat remaining
    final StringBuilder pathName = new StringBuilder();
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      // Whitespace tokens in the leading part trim to empty and are dropped, so runs of spaces or
      // tabs between columns do not count as columns.
      if (tokens.size() < expectedTokens) {
        token = token.trim();
        if (!token.isEmpty()) {
          tokens.add(token);
        }
      } else {
        // whatever else is there that does not match whitespace characters, put it all into the pathname
        pathName.append(token);
      }
    }
    // Always appended, even when empty, so a line with only leading tokens still yields one extra,
    // empty token.
    tokens.add(pathName.toString().trim());
    return tokens;
  }

  // presume here: no hex value !
  static boolean isComment(final String line) {
    // Lines are trimmed before this check, so an indented "#" also counts as a comment.
    return line.startsWith("#");
  }

  /**
   * Only an exact match of this header, with its spacing, selects the one-column layout. Every
   * other comment line selects four columns.
   */
  static int getExpectedTokens(final String commentLine) {
    // mime type and name only
    if (commentLine.equals("# mimeType        name")) return 1;
    // crc, size, time and mime type before the name
    return 4;
  }

  /**
   * Parses "dd.MM.yyyy_HH:mm:ss" in the default time zone with milliseconds set to zero. Anything
   * without an underscore, or without three date parts and three time parts, throws
   * IllegalStateException. A non-numeric part throws NumberFormatException.
   */
  static long parseTime(final String input) {
    final int dot = input.indexOf('_');
    if (dot == -1) {
      throw new IllegalStateException("Unexpected token: " + input);
    }
    // The dot is a regex metacharacter and must be escaped for split.
    final String[] datePart = input.substring(0, dot).split("\\.");
    final String[] timePart = input.substring(dot + 1).split(":");
    if (datePart.length != 3 || timePart.length != 3) {
      throw new IllegalStateException("Unexpected token: " + input);
    }
    final Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(datePart[0]));
    calendar.set(Calendar.MONTH, Integer.parseInt(datePart[1]) - 1); // API has January == 0. We don't want that.
    calendar.set(Calendar.YEAR, Integer.parseInt(datePart[2]));
    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timePart[0]));
    calendar.set(Calendar.MINUTE, Integer.parseInt(timePart[1]));
    calendar.set(Calendar.SECOND, Integer.parseInt(timePart[2]));
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }
}
