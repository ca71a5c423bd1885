/*
 * Static helpers shared by the report classes. They turn throwables into report text, find report
 * members inside ZIP archives by name, serialize DOM documents, append streams as ZIP entries and
 * parse timestamps from report bundle names. The date patterns and XPath expressions here define
 * the file-name and XML layout that ReportFileImpl reads and rewrites. The JVM's runtime name is
 * read once through a holder class and reused.
 */
package de.galbevo.firstspirit.report;

import de.galbevo.common.StringUtil;
import de.galbevo.common.VersionInfo;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Dates;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public final class ReportUtil {
    /**
     * Tried in order, the millisecond pattern first; ReportFileImpl cuts name suffixes of 18 and
     * 15 characters to match these two forms.
     */
    static final String[] DATE_PARSERS = new String[]{"yyyyMMdd_HHmmssSSS", "yyyyMMdd_HHmmss"};

    /**
     * Selects the ENTRY elements of the section whose id is ExceptionalEvents; the relative CRC,
     * MESSAGE and other paths below are evaluated against each such ENTRY.
     */
    public static final String XPATH_EXCEPTIONS = "/REPORT/SECTION[@id='ExceptionalEvents']/ENTRIES/ENTRY";
    /**
     * Matches every entry in every TOC section, not only those of the exception section.
     */
    public static final String XPATH_TOC_EXCEPTIONS = "/REPORT/TOC/SECTION/ENTRIES/ENTRY";
    public static final String XPATH_EXCEPTIONS_MESSAGE = "MESSAGE/text()";
    public static final String XPATH_EXCEPTIONS_CRC = "CRC/text()";
    public static final String XPATH_EXCEPTIONS_STACKTRACE = "STACKTRACE/text()";
    public static final String XPATH_EXCEPTIONS_ADDITIONALINFO = "ADDITIONALINFO/text()";

    private ReportUtil() {
    }

    /**
     * @param throwable a Throwable instance
     * @return full stacktrace of the passed Throwable, including system information, passed as a String.
     */
    public static String stackTraceToString(Throwable throwable) {
        // A null throwable yields an empty string rather than an exception.
        if (null != throwable) {
            PrintWriter writer = null;
            try {
                final StringWriter out = new StringWriter();
                // The system information comes first, as one line, followed by the printed trace.
                out.append(VersionInfo.getFullSystemInfoString()).append("\n");
                writer = new PrintWriter(out, false);
                throwable.printStackTrace(writer);
                out.flush();
                return out.toString();
            } finally {
                // Closing the PrintWriter also closes the StringWriter, which has no effect on the
                // text already returned.
                IoUtil.safeClose(writer);
            }
        }
        return "";
    }

    /**
     * @param throwable a Throwable instance
     * @param timeStamp the timeStamp from ReportEntry
     * @return full stacktrace of the passed Throwable, including system information, passed as a String.
     */
    public static String stackTraceToString(Throwable throwable, long timeStamp) {
        // Same as the one-argument form, but the header uses the entry's timestamp and the result
        // passes through StringUtil.removeAccessMethodLines.
        if (null != throwable) {
            PrintWriter writer = null;
            try {
                final StringWriter out = new StringWriter();
                out.append(VersionInfo.getFullSystemInfoString(timeStamp)).append("\n");
                writer = new PrintWriter(out, false);
                throwable.printStackTrace(writer);
                out.flush();
                return StringUtil.removeAccessMethodLines(out.toString());
            } finally {
                IoUtil.safeClose(writer);
            }
        }
        return "";
    }

    public static List<ZipEntry> findReportZips(ZipFile reportBundleZip) {
        final List<ZipEntry> result = new ArrayList<ZipEntry>();
        final Enumeration<? extends ZipEntry> enumeration = reportBundleZip.entries();
        while (enumeration.hasMoreElements()) {
            final ZipEntry zipEntry = enumeration.nextElement();
            final String name = zipEntry.getName();
            // Collects every .fsr entry at any depth, in the archive's entry order.
            if (name.endsWith(".fsr")) {
                result.add(zipEntry);
            }
        }
        return result;
    }

    public static ZipEntry findReportXml(ZipFile zip) {
        final Enumeration<? extends ZipEntry> enumeration = zip.entries();
        while (enumeration.hasMoreElements()) {
            final ZipEntry zipEntry = enumeration.nextElement();
            final String name = zipEntry.getName();
            // Returns the first matching entry in archive order and ignores later matches; entries
            // in subfolders of entries/ match too.
            if (name.startsWith("entries/") && name.endsWith(".xml")) {
                return zipEntry;
            }
        }
        return null;
    }

    public static ZipEntry findReportCrc(ZipFile zip) {
        final Enumeration<? extends ZipEntry> enumeration = zip.entries();
        while (enumeration.hasMoreElements()) {
            final ZipEntry zipEntry = enumeration.nextElement();
            final String name = zipEntry.getName();
            // Same search as findReportXml, for the .crc member; returns null when there is none.
            if (name.startsWith("entries/") && name.endsWith(".crc")) {
                return zipEntry;
            }
        }
        return null;
    }

    public static void documentToFile(final Document doc, final OutputStream outputStream) {
        // Writes the document as indented XML and always closes the stream; errors are only
        // logged, never rethrown.
        try {
            final Source source = new DOMSource(doc);
            final Result result = new StreamResult(outputStream);
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
            transformer.transform(source, result);
        } catch (IllegalArgumentException e) {
            Logging.logDebug("Setting output property to document failed. no problem. may be an empty document.", e, ReportUtil.class);
        } catch (TransformerConfigurationException e) {
            Logging.logWarning("Transformer configuration error.", e, ReportUtil.class);
        } catch (TransformerException e) {
            Logging.logDebug("Transformation process failed.", e, ReportUtil.class);
        } finally {
            IoUtil.safeClose(outputStream);
        }
    }

    public static String getFileName(String zipEntryName) {
        final int index = zipEntryName.lastIndexOf('/');
        // For example, "entries/SystemReport.xml" gives "SystemReport.xml"; a name without '/' is
        // returned unchanged.
        if (index > -1) {
            return zipEntryName.substring(index + 1);
        }
        return zipEntryName;
    }

    public static void appendZipEntry(final ZipOutputStream zout, final InputStream inputStream, final String zipEntryName) throws IOException {
        try {
            // Starting a new entry closes the previous one in the ZipOutputStream, so callers can
            // append entries back to back. The input stream is closed even if copying fails, while
            // zout stays open.
            zout.putNextEntry(new ZipEntry(zipEntryName));
            final byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1.
            while ((len = inputStream.read(buf)) > 0) {
                zout.write(buf, 0, len);
            }
        } finally {
            IoUtil.safeClose(inputStream);
        }
    }

    public static long parseBundleDate(final File pendingReportBundle) throws ParseException {
        final String simpleName = pendingReportBundle.getName();
        // Strips the prefix by length without checking that it is there;
        // "fs_report_20201109_165400406.frb" gives "20201109_165400406", which is parsed with
        // DATE_PARSERS into epoch milliseconds.
        final String dateString = simpleName.substring("fs_report_".length()).replace(".frb", "");

        final Date parsedDate = Dates.parseDate(dateString, DATE_PARSERS);
        return parsedDate.getTime();
    }

    public static String getRuntimeMXBeanName() {
        return RuntimeMxNameHolder.get();
    }

    public static boolean shouldReport() {
        return Logging.shouldReport();
    }

    /**
     * Holder class: the JVM runs its static block once, on the first get call, so the MXBean is
     * looked up lazily and only once.
     */
    private static class RuntimeMxNameHolder {

        private static final String NAME;

        static {
            final RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
            NAME = mx.getName();
        }

        public static String get() {
            return NAME;
        }
    }
}
