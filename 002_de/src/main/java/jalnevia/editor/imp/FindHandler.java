/*
 * Writes nothing to the destination. It scans a subtree and passes each element whose tag equals
 * "findtag" to the import instance's elementFound. Without a findtag no element matches, but the
 * descent still runs.
 */
package jalnevia.editor.imp;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FindHandler
    extends ElementHandler
{
    String m_findtag;

    FindHandler(DocumentImportHandler imp, Element desc)
    {
        String value;
        
        if ((value = desc.getAttribute("findtag")) != null && value.length() > 0) {
            m_findtag = value;
        }
    }


    public ImportState start(Element src, ImportState prev)
    {
        return new ImportState(src, prev.m_dst, prev, this);
    }

    public void end(ImportState state)
    {
    }



    public ImportState handleNode(ImportState s, Node n)
    {
        if (n.getNodeType() == Node.ELEMENT_NODE) {
            String tag = ((Element)n).getTagName();
            
            if (m_findtag != null && m_findtag.equals(tag)) {
                s.getInstance().elementFound((Element)n);
            }
        } 

        // Descends into the node's children in the same state (even below a match), or returns
        // null for leaves and text so next() moves to the sibling.
        return s.enter();
    }

    public String toString() { return "Find: " + m_findtag; }


}
