package de.galbevo.firstspirit.report;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Dates;
import de.galbevo.common.xml.XmlParsingError;
import de.galbevo.common.xml.XmlPullParser;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.manager.ReportingManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Beinhaltet eine ZIP-Report-Datei. Der Dateiname enthaelt folgende, zusammengesetzte Informationen. Unterstuetzt bis
 * zu Millisekunden der Datumsangabe.
 * <p>
 * HOSTNAME_yyyyMMdd_HHmmss[SSS]
 */
public class ReportFileImpl implements ReportFile, Serializable {

    private static final long serialVersionUID = -2L;
    /**
     * Passed to every Logging call in this class as the class context; it is not a logger
     * instance.
     */
    private static final Class<?> LOGGER = ReportFileImpl.class;

    private final String _name;
    private final ReportingManager.ReportType _type;
    private final String _reportHost;
    /**
     * Report time in epoch milliseconds, parsed from the file name rather than taken from the
     * file's modification time.
     */
    private final long _date;
    private final String _file;
    /**
     * Lazily filled cache of CRC to stack trace (or message); null until getStackTraces has stored
     * a map, and trimmed by compactDuplicate.
     */
    @findbugs.SuppressWarnings("SE_BAD_FIELD") private Map<Long, String> _stackTraces;
    /**
     * Lazily filled cache of CRC to timestamp from the .crc member; it is reused only once it is
     * non-empty.
     */
    @findbugs.SuppressWarnings("SE_BAD_FIELD") private Map<Long, Long> _crcTimestampMap;
    /**
     * Created on the first getFile call from the stored absolute path.
     */
    private File _ioFile;

    public ReportFileImpl(final String reference) throws ParseException {
        this(new File(reference));
    }

    public ReportFileImpl(final File file) throws ParseException {
        _name = file.getName();
        _file = file.getAbsolutePath();

        String mxName = ReportUtil.getRuntimeMXBeanName();
        // Takes everything after the first '@' of the runtime MXBean name as this JVM's host;
        // without an '@', indexOf gives -1 and the whole name is used.
        String hostname = mxName.substring(mxName.indexOf('@') + 1);

        // Removes every occurrence of the extension and the prefix, not just at the ends, before
        // the date suffix is cut off.
        String name = _name.trim().replace(".fsr", "").replace("fs_report_", "");

        // name e.g. "myhost.example_20201109_165400406".
        int i;
        Date parsedDate;
        try {
            // First assumes an 18-character suffix with milliseconds: for
            // "myhost.example_20201109_165400406" (33 chars) i is 15 and the suffix is
            // "20201109_165400406". A name shorter than 18 makes substring throw, which also leads
            // to the fallback.
            i = name.length() - 18;
            String dateString = name.substring(i);
            parsedDate = Dates.parseDate(dateString, ReportUtil.DATE_PARSERS);
        } catch (Exception e) {
            Logging.logDebug("Fallback... trying to parse alternate date-format. see=ReportUtil.DATE_PARSERS. file=" +
                    _name, e, LOGGER
            );

            // Retries with the 15-character form without milliseconds, e.g.
            // "myhost_20201109_165400" gives i = 7 and "20201109_165400"; if this also fails, the
            // exception leaves the constructor.
            i = name.length() - 15;
            String dateString = name.substring(i);
            parsedDate = Dates.parseDate(dateString, ReportUtil.DATE_PARSERS);

            Logging.logDebug("Success parsing alternate date-format. see=ReportUtil.DATE_PARSERS. file=" +
                    _name, LOGGER
            );
        }

        _date = parsedDate.getTime();

        // Drops the separator before the date: in the example i = 15, so the host is substring(0,
        // 14) = "myhost.example". When the name is only the date, i is 0 and the host is empty.
        _reportHost = name.isEmpty() ? "" : name.substring(0, i > 0 ? i - 1 : i);
        // A report is SERVER only when its host equals this JVM's host exactly; any other host,
        // including an empty one, gives CLIENT.
        _type = hostname.equals(_reportHost) ?
                ReportingManager.ReportType.SERVER :
                ReportingManager.ReportType.CLIENT;
    }

