package de.galbevo.firstspirit.report;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Dates;
import de.galbevo.common.util.Objects;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.Format;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creates an xml representation of a system report.
 * The xml is transformed into html via xslt.
 */
public class XmlSystemReportImpl implements Report {

	private static final Class<?> LOGGER = XmlSystemReportImpl.class;

	/**
	 * Patterns tried in order when parsing exception timestamps in getExceptionsCrc; the first one
	 * that accepts the text wins.
	 */
	private static final String[] _dateParsers = {
			"yyyy-MM-dd HH:mm:ss", "dd.MM.yyyy h:mm:ss", "dd.MM.yyyy h:mm:ss a", "MMM d, yyyy h:mm:ss a",
			"dd.MM.yyyy, h:mm:ss", "dd.MM.yyyy, h:mm:ss a", "d MMM yyyy, hh:mm:ss"};

	public static final String ATTR_EXCEPTIONS_SECTION_NAME = "ExceptionalEvents";
	public static final String ATTR_TRACKING_SECTION_NAME = "TrackingEvents";
	public static final String ATTR_TRACKING_HITS = "TRACKING_HITS";
	public static final String ATTR_TRACKING_HIT = "TRACKING_HIT";
	public static final String TAG_EXCEPTIONS_ENTRIES = "ENTRIES";
	public static final String TAG_EXCEPTIONS_ENTRY = "ENTRY";
	public static final String TAG_CRC = "CRC";
	public static final String TAG_TIMESTAMP = "TIMESTAMP";
	public static final String TAG_STACKTRACE = "STACKTRACE";
	public static final String TAG_MESSAGE = "MESSAGE";

	/**
	 * the default name of the report file.
	 */
	public static final String SYSTEM_REPORT_FILE_NAME = "Systemreport";
	private final Host _host;

	private String _filename;

	private String _commentString;

	private long _timeStamp;

	private String _creator;

	private String _threadDumpStack;

	private List<ReportSection> _sections;

	private String _name;

	private final boolean _isServerReport;

	/**
	 * constructor.
	 *
	 * @param host host
	 * @param data data
	 */
	public XmlSystemReportImpl(final Host host, final XmlReportData data) {
		this(host, SYSTEM_REPORT_FILE_NAME, data);
	}

	/**
	 * Constructor
	 *
	 * @param host     host
	 * @param filename filename
	 * @param data     data
	 */
	private XmlSystemReportImpl(final Host host, final String filename, final XmlReportData data) {
		_host = host;
		_filename = filename;
		_sections = data.getSections();
		_isServerReport = data.isServerData();
		_name = ReportUtil.getRuntimeMXBeanName();
	}

	/**
	 * constructor.
	 *
	 * @param data data
	 */
	public XmlSystemReportImpl(final XmlReportData data) {
		this((Host) null, SYSTEM_REPORT_FILE_NAME, data);
	}

	/**
	 * true if this is a report form server data.
	 *
	 * @return true if this is a report form server data.
	 */
	public boolean isServerReport() {
		return _isServerReport;
	}

	/**
	 * Helper method returning the english GUI resource bundle.
	 *
	 * @return the resource bundle, or null if there is no host.
	 */
	private ResourceBundle getResourceBundle() {
		// Without a host every caller falls back to its built-in English text.
		if (_host == null) {
			return null;
		}
		// The return value of this call is discarded; the bundle actually used is always the
		// English GUI bundle.
		_host.getResourceBundle();
		return ResourceBundle.getBundle("de.galbevo.firstspirit.client.common.locale.GUIResources", Locale.ENGLISH);
	}

	/**
	 * Returns the name of this report. Use this method to identify the report if you
	 * create the report view yourself.
	 *
	 * @return the name of this report
	 */
	@Override
	public String getName() {
		return _name;
	}

	/**
	 * Returns the root xml tag (with out &lt; and &gt;).
	 *
	 * @return the root xml tag.
	 */
	public String getTag() {
		return "REPORT";
	}

