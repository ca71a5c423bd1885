package de.galbevo.firstspirit.client.access.editor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DomElementContainerTest {

  @Test
  public void lookupByIdSeesNewXml() {
    final DomElementContainer container = new DomElementContainer("<LANG id=\"EN\">old</LANG>");
    assertEquals("old", container.get("EN").getTextContent());
    // After set, lookup by id must return the element from the new XML, not one kept from the old.
    container.set("<LANG id=\"EN\">new</LANG>");
    assertEquals("new", container.get("EN").getTextContent());
  }
}
