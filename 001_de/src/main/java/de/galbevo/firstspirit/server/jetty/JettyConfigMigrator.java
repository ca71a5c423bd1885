package de.galbevo.firstspirit.server.jetty;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.common.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.tool.Conversion;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class is used to migrate jetty 6 configuration xml. During migration it will be checked if class names should
 * be migrated and jetty xml will be fixed if needed.
 * 
 * <p>Jetty configuration xml will be handled through a sax parser and rewritten if necessary.
 */
public class JettyConfigMigrator {

	private static final Class<JettyConfigMigrator> LOGGER = JettyConfigMigrator.class;

	public static final String DEFAULT_HANDLER_STRUCTURE = "\n" +
		"    <!-- Set handler Collection Structure -->\n" +
		"    <!-- ================================ -->\n" +
		"    <Set name=\"handler\">\n" +
		"        <New id=\"Handlers\" class=\"org.eclipse.jetty.server.handler.HandlerCollection\">\n" +
		"            <Set name=\"handlers\">\n" +
		"                <Array type=\"org.eclipse.jetty.server.Handler\">\n" +
		"                    <Item>\n" +
		"                        <New id=\"Contexts\" class=\"org.eclipse.jetty.server.handler.ContextHandlerCollection\"/>\n" +
		"                    </Item>\n" +
		"                    <Item>\n" +
		"                        <New id=\"DefaultHandler\" class=\"org.eclipse.jetty.server.handler.DefaultHandler\"/>\n" +
		"                    </Item>\n" +
		"                </Array>\n" +
		"            </Set>\n" +
		"        </New>\n" +
		"    </Set>\n" +
		"\n";

	public static final String DOC_TYPE = "<!DOCTYPE Configure PUBLIC \"-//Jetty//Configure//EN\" " +
		"\"http://www.eclipse.org/jetty/configure_9_0.dtd\">\n";

	public static final String BACKUP_FILE_SUFFIX_1 = ".bak_";
	public static final String BACKUP_FILE_SUFFIX_2 = "yyyyMMddHHmmss";
	public static final String FS_CONTEXT_CLASS_NAME = "de.galbevo.firstspirit.server.jetty.JettyManagerImpl$FailSafeWebAppContext";

	/**
	 * Migrate jetty logging config file.
	 * @param configFile original log config file
	 * @throws IOException if something goes wrong with reading the file.
	 */
	public static void migrateLoggingConfig(final File configFile) throws IOException {
		if(!configFile.isFile()) return;

		final String oldConfig = FileUtilities.fileToString(configFile);
		final String newConfig = StringUtil.replaceInString(oldConfig, "org.mortbay", "org.eclipse.jetty");

		if(!oldConfig.equals(newConfig)) {
			final SimpleDateFormat formater = new SimpleDateFormat(BACKUP_FILE_SUFFIX_2);
			final File backupFile = new File(configFile.getAbsolutePath() + BACKUP_FILE_SUFFIX_1 + formater.format(new Date()));
			FileUtilities.copyFile(configFile, backupFile);
			Logging.logInfo("Patching logging config file '" + configFile + "', backup file created '" + backupFile + '\'', LOGGER);

    		FileUtilities.stringToFile(configFile, newConfig);
		}
	}

