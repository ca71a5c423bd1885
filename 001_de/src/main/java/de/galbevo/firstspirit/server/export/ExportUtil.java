/*
 * Central helpers for writing and reading project export and backup archives. A static initializer
 * builds fixed, unmodifiable handler lists that callers fetch to drive export, import and restore.
 * The same handler instance can sit in several lists, so a list is a selection of handlers rather
 * than a separate set of objects. Small helpers write tar entries with a known size and read
 * streams into bytes or strings. readExportFile locates the first archive file, detects a stray
 * entry-name prefix and scans selected entries into a ProjectInfo. The last two methods load and
 * store per-project custom properties as key=value text in the repository.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.EncodingUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.access.export.ProjectInfo;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.or.util.SchemaUtil;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.export.exporthandler.BookmarkExportHandler;
import de.galbevo.firstspirit.server.export.exporthandler.ContentHandler;
import de.galbevo.firstspirit.server.export.exporthandler.ExportHandler;
import de.galbevo.firstspirit.server.export.exporthandler.FontsHandler;
import de.galbevo.firstspirit.server.export.exporthandler.LegacyTasksHandler;
import de.galbevo.firstspirit.server.export.exporthandler.ModulesHandler;
import de.galbevo.firstspirit.server.export.exporthandler.PartialRegistryHandler;
import de.galbevo.firstspirit.server.export.exporthandler.PartialRepositoryHandler;
import de.galbevo.firstspirit.server.export.exporthandler.ScheduleExportHandler;
import de.galbevo.firstspirit.server.export.importhandler.AnnotationsHandler;
import de.galbevo.firstspirit.server.export.importhandler.BookmarkImportHandler;
import de.galbevo.firstspirit.server.export.importhandler.ContentIniHandler;
import de.galbevo.firstspirit.server.export.importhandler.ContentStoreHandler;
import de.galbevo.firstspirit.server.export.importhandler.ConversionTableHandler;
import de.galbevo.firstspirit.server.export.importhandler.DataXmlHandler;
import de.galbevo.firstspirit.server.export.importhandler.DeploymentHandler;
import de.galbevo.firstspirit.server.export.importhandler.FontHandler;
import de.galbevo.firstspirit.server.export.importhandler.GlobalStoreHandler;
import de.galbevo.firstspirit.server.export.importhandler.ImportEntryHandler;
import de.galbevo.firstspirit.server.export.importhandler.MediaStoreHandler;
import de.galbevo.firstspirit.server.export.importhandler.MetaXmlHandler;
import de.galbevo.firstspirit.server.export.importhandler.ModuleHandler;
import de.galbevo.firstspirit.server.export.importhandler.PageStoreHandler;
import de.galbevo.firstspirit.server.export.importhandler.PresentationChannelsHandler;
import de.galbevo.firstspirit.server.export.importhandler.ProjectHandler;
import de.galbevo.firstspirit.server.export.importhandler.ProjectLogoHandler;
import de.galbevo.firstspirit.server.export.importhandler.PropertiesHandler;
import de.galbevo.firstspirit.server.export.importhandler.ReadMeHandler;
import de.galbevo.firstspirit.server.export.importhandler.RegistryHandler;
import de.galbevo.firstspirit.server.export.importhandler.ScheduleImportHandler;
import de.galbevo.firstspirit.server.export.importhandler.SchemaConfigHandler;
import de.galbevo.firstspirit.server.export.importhandler.ServerInfoHandler;
import de.galbevo.firstspirit.server.export.importhandler.SiteStoreHandler;
import de.galbevo.firstspirit.server.export.importhandler.TableDataHandler;
import de.galbevo.firstspirit.server.export.importhandler.TasksHandler;
import de.galbevo.firstspirit.server.export.importhandler.TemplateStoreHandler;
import de.galbevo.firstspirit.server.export.importhandler.UsersHandler;
import de.galbevo.firstspirit.server.export.importhandler.WorkflowsHandler;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.DataXmlImporter;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.DefaultFileImporter;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.DeletedNodeImporter;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.FeatureParametersImporter;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.NodeChildsImporter;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.NodeParentImporter;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.NodeXmlImporter;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.ReferencesImporter;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.RepositoryFileImporter;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.RepositoryHandler;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.RevisionMetaImporter;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.RootNodeImporter;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.ShortcutImporter;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.SourceImporter;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.StoreVersionImporter;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.TaskDTOImporter;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.TemplateReferencesImporter;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.UiFileImporter;
import de.galbevo.firstspirit.server.export.io.BufferedStreamContent;
import de.galbevo.firstspirit.server.export.io.ByteArrayStreamContent;
import de.galbevo.firstspirit.server.export.io.ExportFileInputStream;
import de.galbevo.firstspirit.server.export.io.InputStreamWrapper;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskTemplateDTO;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility for import/export tasks.
 */
public class ExportUtil {

