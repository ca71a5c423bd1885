package jalnevia.editor;

import static org.junit.Assert.assertEquals;

import jalnevia.view.StyleSheet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Text;

public class EditorEngineTest {

  @Test
  public void replaceTextWithEmptyValueDeletesRange() throws Exception {
    final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    final Text text = doc.createTextNode("Hello World");
    doc.appendChild(doc.createElement("p")).appendChild(text);
    final EditorEngine engine = new EditorEngine(doc, new StyleSheet());
    engine.replaceText(text, 5, 11, "");
    assertEquals("Hello", text.getData());
  }
}