	/**
	 * Returns the logo html source code.
	 *
	 * @return the html representation of the logo.
	 */
	public String getLogo() {
		final StringBuilder buf = new StringBuilder();
		buf.append("<!-- FS Logo -->");
		buf.append("<table class='logo'>");
		buf.append("<tr><td style='background-color:#d49fb3;'></td><td style='background-color:#c87e99;'></td><td style='background-color:#b8547a;'></td><td style='background-color:#aa2e64;'></td><td style='background-color:#9a1155;'></td></tr>");
		buf.append("<tr><td style='background-color:#8c124d;'></td><td style='background-color:#b8547a;'></td><td style='background-color:#aa2e64;'></td><td style='background-color:#9a1155;'></td><td style='background-color:#7a1245;'></td></tr>");
		buf.append("<tr><td style='background-color:#b8547a;'></td><td style='background-color:#aa2e64;'></td><td style='background-color:#b8547a;'></td><td style='background-color:#c87e99;'></td><td style='background-color:#7a1245;'></td></tr>");
		buf.append("<tr><td style='background-color:#89124c;'></td><td style='background-color:#9a1155;'></td><td style='background-color:#c87e99;'></td><td style='background-color:#d49fb3;'></td><td style='background-color:#6f143f;'></td></tr>");
		buf.append("<tr><td style='background-color:#9a1155;'></td><td style='background-color:#aa2e64;'></td><td style='background-color:#7a1245;'></td><td style='background-color:#6f143f;'></td><td style='background-color:#631139;'></td></tr>");
		buf.append("</table><br />");
		return buf.toString();
	}

	/**
	 * Returns the document title.
	 *
	 * @return the document title
	 */
	public String getDocTitle() {
		final ResourceBundle resourceBundle = getResourceBundle();
		if (resourceBundle != null) {
			return resourceBundle.getString("fs-resource.fs.client.report.SystemReport_Title");
		}
		return "System report";
	}

	/**
	 * Returns the document title as formated HTML-String
	 *
	 * @return the formated document title
	 */
	public String getFormattedDocTitle() {
		return "<h1 style='display:inline; font-family:times new roman, serife;font-weight:normal;color: #7F1345;'>"
				+ "First" +
				"</h1><h1 style='display:inline;font-family:times new roman, serife;font-weight:bold;color:#474747;'>"
				+ "Spirit" +
				"</h1>&nbsp;<h1 style='display:inline; font-size:19px;color:#8c8c8c;'> System-Report</h1><br /><br /><br />";
	}

	/**
	 * Returns the table of content.
	 *
	 * @return the table of content.
	 */
	@Override
	public List<ReportSection> getTableOfContents() {
		// Read-only view over the live section list, so sections added later by setThreadDump
		// still show up through it.
		return Collections.unmodifiableList(_sections);
	}