	/**
	 * Migrate jetty configuration file through sax parser.
	 * @param configFile original jetty config file
	 * @throws IOException if something goes wrong with reading the file.
	 */
	public static void migrateJettyConfig(final File configFile) throws IOException {
		if(!configFile.isFile()) {
			throw new FileNotFoundException(configFile.getAbsolutePath());
		}

		final String encoding = XmlUtilities.getEncoding(configFile);
		InputStream in = null;
		Writer writer = null;

		try {
			in = new FileInputStream(configFile);
			final ConfigXmlHandler configHandler = new ConfigXmlHandler();

            try {
                final XMLReader reader = XMLReaderFactory.createXMLReader();
                reader.setEntityResolver(configHandler);
                reader.setContentHandler(configHandler);
                reader.setProperty("http://xml.org/sax/properties/lexical-handler", configHandler);
                reader.parse(new InputSource(in));
            }
            catch (SAXException e) {
			    final IOException ioe = new IOException("Unable to parse jetty configuration '" + configFile + "' - " + e);
			    ioe.initCause(e);
			    throw ioe;
		    }

            // The input is closed before any write because the same file is overwritten below.
            in.close();
            in = null;

			// A backup is written whenever anything will touch the file, whether it is rewritten
			// here, converted by Conversion, or both.
			if(configHandler.hasChanged() || configHandler.isJetty6()) {
				final SimpleDateFormat formater = new SimpleDateFormat(BACKUP_FILE_SUFFIX_2);
				final File backupFile = new File(configFile.getAbsolutePath() + BACKUP_FILE_SUFFIX_1 + formater.format(new Date()));
				FileUtilities.copyFile(configFile, backupFile);
				Logging.logInfo("Patching jetty config file '" + configFile + "', backup file created '" + backupFile + '\'', LOGGER);

				// The rewritten XML is written first, so Conversion then works on the already
				// patched file.
				if(configHandler.hasChanged()) {
					writer = new OutputStreamWriter(new FileOutputStream(configFile), encoding);
					writer.write(XmlUtilities.getProlog(encoding));
					// The parser drops the prolog and DOCTYPE, so both are written again ahead of
					// the rebuilt body.
					writer.write(DOC_TYPE);
					writer.write(configHandler.getConfigXml());
	                writer.close();
					writer = null;
				}

				if(configHandler.isJetty6()) {
					try {
						Conversion.main(new String[] { configFile.getAbsolutePath() });
					}
					catch (Exception e) {
					    final IOException ioe = new IOException("Unable to convert jetty configuration '" + configFile + "' - " + e);
					    ioe.initCause(e);
					    throw ioe;
					}
				}
			}
		}
		finally {
			IoUtil.safeClose(in);
            IoUtil.safeClose(writer);
		}
	}

	/**
	 * Sax handler to replace certain attributes of jetty config file.
	 */
	private static class ConfigXmlHandler extends DefaultHandler2 {

		/**
		 * Rebuilt document text. Elements are written as they are parsed, and the closing '>' of a
		 * start tag is held back until it is known whether the element has content.
		 */
		private final StringBuilder _configXml = new StringBuilder();
		private boolean _changed = false;
        private boolean _isJetty6 = false;
		private boolean _beforeRootElement = true;
		private boolean _contextHandlerCollectionFound = false;
		private boolean _inFailSafeWebAppContext = false;
		private boolean _inThreadPool = false;
		/**
		 * True while a start tag is still open, meaning "<tag attrs" has been written without its
		 * '>'. The next event decides between '>' and "/>".
		 */
		private boolean _startElement = false;

		/**
		 * Returns true if xml was changed by this handler.
		 * @return true if xml was changed by this handler.
		 */
		public boolean hasChanged() {
			return _changed;
		}

        /**
         * Check if we found old jetty 6 references.
         * @return true if we found old jetty 6 references.
         */
        public boolean isJetty6() {
            return _isJetty6;
        }

		/**
		 * Get replaced jetty config xml.
		 * @return replaced jetty config xml.
		 */
		public String getConfigXml() {
			return _configXml.toString();
		}

		@Override
		public void characters(final char[] ch, final int start, final int length) throws SAXException {
			text(XmlUtilities.normalizeText(new String(ch, start, length)));
		}

		@Override
		public void ignorableWhitespace(final char[] ch, final int start, final int length) throws SAXException {
			text(new String(ch, start, length));
		}

		@Override
		public void comment(final char[] ch, final int start, final int length) throws SAXException {
			text("<!--" + new String(ch, start, length) + "-->");

			// Comments before the root element get a line break, because the parser reports no
			// whitespace outside the root.
			if(_beforeRootElement) {
				text("\n");
			}
		}

		@Override
		public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
			final Map<String, String> attributeMap = new HashMap<String, String>();

			for(int i = 0; i < attributes.getLength(); i++) {
				final String name = attributes.getQName(i);
				final String value = attributes.getValue(i);
				attributeMap.put(name, value);
			}

			startElement(qName, attributeMap);
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName) throws SAXException {
			endElement(qName);
		}