  /**
   * Byte buffer size, 4096, used when copying raw streams in the read helpers.
   */
  public static final int IO_BUFFER_SIZE = 1024 * 4;
  /**
   * Size in chars of the buffer used when decoding a byte stream into a String.
   */
  public static final int CHAR_BUFFER_SIZE = 512; // to read byte/char streams which are not enormous long
  /**
   * Handlers used for a normal project import; built once in the static block and never changed
   * afterwards.
   */
  private static final List<ImportEntryHandler> IMPORT_HANDLERS;
  /**
   * Subset of the import handlers for restore mode; it holds the very same instances as
   * IMPORT_HANDLERS.
   */
  private static final List<ImportEntryHandler> BACKUP_IMPORT_HANDLERS;
  private static final List<ExportHandler> EXPORT_HANDLERS;
  /**
   * Handlers for backup exports; getPartialExportHandlers returns this list.
   */
  private static final List<ExportHandler> BACKUP_EXPORT_HANDLERS;
  /**
   * Ordered list searched by getRepositoryFileImporter; the first importer that accepts a type
   * wins, so order decides overlaps.
   */
  private static final List<RepositoryFileImporter> REPOSITORY_FILE_IMPORTERS;
  /**
   * Fallback returned by getRepositoryFileImporter when no importer in the list accepts a type.
   */
  private static final RepositoryFileImporter DEFAULT_FILE_IMPORTER;

  static {
    /* Add all import-handlers that not depends on the backup-mode in this list */
    final List<ImportEntryHandler> importHandlers = new ArrayList<ImportEntryHandler>();
    importHandlers.add(new AnnotationsHandler());
    importHandlers.add(new BookmarkImportHandler());
    importHandlers.add(new ContentStoreHandler());
    importHandlers.add(new ConversionTableHandler());
    importHandlers.add(new DataXmlHandler());
    importHandlers.add(new DeploymentHandler());
    importHandlers.add(new FontHandler());
    importHandlers.add(new GlobalStoreHandler());
    importHandlers.add(new MediaStoreHandler());
    importHandlers.add(new MetaXmlHandler());
    importHandlers.add(new PageStoreHandler());
    importHandlers.add(new PresentationChannelsHandler());
    importHandlers.add(new ProjectHandler());
    importHandlers.add(new ProjectLogoHandler());
    importHandlers.add(new ReadMeHandler());
    importHandlers.add(new ServerInfoHandler());
    // Held in a local so the same instance can also be put into the restore-mode list further
    // down.
    final SchemaConfigHandler schemaConfigHandler = new SchemaConfigHandler();
    importHandlers.add(schemaConfigHandler);
    importHandlers.add(new SiteStoreHandler());
    // Also shared with the restore-mode list, like the schema config handler.
    final TableDataHandler tableDataHandler = new TableDataHandler();
    importHandlers.add(tableDataHandler);
    importHandlers.add(new TasksHandler());
    importHandlers.add(new TemplateStoreHandler());
    importHandlers.add(new UsersHandler());
    importHandlers.add(new WorkflowsHandler());
    // Shared with the restore-mode list; it is the first handler added there.
    final RepositoryHandler repositoryHandler = new RepositoryHandler();
    importHandlers.add(repositoryHandler);
    importHandlers.add(new ScheduleImportHandler());
    importHandlers.add(new ModuleHandler());
    importHandlers.add(new PropertiesHandler());
    importHandlers.add(new ContentIniHandler());
    importHandlers.add(new RegistryHandler());
    // Wrapped read-only so callers of getImportEntryHandlers cannot change the shared static list.
    IMPORT_HANDLERS = Collections.unmodifiableList(importHandlers);

    /* Add all importers below that have to be called in any case in restore-mode */
    final List<ImportEntryHandler> backupImportHandlers = new ArrayList<ImportEntryHandler>();
    backupImportHandlers.add(repositoryHandler);
    backupImportHandlers.add(schemaConfigHandler);
    backupImportHandlers.add(tableDataHandler);
    BACKUP_IMPORT_HANDLERS = Collections.unmodifiableList(backupImportHandlers);

    /* Add all the common exporters */
    final de.galbevo.firstspirit.server.export.exporthandler.ReadMeHandler readMeHandler = new de.galbevo.firstspirit.server.export.exporthandler.ReadMeHandler();
    final de.galbevo.firstspirit.server.export.exporthandler.ServerInfoHandler serverInfoHandler = new de.galbevo.firstspirit.server.export.exporthandler.ServerInfoHandler();
    // The read.me, server info and content handlers are kept in locals so both the full and the
    // backup export lists share one instance each.
    final ContentHandler contentHandler = new ContentHandler();
    {
      final List<ExportHandler> exportHandlers = new ArrayList<ExportHandler>();
      exportHandlers.add(readMeHandler);
      exportHandlers.add(serverInfoHandler);
      exportHandlers.add(new de.galbevo.firstspirit.server.export.exporthandler.ProjectHandler());
      exportHandlers.add(new de.galbevo.firstspirit.server.export.exporthandler.RepositoryHandler());
      exportHandlers.add(new de.galbevo.firstspirit.server.export.exporthandler.ProjectLogoHandler());
      exportHandlers.add(new de.galbevo.firstspirit.server.export.exporthandler.UsersHandler());
      exportHandlers.add(new de.galbevo.firstspirit.server.export.exporthandler.PresentationChannelsHandler());
      exportHandlers.add(new de.galbevo.firstspirit.server.export.exporthandler.AnnotationsHandler());
      exportHandlers.add(new de.galbevo.firstspirit.server.export.exporthandler.ConversionTableHandler());
      exportHandlers.add(contentHandler);
      exportHandlers.add(new FontsHandler());
      exportHandlers.add(new BookmarkExportHandler());
      exportHandlers.add(new ScheduleExportHandler());
      exportHandlers.add(new ModulesHandler());
      exportHandlers.add(new de.galbevo.firstspirit.server.export.exporthandler.PropertiesHandler());
      exportHandlers.add(new LegacyTasksHandler());
      exportHandlers.add(new de.galbevo.firstspirit.server.export.exporthandler.RegistryHandler());
      EXPORT_HANDLERS = Collections.unmodifiableList(exportHandlers);
    }

    /* Add all exporters below that have to be called in any case in backup-mode */
    {
      final List<ExportHandler> backupHandlers = new ArrayList<ExportHandler>();
      backupHandlers.add(readMeHandler);
      backupHandlers.add(serverInfoHandler);
      backupHandlers.add(contentHandler);
      // Backup exports use the partial repository and registry handlers where full exports use the
      // full RepositoryHandler and RegistryHandler.
      backupHandlers.add(new PartialRepositoryHandler());
      backupHandlers.add(new PartialRegistryHandler());
      BACKUP_EXPORT_HANDLERS = Collections.unmodifiableList(backupHandlers);
    }


    // Order matters here: getRepositoryFileImporter walks this list from the start and returns the
    // first match.
    final List<RepositoryFileImporter> fileImporters = new ArrayList<RepositoryFileImporter>();
    fileImporters.add(new RootNodeImporter());
    fileImporters.add(new NodeParentImporter());
    fileImporters.add(new StoreVersionImporter());
    fileImporters.add(new NodeChildsImporter());
    fileImporters.add(new NodeXmlImporter());
    fileImporters.add(new SourceImporter());
    fileImporters.add(new DeletedNodeImporter());
    fileImporters.add(new UiFileImporter());
    fileImporters.add(new ReferencesImporter());
    fileImporters.add(new TemplateReferencesImporter());
    fileImporters.add(new DataXmlImporter());
    fileImporters.add(new TaskDTOImporter());
    fileImporters.add(new RevisionMetaImporter());
    fileImporters.add(new ShortcutImporter());
    fileImporters.add(new FeatureParametersImporter());
    REPOSITORY_FILE_IMPORTERS = Collections.unmodifiableList(fileImporters);

    // Not in the list, so it is reached only when no listed importer accepts the type.
    DEFAULT_FILE_IMPORTER = new DefaultFileImporter();
  }

