package de.galbevo.firstspirit.access.editor.value;

import static org.junit.Assert.assertFalse;

import de.galbevo.common.xml.XmlUtilities;

import org.junit.Test;
import org.w3c.dom.Element;

public class DomElementImplTest {

  @Test
  public void copyOfDeferredElementKeepsItsContent() {
    final Element dom = XmlUtilities.nparse("<DOM><p>one</p><p>two</p></DOM>").getDocumentElement();
    // A shallow copy of an element created deferred must still hold both paragraphs, not come back
    // empty.
    assertFalse(DomElementImpl.createDeferred(dom, null).shallowCopy().isEmpty());
  }
}
