package de.galbevo.or.impl.xml;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.or.XMLSchemaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Creates supported parsers.
 */
public class ParserFactory {

  /**
   * Parses the stream and creates a DOM-document stream.
   *
   * @param is {@link InputStream}
   * @return DOM document
   * @throws IOException if an error occur during parsing.
   */
  public static Document getDocument(final InputStream is) throws IOException {
    try {
      // SAXParseException must be caught before SAXException because it is a subclass; the reverse
      // order does not compile.
      return getDocumentBuilder().parse(new InputSource(is));
    }
    catch(SAXParseException e) {
      // Parse errors become IOException carrying the line and column of the failure.
      throw new IOException("parse error at " + e.getLineNumber() + ", " + e.getColumnNumber() + ':' + e);
    }
    catch(SAXException e) {
      throw new IOException(e.toString());
    }
  }

  /**
   * Parses the {@link java.io.Reader} and creates a DOM-document stream.
   *
   * @param reader {@link java.io.Reader}
   * @return DOM document
   * @throws IOException if an error occur during parsing.
   */
  public static Document getDocument(final Reader reader) throws IOException {
    try {
      return getDocumentBuilder().parse(new InputSource(reader));
    }
    catch(SAXParseException e) {
      throw new IOException("parse error at " + e.getLineNumber() + ", " + e.getColumnNumber() + ':' + e);
    }
    catch(SAXException e) {
      throw new IOException(e.toString());
    }
  }

  /**
   * Parses the URL and creates a DOM-document stream.
   *
   * @param url {@link URL}
   * @return DOM document
   * @throws XMLSchemaException if an error occur during parsing.
   */
  public static Document getDocument(final URL url) throws XMLSchemaException {
    try {
      // The URL is passed as a system id, so the parser opens it itself and relative references
      // resolve against it.
      return getDocumentBuilder().parse(new InputSource(url.toString()));
    }
    catch(SAXParseException e) {
      throw new XMLSchemaException("parse error at " + e.getLineNumber() + ", " + e.getColumnNumber() + ':' + e);
    }
    catch(SAXException e) {
      throw new XMLSchemaException(e.toString());
    }
    catch(IOException e) {
      // Unlike the stream and reader overloads, I/O failures here become XMLSchemaException.
      throw new XMLSchemaException(e);
    }
  }

  /**
   * All three overloads parse with the builder returned by XmlUtilities.getDOMParser.
   */
  public static DocumentBuilder getDocumentBuilder() {
    return XmlUtilities.getDOMParser();
  }
}