  /**
   * Database configuration entry
   */
  private static final String DATABASE_ENTRY = "fs-database.conf";
  /**
   * Database configuration entry prior to version 4.x
   */
  private static final String DATABASE_ENTRY_PRE_FS4 = "content.ini";

  /**
   * Template store entry
   */
  private static final String TEMPLATESTORE_ENTRY = "templatestore/templatestore.xml";

  /**
   * Entry in export-file with export-information
   */
  private static final String README_ENTRY = "read.me";

  /**
   * Entry with task-templates
   */
  private static final String SCHEDULE_TASK_TEMPLATES = "schedule/scheduleTaskTemplates.xml";

  /**
   * Normalizes a tar entry's name with getUnifiedEntryName; a null entry yields null instead of an
   * exception.
   */
  public static String getTarEntryName(final TarArchiveEntry entry) {
    return (entry != null ? getUnifiedEntryName(entry.getName()) : null);
  }

  /**
   * Turns backslashes into slashes and then strips one leading slash, e.g. "\content\a.xml"
   * becomes "content/a.xml"; "//a" becomes "/a", since only the first slash is removed.
   */
  public static String getUnifiedEntryName(final String name) {
    String unified = name.replace('\\', '/');
    if (unified.startsWith("/")) {
      unified = unified.substring(1);
    }
    return unified;
  }

  /**
   * @param out     Tgz to output to.
   * @param name    Path and name of export entry
   * @param content Content, which is to be encoded
   * @throws java.io.IOException
   */
  public static void writeExportEntry(final TgzOutputStream out, final String name, final String content) throws IOException {
    // The text is encoded first because the tar entry header needs the exact byte count before any
    // data is written.
    byte[] bytes = content.getBytes("UTF-8");
    out.putNextEntry(name, bytes.length);
    out.write(bytes);
    out.closeEntry();
  }

