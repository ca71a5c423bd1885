package de.galbevo.firstspirit.access.editor.value;

/**
 * The <code>TextDomNode</code> interface represents a
 * text dom node, which only consists of a node type and an enclosed
 * text string.
 */
public interface TextDomNode extends DomNode {

  /**
   * Returns the value of the node.
   *
   * @return value of the node
   */
  String getText();

}
