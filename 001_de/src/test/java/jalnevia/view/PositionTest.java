package jalnevia.view;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class PositionTest {

  @Test
  public void externalPathAfterCdataRestoresTheSamePosition() throws Exception {
    final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader("<root><p><![CDATA[abc]]>de</p></root>")));
    final Node text = doc.getDocumentElement().getFirstChild().getLastChild();

    // The external path of a text node after a CDATA section must lead back to that same node and
    // offset, not into the CDATA.
    final Position restored = Position.fromExternalPath(doc, new Position(text, 1).getExternalPath());

    assertSame(text, restored.getNode());
    assertEquals(1, restored.getOffset());
  }
}