  /**
   * Exports a the content of an {@link InputStream input stream} to an output stream.
   *
   * @param out     Output stream to output to
   * @param name    Name of entry to create in the output stream
   * @param content Input stream to be exported
   * @throws IOException Inc. case of error.
   */
  public static void writeExportEntry(final TgzOutputStream out, final String name, final InputStream content) throws IOException {
    // The whole input is copied into a buffer first, because its length is unknown until read and
    // putNextEntry needs the size up front.
    final FileBufferedOutputStream buffer = new FileBufferedOutputStream();
    buffer.write(content);
    out.putNextEntry(name, buffer.getLength());
    // Copies the buffered bytes into the open entry; closeEntry then finishes it so the next entry
    // can start.
    buffer.writeBack(out);
    out.closeEntry();
  }

  /**
   * Returns the shared read-only list; all callers see the same handler objects.
   */
  public static List<ImportEntryHandler> getImportEntryHandlers() {
    return IMPORT_HANDLERS;
  }

  public static List<ExportHandler> getExportHandlers() {
    return EXPORT_HANDLERS;
  }

  /**
   * Despite the name, this returns the backup export list built in the static block.
   */
  public static List<ExportHandler> getPartialExportHandlers() {
    return BACKUP_EXPORT_HANDLERS;
  }

  public static List<ImportEntryHandler> getBackupImportHandlers() {
    return BACKUP_IMPORT_HANDLERS;
  }

  /**
   * Linear search over REPOSITORY_FILE_IMPORTERS in insertion order; never returns null, since
   * DEFAULT_FILE_IMPORTER covers any type nobody accepts.
   */
  public static RepositoryFileImporter getRepositoryFileImporter(final Type type) {
    for (final RepositoryFileImporter importer : REPOSITORY_FILE_IMPORTERS) {
      if (importer.accept(type)) {
        return importer;
      }
    }
    return DEFAULT_FILE_IMPORTER;
  }

  /**
   * Reads all data from an {@link InputStream input stream} and returns it in a byte array.
   * The input stream will <b>not</b> be closed.
   *
   * @param in The input stream to read from
   * @return A byte array with the complete data read from the input stream
   * @throws IOException In case of I/O errors.
   */
  public static byte[] readInputStream(final InputStream in) throws IOException {
    // Grows as needed; reading stops only at end of stream (read returns -1), so the whole stream
    // ends up in memory.
    final ByteArrayOutputStream bout = new ByteArrayOutputStream();
    final byte[] buffer = new byte[IO_BUFFER_SIZE];
    int count;

    while ((count = in.read(buffer)) != -1) {
      bout.write(buffer, 0, count);
    }

    return bout.toByteArray();
  }

  /**
   * Read contents of an input-stream.
   *
   * @param in       Stream to read from.
   * @param encoding Encoding of the string, which is to be read.
   * @return Content of the stream.
   * @throws IOException If an I/O error occurs.
   */
  public static String readInputStream(final InputStream in, final String encoding) throws IOException {
    final StringBuilder result = new StringBuilder();
    // Decodes with the given charset name; an unknown name makes the InputStreamReader constructor
    // throw UnsupportedEncodingException.
    final InputStreamReader reader = new InputStreamReader(in, encoding);
    final char[] buffer = new char[CHAR_BUFFER_SIZE];
    int count;

    while ((count = reader.read(buffer)) != -1) {
      result.append(buffer, 0, count);
    }

    return result.toString();
  }

  /**
   * Reads the content of an {@link StreamContent Export File Stream Content} and returns it as byte array.
   *
   * @param streamContent The Export File Stream Content to read from
   * @return A byte array containing the stream content
   * @throws IOException In case of I/O errors.
   */
  public static byte[] readStreamContent(final StreamContent streamContent) throws IOException {
    // Fast paths: byte-array and buffered contents already hold their data and return it without
    // reading a stream.
    if (streamContent instanceof ByteArrayStreamContent) {
      return ((ByteArrayStreamContent)streamContent).getBytes();
    }
    if (streamContent instanceof BufferedStreamContent) {
      return ((BufferedStreamContent)streamContent).getBuffer().getBytes();
    }

    // For other contents the output is pre-sized from getLength, cast to int, and then filled from
    // the content's input stream.
    final ByteArrayOutputStream bout = new ByteArrayOutputStream((int)streamContent.getLength());
    final byte[] buffer = new byte[IO_BUFFER_SIZE];
    int count;

    while ((count = streamContent.getInputStream().read(buffer)) != -1) {
      bout.write(buffer, 0, count);
    }

    return bout.toByteArray();
  }

  /**
   * Get reader for an input-stream.
   *
   * @param in Stream to read from.
   * @return Reader, which reads xml from specified input-stream.
   * @throws java.io.IOException
   */
  public static Reader getXmlReader(final InputStream in) throws IOException {
    // Same as the three-argument form with no context, so a failed encoding sniff falls back to
    // UTF-8 without logging.
    return getXmlReader(null, null, in);
  }

