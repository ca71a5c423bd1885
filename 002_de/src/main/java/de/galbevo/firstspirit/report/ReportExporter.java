/*
 * Packs a report into a ZIP archive in the temp directory. The archive holds the report's XML and
 * HTML renderings, every existing file referenced from its table-of-contents sections, a text file
 * of exception CRC pairs, and an entries.xml index of what was added. export runs the sequence and
 * writes each piece through appendZipEntry, which puts everything except entries.xml under the
 * entries/ folder. The entries list built along the way both deduplicates referenced files and
 * becomes the index, so entries.xml is written last. Temporary files are deleted in the finally
 * block, whether or not export succeeds.
 */
package de.galbevo.firstspirit.report;

import de.galbevo.common.VersionInfo;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.manager.ReportingManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class ReportExporter {

  private static final Class<?> LOGGER = ReportExporter.class;

  private static final String ROOT_TAG = "ENTRIES";
  private static final String ENTRY_TAG = "ENTRY";
  private static final String ENTRIES_XML_FILENAME = "entries.xml";
  private static final String ENTRIES_DIR = "entries/";
  private static final String CRC_FILENAME = "traces.crc";

  private ReportExporter() {
  }

  /**
   * @param report The Report instance to be exported
   * @return A ZIP file containing all files as well as the render HTML page as to be found in a given Report (e.g. screenshots or HS err log), or null if creation failed.
   */
  static File export(Report report) {
    // Temp files to delete once the archive is built; the archive file itself is never added, so
    // it survives.
    final List<File> resultFiles = new ArrayList<File>();
    ZipOutputStream zout = null;

    try {
      final List<String> entries = new ArrayList<String>(4);

      final String zipFilename = getZipfileName();
      final File exportFile = new File(IoUtil.getTempDir() + File.separator + zipFilename);
      // The false flag overwrites any existing file of the same name instead of appending to it.
      FileOutputStream fout = new FileOutputStream(exportFile, false);
      zout = new ZipOutputStream(fout);

      // Writes an explicit directory entry so the entries/ folder is the first entry in the
      // archive.
      ZipEntry zipEntry = new ZipEntry(ENTRIES_DIR);
      zout.putNextEntry(zipEntry);

      //  create XML report file
      final String xmlFilename = report.getFilename() + ".xml";
      final File xmlTempfile = FileUtilities.createTempFile(xmlFilename, true, false);
      resultFiles.add(xmlTempfile);
      FileUtilities.stringToFile(xmlTempfile, report.getXml());

      // append XML report to ZIP
      appendZipEntry(zout, new FileInputStream(xmlTempfile), xmlFilename);
      // Entries hold the full in-archive path, which is the form appendFileReferences compares
      // against when skipping duplicates.
      entries.add(ENTRIES_DIR + xmlFilename);

      // append HTML report to ZIP
      final String htmlFilename = report.getFilename() + '.' + report.getFileExtension();
      final File tempReportHtmlFile = report.create();
      appendZipEntry(zout, new FileInputStream(tempReportHtmlFile), htmlFilename);
      resultFiles.add(tempReportHtmlFile);
      entries.add(ENTRIES_DIR + htmlFilename);

      // Only sections reachable from the table of contents are searched for referenced files.
      for (ReportSection reportSection : report.getTableOfContents()) {
        appendFileReferences(reportSection, zout, entries);
      }

      File crcFile = FileUtilities.createTempFile(CRC_FILENAME, true, false);
      resultFiles.add(crcFile);
      final Map<Long, Long> exceptionsCrc = report.getExceptionsCrc();

      BufferedWriter fileWriter = new BufferedWriter(new FileWriter(crcFile));
      try {
        for (Map.Entry<Long, Long> entry : exceptionsCrc.entrySet()) {
          // One line per map entry, e.g. key 12345 with value 678 is written as "12345:678"
          // followed by a newline.
          fileWriter.write(String.valueOf(entry.getKey()) + ':' + entry.getValue() + '\n');
        }
      } finally {
        fileWriter.flush();
        IoUtil.safeClose(fileWriter);
      }

      entries.add(ENTRIES_DIR + CRC_FILENAME);
      appendZipEntry(zout, new FileInputStream(crcFile), CRC_FILENAME);

      // Added before the index is generated, so entries.xml lists itself.
      entries.add(ENTRIES_XML_FILENAME);
      final File entriesXml = createEntriesXml(entries);
      resultFiles.add(entriesXml);
      appendZipEntry(zout, new FileInputStream(entriesXml), ENTRIES_XML_FILENAME);

      // The finally block closes the ZIP stream before the caller receives the file, so the
      // archive is complete at that point.
      return exportFile;
    } catch (IOException e) {
      Logging.logDebug("Report archive file creation failed.", e, LOGGER);
      return null;
    } finally {
      IoUtil.safeClose(zout);

      for (File resultFile : resultFiles) {
        // A failed deletion is only logged and does not change the result.
        if (resultFile.exists() && !resultFile.delete()) {
          Logging.logDebug("Could not delete file=" + resultFile.getAbsolutePath(), LOGGER);
        }
      }
    }
  }

  /**
   * Walks the section tree depth first and adds each existing referenced file under its bare name;
   * a file whose name was already added is skipped.
   */
  private static void appendFileReferences(ReportSection reportSection, ZipOutputStream zout, List<String> entries) throws IOException {
    final String fileReference = reportSection.getFileReference();
    if (fileReference != null) {
      File fref = new File(fileReference);
      final String name = fref.getName();
      if (fref.exists() && !entries.contains(ENTRIES_DIR + name)) {
        appendZipEntry(zout, new FileInputStream(fref), name);
        entries.add(ENTRIES_DIR + name);
      }

      // Files whose name contains "hs_err" are deleted after being considered, whether or not they
      // were added to the archive.
      if (fref.getName().contains("hs_err")) {
        if (!fref.delete()) {
          Logging.logDebug("Delete failed. file=" + fref, LOGGER);
        }
      }
    }

    final List<ReportSection> subSections = reportSection.getSubSections();
    for (ReportSection subSection : subSections) {
      appendFileReferences(subSection, zout, entries);
    }
  }

  /**
   * Builds "fs_report_", the version, "_", the current time in the reporting date format, then
   * ".fsr".
   */
  private static String getZipfileName() {
    StringBuilder zipFilename = new StringBuilder();
    zipFilename.append("fs_report_");
    zipFilename.append(VersionInfo.getFullVersionWithoutPrefix());
    zipFilename.append('_');
    zipFilename.append(ReportingManager.REPORT_FILE_DATE_FORMAT.format(System.currentTimeMillis()));
    zipFilename.append(".fsr");
    return zipFilename.toString();
  }


  private static void appendZipEntry(ZipOutputStream zout, final InputStream in, final String zipEntryName) throws IOException {
    ZipEntry zipEntry;
    // Only entries.xml goes at the archive root; every other name is prefixed with entries/.
    if (zipEntryName.equals(ENTRIES_XML_FILENAME)) {
      zipEntry = new ZipEntry(zipEntryName);
    } else {
      zipEntry = new ZipEntry(ENTRIES_DIR + zipEntryName);
    }
    // putNextEntry closes any entry that is still open, so consecutive calls need no explicit
    // closeEntry.
    zout.putNextEntry(zipEntry);
    try {
      byte[] buf = new byte[1024];
      int len;
      // The loop stops when read returns -1 at end of stream.
      while ((len = in.read(buf)) > 0) {
        zout.write(buf, 0, len);
      }
    } finally {
      // Closes the input stream here, so callers pass freshly opened streams and never close them
      // themselves.
      IoUtil.safeClose(in);
    }
  }

  /**
   * Builds an ENTRIES root with one ENTRY child per path, in iteration order, and writes it to a
   * temp file.
   */
  private static File createEntriesXml(Iterable<String> entries) throws IOException {
    final Document document = XmlUtilities.createDocument();

    final Element root = document.createElement(ROOT_TAG);
    document.appendChild(root);
    for (String entry : entries) {
      final Element child = document.createElement(ENTRY_TAG);
      child.setTextContent(entry);
      root.appendChild(child);
    }

    final String xml = XmlUtilities.getXML(document, true, true);
    final File tempFile = FileUtilities.createTempFile(ENTRIES_XML_FILENAME, true, false);
    FileUtilities.stringToFile(tempFile, xml);

    return tempFile;
  }
}
