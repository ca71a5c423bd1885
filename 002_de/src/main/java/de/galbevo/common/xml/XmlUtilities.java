/*
 * Static helpers for reading, building and writing XML. The stream-based parse methods peek at up
 * to 128 leading bytes to read the declared encoding, rewind, skip a byte order mark when UTF-8 is
 * declared, and then hand the stream either to a JAXP DOM builder or to a token parser. DOM
 * builders come from factories that lazily initialised holder classes configure once, with
 * external entity features switched off; a validating builder is chosen whenever an error handler
 * is given. Token parsers feed one of two loops, one raising callback events and one building DOM
 * elements. The escaping helpers write text and attribute values into any Appendable.
 */
package de.galbevo.common.xml;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.FileUtilities;
import de.galbevo.common.util.EncodingUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class XmlUtilities {
   /**
    * Class used as the logging category for warnings and infos from the feature switches, the
    * factory holders and the entity resolver.
    */
   private static final Class<?> LOGGER = XmlUtilities.class;

   /**
    * One resolver instance is shared by every XMLReader returned from getSAXParser; it keeps no
    * state, so sharing it is harmless.
    */
   private static final EmptyEntityResolver ENTITY_RESOLVER = new EmptyEntityResolver();
   /**
    * Fallback name returned by getMimeEncoding when there is no prolog, no encoding attribute, or
    * the prolog cannot be cut out.
    */
   public static final String DEFAULT_ENCODING = "ISO-8859-1";
   private static final String XML_PROLOG_BEGIN = "<?xml";
   private static final String XML_PROLOG_END = "?>";
   private static final String ENCODING_STRING = "encoding=";
   /**
    * The stream helpers wrap their input with a buffer of exactly this size and mark this many
    * bytes, so reset can rewind over everything that was peeked.
    */
   public static final int PROLOG_LENGTH = 128;
   
   /**
    * Used by prettyPrint, which turns each "<!--" into this text so that comment content becomes
    * CDATA inside a placeholder element and survives parsing and whitespace removal.
    */
   private static final String COMMENT_START_REPLACEMENT = "<XxX><![CDATA["; 
   private static final String COMMENT_END_REPLACEMENT = "]]></XxX>"; 

   /**
    * Feature identifiers switched off on the factory holders; a failure to switch one off is only
    * logged.
    */
   private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
   private static final String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
   private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

   /**
    * Only static members; no instances are made.
    */
   private XmlUtilities() {
   }

   /**
    * A new reader is built from the shared factory on each call, so each caller owns its reader;
    * configuration failures become IllegalStateException.
    */
   public static XMLReader getSAXParser() {
      try {
         final SAXParser saxParser = SAXParserFactoryHolder.SAX_PARSER_FACTORY.newSAXParser();
         final XMLReader xmlReader = saxParser.getXMLReader();
         xmlReader.setEntityResolver(ENTITY_RESOLVER);
         return xmlReader;
      } catch (final ParserConfigurationException | SAXException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Returns def when attrname is null, when node is not an Element, or when the attribute is
    * absent; getAttributeNode tells absent from empty, so an attribute written as x="" yields ""
    * rather than def.
    */
   public static String getAttribute(final Node node, final String attrname, final String def) {
      if(null == attrname || !(node instanceof Element)) {
         return def;
      }
      final Attr attribute = ((Element)node).getAttributeNode(attrname);

      return (null == attribute ? def : attribute.getValue());
   }

  
   /**
    * No prolog and no indentation.
    */
   public static String getXML(final Node node) {
      return getXML(node, false, false);
   }

   
  
   public static String getXML(final Node node, final boolean includeProlog) {
      return getXML(node, includeProlog, false);
   }

   
  
   /**
    * A null node fails here with NullPointerException before DomWriter is reached; every getXML
    * and getXml overload ends up here.
    */
   public static String getXML(final Node node, final boolean includeProlog, final boolean indent) {
      if(node == null) {
         throw new NullPointerException();
      }
      return DomWriter.getXml(node, includeProlog, indent);
   }

   
 
   /**
    * Same output as getXML(node).
    */
   public static String getXml(final Node node) {
      return getXML(node, false,false );
   }
   
   /**
    * Each call builds a fresh builder; the first call triggers class initialisation of the holder,
    * which configures the shared factory once.
    */
   public static DocumentBuilder getDOMParser() {
      return createDocumentBuilder(NonValidatingDocumentBuilderFactoryHolder.FACTORY);
   }

   
   
  
   /**
    * Selected by parse(InputSource, ErrorHandler) whenever a handler is supplied.
    */
   public static DocumentBuilder getValidatingDOMParser() {
     return createDocumentBuilder(ValidatingDocumentBuilderFactoryHolder.FACTORY);
   }

   /**
    * Both failure kinds are logged and then wrapped in IllegalStateException. A ClassCastException
    * here is reported together with the factory class, its class loader and the resource it was
    * loaded from.
    */
   private static DocumentBuilder createDocumentBuilder(final DocumentBuilderFactory factory) {
      try {
         return factory.newDocumentBuilder();
      } catch(ClassCastException e) {
         final Class<?> clazz = factory.getClass();
         // Turns the class name into a resource path, for example a.b.C becomes a/b/C.class, so
         // the message shows which location supplied the factory class.
         final URL resource = clazz.getClassLoader().getResource(clazz.getName().replace('.', '/') + ".class");
         final String message = "Incompatible XML jars in classpath? " + clazz + " / " + clazz.getClassLoader() + " / "
               + resource + " - " + e;
         Logging.logError(message, e, XmlUtilities.class);
         throw new IllegalStateException(message, e);
      } catch(final ParserConfigurationException e) {
         Logging.logError(e.toString(), e, XmlUtilities.class);
         throw new IllegalStateException(e);
      }
   }

  
   /**
    * Peeks once at up to 128 bytes, decodes them with the platform default charset and extracts
    * the declared name; an empty stream gives null. A single read may return fewer bytes, and only
    * those are inspected. The finally block rewinds the buffered wrapper to its mark.
    */
   @Deprecated
   public static String getMimeEncoding(final InputStream in) throws IOException {
      final BufferedInputStream bufIn = new BufferedInputStream(in, PROLOG_LENGTH);
      try {
         final byte encodingBytes[] = new byte[PROLOG_LENGTH];
         bufIn.mark(PROLOG_LENGTH);
         // read the prolog area
         final int i = bufIn.read(encodingBytes, 0, PROLOG_LENGTH);
         if(i == -1) {
            return null;
         }
         return getMimeEncoding(new String(encodingBytes, 0, i));
      } finally {
         bufIn.reset();
      }
   }

   
   
   /**
    * Removes every text node that is empty or whitespace only, recursing into children. CDATA
    * sections are a different node type and are kept. Children are visited from last to first
    * because removeChild shortens the live NodeList; going backwards keeps the indexes still to be
    * visited valid.
    */
   public static void consumeWhiteSpaces(final Node node) {
      if(node.getNodeType() == Node.TEXT_NODE) {
         if(node.getNodeValue().matches("\\s*")) {
            node.getParentNode().removeChild(node);
         }
      } else if(node.hasChildNodes()) {
         final NodeList childNodes = node.getChildNodes();

         final int count = childNodes.getLength();
         for(int i = count - 1; i >= 0; --i) {
            final Node child = childNodes.item(i);
            consumeWhiteSpaces(child);
         }
      }
   }

   public static Document parse(final InputStream in) throws DOMException, SAXException, IOException {
      return parse(in, false);
   }

   /**
    * Encoding detection: read up to 128 bytes, take the declared name, rewind, skip a byte order
    * mark for UTF-8, and set the name on the InputSource. Example: a stream starting with <?xml
    * version="1.0" encoding="UTF-8"?> yields "UTF-8", so the mark check runs. An empty stream
    * throws IOException.
    */
   @findbugs.SuppressWarnings("RR_NOT_CHECKED")
   public static Document parse(final InputStream in, final boolean useErrorCounter) throws DOMException, SAXException,
         IOException {
      // detect xml encoding
      final BufferedInputStream bufIn = new BufferedInputStream(in, PROLOG_LENGTH);

      final byte encodingBytes[] = new byte[PROLOG_LENGTH];
      bufIn.mark(PROLOG_LENGTH);
      // read the prolog area
      final int i = bufIn.read(encodingBytes, 0, PROLOG_LENGTH);
      if(i == -1) {
         throw new IOException("Stream contains no data!");
      }
      final String mimeEncoding = getMimeEncoding(new String(encodingBytes, 0, i));
      // The reset must come before consumeBom and before the InputSource is built, so the parser
      // starts at byte zero, or just after the mark.
      bufIn.reset();

      // The peeked array is zero-filled beyond the bytes actually read, so input shorter than
      // three bytes fails every mark comparison and nothing is skipped.
      if("UTF-8".equalsIgnoreCase(mimeEncoding)) {
         consumeBom(bufIn, encodingBytes);
      }

      // parse document
      final InputSource is = new InputSource(bufIn);
      is.setEncoding(mimeEncoding);

      return parse(is, useErrorCounter);
   }
   
   /**
    * Compares the already peeked bytes; on a match it reads and discards 3 bytes for EF BB BF or 2
    * for FE FF and FF FE. The UTF-8 form is tested first. firstBytes is reused as the scratch
    * target and its start is overwritten.
    */
   private static void consumeBom(final InputStream inputStream, final byte[] firstBytes) throws IOException {
      if ((firstBytes[0] == (byte) 0xef) && (firstBytes[1] == (byte) 0xbb) && (firstBytes[2] == (byte) 0xbf)) {
        readNumBytes(inputStream, firstBytes, 3);// UTF-8 BOM
     }
     // Big endian Unicode.
     else if ((firstBytes[0] == (byte) 0xfe) && (firstBytes[1] == (byte) 0xff)) {
        readNumBytes(inputStream, firstBytes, 2);
     }

     // Little endian Unicode.
     else if ((firstBytes[0] == (byte) 0xff) && (firstBytes[1] == (byte) 0xfe)) {
        readNumBytes(inputStream, firstBytes, 2);
     }
   }
   
   /**
    * Loops because a single read may return fewer bytes than asked for; each pass continues at the
    * offset reached so far.
    */
   private static void readNumBytes(final InputStream source, final byte[] target, int count) throws IOException {
      int offset = 0;
      while (count > 0) {
         int num = source.read(target, offset, count);
         count = count - num;
         offset = offset + num;
      }
   }
   
   /**
    * Same peek, rewind and mark skipping as parse(InputStream, boolean), except that the name goes
    * through getEncoding and the stream is decoded by an InputStreamReader with that name.
    */
   private static Reader getReader(final InputStream in) throws IOException {
      final BufferedInputStream bufIn = new BufferedInputStream(in, PROLOG_LENGTH);

      final byte encodingBytes[] = new byte[PROLOG_LENGTH];
      bufIn.mark(PROLOG_LENGTH);
      // read the prolog area
      final int i = bufIn.read(encodingBytes, 0, PROLOG_LENGTH);
      if(i == -1) {
         throw new IOException("Stream contains no data!");
      }
      final String encoding = getEncoding(new String(encodingBytes, 0, i));
      bufIn.reset();

      if("UTF-8".equalsIgnoreCase(encoding)) {
         consumeBom(bufIn, encodingBytes);
      }
      return new InputStreamReader(bufIn, encoding);
   }
   
   /**
    * Streams and readers go through XmlPullParser, while strings use SimpleXmlParser; both feed
    * the private token loop below.
    */
   public static void parse(final InputStream in, final XmlParserCallback handler) throws IOException {
      parse(getReader(in), handler);
   }
   
   public static void parse(final Reader xml, final XmlParserCallback handler) throws IOException {
      parse(new XmlPullParser(xml), handler);
   }
   
   public static void parse(final String xml, final XmlParserCallback handler) {
      parse(new SimpleXmlParser(xml), handler);
   }
   
   /**
    * Converts tokens into callback events. A start tag is held in tagName while its attribute
    * tokens fill the map; the next start, end or text token flushes it, so startElement receives
    * all attributes at once. Trace for <a x='1'>t</a>: start a sets depth 1, attribute x fills the
    * map, text emits startElement(a,{x=1}) and text(t), end drops depth to 0, emits endElement(a)
    * and, on EOF, endDocument.
    */
   private static void parse(final XmlParser parser, final XmlParserCallback handler) {
      handler.startDocument();
      
      String tagName = null;
      Map<String, String> attributes = null;
      int depth = 0;
      
      while (true) {
         switch (parser.readToken()) {
            case XmlParser.TOKEN_START_ELEMENT: { // start tag
               // A pending parent is flushed before the nested element is remembered, so events
               // come out in document order.
               if (tagName != null) {
                  handler.startElement(tagName, notNull(attributes));
                  attributes = null;
               }
               tagName = parser.getTagName();
               ++depth;
               break;
            }

            case XmlParser.TOKEN_END_ELEMENT: { // end tag
               // Decrementing first makes depth 0 mean that the root element has just closed.
               --depth;
               // An element with no content has not been reported yet, so startElement is emitted
               // right before its endElement.
               if (tagName != null) {
                  handler.startElement(tagName, notNull(attributes));
                  attributes = null;
                  tagName = null;
               }
               handler.endElement(parser.getTagName());
               // After the root closes, the only token accepted is EOF; anything else raises
               // XmlParsingError instead of a second root.
               if (depth == 0) {
                  if (parser.readToken() == XmlParser.TOKEN_EOF) {
                     handler.endDocument();
                     return;
                  }
                  throw new XmlParsingError("detected extra characters after last tag was closed");
               }
               break;
            }

            case XmlParser.TOKEN_ATTRIBUTE: { // attribute
               // The map is created lazily for the first attribute; a repeated name overwrites the
               // earlier value. The reference is dropped after each flush, so every element gets
               // its own map.
               if (attributes == null) {
                  attributes = new HashMap<String, String>(3);
               }
               attributes.put(parser.getAttributeName(), parser.getAttributeValue());
               break;
            }

            case XmlParser.TOKEN_TEXT: { // text
               if (tagName != null) {
                  handler.startElement(tagName, notNull(attributes));
                  attributes = null;
                  tagName = null;
               }
               handler.text(parser.getTextValue());
               break;
            }

            // EOF can only legally come after the root closes, which the end-tag case handles, so
            // reaching it here always means truncated input.
            case XmlParser.TOKEN_EOF: { // end of input
               throw new XmlParsingError("unexpected eof");
            }
         }
      }
   }
   
   /**
    * Elements without attributes receive an immutable empty map, so handlers never see null.
    */
   private static Map<String, String> notNull(final Map<String, String> attributes) {
      if (attributes == null) {
         return Collections.emptyMap();
      }
      return attributes;
   }

  
   public static Document parse(final String xml) throws DOMException, SAXException, IOException {
      return parse(xml, false);
   }

   
  
   /**
    * A non-null handler selects the validating builder; IOException from parsing the in-memory
    * text becomes IllegalStateException.
    */
   public static Document parse(final String xml, final org.xml.sax.ErrorHandler eh) throws org.xml.sax.SAXException {
      try {
         final String mimeEncoding = getMimeEncoding(xml);
         final InputSource in = new InputSource(new StringReader(xml));
         in.setEncoding(mimeEncoding);
         return XmlUtilities.parse(in, eh);
      } catch (final IOException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * The string is read through a StringReader; useErrorCounter chooses between the validating and
    * the plain builder as in parse(InputSource, boolean).
    */
   public static Document parse(final String xml, final boolean useErrorCounter) throws DOMException, SAXException,
         IOException {
      final String mimeEncoding = getMimeEncoding(xml);
      final InputSource in = new InputSource(new StringReader(xml));
      in.setEncoding(mimeEncoding);
      return parse(in, useErrorCounter);
   }

   /**
    * Same peek, rewind and mark skipping as parse(InputStream, boolean), but the name goes through
    * getEncoding and the element tree is built by SimpleXmlParser instead of JAXP.
    */
   @findbugs.SuppressWarnings("RR_NOT_CHECKED")
   public static Document nparse(final InputStream in) throws XmlParsingError, IOException {
      // detect xml encoding
      final BufferedInputStream bufIn = new BufferedInputStream(in, PROLOG_LENGTH);

      final byte encodingBytes[] = new byte[PROLOG_LENGTH];
      bufIn.mark(PROLOG_LENGTH);
      // read the prolog area
      final int i = bufIn.read(encodingBytes, 0, PROLOG_LENGTH);
      if(i == -1) {
         throw new IOException("Stream contains no data!");
      }
      final String encoding = getEncoding(new String(encodingBytes, 0, i));
      bufIn.reset();

      if("UTF-8".equalsIgnoreCase(encoding)) {
         consumeBom(bufIn, encodingBytes);
      }
      return nparse(bufIn, encoding);
   }

   /**
    * The whole stream is read into a string with the given encoding first; the root returned by
    * the token loop is detached and is appended to the document only afterwards.
    */
   public static Document nparse(final InputStream is, final String encoding) throws XmlParsingError, IOException {
      final Document document = createDocument();
      document.appendChild(parse(document, new SimpleXmlParser(FileUtilities.streamToString(is, encoding))));
      return document;
   }
   
   public static Document nparse(final String xml) throws XmlParsingError {
      final Document document = createDocument();
      document.appendChild(parse(document, new SimpleXmlParser(xml)));
      return document;
   }
   
   /**
    * Same tree building as nparse(String), fed by SimpleHtmlParser tokens.
    */
   public static Document parseHtml(final String html) throws XmlParsingError {
      final Document document = createDocument();
      document.appendChild(parse(document, new SimpleHtmlParser(html)));
      return document;
   }
   
   /**
    * Holds a builder from the default factory, created once during class initialisation on the
    * first createDocument call. A ParserConfigurationException thrown there makes that class
    * initialisation fail.
    */
   private static class DocumentBuilderHolder
   {
      private static final DocumentBuilder DOCUMENT_BUILDER;
      static
      {
         try
         {
            DOCUMENT_BUILDER = DocumentBuilderFactory.newInstance().newDocumentBuilder();
         }
         catch (final ParserConfigurationException e)
         {
            throw new IllegalStateException(e);
         }
      }
   }
   
   /**
    * Runtime exceptions are rethrown unchanged; any checked exception is wrapped as a
    * configuration failure.
    */
   public static Document createDocument() {
      try
      {
         return DocumentBuilderHolder.DOCUMENT_BUILDER.newDocument();
      }
      catch (final RuntimeException e)
      {
         throw e;
      }
      catch (final Exception e)
      {
         throw new IllegalStateException("configuration failure", e);
      }
   }
   
   /**
    * Elements are owned by the given document, but the returned root is not attached; the caller
    * must append it.
    */
   public static Element nparse(final Document document, final String xml) throws XmlParsingError {
      return parse(document, new SimpleXmlParser(xml));
   }
   
   /**
    * The name cache is handed to the parser before any token is read; the root belongs to a new
    * document that it is not attached to.
    */
   public static Element nparse(final String xml, final Map<String, String> nameCache) throws XmlParsingError {
      final SimpleXmlParser parser = new SimpleXmlParser(xml);
      parser.setNameCache(nameCache);
      return parse(createDocument(), parser);
   }
   
   /**
    * Token-to-DOM loop: parent is the innermost open element. The root is never appended to
    * anything here, so an end tag whose element has no parent node marks the root closing, and
    * then only EOF is accepted. Trace for <a><b>x</b></a>: a becomes parent, b is appended to a,
    * text x goes into b, the first end moves parent back to a, the second finds no parent node and
    * returns a. DOMExceptions, such as an invalid tag name, become XmlParsingError.
    */
   public static Element parse(final Document document, final XmlParser sxp) throws XmlParsingError {
      Node parent = null;
      try {
         while (true) {
            switch (sxp.readToken()) {
               case XmlParser.TOKEN_START_ELEMENT: { // start tag
                  final Element element = document.createElement(sxp.getTagName());
                  if (parent != null) {
                     parent.appendChild(element);
                  }
                  parent = element;
                  break;
               }
               case XmlParser.TOKEN_END_ELEMENT: { // end tag
                  assert parent != null;
                  // End tag names are not compared with start tag names; only the nesting depth
                  // implied by parent is tracked.
                  if (parent.getParentNode() == null) {
                     if (sxp.readToken() == XmlParser.TOKEN_EOF) {
                        return (Element)parent;
                     }
                     throw new XmlParsingError("expected eof");
                  }
                  parent = parent.getParentNode();
                  break;
               }
               case XmlParser.TOKEN_ATTRIBUTE: { // attribute
                  assert parent != null;
                  // Attributes always land on the innermost open element, so attribute tokens must
                  // follow their start tag before any child or text token.
                  final Element element = (Element)parent;
                  element.setAttribute(sxp.getAttributeName(), sxp.getAttributeValue());
                  break;
               }
               case XmlParser.TOKEN_TEXT: { // text
                  assert parent != null;
                  parent.appendChild(document.createTextNode(sxp.getTextValue()));
                  break;
               }
               case XmlParser.TOKEN_EOF: { // end of input
                  throw new XmlParsingError("unexpected eof");
               }
            }
         }
      } catch (final DOMException e) {
         throw new XmlParsingError(e);
      }
   }

   
 
   public static Document parse(final File xmlFile) throws DOMException, SAXException, IOException {
      return parse(xmlFile, false);
   }

  
 
   /**
    * The file is opened twice: once to read the declared name from its first 128 bytes, then again
    * to parse. No byte order mark is skipped on this path.
    */
   public static Document parse(final File xmlFile, final boolean useErrorCounter) throws DOMException, SAXException,
         IOException {
      final String mimeEncoding = getMimeEncoding(xmlFile);

      final InputSource in = new InputSource(new java.io.BufferedInputStream(new java.io.FileInputStream(xmlFile)));
      in.setEncoding(mimeEncoding);

      return parse(in, useErrorCounter);
   }

  
   public static Document parse(final InputSource input) throws DOMException, SAXException, IOException {
      return parse(input, false);
   }

   
   /**
    * With the counter, the validating builder is used; a document with only non-fatal reports is
    * still returned, while any fatal count throws SAXException "invalid xml". Without it, the
    * plain builder runs with no handler.
    */
   public static Document parse(final InputSource input, final boolean useErrorCounter) throws DOMException,
         SAXException, IOException {
      if(useErrorCounter) {
         final ErrorCounter ec = new ErrorCounter();
         final Document result = parse(input, ec);
         if(ec.getFatalErrorCount() > 0) {
            throw new SAXException("invalid xml");
         }
         return result;
      }
      return parse(input, (ErrorHandler)null);
   }

   /**
    * The handler's presence alone decides between the validating and the non-validating builder.
    */
   public static Document parse(final InputSource is, final ErrorHandler eh) throws IOException, SAXException {
      DocumentBuilder parser;
      if(eh != null) {
         parser = getValidatingDOMParser();
         parser.setErrorHandler(eh);
      } else {
         parser = getDOMParser();
      }

      return parser.parse(is);
   }

  
   /**
    * Parses with the validating builder and an ErrorCounter; returns false when the counter
    * recorded a fatal error, true otherwise. Exceptions thrown by the parse itself propagate.
    */
   @SuppressWarnings("unused")
   public static boolean check(final File xml) throws IOException, SAXException {
      final ErrorCounter ec = new ErrorCounter();

      final InputSource is = new InputSource(new java.io.FileInputStream(xml));
      is.setEncoding(getMimeEncoding(xml));

      final Document doc = parse(is, ec);

      if(ec.getFatalErrorCount() > 0) {
         return false;
      }

      // weiteres beliebiges testen
      final int i = doc.getElementsByTagName("*").getLength();

      return true;
   }

   
   /**
    * Same check for in-memory text; no encoding is set on the source.
    */
   @SuppressWarnings("unused")
   public static boolean check(final String xml) throws IOException, org.xml.sax.SAXException {
      final ErrorCounter ec = new ErrorCounter();

      final InputSource is = new InputSource(new java.io.StringReader(xml));

      final Document doc = parse(is, ec);

      if(ec.getFatalErrorCount() > 0) {
         return false;
      }

      // weiteres beliebiges testen
      final int i = doc.getElementsByTagName("*").getLength();

      return true;
   }

   /**
    * Cuts the text from "<?xml" to the first "?>", finds "encoding=", takes the next character as
    * the quote and returns everything up to the matching quote. Example: <?xml version="1.0"
    * encoding="UTF-8"?> gives UTF-8, case kept as written. The match is literal, so "encoding ="
    * with spaces yields DEFAULT_ENCODING, as does any exception, for example a missing prolog
    * making substring throw.
    */
   public static String getMimeEncoding(String xmlProlog) {
      try {
         xmlProlog = xmlProlog.substring(xmlProlog.indexOf(XML_PROLOG_BEGIN), xmlProlog.indexOf(XML_PROLOG_END)
               + XML_PROLOG_END.length());
         int encodingStart = xmlProlog.indexOf(ENCODING_STRING);
         if(encodingStart == -1) {
            return DEFAULT_ENCODING;
         }
         encodingStart = encodingStart + ENCODING_STRING.length();
         final char delimiter = xmlProlog.charAt(encodingStart);
         encodingStart++;
         final int encodingEnd = xmlProlog.indexOf(delimiter, encodingStart);
         return xmlProlog.substring(encodingStart, encodingEnd);
      } catch (final Exception e) {
         return DEFAULT_ENCODING;
      }
   }

   public static String getProlog() {
      return getProlog(DEFAULT_ENCODING);
   }
   
   /**
    * The encoding is inserted as given and the declaration ends with a newline.
    */
   public static String getProlog(final String encoding) {
      return "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n";
   }
   
  

   /**
    * The declared name is passed through EncodingUtil.getJavaFormat; getReader and nparse decode
    * with this form, while the DOM paths set the declared form on the InputSource.
    */
   public static String getEncoding(final String xml) {
      return EncodingUtil.getJavaFormat(getMimeEncoding(xml));
   }

   
  
   /**
    * Only the first 128 bytes are used, decoded with the platform default charset; shorter arrays
    * are used whole.
    */
   public static String getMimeEncoding(final byte[] xml) {
      int testLength = 128;
      if(xml.length < testLength) {
         testLength = xml.length;
      }
      return getMimeEncoding(new String(xml, 0, testLength));
   }

   
   
   public static String getEncoding(final byte[] xml) {
      return EncodingUtil.getJavaFormat(getMimeEncoding(xml));
   }

   /**
    * Loops because read may fill the buffer in several steps and stops at end of file; a short
    * file leaves zeros after its bytes, which lie beyond the "?>" searched for.
    */
   public static String getMimeEncoding(final File xmlFile) throws IOException {
      final byte[] buffer = new byte[128]; // for the encoding attr
      int count;

      final java.io.BufferedInputStream bis = new java.io.BufferedInputStream(new java.io.FileInputStream(xmlFile));
      for(int index = 0; index < buffer.length; index += count) {
         count = bis.read(buffer, index, buffer.length - index);
         if(count == -1) {
            break;
         }
      }
      bis.close();

      return getMimeEncoding(buffer);
   }

   

   public static String getEncoding(final File xmlFile) throws IOException {
      return EncodingUtil.getJavaFormat(getMimeEncoding(xmlFile));
   }

  
   /**
    * True only when "<?xml" occurs before the first "?>" within the first 128 bytes; "?><?xml"
    * gives false. Null or empty input gives false.
    */
   public static boolean hasProlog(final byte[] bytes) {
      boolean result = false;
      if(bytes != null && bytes.length > 0) {
         try {
            final String xml = new String(bytes, 0, Math.min(bytes.length, PROLOG_LENGTH));
            final int begin = xml.indexOf(XML_PROLOG_BEGIN);
            final int end = xml.indexOf(XML_PROLOG_END);
            result = (begin != -1 && end != -1 && end > begin ? true : false);
         } catch (final Exception e) {
            result = false;
         }
      }
      return result;
   }

   
  
   /**
    * Same test as the byte version, but over the whole string.
    */
   public static boolean hasProlog(final String xml) {
      boolean result = false;
      if(xml != null && xml.length() > 0) {
         try {
            final int begin = xml.indexOf(XML_PROLOG_BEGIN);
            final int end = xml.indexOf(XML_PROLOG_END);
            result = (begin != -1 && end != -1 && end > begin ? true : false);
         } catch (final Exception e) {
            result = false;
         }
      }
      return result;
   }
   
   /**
    * Fast path: scans for the first character that needs changing and returns the same instance
    * when there is none; otherwise the slow path escapes from that index. Example: "a<b" stops at
    * 1 and becomes "a&lt;b". Null yields "".
    */
   public static String normalizeText(final String text) {
      if(text == null){
         return "";
      }
      final int len = text.length();
      for (int i = 0; i < len; i++) {
         final char ch = text.charAt(i);
         switch (ch){
            case '<':
            case '>':
            case '&':
            case '\r':
            case '\uffff':
            case '\ufffe':
               return normalizeText(text, i, len);
            default:
               // Characters below 0x20 and in the surrogate range 0xD800-0xDFFF go to the slow
               // path, where they are replaced unless they form a valid surrogate pair. Tab and
               // newline below 0x20 are written back unchanged there.
               if ((ch >= '\u0020' && ch <= '\ud7ff') || ch >= '\ue000') {
                  break;
               }
               return normalizeText(text, i, len);
         }
      }
      return text;
   }
   

   
   /**
    * Copies the untouched prefix, then escapes the rest. Capacity is 1.5 times the range, for
    * example 3 for "a<b" from 1. StringBuilder never throws IOException; the catch only satisfies
    * the Appendable signature.
    */
   private static String normalizeText(final String value, final int from, final int to) {
      StringBuilder dest;
      if (from == 0) {
         dest = new StringBuilder(to + (to >> 1));
      } else {
         final int len = to - from;
         dest = new StringBuilder(len + (len >> 1));
         dest.append(value, 0, from);
      }
      try {
         writeXmlText(value,dest,from,to);
         return dest.toString();
      } catch (final IOException e) {
         throw new IllegalStateException(e);
      }
   }
   
   
   /**
    * Escapes the whole value; a null value throws NullPointerException at value.length().
    */
   public static void normalizeText(final String value, final Appendable dest) throws IOException {
      writeXmlText(value, dest, 0, value.length());
   }
   
   /**
    * A null text writes nothing.
    */
   public static void writeXmlText(final CharSequence text, final Appendable out) throws IOException {
      if (text != null) {
         writeXmlText(text, out, 0, text.length());
      }
   }
   
   
   /**
    * Escaping table: <, > and & become entities; CR becomes &#xd; so that parsers' line-end
    * normalisation does not drop it; LF and tab pass through; U+FFFE, U+FFFF and other characters
    * outside the XML character range become '?'. A high surrogate followed by a low one is kept as
    * a pair.
    */
   private static void writeXmlText(final CharSequence src, final Appendable dest, final int from, final int to) throws IOException {
      for (int i = from; i < to; i++) {
         final char ch = src.charAt(i);
         switch (ch) {
            case '<':
               dest.append("&lt;");
               break;
            case '>':
               dest.append("&gt;");
               break;
            case '&':
               dest.append("&amp;");
               break;
            case '\r':
               dest.append("&#xd;");
               break;
            case '\n':
               dest.append('\n');
               break;
            case '\t':
               dest.append('\t');
               break;
            case '\uffff':
            case '\ufffe':
               dest.append('?');
               break;
            default:
               if ((ch >= '\u0020' && ch <= '\ud7ff') || ch >= '\ue000') {
                  dest.append(ch);
               } else if (Character.isHighSurrogate(ch) && i + 1 < to && Character.isLowSurrogate(src.charAt(i + 1))) {
                  dest.append(ch).append(src.charAt(++i));
               } else {
                  dest.append('?');
               }
         }
      }
   }
   
   /**
    * Writes a leading space, the raw name and the value in double quotes. Only <, & and " are
    * escaped in the value; CR is dropped and LF becomes &#10;, since attribute normalisation would
    * otherwise turn it into a space. A null value writes empty quotes; for example a with x"y
    * gives a="x&quot;y".
    */
   public static void writeXmlAttribute(final String name, final String value, final Appendable out) throws IOException {
      out.append(' ');
      out.append(name);
      out.append('=');

      out.append('\"');
      if(value != null){

         final int len = value.length();
         for (int i = 0; i < len; i++) {
            final char c = value.charAt(i);
            switch(c){
               case '<':
                  out.append("&lt;");
                  break;
               case '&':
                  out.append("&amp;");
                  break;
               case '"':
                  out.append("&quot;");
                  break;
               case '\r':
                  break; //ignore \r when writing
               case '\n':
                  out.append("&#10;"); //keep linebreaks in attributes
                  break;
               default:
                  out.append(c);
                  break;
            }
         }
      }
      out.append('\"');
   }
   
   /**
    * A limit of 127 turns every non-ASCII character into a hex reference.
    */
   public static String normalizeAttribute(final String value) {
      return normalizeAttribute(value, 127);
   }
   
   /**
    * Like writeXmlAttribute, but characters above maxCharCode become hex references, for example
    * 'é' with 127 gives "&#xe9;". Control characters below 32 are dropped, except \n. The value
    * must not be null.
    */
   public static String normalizeAttribute(final String value, final int maxCharCode) {

      final StringBuilder buffer = new StringBuilder((int) (value.length() * 1.5));

      for (int i = 0; i < value.length(); i++) {
         final char ch = value.charAt(i);
         switch(ch){
            case '<':
               buffer.append("&lt;");
               break;

            case '>':
               buffer.append("&gt;");
               break;

            case '&':
               buffer.append("&amp;");
               break;

            case '"':
               buffer.append("&quot;");
               break;

            case '\n':
               buffer.append("&#10;"); //keep linebreaks in attributes
               break;
            case '\r':
               break;//ignore \r when writing
            default:
               // codePointAt joins a surrogate pair, so U+1F600 yields "&#x1f600;" and i skips the
               // low half; a lone surrogate yields its own code, such as "&#xd83d;".
               if(ch > maxCharCode) {
                  final int codePoint = value.codePointAt(i);
                  buffer.append("&#x");
                  buffer.append(Integer.toHexString(codePoint));
                  buffer.append(';');
                  i += Character.charCount(codePoint) - 1;
               } else if(ch >= 32){
                  buffer.append(ch);
               }

         }
      }
      return buffer.toString();
   }

   

   
   /**
    * Always UTF-8 with indentation on; both write overloads pass true as the last DomWriter flag.
    */
   public static void write(final Node node, final OutputStream out) throws IOException {
      DomWriter.writeXml(node, out, "UTF-8", true, true);
   }
   
   
   public static void write(final Node node, final OutputStream out, final boolean indent) throws IOException {
      DomWriter.writeXml(node, out, "UTF-8", indent, true);
   }
   
   
   
   /**
    * Comment markers are turned into a placeholder element holding CDATA so their content is
    * parsed as text; the document is parsed, whitespace-only text is removed, it is serialised
    * with indentation and the markers are restored. Pattern.quote is needed on restore because the
    * replacement strings contain [ and ], which are regex metacharacters. Any exception returns
    * the input unchanged.
    */
   public static String prettyPrint(final String sourceXml) {
      String xml  = sourceXml.replaceAll("<!--", COMMENT_START_REPLACEMENT).replaceAll("-->", COMMENT_END_REPLACEMENT);
      
      try {
         final Document document = parse(xml); 
         consumeWhiteSpaces(document);
         
         xml = getXML(document, false, true);
         
         xml = xml.replaceAll(Pattern.quote(COMMENT_START_REPLACEMENT), "<!--").replaceAll(Pattern.quote(COMMENT_END_REPLACEMENT), "-->"); 
         
      } catch (final Exception e) {
         return sourceXml;
      }
      
      
      return xml;
      
   }
   
   /**
    * Null-tolerant; returns any node type, including text.
    */
   public static Node getFirstChild(final Node node){
      if(node == null){
         return null;
      }
      return node.getFirstChild();
   }

   /**
    * Returns the first direct child element with the given tag name, or null.
    */
   public static Element getFirstChild(final Element element, final String tagName) {
      if (element == null) {
         return null;
      }
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
         // Only direct children are searched; getTagName is compared exactly, including any
         // prefix.
         if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(((Element) child).getTagName())) {
            return (Element) child;
         }
      }
      return null;
   }

   /**
    * Appends a new element with the given tag name to the parent and returns it.
    */
   public static Element insertChild(final Element parent, final String tagName) {
      // The child belongs to the parent's owner document and is appended as its last child.
      final Element child = parent.getOwnerDocument().createElement(tagName);
      parent.appendChild(child);
      return child;
   }

   /**
    * Creates a new document whose root element has the given tag name.
    */
   public static Document createNewDocument(final String rootTagName) {
      final Document document = createDocument();
      document.appendChild(document.createElement(rootTagName));
      return document;
   }
   
   /**
    * An unsupported feature is logged as a warning instead of failing, so the holder's static
    * initialiser still finishes.
    */
   private static void disableFeature(final DocumentBuilderFactory factory, final String feature) {
      try {
         factory.setFeature(feature, false);
      } catch (final ParserConfigurationException e) {
         Logging.logWarning("unable to disable " + feature + ": " + e, LOGGER);
      }
   }
   
   /**
    * The SAX factory can also raise SAXException for unknown or unsupported features; both kinds
    * are only logged.
    */
   private static void disableFeature(final SAXParserFactory factory, final String feature) {
      try {
         factory.setFeature(feature, false);
      } catch (final ParserConfigurationException | SAXException e) {
         Logging.logWarning("unable to disable " + feature + ": " + e, LOGGER);
      }
   }
   
   /**
    * Logs every entity lookup, with a stack trace when tracing is on, and returns null, which
    * leaves resolution to the parser's default handling.
    */
   private static final class EmptyEntityResolver implements EntityResolver {
      
      EmptyEntityResolver() {
         // prevent outside instantiation
      }

      @Override
      public InputSource resolveEntity(final String publicId, final String systemId) {
         Logging.logWarning("try to resolve entity, publicId = '" + publicId + "', systemId = '" + systemId + "'", LOGGER);
         if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("trace", new Exception("trace"), LOGGER);
         }
         return null;
      }
   }
   
   /**
    * The factory is configured once when the first getSAXParser call initialises this class; the
    * three external features and XInclude are switched off.
    */
   private static class SAXParserFactoryHolder {
      
      static final SAXParserFactory SAX_PARSER_FACTORY = SAXParserFactory.newInstance();
      static {
         disableFeature(SAX_PARSER_FACTORY, EXTERNAL_GENERAL_ENTITIES);
         disableFeature(SAX_PARSER_FACTORY, EXTERNAL_PARAMETER_ENTITIES);
         disableFeature(SAX_PARSER_FACTORY, LOAD_EXTERNAL_DTD);
         SAX_PARSER_FACTORY.setXIncludeAware(false);
      }
   }
   
   /**
    * Validation is on; only the two external entity features are switched off, and the
    * external-DTD feature keeps its default here.
    */
   private static class ValidatingDocumentBuilderFactoryHolder {
      
      
      private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();
      static {
         Logging.logInfo("ValidatingDocumentBuilderFactory instance of type " + FACTORY.getClass() + " / " +  FACTORY.getClass().getClassLoader(), LOGGER);
         FACTORY.setValidating(true);
         disableFeature(FACTORY, EXTERNAL_GENERAL_ENTITIES);
         disableFeature(FACTORY, EXTERNAL_PARAMETER_ENTITIES);
         FACTORY.setXIncludeAware(false);
      }
   }
   
   /**
    * Used by getDOMParser: validation off, all three external features switched off and XInclude
    * off.
    */
   private static class NonValidatingDocumentBuilderFactoryHolder {
      
      
      private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();
      static {
         Logging.logInfo("NonValidatingDocumentBuilderFactory instance of type " + FACTORY.getClass() + " / " +  FACTORY.getClass().getClassLoader(), LOGGER);
         FACTORY.setValidating(false);
         disableFeature(FACTORY, EXTERNAL_GENERAL_ENTITIES);
         disableFeature(FACTORY, EXTERNAL_PARAMETER_ENTITIES);
         disableFeature(FACTORY, LOAD_EXTERNAL_DTD);
         FACTORY.setXIncludeAware(false);
      }
   }
}
