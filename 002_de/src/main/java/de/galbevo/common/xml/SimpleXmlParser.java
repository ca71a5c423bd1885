package de.galbevo.common.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pull parser over an XML string. After a start tag, its attributes come as single tokens; an empty
 * element ({@code <a/>}) gives a start and an end token. Comments, processing instructions and the
 * document type are skipped; entities in text and attribute values are decoded. Unless the mixed
 * content mode is on, text made of white space only is skipped.
 */
public class SimpleXmlParser implements XmlParser {

  /**
   * Package-visible, together with _pos and _openElements, so XmlPullParser can cut out element
   * text.
   */
  final String _source;
  int _pos;
  private final int _firstLine;
  private final int _firstCol;
  private int _line;
  private int _col;
  private int _countedPos;
  private int _tokenLine;
  private int _tokenCol;

  private int _lastToken = -1;
  private String _tagName;
  private String _lastTagName;
  private String _attributeName;
  private String _attributeValue;
  private String _textValue;
  private char _lowSurrogate;
  private boolean _inTag;
  private boolean _mixedContentMode = true;
  private boolean _internNames = true;
  private Map<String, String> _nameCache;
  final List<String> _openElements = new ArrayList<String>();


  public SimpleXmlParser(final String xml) {
    this(xml, 1, 1);
  }

  /**
   * Lines and columns count from the given values, for XML cut out of a larger text; a null string
   * parses as empty and gives TOKEN_EOF at once.
   */
  SimpleXmlParser(final String xml, final int line, final int col) {
    _source = xml == null ? "" : xml;
    _firstLine = line;
    _firstCol = col;
    _line = line;
    _col = col;
    _tokenLine = line;
    _tokenCol = col;
  }

  public static SimpleXmlParser create(final String xml) {
    return new SimpleXmlParser(xml);
  }

  /** Decodes the bytes in the encoding their prolog names, UTF-8 without a prolog. */
  public static SimpleXmlParser create(final byte[] xml) {
    final String encoding = XmlUtilities.hasProlog(xml) ? XmlUtilities.getEncoding(xml) : "UTF-8";
    return new SimpleXmlParser(new String(xml, java.nio.charset.Charset.forName(encoding)));
  }


  /** Whether white space only text between elements comes as text tokens (default true). */
  public void setMixedContentMode(final boolean mixedContentMode) {
    _mixedContentMode = mixedContentMode;
  }

  /** Whether tag and attribute names are interned (default true). */
  public void setInternNamesMode(final boolean internNames) {
    _internNames = internNames;
  }

  /** Names found in the map are replaced by the map's (shared) value. */
  public void setNameCache(final Map<String, String> nameCache) {
    _nameCache = nameCache;
  }


  // ---- character access

  /** The character {@code i} places after the current one (0: current), or 0 at the end. */
  char la(final int i) {
    final int index = _pos + i;
    // Returning 0 at the end makes a real NUL character look the same, so loops test atEnd()
    // instead.
    return index < _source.length() ? _source.charAt(index) : 0;
  }

  /** Moves on by {@code n} characters. */
  void consume(final int n) {
    // Clamped, so _pos never passes the end of the text.
    _pos = Math.min(_source.length(), _pos + n);
  }

  private boolean atEnd() {
    return _pos >= _source.length();
  }

  private boolean lookingAt(final String s) {
    return _source.startsWith(s, _pos);
  }

  private void updatePosition() {
    // Counts only the characters since the last call, keeping the total work linear; this relies
    // on _pos never moving back. Only '\n' starts a line, so '\r' counts as a column.
    for (; _countedPos < _pos; _countedPos++) {
      if (_source.charAt(_countedPos) == '\n') {
        _line++;
        _col = 1;
      } else {
        _col++;
      }
    }
  }

  private void markTokenStart() {
    updatePosition();
    _tokenLine = _line;
    _tokenCol = _col;
  }

  XmlParsingError constructParsingError() {
    markTokenStart();
    return new XmlParsingError(atEnd() ? "Unexpected end of input" : "Unexpected character '" + la(0) + '\'', _line, _col);
  }

  XmlParsingError constructParsingError(final String token) {
    markTokenStart();
    return new XmlParsingError("Illegal token '" + token + '\'', _line, _col, token);
  }


  // ---- tokens

  @Override
  public int readToken() throws XmlParsingError {
    _lastToken = nextToken();
    return _lastToken;
  }

