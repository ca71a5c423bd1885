/*
 * Wraps one zipped report archive on disk. The constructor derives host, timestamp and client or
 * server type from the file name alone, while the archive contents are read lazily. getStackTraces
 * parses the report XML for exception entries and getCrcTimestampMapping reads a crc-to-timestamp
 * list, each caching its map in a field. compactDuplicate drops a crc from both caches, streams
 * the report XML through ReportFileStreamFilter into a temp file and hands it to exportToZip.
 * exportToZip rebuilds the archive in a sibling .tmp file and copies it over the original.
 * Equality and hashing use name, host, date and path.
 */
package de.galbevo.firstspirit.report;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Dates;
import de.galbevo.common.xml.XmlParsingError;
import de.galbevo.common.xml.XmlPullParser;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.manager.ReportingManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

/**
 * Implementation of the {@link de.galbevo.firstspirit.report.ReportFile} interface.
 *
 */
public class ReportFileImpl implements ReportFile, Serializable
{
    private static final long           serialVersionUID = -2L;
    /**
     * Passed to every Logging call as the log category.
     */
    private static final Class<?>       LOGGER           = ReportFileImpl.class;

    private final String                 _name;
    private final ReportingManager.ReportType _type;
    private final String                 _reportHost;
    private final long                   _date;
    private final String                 _file;
    @findbugs.SuppressWarnings("SE_BAD_FIELD")
    private Map<Long, String> _stackTraces;
    @findbugs.SuppressWarnings("SE_BAD_FIELD")
    private Map<Long,Long> _crcTimestampMap;
    private File _ioFile;
    /**
     * Set only while getStackTraces parses, so it means something only once that parse has run.
     */
    private boolean _hasHits;

    /**
     * Create a ReportFile instance based on the given reference without access to the file itself.
     *
     * @param reference file name if we have no access to the actual file
     * @throws ParseException if we can't parse the date and time from the file name
     */
    public ReportFileImpl(final String reference) throws ParseException
    {
        // Only the path string is used, so the file need not exist or be readable.
        this(new File(reference));
    }

    /**
     * Create a ReportFile instance based on the given File.
     *
     * @param file the file instance to create the ReportFile with
     * @throws ParseException if we can't parse the date and time from the file name
     */
    public ReportFileImpl(final File file) throws ParseException
    {
        _name = file.getName();
        _file = file.getAbsolutePath();
        String mxName = ReportUtil.getRuntimeMXBeanName();
        // The local host is the part of the runtime bean name after '@'; with no '@' indexOf gives
        // -1 and the whole name is used.
        String hostname = mxName.substring(mxName.indexOf('@') + 1);
        // Strips the extension and prefix, leaving the host, one separator character and a
        // timestamp at the end.
        String name   = _name.trim().replace(".fsr", "").replace("fs_report_", "");
        int beginIndex;
        Date parsedDate;
        try
        {
            // The timestamp is first assumed to fill the last 18 characters; for a 30-character
            // name the date is parsed from index 12 on.
            beginIndex = name.length() - 18;
            final String dateString = name.substring(beginIndex);
            parsedDate = Dates.parseDate(dateString, ReportUtil.DATE_PARSERS);
        } catch (Exception e) {
            Logging.logDebug("Fallback... trying to parse alternate date-format. see=ReportUtil.DATE_PARSERS. file=" + _name, e, LOGGER);
            // try fallback
            beginIndex = name.length() - 15;
            final String dateString = name.substring(beginIndex);
            parsedDate = Dates.parseDate(dateString, ReportUtil.DATE_PARSERS);
            Logging.logDebug("Success parsing alternate date-format. see=ReportUtil.DATE_PARSERS. file=" + _name, LOGGER);
        }

        _date = parsedDate.getTime();

        // The host is everything before the separator: with beginIndex 12 it is characters 0 to
        // 10, and a timestamp starting at index 0 yields an empty host.
        _reportHost = name.isEmpty() ? "" : name.substring(0, ((beginIndex > 0) ? beginIndex-1 : beginIndex));

        // The report is SERVER when its host matches this JVM's host, otherwise CLIENT.
        _type = hostname.equals(_reportHost) ? ReportingManager.ReportType.SERVER : ReportingManager.ReportType.CLIENT;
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
        File file = new File(_file);
        // Returns false when the file is already gone, without trying to delete it.
        return file.exists() && file.delete();
    }

