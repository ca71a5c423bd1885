package de.galbevo.firstspirit.store.templatestore.source;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlSuggestionsTokenizer {
  /**
   * Group 1 is "/" for end tags, group 2 is the name, group 3 is "/" for self-closing tags, and
   * group 4 is ">" when the tag is closed. Attributes are optional, so "<ab" with no ">" still
   * matches.
   */
  private static final Pattern REGEXP_TOKEN = Pattern.compile(
      "<(/?)(\\w*)(?:(?:\\s+\\w+(?:=(?:\"[^\"]*\")?)?)*\\s*(/?)(>?))?");
  private static final Pattern REGEXP_ATTRIBUTE = Pattern.compile(
      "\\s(\\w+)(?:=(?:\"([^\"]*)\")?)?");
  /**
   * [\s\S] lets comments span lines, since '.' alone does not match newlines.
   */
  private static final Pattern REGEXP_COMMENT = Pattern.compile("<!--[\\s\\S]*?-->");

  /**
   * Versucht, den {@link XmlNode} zu finden, der sich an der angegebenen caret-position befindet.
   *
   * @param doc    XML-Dokument, in welchem der {@link XmlNode} gefunden werden soll.
   * @param caret  Caret-position im Dokument.
   *
   * @return Den passenden {@link XmlNode} für den Caret
   */
  XmlNode getCurrentPosition(String doc, int caret) {
    doc = replaceXmlComments(doc);

    // When the caret is inside a tag, the scan runs to that tag's '>' so the whole tag, with its
    // attributes, is read. Otherwise it stops at the caret.
    int stop = caret;
    int prevOpen = doc.lastIndexOf('<', caret - 1);
    int prevClose = doc.lastIndexOf('>', caret - 1);
    int nextOpen = doc.indexOf('<', caret);
    int nextClose = doc.indexOf('>', caret);

    // If there is no later '<', nextOpen is -1, so nextClose < nextOpen fails and a tag at the end
    // of the text is cut at the caret.
    if (prevOpen > -1 && prevOpen > prevClose && nextClose > -1 && nextClose < nextOpen) {
      stop = nextClose + 1;
    }

    String text = doc.substring(0, stop);

    Matcher search = REGEXP_TOKEN.matcher(text);
    List<XmlNodeToken> tokens = new ArrayList<XmlNodeToken>();

    while (search.find()) {
      XmlNodeToken token = new XmlNodeToken();
      token.text = search.group(0);
      token.tag = search.group(2);
      token.end = !search.group(1).isEmpty();
      token.empty = search.group(3) != null && !search.group(3).isEmpty();
      token.incomplete = search.group(4) == null || search.group(4).isEmpty();
      token.index = search.start();

      // Selbstschließende Tokens nur behalten, wenn der Caret darin steht oder noch kein Token vorliegt
      if ((caret >= token.index && caret < token.index + token.text.length()) || !token.empty || tokens.isEmpty()) {
        // Tokens are stored newest first, so index 0 is the token nearest the caret.
        tokens.add(0, token);

        if (!token.end && !token.incomplete && !token.empty) {
          // This is the full document, not the cut text, so the element's value can be read past
          // the caret.
          patchNodeValue(token, doc);
        }
      }
    }

    if (tokens.isEmpty()) {
      return null;
    }

    XmlNodeToken first = tokens.get(0);
    if (first.end && first.incomplete) {
      // es wurde , soweit ich dies auf die schnelle sehe, keine neue element-erstellung begonnen,
      // also wird versucht, den istzustand bis zum cursor so zu interpretieren, als wäre
      // gerade ein closing tag begonnen worden, d.h. der erste token muss ein closing tag sein,
      // ausserdem muss dann noch ein vaterknoten verfügbar sein, auf welchen das ending-tag
      // passt.
      return getEndingNode(tokens);
    } else {
      return getSuggestionNode(tokens, caret);
    }
  }

  private void patchNodeValue(XmlNodeToken token, String document) {
    String rest = document.substring(token.index + token.text.length());
    String endTag = "</" + token.tag + '>';
    // Only matches if non-'<' text runs straight to the closing tag. An empty element like
    // "<a></a>" gets no value.
    Pattern pattern = Pattern.compile("^[^<]+" + Pattern.quote(endTag) + ".*$", Pattern.DOTALL);
    if (pattern.matcher(rest).find()) {
      // Falls das nächste <-token ein passendes Closing-Tag ist, so ist der
      // Text bis dahin der value des tokens, und das Closing wurde nur von uns hinzugefügt
      int endIndex = rest.indexOf(endTag);
      token.nodeValue = rest.substring(0, endIndex).trim();
      // The token text is made longer, so the node end set later covers the value and the end tag.
      token.text += rest.substring(0, endIndex + endTag.length());
    }
  }

  private XmlNode getEndingNode(List<XmlNodeToken> tokens) {
    Iterator<XmlNodeToken> iterator = tokens.iterator();
    XmlNodeToken endToken = iterator.next();
    XmlNode endingNode = XmlNode.fromToken(endToken, true);
    XmlNode currentNode = endingNode;
    while (iterator.hasNext()) {
      XmlNodeToken token = iterator.next();
      // fehlende start-nodes nachziehen und komplette token ignorieren
      while (token != null && token.end) {
        findStartToken(token.tag, iterator);
        token = iterator.hasNext() ? iterator.next() : null;
      }
      if (token == null) {
        break;
      }
      XmlNode node = XmlNode.fromToken(token, false);
      currentNode.parent = node;
      currentNode = node;
    }
    // A closing tag with no open parent gives null, which means no suggestion.
    return endingNode.parent == null ? null : endingNode;
  }

  private XmlNode getSuggestionNode(List<XmlNodeToken> tokens, int caret) {
    XmlNode suggestionNode = null;
    XmlNode previousNode = null;
    Iterator<XmlNodeToken> iterator = tokens.iterator();
    while (iterator.hasNext()) {
      XmlNodeToken token = iterator.next();

      // Only the innermost token is checked: if the caret is inside a closing tag, that closed
      // element is skipped.
      if (previousNode == null && token.end && caret >= token.index && caret < token.index + token.text.length()) {
        // Wenn Element bereits geschlossen wurde, der Caret aber bereits die erste Position des Namens erreicht hat,
        // ignorieren wir die Endung. D.h. der nächste Token wird gesucht, um Vorschläge für diesen nächsten Vater zu machen
        token = findStartToken(token.tag, iterator);
      }
      // überspringe alle bereits geschlossenen Elemente samt ihrem Start-Token
      while (token != null && token.end) {
        findStartToken(token.tag, iterator);
        token = iterator.hasNext() ? iterator.next() : null;
      }
      if (token == null) {
        break;
      }

      XmlNode node = XmlNode.fromToken(token, previousNode == null);
      if (previousNode == null) {
        // The innermost node is typing when its tag is not closed yet or the caret is inside it.
        node.typing = token.incomplete || (caret >= token.index && caret < token.index + token.text.length());
      }
      // Attribute parsen
      Matcher matcher = REGEXP_ATTRIBUTE.matcher(token.text);
      Matcher tagMatcher = REGEXP_TOKEN.matcher(token.text);
      if (tagMatcher.lookingAt()) {
        matcher.region(0, tagMatcher.end());
      }
      while (matcher.find()) {
        XmlAttribute attribute = new XmlAttribute();
        // Offsets are made absolute by adding the token start. start points to the name; end is
        // the match end, past any closing quote.
        attribute.start = token.index + matcher.start(1);
        attribute.end = token.index + matcher.end();
        attribute.name = matcher.group(1);
        attribute.value = matcher.group(2);
        attribute.text = matcher.group().substring(1);
        node.attributes.add(attribute);
      }
      if (previousNode == null) {
        previousNode = node;
        suggestionNode = previousNode;
      } else {
        previousNode.parent = node;
        previousNode = node;
      }
    }
    return suggestionNode;
  }

  /**
   * Skips nested end/start pairs by recursion and uses up the matching start token. Returns null
   * when the list runs out, so unbalanced closes eat every token left.
   */
  private XmlNodeToken findStartToken(String tag, Iterator<XmlNodeToken> iterator) {
    while (iterator.hasNext()) {
      XmlNodeToken token = iterator.next();
      if (tag.equals(token.tag) && !token.end && !token.empty) {
        // korrespondierendes startToken gefunden
        return token;
      } else if (token.end) {
        // es können sich in verschachtelten nodes token befinden, die
        // korrespondierende paare haben. diese solange überspringen
        // bis alle morts sind.
        findStartToken(token.tag, iterator);
      }
    }
    return null;
  }

  /**
   * Each comment is swapped for the same number of spaces, so all offsets stay valid in the
   * result.
   */
  static String replaceXmlComments(String doc) {
    Matcher matcher = REGEXP_COMMENT.matcher(doc);
    if (!matcher.find()) {
      return doc;
    }
    StringBuilder tmp = new StringBuilder(doc.length());
    int offset = 0;
    do {
      tmp.append(doc.substring(offset, matcher.start()));
      offset = matcher.end();
      for (int i = matcher.start(); i < matcher.end(); i++) {
        tmp.append(' ');
      }
    } while (matcher.find());
    tmp.append(doc.substring(offset, doc.length()));
    return tmp.toString();
  }

  private static class XmlNodeToken {
    public String tag;
    public String text;
    public boolean end;
    public boolean empty;
    public boolean incomplete;
    public int index;
    public String nodeValue;
  }

  static class XmlAttribute {
    public int start;
    public int end;
    public String name;
    public String value;
    public String text;
  }

  static class XmlNode {
    public final List<XmlAttribute> attributes = new ArrayList<XmlAttribute>();
    public int start;
    public int end;
    public boolean typing;
    public boolean ending;
    public String name;
    public String nodeValue;
    public XmlNode parent;

    static XmlNode fromToken(final XmlNodeToken token, boolean typing) {
      XmlNode node = new XmlNode();
      node.start = token.index;
      node.end = token.index + token.text.length();
      node.name = token.tag;
      node.typing = typing && token.incomplete;
      node.ending = token.end;
      node.nodeValue = token.nodeValue;
      return node;
    }

    public XmlAttribute getAttribute(String name) {
      for (final XmlAttribute attribute : attributes) {
        if (name.equals(attribute.name)) {
          return attribute;
        }
      }
      return null;
    }
  }
}
