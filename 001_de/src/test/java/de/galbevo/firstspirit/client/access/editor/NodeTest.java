package de.galbevo.firstspirit.client.access.editor;

import static org.junit.Assert.assertEquals;

import de.galbevo.common.xml.XmlUtilities;

import org.junit.Test;

public class NodeTest {

  @Test
  public void setAttributeOnNodeFromDom() {
    final Node node = Node.createFrom(XmlUtilities.nparse("<a x=\"1\"/>").getDocumentElement());
    node.setAttribute("y", "2");
    // The added attribute follows the existing one, and the element stays self-closing.
    assertEquals("<a x=\"1\" y=\"2\"/>", node.toXml());
  }
}
