/*
 * Element handler built from a mapping description element. It picks the destination tag and
 * collects attribute, element and text sub-mappings, and it can inherit from its enclosing mapping
 * or from one named by "inherit". On start it creates a detached destination element, or reuses
 * the parent's destination when stripped, and maps attributes. Children are dispatched through the
 * nearest element map in the parent chain. On end it may append a break element and then attach
 * the created element to the parent's destination.
 */
package jalnevia.editor.imp;

import jalnevia.view.Util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MappingHandler
    extends ElementHandler
{
    /**
     * Fallback chain for element maps, attribute maps, text handlers and defaults.
     */
    private MappingHandler              m_parent;
    private String                      m_tag;
    /**
     * Tag appended at the end of a stripped element; set only together with "strip".
     */
    private String                      m_break = null;
    private boolean                     m_mapAttributes = true;
    private AttributeMap                m_attrMap = null;
    /**
     * Handler started for child elements that no element map entry matches.
     */
    private ElementHandler              m_defaultElement = null;
    private ElementMap                  m_elemMap = null;
    private TextHandler                 m_textHandler = null;

    public MappingHandler(DocumentImportHandler imp, 
                          MappingHandler parent, Element desc)
    {
        Node n;
        String value;
        
        m_parent = parent;

        if ((value = desc.getAttribute("inherit")) != null 
            && value.length() > 0)
        {
            // The named mapping replaces the enclosing one as parent; an id not yet registered
            // gives null, making this a root-like mapping.
            m_parent = imp.getMapping(value);
        }

        // Registered before the children are read, so nested descriptions can already inherit from
        // it.
        if ((value = desc.getAttribute("id")) != null && value.length() > 0)
            imp.setMapping(value, this);

        // the destination tag is taken from maptag, or else from tag
        if ((value = desc.getAttribute("maptag")) != null 
            && value.length() > 0)
        {
            m_tag = value;
            
        } else if ((value = desc.getAttribute("tag")) != null 
            && value.length() > 0)
        {
            m_tag = value;
        }

        // if handler is stripped - ignore the TAG element (this element) and
        // just map all src -> to the parent dest element
        if ((value = desc.getAttribute("handler")) != null 
            && value.length() > 0)
        {
            if (value.equals("strip")) {
                m_tag = null;
                m_mapAttributes = false;

                if ((value = desc.getAttribute("break")) != null 
                    && value.length() > 0)                
                {
                    m_break = value;
                }
            }
        } 

        // Read after the strip handling, so an explicit value overrides strip turning attribute
        // mapping off.
        if ((value = desc.getAttribute("mapattributes")) != null 
            && value.length() > 0)
        {
            m_mapAttributes = Boolean.parseBoolean(value);
        }


        // Only element children are dispatched; text and comments in the description are ignored.
        n = desc.getFirstChild();
        while (n != null) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element)n;
                String tag = e.getTagName();

                handleMappingElement(imp, e, tag);
            }
            n = n.getNextSibling();
        }

        // if no parent is defined, create a default text handler
        // to map all remaining text
        if (m_parent == null && m_textHandler == null) {
            m_textHandler = new TextHandler(null, null);
        }
    }

    public String getTag()
    {
        return m_tag;
    }

    public String toString()
    {
        if (m_tag != null)
            return "MAP:" + m_tag;
        else
            return "STRIP";
    }


    /**
     * Dispatches the attribute, element and text mapping subelements
     * of the mapping description.
     **/
    protected void handleMappingElement(DocumentImportHandler imp, 
                                        Element e, String tag)    
    {
        if (tag.equals("attribute")) {
            addAttributeHandler(imp, e);
        } else if (tag.equals("element")) {
            addElementHandler(imp, e);
        } else if (tag.equals("text")) {
            // A new text handler receives the previous one, so several "text" descriptions build a
            // chain.
            m_textHandler = imp.createTextHandler(e, m_textHandler);
        }
    }

    /**
     * start a new element, map according to the tag attribute of the mapping
     * element.
     **/
    public ImportState start(Element src, ImportState state)
    {
        ImportState s;

        // start a new element by reseting the current node in a new state
        if (m_tag != null) {
            Element dst;

            // Created from the parent's document but left detached; endElement attaches it once
            // its content is imported.
            dst = state.m_dst.getOwnerDocument().createElement(m_tag);
            s = new ImportState(src, dst, state, this);
        } else {
            s = new ImportState(src, state.m_dst, state, this);
        }

        // handle attribute mapping for the current source object
        if (m_mapAttributes)
            s.mapAttributes(src);

        return s;
    }

    public void end(ImportState state)
    {
        if (m_break != null) {
            Node n = state.getSource();
            // No break is added when Util.isTrailingWhitespace accepts the source element's next
            // sibling.
            if (n != null && !Util.isTrailingWhitespace(n.getNextSibling()))
                state.appendElement(m_break);
        }

        state.endElement();
    }

    public TextHandler getTextHandler(ImportState state)
    {
        if (m_textHandler != null)
            return m_textHandler;

        if (m_parent != null)
            return m_parent.getTextHandler(state);

        return null;
    }


    public ElementHandler getHandler(Element e, ImportState state)
    {
        ElementMap em;

        // The nearest map in the chain is used, and it falls back through its own parents and then
        // "*".
        if ((em = getElementMap()) != null) 
            return em.getElementHandler(e, state);

        return null;
    }

    public ElementHandler getDefaultHandler(ImportState state)
    {
        MappingHandler mh = this;
        
        // The search stops at the first mapping with its own element map, even without a default
        // there, so a mapping that lists elements does not inherit a parent's default.
        do {
            if (mh.m_defaultElement != null)
                return mh.m_defaultElement;
            else if (mh.m_elemMap != null)
                return null;
        } while ((mh = mh.m_parent) != null);
        
        return null;
    }


    public void addAttributeHandler(DocumentImportHandler imp, Element e)
    {
        AttributeHandler a;

        // Created on the first attribute description and chained to the nearest ancestor's map.
        if (m_attrMap == null) {
            AttributeMap     pmap;

            pmap = (m_parent != null) ? m_parent.getAttributeMap() : null;
            m_attrMap = imp.creatAttributeMap(pmap, (Element) e.getParentNode());
        }

        if ((a = imp.createAttributeHandler(this, e)) != null) 
            m_attrMap.putHandler(a.getSrcName(), a);
    }

    public void addElementHandler(DocumentImportHandler imp, Element e)
    {
        String value;

        if (m_elemMap == null) { 
            ElementMap pmap;
            
            pmap = (m_parent != null) ? m_parent.getElementMap() : null;
            m_elemMap = imp.createElementMap(pmap, (Element) e.getParentNode());
        }
            
        ElementHandler eh = imp.createElementHandler(this, e);

        // Any non-empty "default" value marks this handler as the fallback for unmatched children;
        // a later one replaces it.
        if ((value = e.getAttribute("default")) != null 
            && value.length() > 0)
        {
            m_defaultElement = eh;
        }
        
        if (eh != null) {
            m_elemMap.addElementHandler(e, eh);
        }
    }

    
    public ElementMap getElementMap()
    {
        MappingHandler mh = this;
        do {
            if (mh.m_elemMap != null)
                return mh.m_elemMap;
        } while ((mh = mh.m_parent) != null);
        
        return null;
    }

    public AttributeMap getAttributeMap()
    {
        MappingHandler mh = this;
        do {
            if (mh.m_attrMap != null)
                return mh.m_attrMap;
        } while ((mh = mh.m_parent) != null);
        
        return null;
    }

    public TextHandler getTextHandler()
    {
        MappingHandler mh = this;
        do {
            if (mh.m_textHandler != null)
                return mh.m_textHandler;
        } while ((mh = mh.m_parent) != null);
        
        return null;
    }

}