		@Override
		public InputSource resolveEntity(final String name, final String publicId, final String baseURI, final String systemId)
				throws SAXException, IOException {
			// Every external entity, the DTD included, resolves to empty content, so parsing never
			// fetches anything remote.
			return new InputSource(new StringReader(""        ));
		}

		/**
		 * Read fired start element tag event and replace certain jetty config file tags.
		 * @param tag the current fired tag
		 * @param attributes attributes of this jetty tag
		 */
		public void startElement(final String tag, final Map<String, String> attributes) {
			_beforeRootElement = false;

			if("New".equals(tag)) {
                final String clazz = attributes.get("class");
                // This assumes every New element carries a class attribute; the value is read
                // without a null check.
                _isJetty6 |= clazz.contains("org.mortbay");

				if("Contexts".equals(attributes.get("id")) && "org.eclipse.jetty.server.handler.ContextHandlerCollection".equals(clazz)) {
					_contextHandlerCollectionFound = true;
				}

				if("org.mortbay.jetty.webapp.WebAppContext".equals(clazz)) {
					// use fail safe web application context
					attributes.put("class", FS_CONTEXT_CLASS_NAME);
					_changed = true;
				}

				if("org.mortbay.thread.concurrent.ThreadPool".equals(clazz)) {
					attributes.put("class", "org.eclipse.jetty.util.thread.QueuedThreadPool");
					_changed = true;
				}

				// The handler structure must exist before the first fail-safe context, so it is
				// written right before that context's tag when no Contexts collection has been
				// seen yet.
				if(FS_CONTEXT_CLASS_NAME.equals(clazz)) {
					if(!_contextHandlerCollectionFound) {
						_configXml.append(DEFAULT_HANDLER_STRUCTURE);
						_contextHandlerCollectionFound = true;
						_changed = true;
					}

					_inFailSafeWebAppContext = true;
				}

				// track whether we are inside the thread pool element
				if("org.eclipse.jetty.util.thread.QueuedThreadPool".equals(attributes.get("class"))) {
					_inThreadPool = true;
				}
			}

			// Inside a fail-safe context, every Ref is pointed at the Contexts collection.
			if("Ref".equals(tag) && _inFailSafeWebAppContext && !"Contexts".equals(attributes.get("refid"))) {
				attributes.put("refid", "Contexts");
				_changed = true;
			}

			// adjust thread pool properties
			if("Set".equals(tag) && _inThreadPool && "corePoolSize".equals(attributes.get("name"))) {
				attributes.put("name", "minThreads");
				_changed = true;
			}

			if("Set".equals(tag) && _inThreadPool && "maximumPoolSize".equals(attributes.get("name"))) {
				attributes.put("name", "maxThreads");
				_changed = true;
			}

			// A new child element closes the parent's pending start tag.
			if(_startElement) {
				_configXml.append('>');
			}

			_configXml.append('<').append(tag);

			// Attribute order follows HashMap iteration, so the source order is not kept.
			for(Map.Entry<String, String> entry : attributes.entrySet()) {
				_configXml.append(' ').append(entry.getKey());
				_configXml.append("=\"" + XmlUtilities.normalizeAttribute(entry.getValue()) + '"');
			}

			_startElement = true;
		}

		/**
		 * Read fired end element tag event and replace certain jetty config file tags.
		 * @param tag the current fired tag
		 */
		public void endElement(final String tag) {
			if(_startElement) {
				_configXml.append("/>");
			}
			else {
				_configXml.append("</" + tag + '>');
			}

			_startElement = false;

			// Scope flags reset on any closing New, including nested ones. A Set after a nested
			// New inside the pool is therefore no longer renamed.
			if("New".equals(tag)) {
				// leaving a New element ends the web app context / thread pool scope
				_inFailSafeWebAppContext = false;
				_inThreadPool = false;
			}
		}

		/**
		 * Read fired text event and append it to the config xml.
		 * @param text the current fired text
		 */
		public void text(final String text) {
			if(_startElement) {
				_configXml.append('>');
			}

			_configXml.append(text);
	        // Legacy package names in text content also mark the file for Conversion.
	        _isJetty6 |= text.contains("org.mortbay");
			_startElement = false;
		}
	}
}