  private int nextToken() {
    // Inside a start tag, each call gives one attribute until '>' or '/>' closes the tag.
    if (_inTag) {
      skipWhiteSpace();
      markTokenStart();
      if (lookingAt("/>")) {
        consume(2);
        _inTag = false;
        // A self-closing tag pops the name pushed by its start token and reports it as an end
        // element.
        _tagName = _openElements.remove(_openElements.size() - 1);
        return TOKEN_END_ELEMENT;
      }
      if (la(0) == '>') {
        consume(1);
        _inTag = false;
      } else {
        _attributeName = readName();
        skipWhiteSpace();
        if (la(0) != '=') {
          throw constructParsingError();
        }
        consume(1);
        skipWhiteSpace();
        // Values must be quoted with ' or "; the same quote has to close them.
        final char quote = la(0);
        if (quote != '"' && quote != '\'') {
          throw constructParsingError();
        }
        consume(1);
        _attributeValue = readText(quote);
        if (la(0) != quote) {
          throw constructParsingError();
        }
        consume(1);
        return TOKEN_ATTRIBUTE;
      }
    }
    for (;;) {
      markTokenStart();
      if (atEnd()) {
        if (!_openElements.isEmpty()) {
          throw new XmlParsingError("Unexpected end of input, open element '" + _openElements.get(_openElements.size() - 1) + '\'', _line, _col);
        }
        return TOKEN_EOF;
      }
      if (la(0) != '<') {
        final String text = readText('<');
        // White space only text counts only inside an element with the mixed content mode on; e.g.
        // "\n  " before the root element is always skipped.
        if ((_mixedContentMode && !_openElements.isEmpty()) || text.trim().length() > 0) {
          _textValue = text;
          return TOKEN_TEXT;
        }
        continue;
      }
      if (lookingAt("<!--")) {
        skipPast("-->");
      } else if (lookingAt("<![CDATA[")) {
        consume(9);
        // CDATA content is returned raw, without entity decoding.
        final int end = _source.indexOf("]]>", _pos);
        if (end < 0) {
          throw new XmlParsingError("Unterminated CDATA section", _tokenLine, _tokenCol);
        }
        _textValue = _source.substring(_pos, end);
        _pos = end + 3;
        return TOKEN_CDATA;
      } else if (lookingAt("<?")) {
        skipPast("?>");
      } else if (lookingAt("<!")) {
        skipDeclaration();
      } else if (lookingAt("</")) {
        consume(2);
        _tagName = readName();
        skipWhiteSpace();
        if (la(0) != '>') {
          throw constructParsingError();
        }
        consume(1);
        // The end tag must match the innermost open element, else parsing fails.
        if (_openElements.isEmpty() || !_openElements.get(_openElements.size() - 1).equals(_tagName)) {
          throw new XmlParsingError("Unexpected closing tag '" + _tagName + '\'', _tokenLine, _tokenCol, _tagName);
        }
        _openElements.remove(_openElements.size() - 1);
        return TOKEN_END_ELEMENT;
      } else {
        consume(1);
        _tagName = readName();
        _lastTagName = _tagName;
        _openElements.add(_tagName);
        _inTag = true;
        return TOKEN_START_ELEMENT;
      }
    }
  }

  private void skipPast(final String end) {
    final int index = _source.indexOf(end, _pos);
    if (index < 0) {
      throw new XmlParsingError("Missing '" + end + '\'', _tokenLine, _tokenCol);
    }
    _pos = index + end.length();
  }

  /** Skips {@code <!DOCTYPE ...>} including an internal subset in brackets. */
  private void skipDeclaration() {
    // Counts brackets so that a '>' inside the internal subset does not end the declaration.
    int brackets = 0;
    while (!atEnd()) {
      final char c = la(0);
      consume(1);
      if (c == '[') {
        brackets++;
      } else if (c == ']') {
        brackets--;
      } else if (c == '>' && brackets <= 0) {
        return;
      }
    }
    throw new XmlParsingError("Unterminated declaration", _tokenLine, _tokenCol);
  }

  private void skipWhiteSpace() {
    while (!atEnd() && Character.isWhitespace(la(0))) {
      consume(1);
    }
  }