  /**
   * Get reader for an input-stream.
   *
   * @param ctx  Context, to which messages are to be logged
   * @param name Name of entry, which is to be read.
   * @param in   Stream to read from.
   * @return Reader, which reads xml from specified input-stream.
   * @throws java.io.IOException
   */
  public static Reader getXmlReader(final ImportContext ctx, final String name, final InputStream in) throws IOException {
    // The buffer size and mark limit both match the 128-byte peek, so reset can return to the
    // first byte after sniffing.
    final BufferedInputStream bin = new BufferedInputStream(in, 128);
    bin.mark(128);

    // determine charset
    String jcode = null;
    final byte[] buffer = new byte[128];
    // A single read may return fewer than 128 bytes; only what arrived is used to look for the XML
    // declaration's encoding.
    final int len = bin.read(buffer);
    if (len > 0) {
      // Decoded with the platform default charset only to find the encoding attribute; the real
      // decoding is done by the reader returned below.
      final String str = new String(buffer, 0, len);
      final String code = XmlUtilities.getMimeEncoding(str);
      jcode = EncodingUtil.getJavaFormat(code);
    }
    // Rewinds to the start so the returned reader sees the whole document, declaration included.
    bin.reset();

    // Reached when the stream was empty or the encoding could not be found or mapped to a Java
    // name.
    if (jcode == null) {
      jcode = "UTF-8";
      // Logs only when both a context and an entry name are given, which the one-argument overload
      // never passes.
      if (ctx != null && name != null) {
        ctx.log("Warning: Unable to parse encoding from '" + name + "', using UTF-8");
      }
    }
    return new InputStreamReader(bin, jcode);
  }

  /**
   * Get directory, which is used to export/import projects.
   *
   * @param server   Host, which is server-manager.
   * @param isBackup <tt>true</tt> If file constitutes a backup file, <tt>false</tt> otherwise.
   * @return Directory, which is used to export/import projects.
   */
  public static File getExportBackupDirectory(final ManagerHost server, final boolean isBackup) {
    final File dir;
    if (isBackup) {
      // Backups go to the directory in the server manager's BACKUP_PATH property; plain exports go
      // to "export" below the server base directory.
      dir = new File(server.getManager(ServerManager.class).getProperty("BACKUP_PATH"));
    } else {
      dir = new File(server.getBaseDir(), "export");
    }

    // Creates the directory on first use; if it is missing and cannot be created, an
    // IllegalStateException is thrown rather than returning an unusable path.
    if (!dir.exists() && !dir.mkdirs()) {
      throw new IllegalStateException("Error creating directory: " + dir);
    }

    return dir;
  }

  /**
   * Resolves the file that starts the archive: for a parted export "proj.tar.gz" this is
   * "proj.tar.gz.part1" in the export or backup directory, otherwise the name itself.
   */
  public static File getFirstExportFile(final ManagerHost server, final ExportFile ef) {
    final File dir = getExportBackupDirectory(server, ef.isBackup());
    final File file;
    if (ef.isParted()) {
      file = new File(dir, ef.getName() + ".part" + '1');
    } else {
      file = new File(dir, ef.getName());
    }
    return file;
  }

  /**
   * Two passes over the archive: the first finds a stray entry prefix, and the second reads
   * project info with that prefix stripped from entry names.
   */
  public static ProjectInfo readExportFile(final ManagerHost server, final ExportFile ef) throws IOException {
    final File file = getFirstExportFile(server, ef);
    final String entryNamePrefix = getExportFileEntryPrefix(file, ef.getType());
    return readExportFile(file, ef, entryNamePrefix);
  }

  /**
   * Some old export files were modified violating spec : All entries had a path-prefix added, usually
   * <File name without extension>/. A fix applied which tries to extract all info anyway, such exports get recognized.
   *
   * @param exportFile File to analyze.
   * @param exportType Type of file, which is to be read.
   * @return Extracted prefix, if no prefix was found, prefix is <tt>null</tt>
   * @throws IOException Inc. case of problems during read.
   */
  public static String getExportFileEntryPrefix(final File exportFile, final ExportFile.ExportType exportType) throws IOException {
    // Stays null when no read.me entry exists or when read.me has nothing before it in its entry
    // name.
    String entryPrefix = null;
    ExportFileInputStream in = null;
    try {
      in = new ExportFileInputStream(exportFile, exportType);
      int entryIndex = 0;
      // Entries are scanned in archive order; entryIndex counts them so a read.me that is not the
      // first entry can be flagged.
      for (String entry; null != (entry = in.getNextEntry()); entryIndex++) {
        final int nameIndex = entry.indexOf(README_ENTRY);
        if (nameIndex != -1) {
          // Everything before "read.me" is taken as the prefix, e.g. entry "myexport/read.me"
          // gives "myexport/".
          if (nameIndex > 0) {
            entryPrefix = entry.substring(0, nameIndex);
          }
          // A warning is logged when read.me is not the first entry or carries a prefix; the
          // prefix, possibly null, is still returned.
          if (entryIndex > 0 || nameIndex > 0) {
            Logging.logWarning("Tampered export file found. Trying to fix entry names (prefix='" + entryPrefix + "')",
                ExportUtil.class);
          }
          return entryPrefix;
        }
      }
    } finally {
      // Closed in finally, including on the early return above.
      IoUtil.safeClose(in);
    }
    return entryPrefix;
  }

