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
import java.io.OutputStream;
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
import javax.xml.transform.TransformerConfigurationException;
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
 * The xmlSystemReport is responsible for
 * creating a FirstSpirit system report in xml format and transforming it to html.<br>
 * The instance of this class represent an FirstSpirit report.<br>
 *
 * <br>The {@link XmlReportData#getSections()} will be used to create tableOfContents and the content of the sections.
 */
public class XmlSystemReportImpl implements Report {
	private static final Class<?> LOGGER = XmlSystemReportImpl.class;

	// date-parsers to parse the crc timestamp.
	private static final String[] _dateParsers = {
			"yyyy-MM-dd HH:mm:ss",
			"dd.MM.yyyy h:mm:ss",
			"dd.MM.yyyy h:mm:ss a",
			"MMM d, yyyy h:mm:ss a",
			"dd.MM.yyyy, h:mm:ss",
			"dd.MM.yyyy, h:mm:ss a",
			"d MMM yyyy, hh:mm:ss"
	};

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
	 * default file name for the system report.
	 */
	public static final String SYSTEM_REPORT_FILE_NAME = "Systemreport";

	/**
	 * The host whose data is to be reported. May be <code>null</code>.
	 */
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
	 * Constructs a new system report for the given host.
	 *
	 * @param host the host
	 * @param data the data
	 */
	public XmlSystemReportImpl(final Host host, final XmlReportData data) {
		this(host, SYSTEM_REPORT_FILE_NAME, data);
	}

	private XmlSystemReportImpl(final Host host,
	                            final String filename, XmlReportData data) {
		_host = host;
		_filename = filename;
		_sections = data.getSections();
		_isServerReport = data.isServerData();
		_name = ReportUtil.getRuntimeMXBeanName();
	}

	/**
	 * Constructs a new local system report
	 *
	 * @param data the data from the report collector.
	 */
	public XmlSystemReportImpl(final XmlReportData data) {
		this((Host) null, data);
	}


	public boolean isServerReport() {
		return _isServerReport;
	}

	/**
	 * Returns the resource bundle for the report texts.
	 *
	 * @return the resource bundle, or {@code null} if there is no host.
	 */
	private ResourceBundle getResourceBundle() {
		if (_host == null) {
			return null;
		}

		// Only an English bundle is loaded, whatever the host locale is; this bundle is the one
		// every i18n text comes from.
		_host.getResourceBundle();
		return ResourceBundle.getBundle("de.galbevo.firstspirit.client.common.locale.GUIResources", Locale.ENGLISH);
	}

	/**
	 * @return a unique name to identify the report.
	 */
	@Override
	public String getName() {
		return _name;
	}


	/**
	 * @return the root tag of the xml.
	 */
	@Override
	public String getTag() {
		return "REPORT";
	}

	/* (non-Javadoc)
     * @see de.galbevo.firstspirit.report.Report#getLogo()
     */
	@Override
	/**
	 * Returns a formatted header as {@code String} to be placed on top of report pages.
	 *
	 * @return the logo as xml tag.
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

	/* (non-Javadoc)
     * @see de.galbevo.firstspirit.report.Report#getDocTitle()
     */
	@Override
	public String getDocTitle() {
		final ResourceBundle resourceBundle = getResourceBundle();
		if (resourceBundle != null) {
			return resourceBundle.getString("fs-resource.fs.client.report.SystemReport_Title");
		}
		return "System report";
	}

	/* (non-Javadoc)
     * @see de.galbevo.firstspirit.report.Report#getFormattedDocTitle()
     */
	@Override
	public String getFormattedDocTitle() {
		return "<h1 style='display:inline; font-family:times new roman, serife;"
				+ "font-weight:normal;color: #7F1345;'>First</h1>"
				+ "<h1 style='display:inline;font-family:times new roman, serife;"
				+ "font-weight:bold;color:#474747;'>Spirit</h1>"
				+ "&nbsp;<h1 style='display:inline; font-size:19px;color:#8c8c8c;'>"
				+ " System-Report"
				+ "</h1><br /><br /><br />";
	}

	/**
	 * @return the tableOfContents
	 */
	@Override
	public List<ReportSection> getTableOfContents() {
		// Callers cannot change the sections through this view, but setThreadDump still appends to
		// the list behind it.
		return Collections.unmodifiableList(_sections);
	}

	/**
	 * gets the subSections of the exception Section from the reportSections.
	 *
	 * @return subSections of the reportSection with id "ExceptionalEvents" or an empty list.
	 */
	@Override
	public List<ReportSection> getExceptionsSection() {
		for (final ReportSection reportSection : getTableOfContents()) {
			if (ATTR_EXCEPTIONS_SECTION_NAME.equals(reportSection.getId())) {
				return reportSection.getSubSections();
			}
		}
		return Collections.emptyList();
	}


	/**
	 * gets the crc and the timestamp of the exceptions (subsections) from the reportSections.
	 *
	 * @return a Map with a crc and timestamp pair.
	 */
	@Override
	public Map<Long, Long> getExceptionsCrc() {
		final Map<Long, Long> result = new HashMap<Long, Long>();
		final List<ReportSection> tracesSection = getExceptionsSection();
		for (final ReportSection section : tracesSection) { //hours
			final List<ReportSection> subSections = section.getSubSections();
			for (final ReportSection errorSection : subSections) { // exceptions
				String crc = null;
				String timestamp = null;
				// A crc/timestamp pair is stored as soon as the subsection completing it is visited.
				for (final ReportSection reportSection : errorSection.getSubSections()) { // crc, timestamp, stacktrace
					if (TAG_CRC.equals(reportSection.getTagName())) {
						crc = reportSection.getContent();
					}
					if (TAG_TIMESTAMP.equals(reportSection.getTagName())) {
						timestamp = reportSection.getContent();
					}
					if (crc != null && timestamp != null) {
						try {
							// Each pattern is tried in turn; if none matches, the ParseException
							// is logged at debug level and rethrown, which aborts the whole map.
							final Date parsedDate = Dates.parseDate(timestamp, _dateParsers);
							// A non-numeric crc makes Long.valueOf throw NumberFormatException. A
							// repeated crc keeps the last timestamp.
							result.put(Long.valueOf(crc), Long.valueOf(parsedDate.getTime()));
						} catch (final ParseException e) {
							Logging.logDebug("timestamp=" + timestamp
									+ ", parsers=" + Arrays.toString(_dateParsers), e, LOGGER);
							Objects.rethrowException(e);
						}
						// Reset so the next entry cannot reuse half of this pair.
						crc = null;
						timestamp = null;
					}
				}
			}
		}
		return result;
	}


	@Override
	public String getAbstract() {
		return "abstract";
	}

	/**
	 * @return the commentString
	 */
	@Override
	public String getComment() {
		return _commentString;
	}

	/**
	 * @param commentString the commentString to set
	 */
	@Override
	public void setComment(final String commentString) {
		_commentString = commentString;
	}

	/**
	 * @return the author
	 */
	@Override
	public String getCreator() {
		return _creator;
	}

	/**
	 * @param author the author to set
	 */
	@Override
	public void setCreator(final String author) {
		_creator = author;
	}

	@Override
	public String getTimeStamp() {
		return getDateTimeInstance().format(_timeStamp);
	}

	@Override
	public void setTimeStamp(final long timeStamp) {
		_timeStamp = timeStamp;
	}

	@Override
	public String getFooter() {
		final ResourceBundle resourceBundle = getResourceBundle();
		if (resourceBundle != null) {
			return resourceBundle.getString("fs-resource.fs.client.report.SystemReport_Footer");
		}
		return "This system report has been generated using FirstSpirit.";
	}

	/* (non-Javadoc)
	 * @see de.galbevo.firstspirit.report.Report#canPrint()
	 */
	@Override
	public boolean canPrint() {
		return true;
	}

	/* (non-Javadoc)
	 * @see de.galbevo.firstspirit.report.Report#canMail()
	 */
	@Override
	public boolean canMail() {
		return false;
	}

	/* (non-Javadoc)
	 * @see de.galbevo.firstspirit.report.Report#canSave()
	 */
	@Override
	public boolean canSave() {
		return false;
	}

	/* (non-Javadoc)
	 * @see de.galbevo.firstspirit.report.Report#getCssFilename()
	 */
	@Override
	public String getCssFilename() {
		return "SystemReport.css";
	}

	/**
	 * @return the xslFilename
	 */
	public static String getXslFilename() {
		return "SystemReport.xsl";
	}


	@Override
	public String getFilename() {
		return _filename;
	}


	@Override
	public void setFilename(final String filename) {
		_filename = filename;
	}


	@Override
	public String getFileExtension() {
		return "html";
	}


	@Override
	public void setThreadDump(final String dumpString) {
		_threadDumpStack = dumpString;
		final ResourceBundle resourceBundle = getResourceBundle();
		final String i18n = resourceBundle != null
				? resourceBundle.getString("fs-resource.fs.client.report.SystemReport_ThreadDump")
				: "Thread-Dump";
		List<ReportSection> subSections = new ArrayList<ReportSection>();
		final ReportSection entriesSection = new DefaultXmlReportSection("Threaddumps", "THREADDUMPS", true);
		subSections.add(entriesSection);
		// The dump must be at least 24 characters long, or substring throws; its first 24
		// characters become the section name.
		entriesSection.addSubSection(new DefaultXmlReportSection(_threadDumpStack.substring(0, 24), "THREADDUMP", _threadDumpStack, true, "threaddump"));
		final ReportSection reportSection = new DefaultXmlReportSection(i18n, subSections, "SECTION", true, "ThreadDump");
		// This changes the list from XmlReportData; each call adds another ThreadDump section.
		_sections.add(reportSection);
	}


	@Override
	public String getThreadDump() {
		return _threadDumpStack;
	}


	@Override
	public File create() {
		// Returns null if the temp file cannot be created; if transforming fails, the file may
		// come back empty or partial, and only a log entry records it.
		File tempFile = null;
		try {
			String filename = getFilename() + '.' + getFileExtension();
			tempFile = FileUtilities.createTempFile(filename, true, false);
			transform(tempFile, getDocument());
		} catch (Exception e) {
			Logging.logError("Unable to write report file - " + e, e, LOGGER);
		}
		return tempFile;
	}

	/* (non-Javadoc)
	 * @see de.galbevo.firstspirit.report.Report#toFile()
	 */
	@Override
	public File toFile() {
		return ReportExporter.export(this);
	}

	/* (non-Javadoc)
     * @see de.galbevo.firstspirit.report.Report#toHtml()
     */
	@Override
	public String toHtml() {
		final File file = create();
		// Relies on create() having produced a file; a null file here comes straight from a
		// failure in create().
		return FileUtilities.fileToString(file);

	}


	/**
	 * Creates a new org.w3c.dom.Document.
	 *
	 * @return a new empty document, or {@code null} if no document builder could be created.
	 */
	public static Document createDocument() {
		// Callers must handle a null result; getDocument() does not and would fail on
		// createElement.
		try {
			DocumentBuilder builder;
			final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builder = builderFactory.newDocumentBuilder();
			builder.setErrorHandler(new XmlErrorHandler());
			final Document document = builder.newDocument();
			return document;
		} catch (final ParserConfigurationException e) {
			return null;
		}
	}

	/**
	 * writes the given document to the outputStream.
	 *
	 * @param doc          the doc to write to the outputStream
	 * @param outputStream the output Stream. ( must be closed by the client!)
	 */
	public static void writeXmlFile(Document doc, OutputStream outputStream) {
		try {

			// Prepare the DOM document for writing
			Source source = new DOMSource(doc);

			// Prepare the output file
			Result result = new StreamResult(outputStream);

			// Write the DOM document to the file
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.setOutputProperty(OutputKeys.METHOD, "xml");
			xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			xformer.transform(source, result);

		} catch (final java.lang.IllegalArgumentException ignore) {
			Logging.logWarning("Setting output property to document failed. no problem. may be an empty document.", LOGGER);
		} catch (final javax.xml.transform.TransformerConfigurationException e) {

		} catch (final javax.xml.transform.TransformerException e) {

		}
	}


	/**
	 * load the document as a string.
	 *
	 * @param doc the document to load as String.
	 * @return a {@code String} containing the document Xml-Code.
	 */
	public static String loadXmlFromDocument(Document doc) {
		// An empty string is returned when the transform fails.
		String xmlString = "";
		try {
			// Prepare the DOM document for writing
			Source source = new DOMSource(doc);

			// Prepare the output file
			StringWriter sw = new StringWriter();

			Result result = new StreamResult(sw);

			// Write the DOM document sw
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.setOutputProperty(OutputKeys.METHOD, "xml");
			xformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			xformer.setOutputProperty(OutputKeys.VERSION, "1.0");
			xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// This key is specific to the Xalan-based JDK transformer; other transformers may
			// ignore it.
			xformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			xformer.transform(source, result);
			xmlString = sw.toString();

		} catch (final java.lang.IllegalArgumentException ignore) {
			Logging.logWarning("Setting output property to document failed. no problem. may be an empty document.", LOGGER);
		} catch (final javax.xml.transform.TransformerException e) {
			Logging.logError("Loading xml string from org.w3c.dom.Document failed.", e, LOGGER);
		}

		return xmlString;
	}


	/**
	 * write the document to the outFile.
	 *
	 * @param outFile  the file. {@code outFile.path} must exist!
	 * @param document the Document source
	 */

	@findbugs.SuppressWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
	public static void transform(File outFile, Document document) {
		FileOutputStream fileOutputStream = null;
		try {
			final TransformerFactory tFactory = TransformerFactory.newInstance();

			String styleSheet = getXslFilename();

			InputStream is = null;
			// getXslFilename() never returns null, so the check always passes. A missing resource
			// gives a null stream and makes newTransformer fail.
			if (styleSheet != null) {
				is = XmlSystemReportImpl.class.getResourceAsStream(styleSheet);
			}

			// Create a transform sourceStyle
			final Source source = new StreamSource(is);

			// Create an XSL transformer
			final Transformer transformer = tFactory.newTransformer(source);
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

			// The URI path is used so the file name is decoded; the parent directory must already
			// exist.
			fileOutputStream = new FileOutputStream(outFile.toURI().getPath());

			// Create an XML source
			final Source sourceXml = new DOMSource(document);

			// Transform the output
			transformer.transform(sourceXml, new StreamResult(fileOutputStream));
		} catch (final TransformerException te) {
			Logging.logError("Transformation failed. Locator: [" + te.getLocationAsString() + ']', te, LOGGER);
		} catch (final java.io.FileNotFoundException fnfe) {
			Logging.logError("Transformation failed.", fnfe, LOGGER);
		} catch ( final Exception e ) {
			Logging.logError( "Report transformation failed.", e, LOGGER );
		} finally {
			// The stream is closed even after a failed transform; the stylesheet stream is left
			// open.
			IoUtil.safeClose(fileOutputStream);
		}
	}


	/* (non-Javadoc)
     * @see de.galbevo.firstspirit.report.Report#getXml()
     */
	@Override
	public String getXml() {
		final Document document = getDocument();
		final String xmlString = loadXmlFromDocument(document);
		return xmlString;
	}


	/**
	 * @return a org.w3c.dom.Document representing the report.
	 */
	public Document getDocument() {
		// Each call builds a fresh document from the current state, so later setters show up on
		// the next call.
		Document document = createDocument();
		try {
			// A DOMException stops building but still returns the partial document.
			final Element rootElement = document.createElement("REPORT");
			document.appendChild(rootElement);

			// title
			final Element title = document.createElement("TITLE");
			title.setAttribute("short", getDocTitle());
			title.setTextContent(getDocTitle());
			rootElement.appendChild(title);

			Element element = document.createElement("LOGO");
			rootElement.appendChild(element);


			// info
			//<INFO>
			final Element infoElement = document.createElement("INFO");
			rootElement.appendChild(infoElement);

			//<SERVERREPORT>...</SERVERREPORT>
			//<TIMESTAMP>...</TIMESTAMP>
			//<USER>...</USER>
			Element reportType = document.createElement("SERVERREPORT");
			reportType.setTextContent(String.valueOf(isServerReport()));
			infoElement.appendChild(reportType);

			Element timeStamp = document.createElement("TIMESTAMP");
			timeStamp.setTextContent(getTimeStamp());
			infoElement.appendChild(timeStamp);

			Element user = document.createElement("USER");
			user.setTextContent(getCreator());
			infoElement.appendChild(user);

			// <COMMENT name="Comment" id="comment">report comment string</COMMENT>
			final Element comment = document.createElement("COMMENT");
			// Without a host, English fallbacks are used for every label.
			final ResourceBundle resourceBundle = getResourceBundle();
			String commentI18n = resourceBundle != null
					? resourceBundle.getString("fs-resource.fs.client.report.SystemReport_Comment")
					: "Comment:";

			comment.setAttribute("name", commentI18n);
			comment.setAttribute("id", "comment");
			// A null comment or creator gives an element with no text.
			comment.setTextContent(getComment());
			infoElement.appendChild(comment);

			// <TOC name="Overview" id="toc">
			//</TOC>
			final Element toc = document.createElement("TOC");
			String tocI18n = resourceBundle != null
					? resourceBundle.getString("fs-resource.fs.client.report.SystemReport_TOC")
					: "Overview";

			toc.setAttribute("name", tocI18n);
			toc.setAttribute("id", "toc");
			buildToc(document, toc, _sections);
			rootElement.appendChild(toc);

			//sections
			buildSections(document, rootElement, _sections);

			// footer
			final Element footer = document.createElement("FOOTER");
			footer.setTextContent(getFooter());
			rootElement.appendChild(footer);

		} catch (final DOMException e) {
			Logging.logError("report document creation failed.", e, LOGGER);
		}

		return document;
	}

	/**
	 * add all sub ToC Elements from the ReportSection to the tableOfContents.
	 *
	 * @param document        the document to create the elements with
	 * @param tocElement      the ToC TOC Element
	 * @param tableOfContents the subSections or tocs.
	 */
	private static void buildToc(final Document document,
	                             final Node tocElement,
	                             final Iterable<ReportSection> tableOfContents) {
		for (final ReportSection section : tableOfContents) {

			assert section != null : "Section should never be null!";

			// Both branches do the same thing. A section hidden from the TOC still builds its
			// subtree, but onto a detached element, so its children never reach the TOC either.
			if (!section.isSubSection()) {
				List<ReportSection> subSections = section.getSubSections();
				Element sectionElement = createTocElement(document, section);
				if (section.showInToc()) {
					tocElement.appendChild(sectionElement);
				}

				buildToc(document, sectionElement, subSections);

			} else {
				Element sectionElement = createTocElement(document, section);
				if (section.showInToc()) {
					tocElement.appendChild(sectionElement);
				}
				List<ReportSection> subSections = section.getSubSections();
				buildToc(document, sectionElement, subSections);
			}

		}
	}


	/**
	 * create a new TOC Element node.
	 *
	 * @param document the document to create the element with
	 * @param section  the section the element represents
	 * @return the new element
	 */
	private static Element createTocElement(
			final Document document,
			final ReportSection section) {
		try {
			// Spaces and '$' become '_' before normalizing, to keep the tag name valid, e.g. "Java
			// Props$1" becomes "Java_Props_1".
			String tagName = StringUtil.replaceInString(section.getTagName(), " ", "_");
			tagName = StringUtil.replaceInString(tagName, "$", "_");
			Element element = document.createElement(XmlUtilities.normalizeAttribute(tagName));
			final String name = section.getSectionName();
			if (name != null) {
				element.setAttribute("name", name);
			}
			return element;
		} catch (final DOMException e) {
			Logging.logDebug("create report Toc Element failed. section=" + section.getTagName(), e, LOGGER);
			throw e;
		}
	}

	/**
	 * create a new section Element node including its content.
	 *
	 * @param document the document to create the element with
	 * @param section  the section the element represents
	 * @return the new element
	 */
	private static Element createSectionElement(
			final Document document,
			final ReportSection section) {
		try {
			String tagName = StringUtil.replaceInString(section.getTagName(), " ", "_");
			tagName = StringUtil.replaceInString(tagName, "$", "_");
			Element element = document.createElement(XmlUtilities.normalizeAttribute(tagName));
			final String name = section.getSectionName();
			if (name != null) {
				element.setAttribute("name", name);
			}

			final String id = section.getId();
			if (id != null && id.length() > 0) {
				element.setAttribute("id", id);
			}

			if (section.isPreFormatted()) {
				element.setAttribute("preformatted", "true");
			}

			// Text content is escaped when serialized, so markup in the content comes out
			// literally.
			element.setTextContent(section.getContent());
			return element;
		} catch (final DOMException e) {
			Logging.logDebug("create report Toc Element failed. section=" + section.getTagName(), e, LOGGER);
			throw e;
		}
	}


	/**
	 * appends the elements of the sections and their subSections recursively.
	 *
	 * @param document       the document to create the elements with
	 * @param sectionElement the parent node
	 * @param sections       the sections to append
	 */
	private static void buildSections(final Document document,
	                                  final Node sectionElement,
	                                  final Iterable<ReportSection> sections) {
		for (final ReportSection section : sections) {
			Element element = createSectionElement(document, section);
			sectionElement.appendChild(element);
			// Recursion depth follows the section nesting; a section that contains itself would
			// never end.
			buildSections(document, element, section.getSubSections());
		}
	}


	/**
	 * Returns the shared date time format; synchronized.
	 */
	private static synchronized Format getDateTimeInstance() {
		// Synchronized because the shared Format is not thread-safe; still, only the fetch is
		// guarded and the caller formats outside the lock.
		return Data.DATE_TIME_INSTANCE;
	}
}