  private String readName() {
    final int start = _pos;
    while (!atEnd()) {
      final char c = la(0);
      // A name ends at white space or at any character that may follow a name in a tag.
      if (Character.isWhitespace(c) || c == '>' || c == '/' || c == '=' || c == '<' || c == '"' || c == '\'') {
        break;
      }
      consume(1);
    }
    if (_pos == start) {
      throw constructParsingError();
    }
    String name = _source.substring(start, _pos);
    // The cache is asked first; a cached name is returned as it is, without interning.
    if (_nameCache != null) {
      final String cached = _nameCache.get(name);
      if (cached != null) {
        return cached;
      }
    }
    if (_internNames) {
      name = name.intern();
    }
    return name;
  }

  /** Reads up to (not including) the end character, decoding entities. */
  private String readText(final char end) {
    final StringBuilder text = new StringBuilder();
    while (!atEnd() && la(0) != end) {
      char c = la(0);
      if (c == '&') {
        // Cleared before each entity so that a low surrogate from an earlier entity is never
        // appended again.
        _lowSurrogate = 0;
        c = readEntity();
        // A supplementary character takes two chars: the high surrogate is appended here, the low
        // one below.
        if (_lowSurrogate != 0) {
          text.append(c);
          c = _lowSurrogate;
          _lowSurrogate = 0;
        }
      }
      text.append(c);
      consume(1);
    }
    return text.toString();
  }

  /**
   * Decodes the entity starting at the current '&amp;'; afterwards the current character is its
   * closing ';'.
   */
  char readEntity() throws XmlParsingError {
    final int end = _source.indexOf(';', _pos);
    // At most 12 characters from '&' to ';'; e.g. "&#x10FFFF;" spans 9, and longer entities fail.
    if (end < 0 || end - _pos > 12) {
      throw constructParsingError();
    }
    final String entity = _source.substring(_pos, end + 1);
    final char decoded;
    if ("&lt;".equals(entity)) {
      decoded = '<';
    } else if ("&gt;".equals(entity)) {
      decoded = '>';
    } else if ("&amp;".equals(entity)) {
      decoded = '&';
    } else if ("&quot;".equals(entity)) {
      decoded = '"';
    } else if ("&apos;".equals(entity)) {
      decoded = '\'';
    } else if (entity.startsWith("&#")) {
      final int codePoint;
      try {
        codePoint = entity.charAt(2) == 'x' || entity.charAt(2) == 'X'
            ? Integer.parseInt(entity.substring(3, entity.length() - 1), 16)
            : Integer.parseInt(entity.substring(2, entity.length() - 1));
      } catch (NumberFormatException e) {
        throw constructParsingError(entity);
      }
      // E.g. "&#x1F600;" gives the high surrogate 0xD83D here and the low surrogate 0xDE00 for
      // readText.
      if (Character.isSupplementaryCodePoint(codePoint)) {
        decoded = Character.highSurrogate(codePoint);
        _lowSurrogate = Character.lowSurrogate(codePoint);
      } else {
        decoded = (char) codePoint;
      }
    } else {
      throw constructParsingError(entity);
    }
    // Stops on the ';' so that the caller's consume(1) moves past the entity.
    consume(entity.length() - 1);
    return decoded;
  }


  // ---- state of the last token

  @Override
  public int lastToken() {
    return _lastToken;
  }

  @Override
  public String getTagName() {
    return _tagName;
  }

  /** The name of the element started last. */
  public String getLastTagName() {
    return _lastTagName;
  }

  @Override
  public String getAttributeName() {
    return _attributeName;
  }

  @Override
  public String getAttributeValue() {
    return _attributeValue;
  }

  @Override
  public String getTextValue() {
    return _textValue;
  }

  @Override
  public String getTokenName(final int token) {
    return XmlParsers.getTokenName(token);
  }

  /** The length of the XML text. */
  public int getLength() {
    return _source.length();
  }

  /** The number of open elements. */
  public int getDepth() {
    return _openElements.size();
  }

  /** Line of the last token's start. */
  public int getLine() {
    return _tokenLine;
  }

  /** Column of the last token's start. */
  public int getCol() {
    return _tokenCol;
  }

  /** Where the parser stands, for error messages. */
  public String getDebugText() {
    final int from = Math.max(0, _pos - 40);
    final int to = Math.min(_source.length(), _pos + 40);
    // Shows up to 40 characters on each side of the position, with '^' marking it.
    return getTokenName(_lastToken) + " at " + _tokenLine + ", " + _tokenCol + ": ..." + _source.substring(from, _pos) + "^" + _source.substring(_pos, to) + "...";
  }
}
