package de.galbevo.firstspirit.or.util;

import de.galbevo.firstspirit.common.ClassMapper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A helper method to be used for imported definitions
 */
public class SchemaUtil extends de.galbevo.or.impl.schema.SchemaUtil {

  /**
   * Maps FirstSpirit-classnames to a new class name in the given element and its child elements (any java type definition is checked)
   *
   * @param element recursive element node
   */
  public static void mapClassNames(final Element element) {
    final ClassMapper classMapper = ClassMapper.getInstance();

    if (element.hasAttribute("javaType")) {
      final String oldType = element.getAttribute("javaType");
      final String newType = classMapper.mapClassName(oldType);
      if (newType != null) {
        element.setAttribute("javaType", newType);
      }
    }
    final NodeList nl = element.getChildNodes();
    int i = 0;
    // The loop ends at the first null item, meaning past the end of the list; this relies on item
    // returning null out of range.
    while (true) {
      final Node node = nl.item(i);
      if (node == null) {
        break;
      } else if (node.getNodeType() == Node.ELEMENT_NODE) {
        // Recursion visits only element children, so text and comment nodes are skipped and
        // nesting depth bounds the stack depth.
        mapClassNames((Element)node);
      }
      i++;
    }
  }

}