  /**
   * Reads information from an export-file.
   *
   * @param file            File to analyze.
   * @param ef              Export-record referring to the file.
   * @param entryNamePrefix Entry-prefix to remove at extraction of entry name. Used to fix tampered export-files.
   * @return Read information for the project. <b>May be imprecise for tampered export files!</b>
   * @throws IOException Inc. case of problems during read.
   */
  static ProjectInfo readExportFile(final File file, final ExportFile ef, final String entryNamePrefix) throws IOException {
    // Package-private worker behind the public readExportFile; the prefix it receives comes from
    // getExportFileEntryPrefix.
    final ProjectInfoImpl info = new ProjectInfoImpl();
    // Database layers keyed by layer name; the first source that names a layer wins and later ones
    // do not replace it.
    final Map<String, Properties> layers = new HashMap<String, Properties>();
    final ExportFileInputStream in = new ExportFileInputStream(file, ef.getType(), entryNamePrefix);
    try {
      // Names of the entries still wanted; each branch below removes its name once it has been
      // handled.
      Set<String> entries = new HashSet<String>();
      entries.add("moduleComponents.txt");
      entries.add(DATABASE_ENTRY);
      entries.add(DATABASE_ENTRY_PRE_FS4);
      entries.add(TEMPLATESTORE_ENTRY);
      entries.add(README_ENTRY);
      entries.add(SCHEDULE_TASK_TEMPLATES);
      // Files named "*_snap.tar.gz" also have their snapshot marker looked up.
      if (ef.getName().endsWith("_snap.tar.gz")) {
        entries.add("repository/snapshot.txt");
      }
      // Only differential and incremental backups list the backups they depend on.
      if (ExportFile.ExportType.DIFFERENTIAL.equals(ef.getType()) || ExportFile.ExportType.INCREMENTAL.equals(ef.getType())) {
        entries.add("repository/dependencies.txt");
      }
      // Entries are read in archive order while wanted names remain and the stream has more
      // entries; each branch reads the current entry's data from the stream.
      for (String name; !entries.isEmpty() && null != (name = in.getNextEntry()); ) {
        if (name.equals("moduleComponents.txt")) {
          entries.remove("moduleComponents.txt");
          final StringBuilder result = new StringBuilder();
          final byte[] buff = new byte[1024];
          int i;
          while ((i = in.read(buff)) != -1) {
            result.append(new String(buff, 0, i, System.getProperty("file.encoding")));
          }
          final String fileContent = result.toString();
          final ArrayList<String> list = new ArrayList<String>();
          if (fileContent.length() > 0) {
            // Keeps only non-empty parts with a dot, e.g. "m.c;;x;n.d" yields [m.c, n.d].
            final String[] strings = fileContent.split(";");
            for (final String val : strings) {
              if ((val.length() > 0) && (val.contains("."))) {
                list.add(val);
              }
            }
          }
          info.setUsedModuleComponents(list);
        } else if (name.equals(DATABASE_ENTRY_PRE_FS4)) {
          entries.remove(DATABASE_ENTRY_PRE_FS4);
          final Properties properties = new Properties();
          properties.load(new InputStreamWrapper(in));
          // DATABASES lists layer names separated by commas; each name is trimmed before use.
          final StringTokenizer st = new StringTokenizer(properties.getProperty("DATABASES"), ",");
          while (st.hasMoreTokens()) {
            final String layerName = st.nextToken().trim();
            final Properties layerProperties = new Properties();
            layerProperties.setProperty("name", layerName);
            Enumeration<?> e = properties.propertyNames();
            while (e.hasMoreElements()) {
              String property = (String)e.nextElement();
              // Properties prefixed with the layer name and a dot are copied with that prefix
              // removed, e.g. for layer "a", "a.jdbc.URL=x" becomes "jdbc.URL=x" beside name=a.
              if (property.startsWith(layerName + '.')) {
                layerProperties.setProperty(property.substring(layerName.length() + 1), properties.getProperty(property));
              }
            }
            layers.put(layerName, layerProperties);
          }
        } else if (name.endsWith("_schema.cfg")) {
          final Properties layerProperties = extractDatabaseProperties(in, name);
          final String layerName = layerProperties.getProperty("name");
          if (!StringUtil.isEmpty(layerName)) {
            // A layer already found, e.g. from content.ini or an earlier schema file, keeps its
            // properties.
            if (!layers.containsKey(layerName)) {
              layers.put(layerName, layerProperties);
            }
          }
        } else if (name.equals(TEMPLATESTORE_ENTRY)) {
          entries.remove(TEMPLATESTORE_ENTRY);
          // if there is no db-layers info from content.ini or db_schema.cfg
          if (layers.isEmpty()) {
            final Set<String> layerNames = new HashSet<String>();
            try {
              final Element templateStore = XmlUtilities.parse(new InputStreamWrapper(in)).getDocumentElement();
              final NodeList nl = templateStore.getElementsByTagName("SCHEMA");
              final int length = nl.getLength();
              for (int i = 0; i < length; i++) {
                final Node node = nl.item(i);
                if (node != null) {
                  // The layer attribute of every SCHEMA element is collected; the set drops
                  // duplicates and empty names are skipped below.
                  layerNames.add(((Element)node).getAttribute("layer"));
                }
              }
            } catch (final SAXException e) {
              // Parse errors are rethrown as AccessIOException so callers see an IOException.
              throw new AccessIOException("Error parsing templatestore - " + e, e);
            }

            for (final String layerName : layerNames) {
              if (!StringUtil.isEmpty(layerName) && !layers.containsKey(layerName)) {
                final Properties layerProperties = new Properties();
                // Layers found this way carry only their name, with no connection properties.
                layerProperties.setProperty("name", layerName);
                layers.put(layerName, layerProperties);
              }
            }
          }
        } else if (name.equals(README_ENTRY)) {
          entries.remove(README_ENTRY);
          final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
          for (String line; null != (line = reader.readLine()); ) {
            // The version is taken after the marker's length and split on dots, e.g. "exported
            // with version 5.2.1" sets major 5, minor 2, build 1.
            if (line.contains("exported with version ")) {
              final String version = line.substring("exported with version ".length());
              final StringTokenizer tokenizer = new StringTokenizer(version, ".");
              info.setMajorVersion(tokenizer.nextToken());
              info.setMinorVersion(tokenizer.nextToken());
              info.setBuildVersion(tokenizer.nextToken());
            }
          }
        } else if (name.equals(SCHEDULE_TASK_TEMPLATES)) {
          entries.remove(SCHEDULE_TASK_TEMPLATES);
          final List<ScheduleTaskTemplateDTO> serverTemplates = new ArrayList<ScheduleTaskTemplateDTO>();
          @SuppressWarnings("unchecked") List<ScheduleTaskTemplateDTO> zipTemplates = (List<ScheduleTaskTemplateDTO>)XmlSerializer.fromXml(
              new InputStreamReader(new InputStreamWrapper(in)));

          for (ScheduleTaskTemplateDTO zipTemplate : zipTemplates) {
            // A project id of -1 marks a server-wide template; project-specific templates are left
            // out of the result.
            if (zipTemplate.getProjectId() == -1) {
              serverTemplates.add(zipTemplate);
            }
          }
          info.setServerScheduleTaskTemplates(serverTemplates);
        } else if (name.equals("repository/snapshot.txt")) {
          entries.remove(name);
          // The snapshot entry's presence alone marks the export as a snapshot; its content is not
          // read.
          info.setSnapshot(true);
        } else if (name.equals("repository/dependencies.txt")) {
          entries.remove(name);
          final List<String> backups = new ArrayList<String>();
          final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
          // Each line names one backup this backup depends on, kept in file order.
          for (String line; null != (line = reader.readLine()); ) {
            backups.add(line);
          }
          info.setDependentBackups(backups);
        }
      }
      final List<Properties> usedLayers = new ArrayList<Properties>();
      // Layers come from a HashMap, so their order in the result is not defined.
      usedLayers.addAll(layers.values());
      info.setUsedLayers(usedLayers);
      return info;
    } finally {
      // Closed in finally so the archive is released on success and on any exception.
      in.close();
    }
  }