    @Override
    public boolean hasHits() {
        // _hasHits is only valid after a parse, so a missing cache triggers one; when the archive
        // has no report XML the cache stays null and every call parses again.
        if (_stackTraces != null) {
            return _hasHits;
        }
        getStackTraces();
        return _hasHits;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @findbugs.SuppressWarnings({"SF_SWITCH_NO_DEFAULT", "REC_CATCH_EXCEPTION", "RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE"})
    public Map<Long, String> getStackTraces() {
        if (_stackTraces != null) {
            return _stackTraces;
        }
        // Entries go into a local map that is cached only after the whole document is read, so a
        // failed parse never exposes a partial map.
        final Map<Long, String> result = new ConcurrentHashMap<>();

        ZipFile zip = null;
        InputStreamReader reader = null;

        try {
            zip = new ZipFile(_file);
            final ZipEntry xmlEntry = ReportUtil.findReportXml(zip);

            if (xmlEntry != null) {
                final InputStream in = zip.getInputStream(xmlEntry);
                reader = new InputStreamReader(new BufferedInputStream(in));
                final XmlPullParser parser = new XmlPullParser(reader);
                int token = parser.readToken();
                // Once an id attribute equal to ExceptionalEvents is seen this stays true for the
                // rest of the document, so every later ENTRY is read as an exception entry.
                boolean isInExceptionSection = false;
                while (token != XmlPullParser.TOKEN_EOF) {
                    switch (token) {
                        case XmlPullParser.TOKEN_START_ELEMENT:
                            if ("TRACKING_HITS".equals(parser.getTagName())) {
                                _hasHits = true;
                            }
                            if (isInExceptionSection && "ENTRY".equals(parser.getTagName())) {
                                // The three reads consume tokens in order, so CRC must precede
                                // MESSAGE and MESSAGE precede STACKTRACE inside an entry; a
                                // missing tag makes the scan run on into later elements.
                                String crc = parseEntryElementValue(parser, "CRC");
                                String message = parseEntryElementValue(parser, "MESSAGE");
                                String stacktrace = parseEntryElementValue(parser, "STACKTRACE");
                                // A non-empty stack trace wins, otherwise the message is stored; a
                                // missing or non-numeric CRC makes Long.valueOf throw, which ends
                                // parsing through the catch below.
                                if (stacktrace != null && stacktrace.length() != 0) {
                                    result.put(Long.valueOf(crc), stacktrace);
                                } else {
                                    // no stacktrace - use message instead.
                                    result.put(Long.valueOf(crc), message != null ? message : ""); // get rid of null values
                                }
                            }
                            break;
                        case XmlPullParser.TOKEN_ATTRIBUTE:
                            if ("id".equals(parser.getAttributeName()) && "ExceptionalEvents".equals(parser.getAttributeValue())) {
                                isInExceptionSection = true;
                            }
                            break;
                        default:
                    }
                    token = parser.readToken();
                }
                _stackTraces = result;
            }
        } catch (Throwable e) {
            // Any failure caches an empty map, so a broken archive is not parsed again, while
            // _hasHits keeps whatever was set before the failure.
            if (_stackTraces == null) {
                _stackTraces = new HashMap<>(0);
            }
            Logging.logDebug("", e, LOGGER);
        } finally {
            IoUtil.safeClose(reader);
            IoUtil.safeClose(zip);
        }
        // Null when the archive has no report XML entry.
        return _stackTraces;
    }

    /*
     * map crc to occurrence
     */

    @Override
    @findbugs.SuppressWarnings("REC_CATCH_EXCEPTION")
    public Map<Long,Long> getCrcTimestampMapping()
    {
        // Only a non-empty map counts as cached, so an archive without crc data is reopened on
        // every call.
        if (_crcTimestampMap != null && !_crcTimestampMap.isEmpty())
        {
            return _crcTimestampMap;
        }

        Map<Long, Long> crcTimestampMap = new ConcurrentHashMap<>();
        ZipFile zip      = null;
        Scanner scanner  = null;
        try
        {
            zip = new ZipFile(_file);
            final ZipEntry xmlEntry = ReportUtil.findReportCrc(zip);
            if(xmlEntry != null)
            {
                try
                {
                    final InputStream in = zip.getInputStream(xmlEntry);
                    scanner = new Scanner(in, "UTF-8");

                    while(scanner.hasNextLine())
                    {
                        final String line = scanner.nextLine();
                        // Each line must be exactly crc:timestamp: "123:456" maps 123 to 456,
                        // while a line with no colon or with two colons is skipped.
                        String[] splitResult = line.split(":");
                        if(splitResult.length==2)
                        {
                            // A non-numeric part throws, which stops the loop; the catch below
                            // keeps the entries read so far.
                            final long crc = Long.parseLong(splitResult[0]);
                            final long timestamp = Long.parseLong(splitResult[1]);
                            crcTimestampMap.put(crc,timestamp);
                        }
                    }
                    _crcTimestampMap = crcTimestampMap;
                }
                catch (Exception e)
                {
                    _crcTimestampMap = crcTimestampMap;
                    Logging.logDebug("Reading CRC's failed.", e, LOGGER);
                }
            }
        }
        catch (Throwable ignore)
        {
            // The archive could not be opened: an empty map is stored, which the check at the top
            // treats as not cached.
            _crcTimestampMap = crcTimestampMap;
            Logging.logDebug("Could not get the report crc file from archive=" + _file, LOGGER);
        }
        finally
        {
            if (scanner != null)
            {
                scanner.close();
            }
            IoUtil.safeClose(zip);
        }

        if (_crcTimestampMap == null)
        {
            // Reached with a null cache only when the archive has no crc entry.
            _crcTimestampMap = crcTimestampMap;
        }

        return _crcTimestampMap;
    }


    /**
     * Removes all entries with same crc.
     *
     * @param crc   The crc to remove.
     */
    @Override
    @findbugs.SuppressWarnings("REC_CATCH_EXCEPTION")
    public void compactDuplicate(final Long crc)
    {
        // The caches are trimmed first, so they lose the crc even if rewriting the archive fails
        // below.
        if (_stackTraces != null)
        {
            _stackTraces.remove(crc);
        }
        if (_crcTimestampMap != null)
        {
            _crcTimestampMap.remove(crc);
        }
        InputStream zipInputStream = null;
        BufferedInputStream inputStream = null;
        ZipFile zip = null;
        XMLStreamReader xmlStreamReader = null;
        XMLEventWriter xmlEventWriter = null;
        BufferedOutputStream bufferedOutputStream = null;
        try
        {
            zip = new ZipFile(_file);
            final ZipEntry xmlEntry = ReportUtil.findReportXml(zip);
            if (xmlEntry != null)
            {
                zipInputStream = zip.getInputStream(xmlEntry);
                inputStream = new BufferedInputStream(zipInputStream);
                final File tempFile = File.createTempFile(FileUtilities.stripExtension(xmlEntry.getName()), ".xml");
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
                xmlEventWriter = XMLOutputFactory.newInstance().createXMLEventWriter(bufferedOutputStream);

                final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
                // DTD processing is turned off for the reader of the report XML.
                xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
                xmlStreamReader = xmlInputFactory.createXMLStreamReader(inputStream);

                // The filter drops the ENTRY elements whose name attribute contains the crc in
                // parentheses; every other event is copied unchanged to the temp file.
                final XMLStreamReader filteredReader = xmlInputFactory.createFilteredReader(xmlStreamReader, new ReportFileStreamFilter(crc));
                final XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(filteredReader);
                while (xmlEventReader.hasNext())
                {
                    final XMLEvent nextEvent = (XMLEvent) xmlEventReader.next();
                    xmlEventWriter.add(nextEvent);
                }
                // Flushed before exportToZip reads the temp file back.
                xmlEventWriter.flush();

                try
                {
                    exportToZip(tempFile);
                }
                finally
                {
                    IoUtil.safeClose(bufferedOutputStream);
                    // deleteOnExit covers the case where the immediate delete fails.
                    tempFile.deleteOnExit();
                    tempFile.delete();
                    xmlEventReader.close();
                    xmlEventWriter.close();
                }
            }
        }
        catch (Exception e)
        {
            Logging.logDebug("Manipulating report xml failed.", e, LOGGER);
        }
        finally
        {
            IoUtil.safeClose(inputStream);
            IoUtil.safeClose(zipInputStream);
            IoUtil.safeClose(zip);
            try
            {
                if (xmlStreamReader != null)
                {
                    xmlStreamReader.close();
                }
                if (xmlEventWriter != null)
                {
                    xmlEventWriter.close();
                }
            }
            catch (XMLStreamException e)
            {
                Logging.logDebug("Manipulating report xml failed. XML-Stream-reader/write failure", e, LOGGER);
            }
            IoUtil.safeClose(bufferedOutputStream);
        }
    }

    /**
     * Export the given filtered report XML file to ZIP file.
     *
     * @param xmlFile   the {@link File} presenting the filtered report XML
     * @throws FileNotFoundException
     *                  if the given {@code xmlFile} or the corresponding ZIP zipFile does not exists
     */
    private void exportToZip(File xmlFile) throws FileNotFoundException
    {
        // Both the filtered XML and the archive must exist; these exceptions propagate to
        // compactDuplicate, which logs them.
        if (xmlFile == null || !xmlFile.exists())
        {
            throw new FileNotFoundException("Manipulating report xml failed. Export file (" + (xmlFile != null ? xmlFile.getName() : "null") + ") does not exist.");
        }
        if (!(new File(_file).exists()))
        {
            throw new FileNotFoundException("ReportFile name=" + _file + " not found.");
        }

        ZipOutputStream zout = null;
        // The new archive is built beside the original under a .tmp suffix and only copied over it
        // once complete.
        final String tmpZipFileName = _file + ".tmp";
        File htmlOutFile = null;
        boolean archiveComplete = false;
        try
        {
            // Collect the old entries to copy to the temp zipFile.
            String htmlFileEntry = null;
            String xmlFileEntry = null;
            final ZipFile origZip = new ZipFile(_file);
            final Collection<ZipEntry> origZipEntries = new ArrayList<ZipEntry>(origZip.size());
            final Enumeration<? extends ZipEntry> enumeration = origZip.entries();
            while (enumeration.hasMoreElements())
            {
                final ZipEntry zipEntry = enumeration.nextElement();
                final String name = zipEntry.getName();
                // Entries under entries/ ending in .xml or .html are replaced and all others are
                // copied as they are; if several match, only the last one seen is written back and
                // the rest are dropped.
                if (name.startsWith("entries/") && name.endsWith(".xml"))
                {
                    xmlFileEntry = name;
                }
                else if (name.startsWith("entries/") && name.endsWith(".html"))
                {
                    htmlFileEntry = name;
                }
                else
                {
                    origZipEntries.add(zipEntry);
                }
            }

            if (xmlFileEntry == null)
            {
                Logging.logDebug("SystemReport.xml not found in ZIP.", LOGGER);
                // Being an IOException, this is caught and logged below, so the caller sees no
                // error and the original archive is left unchanged.
                throw new FileNotFoundException("SystemReport.xml not found in ZIP=" + _file);
            }

            // Add the filtered xml file (maybe also html) to the new zip archive
            zout = new ZipOutputStream(new FileOutputStream(tmpZipFileName, false));
            // copyZipEntries also closes origZip.
            copyZipEntries(zout, origZip, origZipEntries);

            // Append xml
            ReportUtil.appendZipEntry(zout, new FileInputStream(xmlFile), xmlFileEntry);

            // Append html
            if (htmlFileEntry != null)
            {
                htmlOutFile = File.createTempFile(FileUtilities.stripExtension(ReportUtil.getFileName(htmlFileEntry)), ".html");
                final SAXSource saxSource = new SAXSource(new InputSource(new BufferedInputStream(new FileInputStream(xmlFile))));
                // The HTML is regenerated from the filtered XML, so it no longer shows the removed
                // crc.
                XmlSystemReportImpl.transform(htmlOutFile, saxSource);
                ReportUtil.appendZipEntry(zout, new FileInputStream(htmlOutFile), htmlFileEntry);
            }
            zout.close();
            // Set only after the stream closed without error; the original is then deleted and the
            // copy step in finally puts the new archive in its place.
            archiveComplete = true;
            if (!(new File(_file).delete()))
            {
                Logging.logDebug("Could not delete old report file=" + _file, LOGGER);
            }
        }
        catch (IOException e)
        {
            Logging.logDebug("Error creating report archive. archive=" + _file, e, LOGGER);
        }
        finally
        {
            if (htmlOutFile != null) htmlOutFile.deleteOnExit();
            IoUtil.safeClose(zout);
            // The copy runs only when the new archive was written completely.
            final File tmpFile = new File(tmpZipFileName);
            if (archiveComplete)
            {
                IoUtil.copyFile(tmpFile, new File(_file));
            }
            if (!(tmpFile.delete()))
            {
                Logging.logDebug("Could not delete tmp report file=" + tmpZipFileName, LOGGER);
            }
            // The filtered XML temp file is removed here as well as by the caller.
            FileUtilities.saveDelete(xmlFile);
            FileUtilities.saveDelete(htmlOutFile);
            FileUtilities.saveDelete(htmlOutFile);
        }
    }

    /**
     * Copies (adds) all given {@link ZipEntry ZipEntries}
     * into the given {@link ZipOutputStream} using the entries' input streams
     * of the original {@link ZipFile}, which is closed afterwards.
     *
     * @param zout      the {@link ZipOutputStream} to add the copied entries
     * @param origZip   the original {@link ZipFile} to copy
     * @param result    the {@link ZipEntry ZipEntries} to copy
     * @return  the given {@link ZipOutputStream} instance
     * @throws IOException
     *                  if an I/O error occurs while copying the zip entries
     */
    private static ZipOutputStream copyZipEntries(final ZipOutputStream zout, final ZipFile origZip, final Iterable<ZipEntry> result) throws IOException
    {
        // origZip is closed even when a copy fails, so callers must not use it afterwards; the
        // returned stream is the one passed in.
        try
        {
            for (ZipEntry zipEntry : result)
            {
                final InputStream in = origZip.getInputStream(zipEntry);
                ReportUtil.appendZipEntry(zout, in, zipEntry.getName());
            }
        }
        finally
        {
            IoUtil.safeClose(origZip);
        }
        return zout;
    }

    /**
     * Scans forward from the parser's position to the next start tag with exactly this name, reads
     * one more token and returns its text, or an empty string at end of input. Tokens consumed
     * here are lost to the caller's loop.
     */
    private static String parseEntryElementValue(final XmlPullParser parser, final String tagName) throws IOException, XmlParsingError
    {
        int token = parser.readToken();
        while(token != XmlPullParser.TOKEN_EOF)
        {
            switch(token)
            {
                case XmlPullParser.TOKEN_START_ELEMENT:
                    if(parser.getTagName().equals(tagName))
                    {
                        token = parser.readToken();
                        return parser.getTextValue();
                    }
                    break;
                default:
            }
            token = parser.readToken();
        }
        return "";
    }

    @Override
    public File getFile() {
        // Created on first use; _ioFile is not part of equality.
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

        final ReportFileImpl that = (ReportFileImpl) o;

        // _type and the two caches are not compared.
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
        // Folds the 64-bit date into an int by XORing its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (_date ^ (_date >>> 32));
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
