package de.galbevo.firstspirit.server.storemanagement.tree;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class StoreNodeTest {

  @Test
  public void clearChildsKeepsContent() {
    final StoreNode node = new StoreNode("LANG", Collections.<String, String>emptyMap());
    node.setContent("text");
    node.addChild(new StoreNode("PAGE", Collections.<String, String>emptyMap()));
    // Only the children go; the content set before must stay.
    node.clearChilds();

    assertEquals(0, node.getChildCount());
    assertEquals("text", node.getContent());
  }
}