  /**
   * Parses a layer's schema file: key=value lines followed by a "[schema xml]" section holding the
   * schema document.
   */
  public static Properties extractDatabaseProperties(final InputStream in, final String name) throws IOException {
    final Properties properties = new Properties();
    // add some defaults
    properties.setProperty("syncable", "1");
    properties.setProperty("readOnly", "0");
    // The wrapper is used so closing this reader does not close the caller's archive stream.
    final BufferedReader reader = new BufferedReader(new InputStreamReader(new InputStreamWrapper(in), "UTF-8"));
    for (String line; null != (line = reader.readLine()); ) {
      if ("[schema xml]".equals(line)) {
        try {
          // Consumes every remaining line, so the loop ends after this branch; properties must
          // come before the XML section to be read.
          final String schemaXml = readAll(reader);
          properties.put("xml", schemaXml);

          // A layer without jdbc.SCHEMA in its properties takes its schema and layer name from the
          // XML instead.
          final boolean dbaLayer = properties.getProperty("jdbc.SCHEMA") == null;

          if (dbaLayer) {
            // Extract schema/layer name from XML data
            final Document schemaDoc = XmlUtilities.parse(schemaXml);

            // Class names in the schema are mapped before the root element is inspected.
            SchemaUtil.mapClassNames(schemaDoc.getDocumentElement());

            Node child = schemaDoc.getDocumentElement().getFirstChild();
            // Skips whitespace, comments and other non-element nodes to reach the first element
            // under the document element.
            while (child != null && !(child instanceof Element)) {
              child = child.getNextSibling();
            }
            if (child == null) {
              throw new IllegalStateException("Schema '" + name + "' is empty");
            }

            final Element root = (Element)child;
            // Without a dbName attribute, no name is set, and readExportFile then ignores the
            // layer.
            if (root.hasAttribute("dbName")) {
              final String dbSchemaName = root.getAttribute("dbName");
              properties.setProperty("jdbc.SCHEMA", dbSchemaName);
              properties.setProperty("name", dbSchemaName);
            }
          }
        } catch (final SAXException ex) {
          // Parse errors become an IOException naming the entry; the SAXException's message is
          // kept but not the exception as cause.
          throw new IOException("failed to parse \"" + name + "\" for database layers ("
              + ex.getMessage() + ')');
        }
      } else if (line.length() <= 0 || "[schema properties]".equals(line)) {
        continue;
      } else {
        // Splits at the first '=' so values may contain '=', e.g. "jdbc.URL=a=b" gives key
        // "jdbc.URL" and value "a=b"; lines without '=' are ignored.
        final int separator = line.indexOf('=');
        if (separator != -1) {
          final String key = line.substring(0, separator);
          final String value = line.substring(separator + 1);
          properties.put(key, value);
        }
      }
    }
    return properties;
  }

