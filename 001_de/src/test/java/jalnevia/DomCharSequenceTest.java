package jalnevia;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DomCharSequenceTest {

    @Test
    public void subSequenceWorksAsTheFirstCall() throws Exception {
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader("<r><p>ab</p><p>cd</p></r>")));
        // subSequence must work as the very first call. The paragraphs read as "ab\ncd", so 1 to 4
        // gives "b\nc".
        assertEquals("b\nc", new DomCharSequence(doc.getDocumentElement()).subSequence(1, 4).toString());
    }
}