	/**
	 * Returns the logging section.
	 *
	 * @return the sub sections of the exceptions section, or an empty list.
	 */
	public List<ReportSection> getExceptionsSection() {
		for (final ReportSection reportSection : getTableOfContents()) {
			// Matches the section id literally; this is the same text as
			// ATTR_EXCEPTIONS_SECTION_NAME.
			if ("ExceptionalEvents".equals(reportSection.getId())) {
				return reportSection.getSubSections();
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Returns the CRCs of the exceptions mapped to their timestamps.
	 *
	 * @return CRCs.
	 */
	@Override
	public Map<Long, Long> getExceptionsCrc() {
		final Map<Long, Long> result = new HashMap<Long, Long>();

		final List<ReportSection> tracesSection = getExceptionsSection();

		for (final ReportSection section : tracesSection) {
			final List<ReportSection> subSections = section.getSubSections();
			for (final ReportSection errorSection : subSections) {
				String crc = null;
				String timestamp = null;
				// A CRC/TIMESTAMP pair is stored as soon as the sub section completing it is visited.
				for (final ReportSection reportSection : errorSection.getSubSections()) {
					if (TAG_CRC.equals(reportSection.getTagName())) {
						crc = reportSection.getContent();
					}
					if (TAG_TIMESTAMP.equals(reportSection.getTagName())) {
						timestamp = reportSection.getContent();
					}
					// Once both values are collected they are parsed, stored and reset, so each
					// stored entry comes from one CRC followed by or following one TIMESTAMP
					// within the same error section.
					if ((crc != null) && (timestamp != null)) {
						try {
							// The timestamp is tried against every pattern in _dateParsers; a text
							// that none of them accepts ends in a ParseException.
							final Date parsedDate = Dates.parseDate(timestamp, _dateParsers);
							// The CRC text must be a decimal long, otherwise Long.valueOf throws
							// NumberFormatException, which is not caught here. Duplicate CRCs keep
							// the timestamp seen last.
							result.put(Long.valueOf(crc), parsedDate.getTime());
						} catch (ParseException e) {
							Logging.logDebug("timestamp=" + timestamp + ", parsers=" + Arrays.toString(_dateParsers), e, LOGGER);
							// The parse failure is logged at debug level with all patterns and
							// then rethrown, so one unreadable timestamp aborts the whole map.
							Objects.rethrowException(e);
						}
						crc = null;
						timestamp = null;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns teh report abstract.
	 *
	 * @return the report abstract.
	 */
	public String getAbstract() {
		return "abstract";
	}

	/**
	 * Returns the comment.
	 *
	 * @return the comment.
	 */
	public String getComment() {
		return _commentString;
	}

	/**
	 * Sets the comment.
	 *
	 * @param comment - Comment.
	 */
	@Override
	public void setComment(final String comment) {
		_commentString = comment;
	}

	/**
	 * Retruns the user.
	 *
	 * @return the user.
	 */
	public String getCreator() {
		return _creator;
	}

	/**
	 * Sets the user.
	 *
	 * @param author User.
	 */
	@Override
	public void setCreator(final String author) {
		_creator = author;
	}

	/**
	 * Returns the timestamp.
	 *
	 * @return the timestamp.
	 */
	public String getTimeStamp() {
		// With a timestamp that was never set, this formats 0, that is the epoch.
		return getDateTimeInstance().format(_timeStamp);
	}

	/**
	 * Sets the timestamp of this report.
	 *
	 * @param timeStamp the timestamp of this repot.
	 */
	@Override
	public void setTimeStamp(final long timeStamp) {
		_timeStamp = timeStamp;
	}

	/**
	 * Returns the footer as html.
	 *
	 * @return the footer as html.
	 */
	public String getFooter() {
		final ResourceBundle resourceBundle = getResourceBundle();
		if (resourceBundle != null) {
			return resourceBundle.getString("fs-resource.fs.client.report.SystemReport_Footer");
		}
		return "This system report has been generated using FirstSpirit.";
	}

	/**
	 * Returns true is you can print this report.
	 *
	 * @return true is you can print this report.
	 */
	public boolean canPrint() {
		return true;
	}

	/**
	 * Returns true is you can mail this report.
	 *
	 * @return true is you can mail this report.
	 */
	public boolean canMail() {
		return false;
	}

	/**
	 * Returns true is you can save this report.
	 *
	 * @return true is you can save this report.
	 */
	public boolean canSave() {
		return false;
	}

	/**
	 * Returns the css file name.
	 *
	 * @return the css file name.
	 */
	public String getCssFilename() {
		return "SystemReport.css";
	}

	/**
	 * Returns the xsl file name.
	 *
	 * @return the xsl file name.
	 */
	public static String getXslFilename() {
		return "SystemReport.xsl";
	}

	/**
	 * Returns the name of the report file(s).
	 *
	 * @return the name of the report file(s).
	 */
	@Override
	public String getFilename() {
		return _filename;
	}

	/**
	 * Sets the file name.
	 *
	 * @param filename File name
	 */
	public void setFilename(final String filename) {
		_filename = filename;
	}

	/**
	 * Returns the file extension. *.htm or *.html.
	 *
	 * @return the file extension. *.htm or *.html.
	 */
	@Override
	public String getFileExtension() {
		return "html";
	}

	/**
	 * Sets the server thread dump string.
	 */
	@Override
	public void setThreadDump(final String dumpString) {
		// The dump is only taken once: a later call is ignored while a non-empty dump is stored,
		// and null never replaces it.
		if (((_threadDumpStack == null) || (_threadDumpStack.isEmpty())) && (dumpString != null)) {
			_threadDumpStack = dumpString;

			final ResourceBundle resourceBundle = getResourceBundle();
			final String i18n = resourceBundle != null ? resourceBundle.getString(("fs-resource.fs.client.report.SystemReport_ThreadDump")) : "Thread-Dump";

			final List<ReportSection> subSections = new ArrayList<ReportSection>();

			final ReportSection entriesSection = new DefaultXmlReportSection("Threaddumps", "THREADDUMPS", true);
			subSections.add(entriesSection);
			// The entry's name is the first 24 characters of the dump, or the whole dump if it is
			// shorter.
			entriesSection.addSubSection(new DefaultXmlReportSection(_threadDumpStack.substring(0, Math.min(24, _threadDumpStack.length())), "THREADDUMP", _threadDumpStack, true, "threaddump"));

			// Create section and add it to the table
			ReportSection reportSection = new DefaultXmlReportSection(i18n, subSections, "SECTION", true, "ThreadDump");
			// Appends to the list taken from the report data, so that list must be modifiable, and
			// the thread dump section becomes the last section of the table of contents.
			_sections.add(reportSection);
		}
	}

	/**
	 * Returns the thread dump stack
	 */
	public String getThreadDump() {
		return _threadDumpStack;
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public File create() {
		File fileName = null;
		try {
			// Produces for example "Systemreport.html" with the default file name.
			final String filename = getFilename() + '.' + getFileExtension();
			fileName = FileUtilities.createTempFile(filename, true, false);

			// -- transform to reportfile
			transform(fileName, new DOMSource(getDocument()));

		} catch (Exception e) {
			Logging.logError("Unable to write report file - " + e, e, LOGGER);
		}
		return fileName;
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public File toFile() {
		return ReportExporter.export(this);
	}

	/**
	 * Returns the HTML source code of this report.
	 *
	 * @return the HTML source code of this report.
	 */
	public String toHtml() {
		// If create() returns null, what fileToString does with it depends on that method.
		return FileUtilities.fileToString(create());
	}

	/**
	 * create a new XML Document.
	 *
	 * @return a new XML Document.
	 */
	public static Document createDocument() {
		try {
			final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setErrorHandler(new XmlErrorHandler());
			return builder.newDocument();
		} catch (ParserConfigurationException e) {
			// Callers get null on a configuration failure; getDocument would then throw
			// NullPointerException on its first use of the document.
			return null;
		}
	}

	/**
	 * load xml from document.
	 *
	 * @param doc document
	 * @return xml as string. returns empty string if error occurred.
	 */
	public static String loadXmlFromDocument(final Document doc) {

		String xmlString = "";

		try {
			final Source source = new DOMSource(doc);
			final StringWriter out = new StringWriter();
			final Result result = new StreamResult(out);

			final Transformer transformer = TransformerFactory
					.newInstance().newTransformer();

			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

			transformer.transform(source, result);

			xmlString = out.toString();

		} catch (IllegalArgumentException ignore) {
			Logging.logWarning("Setting output property to document failed. no problem. may be an empty document.", LOGGER);
		} catch (TransformerException e) {
			Logging.logError("Loading xml string from org.w3c.dom.Document failed.", e, LOGGER);
		}

		// Returns an empty string whenever the transformation fails.
		return xmlString;
	}

	/**
	 * xml transformation method.
	 *
	 * @param outFile output file
	 * @param document  document
	 */
	public static void transform(final File outFile, final Document document) {
		transform(outFile, new DOMSource(document));
	}

	/**
	 * xml transformation method.
	 *
	 * @param outFile   output file
	 * @param sourceXml input xml source
	 */
	@findbugs.SuppressWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
	public static void transform(final File outFile, final Source sourceXml) {

		FileOutputStream fileOutputStream = null;
		try {
			final TransformerFactory tFactory = TransformerFactory.newInstance();

			// The stylesheet file containing the XSL template
			final String styleSheet = getXslFilename();
			InputStream is = null;
			// getXslFilename() always returns a name, so this check never fails; the resource is
			// looked up next to this class.
			if (styleSheet != null) {
				is = XmlSystemReportImpl.class.getResourceAsStream(styleSheet);
			}
			final Source source = new StreamSource(is);

			final Transformer transformer = tFactory.newTransformer(source);

			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			// The file is opened by its URI path, so characters escaped in the URI are decoded
			// back to the plain path.
			fileOutputStream = new FileOutputStream(outFile.toURI().getPath());
			// Unless the stylesheet overrides them, the output properties set above apply to its
			// result.
			transformer.transform(sourceXml, new StreamResult(fileOutputStream));

		} catch (TransformerException e) {
			Logging.logError("Transformation failed. Locator: [" + e.getLocationAsString() + "]", e, LOGGER);
			return;
		} catch (FileNotFoundException e) {
			Logging.logError("Transformation failed.", e, LOGGER);
			return;
		} catch (Exception e) {
			Logging.logError("Report transformation failed.", e, LOGGER);
			return;
		} finally {
			// Runs on both success and failure so the output stream is always released; the
			// stylesheet stream is not closed here.
			IoUtil.safeClose(fileOutputStream);
		}
	}

	/**
	 * @return the xml representation of the report data
	 */
	@Override
	public String getXml() {
		final Document document = getDocument();
		return XmlSystemReportImpl.loadXmlFromDocument(document);
	}

	/**
	 * returns the report in xml form.
	 *
	 * @return xml form
	 */
	public Document getDocument() {
		final Document document = createDocument();

		try {
			final Element rootElement = document.createElement("REPORT");
			document.appendChild(rootElement);

			final Element title = document.createElement("TITLE");
			// The localized title is used both as the "short" attribute and as the text.
			title.setAttribute("short", getDocTitle());
			title.setTextContent(getDocTitle());

			rootElement.appendChild(title);

			final Element logo = document.createElement("LOGO");
			rootElement.appendChild(logo);

			final Element infoElement = document.createElement("INFO");
			rootElement.appendChild(infoElement);

			final Element reportType = document.createElement("SERVERREPORT");
			reportType.setTextContent(String.valueOf(isServerReport()));
			infoElement.appendChild(reportType);

			final Element timeStamp = document.createElement("TIMESTAMP");
			timeStamp.setTextContent(getTimeStamp());
			infoElement.appendChild(timeStamp);

			final Element user = document.createElement("USER");
			user.setTextContent(getCreator());
			infoElement.appendChild(user);

			final ResourceBundle resourceBundle = getResourceBundle();
			final Element comment = document.createElement("COMMENT");
			final String commentI18n = resourceBundle != null ? resourceBundle.getString("fs-resource.fs.client.report.SystemReport_Comment") : "Comment:";
			comment.setAttribute("name", commentI18n);
			comment.setAttribute("id", "comment");
			comment.setTextContent(getComment());
			infoElement.appendChild(comment);

			final Element toc = document.createElement("TOC");
			final String tocI18n = resourceBundle != null ? resourceBundle.getString("fs-resource.fs.client.report.SystemReport_TOC") : "Overview";
			toc.setAttribute("name", tocI18n);
			toc.setAttribute("id", "toc");
			// The TOC is built before the full sections so it comes first in the document.
			buildToc(document, toc, _sections);
			rootElement.appendChild(toc);

			buildSections(document, rootElement, _sections);

			final Element footer = document.createElement("FOOTER");
			footer.setTextContent(getFooter());
			rootElement.appendChild(footer);

		} catch (DOMException e) {
			Logging.logError("report document creation failed.", e, LOGGER);
		}

		return document;
	}

	/**
	 * Helper method.
	 *
	 * @param document        document
	 * @param tocElement      toc element
	 * @param tableOfContents tableOfContents
	 */
	private static void buildToc(final Document document, final Node tocElement,
								 final Iterable<ReportSection> tableOfContents) {
		for (final ReportSection section : tableOfContents) {
			assert (section != null) : "Section should never be null!";
			// Both branches do the same work: hidden sections are not appended, yet their children
			// are still built into the detached element, so children of a hidden section never
			// show in the TOC.
			if (!section.isSubSection()) {
				final List<ReportSection> subSections = section.getSubSections();
				final Element sectionElement = createTocElement(document, section);
				if (section.showInToc()) {
					tocElement.appendChild(sectionElement);
				}
				buildToc(document, sectionElement, subSections);
			} else {
				final Element sectionElement = createTocElement(document, section);
				if (section.showInToc()) {
					tocElement.appendChild(sectionElement);
				}
				final List<ReportSection> subSections = section.getSubSections();
				buildToc(document, sectionElement, subSections);
			}
		}
	}

	/**
	 * Creates a toc element.
	 *
	 * @param document document
	 * @param section  section
	 * @return the created toc element
	 */
	private static Element createTocElement(final Document document, final ReportSection section) {
		try {

			// Spaces and '$' are turned into '_' before normalizing, so that the tag name can be
			// used as an element name.
			String tagName = StringUtil.replaceInString(section.getTagName(), " ", "_");
			tagName = StringUtil.replaceInString(tagName, "$", "_");
			final Element element = document.createElement(XmlUtilities
					.normalizeAttribute(tagName));
			final String name = section.getSectionName();
			if (name != null) {
				element.setAttribute("name", name);
			}
			return element;
		} catch (DOMException e) {
			Logging.logDebug("create report Toc Element failed. section=" + section.getTagName(), e, LOGGER);
			// Rethrown after logging, so one bad tag name aborts the whole document through
			// getDocument's catch.
			throw e;
		}

	}

	/**
	 * Creates a section element.
	 *
	 * @param document document
	 * @param section  section
	 * @return the created section elemend
	 */
	private static Element createSectionElement(final Document document, final ReportSection section) {
		try {

			String tagName = StringUtil.replaceInString(section.getTagName(), " ", "_");
			tagName = StringUtil.replaceInString(tagName, "$", "_");
			final Element element = document.createElement(XmlUtilities
					.normalizeAttribute(tagName));
			final String name = section.getSectionName();
			if (name != null) {
				element.setAttribute("name", name);
			}

			final String id = section.getId();
			// An empty id is left out instead of writing id="".
			if ((id != null) && (id.length() > 0)) {
				element.setAttribute("id", id);
			}

			if (section.isPreFormatted()) {
				element.setAttribute("preformatted", "true");
			}

			// Setting the text replaces any children, so this has to run before buildSections
			// appends the sub section elements.
			element.setTextContent(section.getContent());

			return element;
		} catch (DOMException e) {
			Logging.logDebug("create report Toc Element failed. section=" + section.getTagName(), e, LOGGER);
			throw e;
		}
	}

	/**
	 * builds the sections.
	 *
	 * @param document document
	 * @param sectionElement sectionElement
	 * @param sections sections
	 */
	private static void buildSections(final Document document, final Node sectionElement,
									  final Iterable<ReportSection> sections) {
		// Every section is written out, including hidden ones; showInToc only affects the TOC.
		for (final ReportSection section : sections) {
			final Element element = createSectionElement(document, section);
			sectionElement.appendChild(element);
			buildSections(document, element, section.getSubSections());
		}
	}

	/**
	 * Synchronized because the shared Format is not thread-safe; it only guards fetching the
	 * instance, while format() in getTimeStamp runs outside the lock.
	 */
	private static synchronized Format getDateTimeInstance() {
		return Data.DATE_TIME_INSTANCE;
	}
}
