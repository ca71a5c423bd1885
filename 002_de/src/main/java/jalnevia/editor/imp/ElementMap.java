/*
 * Table from tag name to element handler, chained to a parent map. A lookup first tries the exact
 * tag in this map and then in each ancestor. Only when that whole chain misses does it try "*"
 * along the same chain. So an exact tag in a grandparent wins over "*" defined here.
 */
package jalnevia.editor.imp;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class ElementMap
{
    public ElementMap(ElementMap parent, Element desc)
    {
        m_parent = parent;
    }

    
    protected final ElementHandler getElementHandler(String name, 
                                                     boolean inherit)
    {
        ElementMap emap = this;
        ElementHandler eh;
        
        // With inherit false only this map is checked; the do-while still runs the body once.
        do {
            if (emap.m_tagMap != null) {
                eh = (ElementHandler) emap.m_tagMap.get(name);
                if (eh != null)
                    return eh;
            }
        } while (inherit && ((emap = emap.m_parent) != null));
        
        return null;
    }

    protected final void addElementHandler(String name, ElementHandler e)
    {
        if (m_tagMap == null)
            m_tagMap = new HashMap();
        
        m_tagMap.put(name, e);
    }



    public ElementHandler getElementHandler(Element e, ImportState state)
    {
        String tag = e.getTagName();
        ElementHandler eh;

        if ((eh = getElementHandler(tag, true)) != null)
            return eh;

        return getElementHandler("*", true);
    }


    public void addElementHandler(Element desc, ElementHandler e)
    {
        // The key is the description element's "tag" attribute, so a later entry for the same tag
        // replaces the earlier one.
        addElementHandler(desc.getAttribute("tag"), e);
    }
    
    private Map             m_tagMap = null;
    protected ElementMap    m_parent;
}
