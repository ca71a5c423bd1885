/*
 * Re-indents an XML fragment by reading tokens from an XmlPullParser and rewriting them with
 * newlines and tabs; the output is produced lazily through an inner Reader. Each read turns the
 * next tokens into text in a buffer, and flags carry state between tokens: whether a start tag is
 * still open, and whether the previous output was text. Whitespace-only text and CDATA are
 * dropped, and elements with nothing inside collapse to "/>". Both getReader and getString use the
 * one parser and reader, so a printer's output can be consumed only once.
 */
package de.galbevo.firstspirit.common.xml;

import de.galbevo.common.xml.XmlParser;
import de.galbevo.common.xml.XmlPullParser;
import de.galbevo.common.xml.XmlUtilities;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * This class indents an XML fragment and normalizes its whitespaces.
 */
public final class XmlPrettyPrinter {

  private final XmlPullParser _parser;
  private final Reader _reader;

  public XmlPrettyPrinter(final Reader source) throws IOException {
    _parser = new XmlPullParser(source);
    // The XmlReader constructor switches the parser into mixed-content mode, so the parser must
    // already exist.
    _reader = new XmlReader();
  }

  public XmlPrettyPrinter(final String source) throws IOException {
    this(new StringReader(source));
  }

  public Reader getReader() {
    return _reader;
  }

  public String getString() throws IOException {
    final StringBuilder sb = new StringBuilder();
    final char[] buffer = new char[256];
    int i;
    // Drains the shared reader in chunks of 256 characters until it returns -1.
    while ((i = _reader.read(buffer)) != -1) {
      sb.append(buffer, 0, i);
    }
    return sb.toString();
  }

  private class XmlReader extends Reader {

    private final StringBuffer _buffer;
    private boolean _endOfStream;
    /**
     * True after "<name" and any attributes have been written but before ">"; the next token
     * decides whether to close the tag with ">" or "/>".
     */
    private boolean _unclosedStartTag;
    /**
     * True after text or CDATA output; it suppresses the newline and indent, so inline text and
     * its closing tag stay on one line.
     */
    private boolean _lastNodeWasContent;
    /**
     * Together with the depth below, lets an end element tell whether it closes the element that
     * was just opened.
     */
    private String _lastStartTagName;
    private int _lastStartTagDepth;

    public XmlReader() {
      _parser.setMixedContentMode(true);
      _buffer = new StringBuffer();
      _endOfStream = false;
    }

    @Override
    public int read(final char[] cbuf, final int off, final int len) throws IOException {
      if (_endOfStream) {
        return -1;
      }
      // One token may produce nothing, for example whitespace-only text. In that case further
      // tokens are read until there is output or the document ends.
      while (_buffer.length() == 0 && ! _endOfStream) {
        // buffer empty, fill it with the output of the next token
        fillBuffer();
      }
      if (_buffer.length() == 0) {
        return -1;
      }
      // Copies at most len characters; any remainder stays in the buffer for the next call.
      int num = len;
      if (_buffer.length() < len) {
        num = _buffer.length();
      }
      // copy from buffer to char[]
      for (int i = 0; i < num; i++) {
        cbuf[off+i] = _buffer.charAt(i);
      }
      // remove copied content from buffer
      _buffer.delete(0, num);
      return num;
    }

    public void close() throws IOException {
      // Only sets the flag, so every later read returns -1.
      _endOfStream = true;
    }

    private void fillBuffer() throws IOException {
      if (_endOfStream) {
        throw new IllegalStateException("End of stream!");
      }

      final int token = _parser.readToken();

      switch (token) {
        case XmlParser.TOKEN_START_ELEMENT:
          if (_unclosedStartTag) {
            _buffer.append(">");
            _unclosedStartTag = false;
          }
          // The root at depth 1 gets no leading newline; an element at depth d gets a newline and
          // d-1 tabs, for example "\n\t\t" at depth 3.
          if (_parser.getDepth() > 1 && ! _lastNodeWasContent) {
            _buffer.append("\n");
            for (int i = 1; i < _parser.getDepth(); i++) {
              _buffer.append("\t");
            }
          }
          _buffer.append("<").append(_parser.getTagName());
          _lastStartTagName = _parser.getTagName();
          _lastStartTagDepth = _parser.getDepth();
          _lastNodeWasContent = false;
          _unclosedStartTag = true;
          break;
        case XmlParser.TOKEN_ATTRIBUTE:
          // Attributes are written while the start tag is still open, each value normalized and
          // placed in double quotes.
          _buffer.append(" ").
              append(_parser.getAttributeName()).
              append("=\"").
              append(XmlUtilities.normalizeAttribute(_parser.getAttributeValue())).
              append("\"");
          _lastNodeWasContent = false;
          break;
        case XmlParser.TOKEN_TEXT:
          if (_unclosedStartTag) {
            _buffer.append(">");
            _unclosedStartTag = false;
          }
          final String text = _parser.getTextValue();
          // Whitespace-only text is dropped and does not count as content, but the open start tag
          // has already been closed with ">" above.
          if (! isWhitespace(text)) {
            _buffer.append(XmlUtilities.normalizeText(text));
            _lastNodeWasContent = true;
          }
          break;
        case XmlParser.TOKEN_CDATA:
          if (_unclosedStartTag) {
            _buffer.append(">");
            _unclosedStartTag = false;
          }
          final String cdata = _parser.getTextValue();
          if (! isWhitespace(cdata)) {
            // CDATA is copied verbatim, unlike normal text, which is normalized.
            _buffer.append("<![CDATA[").append(cdata).append("]]>");
            _lastNodeWasContent = true;
          }
          break;
        case XmlParser.TOKEN_END_ELEMENT:
          if (_unclosedStartTag) {
            // The end tag has the same name, and its depth is one less than that of the open start
            // tag, so it directly follows its own start tag; for example, <a></a> becomes <a/>.
            if (_parser.getTagName().equals(_lastStartTagName) && _parser.getDepth() + 1 == _lastStartTagDepth) {
              _buffer.append("/>");
              _unclosedStartTag = false;
              _lastNodeWasContent = false;
              break;
            } else {
              _buffer.append(">");
              _unclosedStartTag = false;
            }
          }
          // At an end element the parser reports the depth one level up, so getDepth() tabs line
          // the closing tag up with its start tag, which got d-1 tabs.
          if (! _lastNodeWasContent) {
            _buffer.append("\n");
            for (int i = 0; i < _parser.getDepth(); i++) {
              _buffer.append("\t");
            }
          }
          _buffer.append("</").append(_parser.getTagName()).append(">");
          _lastNodeWasContent = false;
          break;
        case XmlParser.TOKEN_EOF:
          // Ends the fill loop in read; if the buffer is then empty, read returns -1.
          _endOfStream = true;
          _lastNodeWasContent = false;
          break;
        // Any other token type produces no output.
        default:
          break;
      }
    }
  }

  /**
   * Also returns true for an empty string, so empty text is dropped as well.
   */
  private static boolean isWhitespace(final String string) {
    for (int i = 0; i < string.length(); i++) {
      if (! Character.isWhitespace(string.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  public static Reader prettyPrint(final Reader reader) throws IOException {
    return new XmlPrettyPrinter(reader).getReader();
  }

  public static String prettyPrint(final String string) throws IOException {
    return new XmlPrettyPrinter(string).getString();
  }

}
