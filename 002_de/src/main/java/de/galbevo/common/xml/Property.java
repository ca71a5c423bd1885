/*
 * Reads a DOM element as a tree of properties: the tag name in lower case, the text of a leading
 * text child, the child elements grouped by lowercased tag name, and the attributes matched
 * without regard to case. Name, text and children are computed on first use and cached without
 * synchronization, so later changes to the DOM are not seen.
 */
package de.galbevo.common.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class Property {

  private String _name;
  private final Element _element;
  private Map<String, Collection<Property>> _properties;
  /**
   * The text is held in a wrapper so that a null text is cached too; a non-null reference marks
   * the lookup as done.
   */
  private AtomicReference<String> _text;

  public Property(String xml) {
    this(XmlUtilities.nparse(xml).getDocumentElement());
  }

  public Property(Element element) {
    _element = element;
  }

  public String getName() {
    if (_name == null) {
      _name = _element.getTagName().toLowerCase(Locale.ENGLISH);
    }
    return _name;
  }

  public String getText() {
    if (_text == null) {
      _text = new AtomicReference<String>(readText());
    }
    return _text.get();
  }

  public Property getProperty(String name) {
    // Map keys are lowercased tag names and the lookup is exact, so the name must be given in
    // lower case; "Item" never matches.
    final Collection<Property> properties = getProperties().get(name);
    if (properties != null && !properties.isEmpty()) {
      return properties.iterator().next();
    }
    return null;
  }

  public Collection<Property> getProperties(String name) {
    final Collection<Property> properties = getProperties().get(name);
    return properties != null ? Collections.unmodifiableCollection(properties) : Collections.<Property>emptyList();
  }

  public Iterable<Property> allProperties() {
    final Map<String, Collection<Property>> properties = getProperties();
    // The iteration order of the grouping map decides the result, so children need not come back
    // in document order.
    final ArrayList<Property> result = new ArrayList<Property>(properties.size());
    for (Collection<Property> collection : properties.values()) {
      result.addAll(collection);
    }
    return Collections.unmodifiableCollection(result);
  }

  public String getValue(String name) {
    final NamedNodeMap map = _element.getAttributes();
    for (int i = 0, length = map.getLength(); i < length; i++) {
      final Attr attr = (Attr)map.item(i);
      // When several attributes match without regard to case, the first one in the attribute map
      // wins.
      if (attr.getNodeName().equalsIgnoreCase(name)) {
        return attr.getNodeValue();
      }
    }
    return null;
  }

  private String readText() {
    // A CDATA section also counts, since CDATASection extends Text; when the first child is an
    // element or a comment the text is null, even if text follows later.
    Node node = _element.getFirstChild();

    // first node must be TEXT_NODE
    if (node instanceof Text) {
      return node.getNodeValue();
    }
    return null;
  }

  private Map<String, Collection<Property>> getProperties() {
    if (_properties == null) {
      final HashMap<String, Collection<Property>> properties = new HashMap<String, Collection<Property>>();
      for (Node node = _element.getFirstChild(); node != null; node = node.getNextSibling()) {
        if (node instanceof Element) {
          final Element element = (Element)node;
          final Property property = new Property(element);
          Collection<Property> propertiesForName = properties.get(property.getName());
          if (propertiesForName == null) {
            propertiesForName = new ArrayList<Property>(1);
            properties.put(property.getName(), propertiesForName);
          }
          propertiesForName.add(property);
        }
      }
      _properties = properties;
    }
    return _properties;
  }

}
