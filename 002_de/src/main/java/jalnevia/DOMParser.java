package jalnevia;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads XML into DOM documents (through the JAXP parser of the platform).
 */
public class DOMParser {

	private final DocumentBuilder m_builder;

	public DOMParser() {
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			m_builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized Document parse(InputSource source) throws IOException, SAXException {
		return m_builder.parse(source);
	}

	/** Parses the document at the given system id (file path or URI). */
	public synchronized Document parse(String systemId) throws IOException, SAXException {
		return m_builder.parse(systemId);
	}

	public synchronized Document createDocument() {
		return m_builder.newDocument();
	}
}
