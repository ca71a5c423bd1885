/*
 * Base element handler that maps nothing. Its start returns null, so the element and its whole
 * subtree are skipped; SKIP uses exactly this. Element and default lookups are delegated to the
 * nearest enclosing state run by a different handler. STRIP opens a state that writes the children
 * into the enclosing destination.
 */
package jalnevia.editor.imp;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ElementHandler
{
    public static ElementHandler SKIP = new ElementHandler();
    public static ElementHandler STRIP = new ElementHandler() {
            public ImportState start(Element src, ImportState prev) 
            {
                // Same destination as the previous state: the element's children are imported
                // without a wrapping element.
                return new ImportState(src, prev.m_dst, prev, this);
            }

            public String toString() { return "STRIP"; }
        };



    public ImportState start(Element src, ImportState state)
    {
        return null;
    }

    public void end(ImportState state)
    {
    }

    public String getTag()
    {
        return null;
    }

    public AttributeMap getAttributeMap()
    {
        return null;
    }


    public ElementHandler getHandler(Element e, ImportState state)
    {
        ImportState s = state;

        // States owned by this same handler are skipped; otherwise the lookup would call itself on
        // its own level again.
        while ((s = s.m_parent) != null) {
            if (s.m_handler != null && s.m_handler != this)
                return s.m_handler.getHandler(e, s);
        }

        return null;
    }

    public ElementHandler getDefaultHandler(ImportState state)
    {
        ImportState s = state;

        while ((s = s.m_parent) != null) {
            if (s.m_handler != null && s.m_handler != this)
                return s.m_handler.getDefaultHandler(s);
        }

        return null;
    }

    public TextHandler getTextHandler(ImportState state)
    {
        return null;
    }

    public ImportState handleNode(ImportState s, Node n)
    {
        if (n.getNodeType() == Node.ELEMENT_NODE) {
            Element e = (Element) n;
            String tag = e.getTagName();
            ElementHandler eh;

            if ((eh = getHandler(e, s)) != null)
                return eh.start(e, s);
            else if ((eh = getDefaultHandler(s)) != null)
                return eh.start(null, s);
            else 
                return null;
            
        } else {
            // Non-element nodes go to the text handler; with none, null is returned and the caller
            // moves on to the next sibling.
            TextHandler th;
            if ((th = getTextHandler(s)) != null) 
                return th.importNode(s, n, s.m_dst);
        }

        return null;
    }

    public String toString() { return "SKIP"; }


}
