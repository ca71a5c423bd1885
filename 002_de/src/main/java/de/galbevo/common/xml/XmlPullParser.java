package de.galbevo.common.xml;

import java.io.IOException;
import java.io.Reader;

/**
 * {@link SimpleXmlParser} with reader input, skipping of elements and access to an element's XML text.
 * Lines and columns may be offset for XML cut out of a larger text.
 */
public class XmlPullParser extends SimpleXmlParser {

  public XmlPullParser(final String xml, final int line, final int col) {
    super(xml, line, col);
  }

  public XmlPullParser(final Reader in) throws IOException {
    this(in, 1, 1);
  }

  public XmlPullParser(final Reader in, final int line, final int col) throws IOException {
    super(read(in), line, col);
  }

  public static XmlPullParser create(final String xml) {
    return new XmlPullParser(xml, 1, 1);
  }

  public static XmlPullParser create(final String xml, final int line, final int col) {
    return new XmlPullParser(xml, line, col);
  }

  private static String read(final Reader in) throws IOException {
    final StringBuilder result = new StringBuilder();
    final char[] buffer = new char[8192];
    int read;
    while ((read = in.read(buffer)) != -1) {
      result.append(buffer, 0, read);
    }
    return result.toString();
  }


  /** Reads on to the end of the element whose start tag was read last; then the end tag is the last token. */
  public void skipElement() {
    // Called after a start tag, the depth includes that element; reading stops once its end token
    // drops the depth below it. At depth 0 this reads to the end.
    final int depth = getDepth();
    while (getDepth() >= depth) {
      if (readToken() == TOKEN_EOF) {
        return;
      }
    }
  }

  /**
   * The XML text of the innermost open element from its tag name on, leaving out the attributes read
   * already, and reads on to its end tag.
   */
  public static String getXml(final XmlPullParser parser) {
    if (parser.getDepth() == 0) {
      return "";
    }
    final String name = parser._openElements.get(parser.getDepth() - 1);
    final int start = parser._pos;
    parser.skipElement();
    // The text from the saved position on already holds the rest of the start tag, so only '<' and
    // the name go in front.
    return '<' + name + parser._source.substring(start, parser._pos);
  }
}
