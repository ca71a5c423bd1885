package jalnevia;

import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class DOMGenerator {
    
    /**
     * Each newTransformer() call with no stylesheet yields an identity transform that writes the
     * DOM unchanged.
     */
    static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();
        
    private final Transformer m_transformer;

    public DOMGenerator() {
        // When configuration fails, the error is logged and m_transformer stays null with no
        // output properties set.
        Transformer trans = null;
        try {
            trans = TRANSFORMER_FACTORY.newTransformer();
        } catch(TransformerConfigurationException e) {
            Log.error("failed to create DOMGenerator", e);        
        }
        m_transformer = trans;
        if (trans != null) {
            m_transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            m_transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            m_transformer.setOutputProperty(OutputKeys.INDENT, "no");
            m_transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        }
    }
    
    /**
     * Generate a linear and platform independant view of the DOM
     * formatted as XML
     *
     * @param doc        the DOM tree to write
     * @param output     the target writer
     */
    public void generateXML(Document doc, Writer output) {
        // This reuses the one Transformer of this instance, so calls on the same DOMGenerator must
        // not run at the same time.
        try {
            // With a Writer target, ENCODING only labels the XML declaration. The characters are
            // encoded by the Writer itself.
            m_transformer.transform(
                new DOMSource(doc),
                new StreamResult(output)
            );
        } catch (TransformerException e) {
            // Errors are logged and swallowed, so output may be partial with nothing thrown to the
            // caller.
            Log.error("generate failed", e);
        }
    }

    /**
     * Generate a linear and platform independant view of the DOM
     * formatted as XML
     *
     * @param doc        the DOM tree to write
     * @param output     the target writer
     */
    public static void generate(Document doc, Writer output) {
        // A fresh Transformer per call, so concurrent static calls share no state.
        Transformer transformer;
        try {
            transformer = TRANSFORMER_FACTORY.newTransformer();
        } catch(TransformerConfigurationException e) {
            Log.error("generate failed");
            return;
        }
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        try {
            transformer.transform(
                new DOMSource(doc),
                new StreamResult(output)
            );
        } catch (TransformerException e) {
            Log.error("generate failed");
        }
    }
}