  /**
   * Joins the remaining lines, each trimmed, with a newline after each one; an exhausted reader
   * yields "".
   */
  private static String readAll(final BufferedReader rd) throws IOException {
    final StringBuilder sb = new StringBuilder();
    for (String line; null != (line = rd.readLine()); ) {
      sb.append(line.trim()).append('\n');
    }
    return sb.toString();
  }

  /**
   * Get custom properties of a project.
   *
   * @param repositoryManager Manager, which manages repositories.
   * @param projectId         Identity of project, which is to get custom properties.
   * @param revisionId        Identity of revision, which is to get custom properties.
   * @param name              Name for properties to get.
   * @return Custom properties with speified name of project.
   * @throws IOException Inc. case of IO-problems.
   */
  public static Map<String, String> getCustomProperties(final RepositoryManager repositoryManager, final long projectId,
                                                        final long revisionId, final String name) throws IOException {
    final Map<String, String> properties = new HashMap<String, String>();
    final String content;
    // A revision id of -1 reads the latest stored content; any other id reads the content nearest
    // to that revision.
    if (revisionId != -1L) {
      content = repositoryManager.getNearestContentString(projectId, revisionId,
          Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, name), 1L);
    } else {
      content = repositoryManager.getLatestContentString(projectId,
          Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, name), 1L);
    }
    // Missing or empty content gives an empty map rather than an error.
    if (content != null && content.length() > 0) {
      final BufferedReader reader = new BufferedReader(new StringReader(content));
      for (String line; null != (line = reader.readLine()); ) {
        // Same key=value rule as extractDatabaseProperties: split at the first '=', skip lines
        // without one.
        final int separator = line.indexOf('=');
        if (separator != -1) {
          final String key = line.substring(0, separator);
          final String value = line.substring(separator + 1);
          properties.put(key, value);
        }
      }
    }
    return properties;
  }

  /**
   * Sets custom properties to project.
   *
   * @param repositoryManager Manager, which manages repositories.
   * @param r                 Revision, which new custom properties are to be set in.
   * @param projectId         Identity of project, which is to get custom properties.
   * @param name              Name of custom property to set.
   * @param properties        Properties to set.
   * @throws IOException Inc. case of IO-problems.
   */
  public static void setCustomProperties(final RepositoryManager repositoryManager, RevisionImpl r, final long projectId,
                                         final String name, final Map<String, String> properties) throws IOException {
    // When no revision is given, one is created here and committed at the end; a revision passed
    // in by the caller is left uncommitted.
    boolean commitRevision = false;
    if (r == null) {
      r = repositoryManager.createRevision(projectId, "", "Set custom project properties");
      commitRevision = true;
    }

    final FileBufferedOutputStream buffer = new FileBufferedOutputStream();
    try {
      final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(buffer, "UTF-8"));
      try {
        for (final Map.Entry<String, String> entry : properties.entrySet()) {
          String key = entry.getKey();
          // Keys lose line breaks and '=' is turned into '_', so each entry stays one line and
          // getCustomProperties splits it back at the right '='.
          key = key.replace('\r', ' ');
          key = key.replace('\n', ' ');
          key = key.replace('=', '_');

          String value = entry.getValue();
          // Values keep '=' since readers split only at the first one; only line breaks are
          // replaced, e.g. key "a=b" and value "x\ny" are stored as "a_b=x y".
          value = value.replace('\r', ' ');
          value = value.replace('\n', ' ');

          writer.write(key);
          writer.write('=');
          writer.write(value);
          writer.write('\n');
        }
      } finally {
        // Closing flushes the writer's buffered characters into the buffer, which must happen
        // before getLength is read below.
        writer.close();
      }
      final de.galbevo.storage.File file = repositoryManager.getCreateFile(projectId, r.getId(),
          Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, name), 1L);
      // The UTF-8 text is stored as the content of the custom-properties file for this name in
      // revision r.
      repositoryManager.setContent(projectId, file, buffer.getLength(), buffer.getInputStream());
    } finally {
      // Releases the buffer's data whether or not storing succeeded.
      buffer.reset();
    }
    if (commitRevision) {
      // Reached only for the revision created above, and only if storing did not throw.
      repositoryManager.commitRevision(projectId, r.getId());
    }
  }

}
