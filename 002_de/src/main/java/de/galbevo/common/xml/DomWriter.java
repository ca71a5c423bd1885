/*
 * Serializes a DOM node to XML text, either into a string or into an output stream, in compact
 * form or with tab indentation. The static entry points build a writer whose constructor writes
 * the optional prolog and fixes the highest character code the target encoding can hold. The print
 * methods then walk the tree recursively, escaping text and attribute values and writing any
 * character above that limit as a hexadecimal character reference. Only element, text, document
 * and CDATA nodes produce output; nodes of other types are passed over.
 */
package de.galbevo.common.xml;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.EncodingUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DomWriter {

  private final Appendable _out;
  /**
   * Highest character code written literally; anything above it is emitted as a character
   * reference.
   */
  private final int _maxCharCode;

  // public interfaces
  public static int getMaxCharCode(String mimeEncoding) {
    // Only Latin-1 maps 0x80 to 0xFF to the same code points, so the other ISO-8859 parts are held
    // to ASCII; an unknown name logs a warning and also falls back to 0x7F.
    if (mimeEncoding == null) {
      throw new NullPointerException();
    } else if ("UTF-8".equals(mimeEncoding) || "UTF8".equals(mimeEncoding)) {
      return 0x10FFFF;
    } else if ("US-ASCII".equals(mimeEncoding) || "ASCII".equals(mimeEncoding)) {
      return 0x7F;
    } else if ("ISO-8859-1".equals(mimeEncoding)) {
      return 0xFF;
    } else if (mimeEncoding.startsWith("ISO-8859-")) {
      return 0x7F;
    } else {
      Logging.logWarning("unknown mime encoding '" + mimeEncoding + "', fallback to 'US-ASCII'", new Throwable(), DomWriter.class);
      return 0x7F;
    }
  }
  
  public static String getXml(Node node, boolean includeProlog, boolean indent) {
    // "UTF8" is a Java encoding name; the constructor turns it into the MIME name that appears in
    // the prolog.
    return getXml(node, includeProlog, indent, "UTF8");
  }

  public static String getXml(Node node, boolean includeProlog, boolean indent, String enoding) {
    try {
      final DomWriter domWriter = new DomWriter(new StringBuilder(), enoding, includeProlog);
      if (indent) {
        domWriter.printFirst(node);
      } else {
        domWriter.print(node);
      }
      return domWriter.getXml();
    } catch (IOException e) {
      // A StringBuilder target does not throw here, but Appendable declares IOException, so the
      // exception is rethrown unchecked.
      final IllegalStateException illegalStateException = new IllegalStateException();
      illegalStateException.initCause(e);
      throw illegalStateException;
    }
  }

  public static void writeXml(Node node, OutputStream out, String javaEncoding, boolean indent, boolean includeProlog) throws IOException {
    final OutputStreamWriter writer = new OutputStreamWriter(out, javaEncoding);
    try {
      final DomWriter domWriter = new DomWriter(writer, javaEncoding, includeProlog);
      if (indent) {
        domWriter.printFirst(node);
      } else {
        domWriter.print(node);
      }
    } finally {
      // The writer is flushed even after a failure but never closed, so the caller's stream stays
      // open.
      writer.flush();
    }
  }

  private DomWriter(Appendable out, String javaEncoding, boolean includeProlog) throws IOException {
    _out = out;
    final String mimeEncoding = EncodingUtil.getMimeFormat(javaEncoding);
    _maxCharCode = getMaxCharCode(mimeEncoding);

    if (includeProlog) {
      _out.append("<?xml version=\"1.0\" encoding=\"");
      _out.append(mimeEncoding);
      _out.append("\"?>\n");
    }
  }

  // print compact
  private void print(Node node) throws IOException {
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
        final Element element = (Element)node;
        print(element);
        break;
      case Node.TEXT_NODE:
        print(node.getNodeValue());
        break;
      case Node.DOCUMENT_NODE:
        print(((Document)node).getDocumentElement());
        break;
      case Node.CDATA_SECTION_NODE:
        _out.append("<![CDATA[");
        printCdata(node.getNodeValue());
        _out.append("]]>");
        break;
    }
  }

  // print first element (indent=0)
  private void printFirst(Node node) throws IOException {
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
        final Element element = (Element)node;
        print(element, 0);
        break;
      case Node.TEXT_NODE:
        print(node.getNodeValue());
        break;
      case Node.DOCUMENT_NODE:
        print(((Document)node).getDocumentElement(), 0);
        break;
      case Node.CDATA_SECTION_NODE:
        _out.append("<![CDATA[");
        printCdata(node.getNodeValue());
        _out.append("]]>");
        break;
    }
  }

  // create detailed xml-text (with required indents)
  private void print(Node node, int indent) throws IOException {
    // In indented mode each element and document node starts on a new line, while text and CDATA
    // continue on the current line so that their content is not altered.
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
        print('\n');
        final Element element = (Element)node;
        print(element, indent);
        break;
      case Node.TEXT_NODE:
        print(node.getNodeValue());
        break;
      case Node.DOCUMENT_NODE:
        print('\n');
        print(((Document)node).getDocumentElement(), indent);
        break;
      case Node.CDATA_SECTION_NODE:
        _out.append("<![CDATA[");
        printCdata(node.getNodeValue());
        _out.append("]]>");
        break;
    }
  }

  // create detailed xml print with indents
  private void print(Element node, int indent) throws IOException {
    printIndent(indent);

    _out.append('<');
    _out.append(node.getTagName());

    print(node.getAttributes());
    Node child = node.getFirstChild();

    if (child == null) {
      _out.append("/>");
    } else {
      // Only the first child's type decides the layout: when it is an element, the closing tag
      // goes on its own line at the parent's depth, so an element a with one empty child b at
      // depth 0 gives "<a>", then "\n\t<b/>", then "\n</a>". When it is text, the closing tag
      // follows the last child directly.
      final boolean elementNode = child.getNodeType() == Node.ELEMENT_NODE;

      indent++;

      _out.append('>');
      do {
        print(child, indent);
        child = child.getNextSibling();
      } while (child != null);

      if (elementNode) {
        _out.append('\n');
        printIndent(indent - 1);
      }

      _out.append("</");
      _out.append(node.getTagName());
      _out.append('>');
    }
  }

  // print required indent counts
  private void printIndent(int indent) throws IOException {
    for (int i = 0; i < indent; i++) {
      _out.append('\t');
    }
  }

  // create simple xml-text
  private void print(Element node) throws IOException {
    _out.append('<');
    _out.append(node.getTagName());

    print(node.getAttributes());
    Node child = node.getFirstChild();

    if (child == null) {
      _out.append("/>");
    } else {
      _out.append('>');
      do {
        print(child);
        child = child.getNextSibling();
      } while (child != null);
      _out.append("</");
      _out.append(node.getTagName());
      _out.append('>');
    }
  }

  // print all attributes of a xml-node
  private void print(NamedNodeMap attributes) throws IOException {
    // The loop ends when item returns null, which DOM does for any index past the last attribute.
    for (int i = 0;; i++) {
      final Attr attr = (Attr)attributes.item(i);
      if (attr == null) {
        break;
      }
      _out.append(' ');
      _out.append(attr.getName());
      _out.append("=\"");
      writeAttributeValue(attr.getValue());
      _out.append('"');
    }
  }

  // print attribute value
  private void writeAttributeValue(String text) throws IOException {
    // Illegal Value in a release-mode due performance reasons -> interpret as empty value
    if (text == null) {
      return;
    }

    final int len = text.length();

    for (int i = 0; i < len; i++) {
      final char c = text.charAt(i);

      switch (c) {
        case '<':
          _out.append("&lt;");
          break;
        case '>':
          _out.append("&gt;");
          break;
        // The quote is escaped because values are written between double quotes; CR and LF become
        // character references so that a parser does not normalize them to spaces when it reads
        // the attribute back.
        case '"':
          _out.append("&quot;");
          break;
        case '&':
          _out.append("&amp;");
          break;
        case '\r':
          _out.append("&#13;");
          break;
        case '\n':
          _out.append("&#10;");
          break;
        default:
          print(c);
      }
    }
  }

  // print text
  private void print(String text) throws IOException {
    final int len = text.length();

    for (int i = 0; i < len; i++) {
      final char c = text.charAt(i);

      switch (c) {
        case '<':
          _out.append("&lt;");
          break;
        case '>':
          _out.append("&gt;");
          break;
        case '&':
          _out.append("&amp;");
          break;
        // Carriage returns in text are dropped, leaving only the line feeds.
        case '\r':
          break;
        default:
          print(c);
      }
    }
  }

  // print cdata
  private void printCdata(String text) throws IOException {
    // CDATA content is written without escaping; characters above the limit are written as
    // references outside the section.
    final int len = text.length();
    for (int i = 0; i < len; i++) {
      final char c = text.charAt(i);
      // For example, "aé" with a 0x7F limit gives "a]]>&#xe9;<![CDATA[" inside the section, with
      // the reference sitting between a closing section and a reopened one.
      if (c > _maxCharCode) {
        _out.append("]]>");
        print(c);
        _out.append("<![CDATA[");
      } else {
        print(c);
      }
    }
  }

  // print char
  private void print(char c) throws IOException {
    // Characters outside the XML 1.0 range become '?': controls below 0x20 other than tab, LF and
    // CR, each surrogate half (so a character outside the Basic Multilingual Plane turns into two
    // '?'), and 0xFFFE and 0xFFFF. Because a char never exceeds 0xFFFF, a 0x10FFFF limit writes
    // every remaining char literally.
    if ((c < 0x20) || (c > 0xD7FF && c < 0xE000)
        || (c >= 0xE000 && (c == 0xFFFE || c == 0xFFFF))) {
      if (c != 0x9 && c != 0xA && c != 0xD) {
        // Illegal Value in a release-mode due performance reasons -> replace with '?'
        _out.append('?');
        return;
      }
    }
    if (c > _maxCharCode) {
      // E.g. 'é' (0xE9) with a 0x7F limit is written as "&#xe9;".
      _out.append("&#x");
      _out.append(Integer.toHexString(c));
      _out.append(';');
    } else {
      _out.append(c);
    }
  }

  public String getXml() {
    // This returns the text for the string entry point, where the target is a StringBuilder.
    return _out.toString();
  }

}