    @Override
    public long getReportDate() {
        return _date;
    }

    @Override
    public ReportingManager.ReportType getReportType() {
        return _type;
    }

    @Override
    public String getSimpleName() {
        return _name;
    }

    @Override
    public String getFilename() {
        return _file;
    }

    @Override
    public String getHost() {
        return _reportHost;
    }

    @Override
    public boolean delete() {
        // Returns false when the file is already gone; the cached maps are left as they are.
        final File file = new File(_file);
        return file.exists() && file.delete();
    }

    @Override
    @findbugs.SuppressWarnings({
            "SF_SWITCH_NO_DEFAULT", "REC_CATCH_EXCEPTION",
            "RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE"
    })
    public Map<Long, String> getStackTraces() {
        if (_stackTraces != null) {
            return _stackTraces;
        }

        // Built locally and stored in the field only after the whole stream has been read, so a
        // parse error never leaves a partial map cached.
        final Map<Long, String> result = new ConcurrentHashMap<Long, String>();
        ZipFile zip = null;
        InputStreamReader reader = null;
        try {
            zip = new ZipFile(_file);
            ZipEntry xmlEntry = ReportUtil.findReportXml(zip);
            if (xmlEntry != null) {
                final InputStream in = zip.getInputStream(xmlEntry);
                reader = new InputStreamReader(new BufferedInputStream(in));

                final XmlPullParser parser = new XmlPullParser(reader);
                int token = parser.readToken();

                boolean isInExceptionSection = false;
                // XmlPullParser token codes are compared as plain ints; the loop stops when
                // readToken returns 4.
                while (token != 4) {
                    switch (token) {
                        case 2:
                            // Any id attribute equal to "ExceptionalEvents" sets the flag, and the
                            // flag stays set for the rest of the stream.
                            if ("id".equals(parser.getAttributeName())) {
                                if ("ExceptionalEvents".equals(parser.getAttributeValue())) {
                                    isInExceptionSection = true;
                                }
                            }
                            break;
                        case 0:
                            if (isInExceptionSection && "ENTRY".equals(parser.getTagName())) {
                                // The three reads share one parser position, so CRC, MESSAGE and
                                // STACKTRACE must occur in that order. Each call consumes tokens
                                // up to its element; a missing element scans to the end of the
                                // stream and yields an empty string.
                                final String crc = parseEntryElementValue(parser, "CRC");
                                final String message = parseEntryElementValue(parser, "MESSAGE");
                                final String stacktrace = parseEntryElementValue(parser, "STACKTRACE");
                                // Fall back to the message when no stacktrace is present.
                                if (stacktrace == null || stacktrace.length() == 0) {
                                    // An empty CRC makes Long.valueOf throw, which discards the
                                    // whole result via the catch below.
                                    result.put(Long.valueOf(crc), message == null ? "" : message);
                                } else {
                                    // When a CRC repeats, the value from the last ENTRY is kept.
                                    result.put(Long.valueOf(crc), stacktrace);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    token = parser.readToken();
                }
                _stackTraces = result;
            }
        } catch (Exception e) {
            // Caches an empty map after any failure, so callers get a non-null result and later
            // calls do not retry.
            if (_stackTraces == null) {
                _stackTraces = new HashMap<Long, String>(0);
            }
            Logging.logDebug("", e, LOGGER);
        } finally {
            // Closing both the reader and the ZIP in finally releases the archive file on every
            // path.
            IoUtil.safeClose(reader);
            IoUtil.safeClose(zip);
        }
        return _stackTraces;
    }

    @Override
    @findbugs.SuppressWarnings("REC_CATCH_EXCEPTION")
    public Map<Long, Long> getCrcTimestampMapping() {
        // Only a non-empty cache short-circuits; an empty map, as after a failure or for an
        // archive without a .crc member, is rebuilt on every call.
        if (_crcTimestampMap != null && !_crcTimestampMap.isEmpty()) {
            return _crcTimestampMap;
        }

        final Map<Long, Long> crcTimestampMap = new ConcurrentHashMap<Long, Long>();
        ZipFile zip = null;
        Scanner scanner = null;
        try {
            zip = new ZipFile(_file);
            ZipEntry xmlEntry = ReportUtil.findReportCrc(zip);
            if (xmlEntry != null) {
                try {
                    final InputStream in = zip.getInputStream(xmlEntry);
                    scanner = new Scanner(in, "UTF-8");

                    while (scanner.hasNextLine()) {
                        final String line = scanner.nextLine();
                        // Each line is expected as "crc:timestamp", e.g. "123456:1604937240406"
                        // maps 123456 to 1604937240406; lines that do not split into exactly two
                        // parts are skipped.
                        final String[] splitResult = line.split(":");

                        if (splitResult.length == 2) {
                            // A non-numeric part throws NumberFormatException into the inner
                            // catch, which keeps the pairs read before that line.
                            final long crc = Long.parseLong(splitResult[0]);
                            final long timestamp = Long.parseLong(splitResult[1]);
                            // When a CRC repeats, the last timestamp is kept.
                            crcTimestampMap.put(crc, timestamp);
                        }
                    }
                    _crcTimestampMap = crcTimestampMap;
                } catch (Exception e) {
                    _crcTimestampMap = crcTimestampMap;
                    Logging.logDebug("Reading CRC's failed.", e, LOGGER);
                }
            }
        } catch (Throwable ignore) {
            // A failure to open the archive caches an empty map and is logged without its
            // exception.
            _crcTimestampMap = crcTimestampMap;
            Logging.logDebug("Could not get the report crc file from archive=" + _file, LOGGER);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
            IoUtil.safeClose(zip);
        }

        // Covers an archive with no .crc member, so this method never returns null.
        if (_crcTimestampMap == null) {
            _crcTimestampMap = crcTimestampMap;
        }

        return _crcTimestampMap;
    }

    /**
     * This implementation removes every ReportEntry with the given CRC in the XML as well as in the HTML inside the
     * zip report file. Last step of this method combines the results to the target ZIP.
     *
     * @param crc the CRC value of the ReportEntry that should be removed from the report.
     */
    @Override
    @findbugs.SuppressWarnings("REC_CATCH_EXCEPTION")
    public void compactDuplicate(Long crc) {
        // The cached maps are updated before the archive is touched, so they drop the CRC even if
        // the rewrite below fails.
        if (_stackTraces != null) {
            _stackTraces.remove(crc);
        }
        if (_crcTimestampMap != null) {
            _crcTimestampMap.remove(crc);
        }

        Document document = null;
        InputStream zipInputStream = null;
        BufferedInputStream inputStream = null;
        ZipFile zip = null;
        try {
            zip = new ZipFile(_file);

            ZipEntry xmlEntry = ReportUtil.findReportXml(zip);
            if (xmlEntry != null) {
                zipInputStream = zip.getInputStream(xmlEntry);
                inputStream = new BufferedInputStream(zipInputStream);

                // Loads the whole XML as a DOM because nodes must be removed and the full tree
                // written back.
                document = XmlUtilities.nparse(inputStream);

                final XPathFactory factory = XPathFactory.newInstance();
                final NodeList exceptions = (NodeList) factory.newXPath().evaluate(
                        ReportUtil.XPATH_EXCEPTIONS, document, XPathConstants.NODESET
                );

                // Positions of the removed exception entries, used later to pick the matching
                // table-of-contents entries.
                final Collection<Integer> removedNodeIndex = new ArrayList<Integer>(exceptions.getLength());
                for (int i = 0; i < exceptions.getLength(); i++) {
                    final Node node = exceptions.item(i);
                    final String crcXml = (String)factory.newXPath().evaluate(
                            ReportUtil.XPATH_EXCEPTIONS_CRC, node,
                            XPathConstants.STRING
                    );
                    // Long.valueOf throws on a missing or non-numeric CRC, aborting the edit;
                    // the archive is then left untouched.
                    if (crc.equals(Long.valueOf(crcXml))) {
                        // Records index i in the exceptions list; this relies on the i-th TOC
                        // entry belonging to the i-th exception entry.
                        removedNodeIndex.add(i);
                        node.getParentNode().removeChild(node);
                    }
                }

                // Remove the link in the Table of Contents as well.
                final NodeList tocExceptions = (NodeList) factory.newXPath().evaluate(
                        ReportUtil.XPATH_TOC_EXCEPTIONS, document, XPathConstants.NODESET
                );
                for (int i = 0; i < tocExceptions.getLength(); i++) {
                    if (removedNodeIndex.contains(i)) {
                        final Node node = tocExceptions.item(i);
                        node.getParentNode().removeChild(node);
                    }
                }
            }
        } catch (Exception e) {
            Logging.logDebug("Manipulating report xml failed.", e, LOGGER);
            document = null;
        } finally {
            // The input streams and the ZipFile are closed before exportZip reopens the same path.
            IoUtil.safeClose(inputStream);
            IoUtil.safeClose(zipInputStream);
            IoUtil.safeClose(zip);
        }

        // Skipped when parsing or editing failed, so the original archive is left untouched.
        if (document != null) {
            exportZip(document);
        }
    }

    /**
     * Rebuilds the archive from the edited document. Unchanged members are copied, the XML is
     * re-serialized and the HTML is regenerated from the DOM, all into _file + ".tmp". The temp
     * file replaces the original only after it has been closed without an IOException. Other
     * exceptions pass through after the finally block has removed the temp file.
     */
    private void exportZip(Document document) {
        ZipOutputStream zout = null;
        String tmpZipFileName = _file + ".tmp";
        boolean archiveComplete = false;
        try {
            // Original ZIP properties.
            if (!new File(_file).exists()) {
                throw new FileNotFoundException("ReportFile name=" + _file + " not found.");
            }
            String xmlFilenameEntry = null;
            String htmlFilenameEntry = null;
            ZipFile origZip = new ZipFile(_file);
            Collection<ZipEntry> origZipEntries = new ArrayList<ZipEntry>(origZip.size());
            for (Enumeration<? extends ZipEntry> enumeration = origZip.entries(); enumeration.hasMoreElements();) {
                final ZipEntry zipEntry = enumeration.nextElement();
                final String name = zipEntry.getName();
                // Only entries under entries/ ending in .xml or .html are set aside for
                // regeneration; if several match, the name listed last is reused and the others
                // are left out of the new archive.
                if (name.startsWith("entries/") && name.endsWith(".xml")) {
                    xmlFilenameEntry = name;
                } else if (name.startsWith("entries/") && name.endsWith(".html")) {
                    htmlFilenameEntry = name;
                } else {
                    origZipEntries.add(zipEntry);
                }
            }
            // Without the XML member there is nothing to write back, so the method stops before
            // the temp archive is created and the original stays as it is.
            if (xmlFilenameEntry == null) {
                Logging.logDebug("SystemReport.xml not found in ZIP.", LOGGER);
                throw new FileNotFoundException("SystemReport.xml not found in ZIP=" + _file);
            }

            // Archive Zip
            zout = new ZipOutputStream(new FileOutputStream(tmpZipFileName, false));
            // Copies the unchanged members first; copyZipEntries closes origZip when it is done.
            copyZipEntries(zout, origZip, origZipEntries);

            // Re-Export SystemReport.xml
            final String fileName = ReportUtil.getFileName(xmlFilenameEntry);
            final File xmlFilename = FileUtilities.createTempFile(fileName, true);
            // The DOM goes through a temp file because appendZipEntry takes an InputStream;
            // documentToFile closes the FileOutputStream itself.
            ReportUtil.documentToFile(document, new FileOutputStream(xmlFilename));
            ReportUtil.appendZipEntry(zout, new FileInputStream(xmlFilename), xmlFilenameEntry);

            // Generate new HTML report.
            if (htmlFilenameEntry != null) {
                final File htmlOutFile = FileUtilities.createTempFile(ReportUtil.getFileName(htmlFilenameEntry), true);
                // The HTML entry is regenerated from the edited DOM rather than edited in place,
                // so the removed entries disappear from it too.
                XmlSystemReportImpl.transform(htmlOutFile, document);
                ReportUtil.appendZipEntry(zout, new FileInputStream(htmlOutFile), htmlFilenameEntry);
            }
            // close writes the ZIP central directory; only after that is the temp archive complete
            // enough to replace the original.
            zout.close();
            archiveComplete = true;

            // A failed delete is only logged; the copy in finally still runs.
            if (!new File(_file).delete()) {
                Logging.logDebug("Could not delete old report file=" + _file, LOGGER);
            }
        } catch (IOException e) {
            Logging.logDebug("Error creating report archive. archive=" + _file, e, LOGGER);
        } finally {
            IoUtil.safeClose(zout);
            final File tmpFile = new File(tmpZipFileName);
            // The copy runs only when the tmp archive was written completely.
            if (archiveComplete) {
                IoUtil.copyFile(tmpFile, new File(_file));
            }
            // The temp file is removed on every path, whether or not it was copied.
            if (!tmpFile.delete()) {
                Logging.logDebug("Could not delete tmp report file=" + tmpZipFileName, LOGGER);
            }
        }
    }

    /**
     * Appends each listed entry under its original name and then closes origZip, even on failure,
     * so the caller must not use origZip afterwards.
     */
    private static ZipOutputStream copyZipEntries(
            final ZipOutputStream zout, ZipFile origZip, final Iterable<ZipEntry> result
    ) throws IOException {
        try {
            for (final ZipEntry zipEntry : result) {
                final InputStream in = origZip.getInputStream(zipEntry);
                ReportUtil.appendZipEntry(zout, in, zipEntry.getName());
            }
        } finally {
            IoUtil.safeClose(origZip);
        }

        return zout;
    }

    /**
     * Advances the shared parser to the next token 0 whose tag name equals tagName, reads one more
     * token and returns the parser's text value. If readToken reaches 4 first, it returns an empty
     * string. Tokens consumed here are never seen by the caller's loop.
     */
    private static String parseEntryElementValue(final XmlPullParser parser, final String tagName)
            throws IOException, XmlParsingError {
        String value;
        int token = parser.readToken();

        while (token != 4) {
            switch (token) {
                case 0:
                    if (parser.getTagName().equals(tagName)) {
                        token = parser.readToken();
                        value = parser.getTextValue();
                        return value;
                    }
                    break;
                default:
                    break;
            }
            token = parser.readToken();
        }

        return "";
    }

    /**
     * The file reference of this report.
     *
     * @return a ZIP file.
     */
    @Override
    public File getFile() {
        if (_ioFile == null) {
            _ioFile = new File(_file);
        }
        return _ioFile;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReportFileImpl)) {
            return false;
        }

        final ReportFileImpl that = (ReportFileImpl)o;

        // Compares the four fields derived from the name; _type is left out because it follows
        // from the host.
        if (_date != that._date) {
            return false;
        }
        if (!_file.equals(that._file)) {
            return false;
        }
        if (!_name.equals(that._name)) {
            return false;
        }
        if (!_reportHost.equals(that._reportHost)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = _name.hashCode();
        result = 31 * result + _reportHost.hashCode();
        // Folds the 64-bit date into an int by XORing its high and low halves, as Long.hashCode
        // does; it uses the same fields as equals.
        result = 31 * result + (int)(_date ^ (_date >>> 32));
        result = 31 * result + _file.hashCode();
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ReportFileImpl");
        sb.append("{_name='").append(_name).append('\'');
        sb.append(", _type=").append(_type);
        sb.append(", _reportHost='").append(_reportHost).append('\'');
        sb.append(", _date=").append(_date);
        sb.append(", _file='").append(_file).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
