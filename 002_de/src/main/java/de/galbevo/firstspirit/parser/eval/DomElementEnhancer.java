/*
 * Prints a DomElement as text and rewrites its DOM so that ul and table elements lying directly
 * inside a top-level element move up to the root. The enclosing element is split around them.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.editor.value.DomElementImpl;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.common.TsFeatures;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class DomElementEnhancer {
  public void print(final Evaluator evaluator, final DomElement dom) throws IOException {
    evaluator.print(dom.toText(false));
  }

  @ApiDoc(comment = "Create a new normalized DomElement instance, where contained lists are converted to a HTML-conform structure (see https://community.example/ideas/1053 )", since = "5.1.300")
  public static DomElement normalize(final Evaluator evaluator, final DomElement dom) {
    // With the feature toggle on and a DomElementImpl input, a shallow copy holding a deep-cloned
    // element is rewritten and the input stays untouched. Otherwise the input's own element is
    // rewritten and the input itself is returned.
    DomElement result = dom;
    Element element = result.get();
    if (TsFeatures.TS_213445.isEnabled() && dom instanceof DomElementImpl) {
      result = ((DomElementImpl) dom).shallowCopy();
      element = (Element) element.cloneNode(true);
    }
    normalize(element);
    result.set(element);
    return result;
  }

  private static void normalize(final Element root) {
    final Document document = root.getOwnerDocument();
    final List<Node> topLevelNodes = removeChildren(root);

    for (Node topLevelNode : topLevelNodes) {

      if (topLevelNode instanceof Element) {
        final List<Node> children = removeChildren((Element) topLevelNode);
        boolean updated = false;
        for (Node child : children) {
          String nodeName = child.getNodeName();
          // Example: <p>a<ul/>b</p> becomes <p>a</p><ul/><p>b</p>. The part before the list is
          // kept only if it still has children after DOM normalize drops empty text, and a fresh
          // element of the same name collects the rest.
          if ("ul".equals(nodeName) || "table".equals(nodeName)) {
            topLevelNode.normalize();
            if (topLevelNode.hasChildNodes()) {
              root.appendChild(topLevelNode);
            }
            root.appendChild(child);
            topLevelNode = document.createElement(topLevelNode.getNodeName());
            updated = true;
          } else {
            topLevelNode.appendChild(child);
          }
        }
        // An element with no list or table is always put back, even when empty; after a split, the
        // last part is put back only when non-empty. Top-level nodes that are neither elements nor
        // text are dropped.
        if (!updated || topLevelNode.hasChildNodes()) {
          root.appendChild(topLevelNode);
        }
      } else if (topLevelNode instanceof Text) {
        root.appendChild(topLevelNode);
      }
    }
  }

  private static List<Node> removeChildren(final Element root) {
    final List<Node> topLevelNodes = new ArrayList<>();

    Node child = root.getFirstChild();
    Node nextSibling;
    while (child != null) {
      topLevelNodes.add(child);
      // The next sibling is read before removal, since a removed node no longer links to its
      // siblings.
      nextSibling = child.getNextSibling();
      root.removeChild(child);
      child = nextSibling;
    }
    return topLevelNodes;
  }

}
