/*
 * Holds handlers keyed by source attribute name and applies them to an element being imported.
 * Lookups that miss here fall back along the chain of parent maps. Handlers that report a default
 * are also collected in a list. After the present attributes are copied, each listed handler that
 * did not already run writes its default.
 */
package jalnevia.editor.imp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class AttributeMap
    extends HashMap
{
    /**
     * Next map to search when a name has no handler here.
     */
    AttributeMap m_parent;
    /**
     * Created lazily by putHandler; importAttributes uses only this map's defaults, not the
     * parent's.
     */
    List         m_defaultAttrs;

    public AttributeMap(ImportHandler imp, AttributeMap parent, 
                        Element desc)
    {
        m_parent = parent;
    }


    public void importAttributes(Element src, Element dst)
    {
        NamedNodeMap attrs = src.getAttributes();
        AttributeHandler ah;
        Attr attr;
        Set handlers = null;
        int i;

        for (i = 0; i < attrs.getLength(); i++) {
            attr = (Attr) attrs.item(i);

            // A handler found in a parent map also runs, and is recorded so its default is not
            // applied a second time.
            if ((ah = getHandler(attr.getName())) != null) {
                if (handlers == null)
                    handlers = new HashSet();
                handlers.add(ah);
                ah.importValue(dst, attr.getValue());
            }
        }

        // handle default values
        if (m_defaultAttrs != null) {
            for (i = 0; i < m_defaultAttrs.size(); i++) {
                ah = (AttributeHandler) m_defaultAttrs.get(i);

                // Handlers that already received a real value are skipped; the rest get null,
                // which asks them to write their default.
                if (handlers == null || !handlers.contains(ah)) {
                    ah.importValue(dst, null);
                }
            }
        }
    }


    public AttributeHandler getHandler(String name)
    {
        AttributeHandler ah;

        if ((ah = (AttributeHandler) get(name)) != null)
            return ah;
        else if (m_parent != null)
            return m_parent.getHandler(name);

        return null;
    }


    public void putHandler(String name, AttributeHandler ah)
    {
        if (ah.hasDefault()) {
            if (m_defaultAttrs == null)
                m_defaultAttrs = new ArrayList();
            m_defaultAttrs.add(ah);
        }

        // A null name keeps the handler only as a default writer; getHandler can never reach it.
        if (name != null)
            put(name, ah);
    }

}
