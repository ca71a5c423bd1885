/*
 * Holds an XML value of per-language elements either as raw text or as a parsed DOM element,
 * converting lazily between the two. get wraps the text in a VALUE root and parses it on first
 * use, and getValues then indexes the root's child elements by their id attribute. Each set call
 * clears the caches derived from the other form, and toXml rebuilds the text from the element on
 * demand. Only the text is serialized, because writeObject forces it to exist before the default
 * write and the element fields are transient.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.xml.XmlUtilities;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class DomElementContainer {
  private static final String TAG_NAME = "VALUE";
  private static final String TAG_EMPTY = "<VALUE/>";

  private String _xml;
  private transient Element _element;
  private transient Map<String, Element> _values;

  public DomElementContainer(final String xml) {
    assert xml != null : "Element must not be null!";

    _xml = xml;
  }

  public DomElementContainer(final Element element) {
    assert element != null : "Element must not be null!";

    _element = element;
  }

  protected Element get() {
    if (_element == null) {
      final String xml;
      // Absent or blank text yields an empty VALUE root, so the parser never sees an empty
      // document.
      if (_xml == null || _xml.trim().length() == 0) {
        xml = TAG_EMPTY;
      } else {
        // The stored text is a run of sibling elements, so it is wrapped to give the parser a
        // single root. For example, two id-tagged elements become two children of one VALUE
        // element.
        xml = "<" + TAG_NAME + ">" + _xml + "</" + TAG_NAME + ">";
      }

      _element = XmlUtilities.nparse(xml).getDocumentElement();
    }

    return _element;
  }

  protected synchronized Map<String, Element> getValues() {
    if (_values == null) {
      _values = new HashMap<String, Element>();

      for (org.w3c.dom.Node child = get().getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
          final Element element = (Element) child;
          // A later child with a repeated id replaces the earlier one in the map.
          final String lang = element.getAttribute("id");
          if (lang != null) {
            _values.put(lang, element);
          }
        }
      }
    }

    return _values;
  }

  public Element get(final String lang) {
    return getValues().get(lang);
  }

  public synchronized void set(final Element element) {
    assert element != null : "Element must not be null!";

    _element = element;
    // The text is cleared so that toXml serializes the new element instead of returning stale
    // text.
    _xml = null;
    _values = null;
  }

  public synchronized void set(final String xml) {
    assert xml != null : "Element must not be null!";

    _xml = xml;
    // Clears the cached element and the id index built earlier.
    _element = null;
    _values = null;
  }

  public synchronized String toXml() {
    if (_xml == null) {
      if (_element == null) {
        return TAG_EMPTY;
      } else {
        // The serialized text is cached and reused until a set call clears it.
        _xml = XmlUtilities.getXML(_element);
      }
    }

    return _xml;
  }

  @Override
  public String toString() {
    return toXml();
  }

  private void writeObject(final ObjectOutputStream out) throws IOException {
    toXml(); // make sure _xml is set, the element itself is transient
    out.defaultWriteObject();
  }
}
