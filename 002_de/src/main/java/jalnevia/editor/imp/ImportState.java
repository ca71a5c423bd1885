/*
 * Cursor over source nodes for one handler level; states form a stack through m_parent. next()
 * hands each source node to the handler. A returned state becomes the current one, and when the
 * siblings run out, leave() pops back. m_depth counts levels that one state entered itself through
 * enter(), as FindHandler does, without pushing a new state. An inserted state (started with a
 * null source) shares its parent's sibling sequence. It ends at the first element whose tag equals
 * its handler's tag.
 */
package jalnevia.editor.imp;

import jalnevia.editor.Import;
import jalnevia.view.Util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ImportState
{
    ImportState         m_parent;
    ElementHandler      m_handler;
    Import.Instance     m_instance;
    /**
     * Source node about to be processed; null once this level's siblings are exhausted.
     */
    Node                m_node;
    /**
     * Destination node that output for this level goes into; it may be shared with the parent.
     */
    Node                m_dst;
    /**
     * Element whose children are being walked after enter(); leave() climbs back from it.
     */
    Node                m_src;
    int                 m_depth;
    boolean             m_inserted;
    
    public ImportState(Node dst, Node next, ElementHandler eh, 
                       Import.Instance inst)
    {
        m_dst = dst;
        // For the root state the first node is the source root itself rather than its children.
        m_node = next;
        m_depth = 0;
        m_handler = eh;
        m_instance = inst;
        m_inserted = false;
    }

    public ImportState(Element src, Node dst, ImportState prev, 
                       ElementHandler eh)
    {
        set(src, dst, prev, eh);
    }


    private void set(Element src, Node dst, ImportState prev, ElementHandler eh)
    {
        m_parent = prev;
        m_dst = dst;
        m_handler = eh;
        m_instance = prev.m_instance;
        m_depth = 0;
        m_inserted = false;

        if (src != null) {
            m_node = src.getFirstChild();
        } else {
            m_node = null;
            if (m_parent != null) {
                m_inserted = true;
                m_node = m_parent.m_node;
            }
        }
    }

    public Import.Instance getInstance()
    {
        return m_instance;
    }

    public Node getSource()
    {
        // The parent is not advanced until this state leaves, so its current node is the source
        // this state was started for.
        if (m_parent != null)
            return m_parent.m_node;
        else
            return null;
    }

    public Node getDest()
    {
        return m_dst;
    }

    public void setDest(Element dst)
    {
        if (dst != m_dst) {
            m_dst = dst;
        }
    }

    public Element appendElement(String tag)
    {
        Element dst;

        dst = m_dst.getOwnerDocument().createElement(tag);
        m_dst.appendChild(dst);
        return dst;
    }

    public void endElement()
    {
        // Nothing to do when the destination is shared with the parent (strip), so a mapped
        // element is attached only once, after its content.
        if (m_parent == null || m_dst == null || m_parent.m_dst == m_dst)
            return;

        m_parent.m_dst.appendChild(m_dst);
    }


    public void mapAttributes(Element src)
    {
        if (src == null)
            return;

        AttributeMap amap = null;
        ImportState s;

        // find the closest attribute map in parent history
        s = this;
        // Climbs to the nearest state whose handler has an attribute map; the attributes are
        // written onto this state's destination.
        while (s != null) {
            if ((amap = s.m_handler.getAttributeMap()) != null)
                break;
            s = s.m_parent;
        }

        if (amap != null) 
            amap.importAttributes(src, (Element) m_dst);
    }



    public int getDepth()
    {
        return m_depth;
    }

    public boolean isInserted()
    {
        return m_inserted;
    }

    public Node getCurrent()
    {
        return m_node;
    }

    public ImportState getParent()
    {
        return m_parent;
    }


    protected boolean endInsertedElement()
    {
        if (m_node.getNodeType() != Node.ELEMENT_NODE)
            return false;

        String tag = ((Element)m_node).getTagName();
        // A null handler tag never matches, so such an inserted state runs until its siblings are
        // exhausted.
        return tag.equals(m_handler.getTag());
    }


    /**
     * If the current node is an element that can be entered, return
     * this state, otherwise return NULL
     **/
    public ImportState enter()
    {
        Node c;

        if (m_node.getNodeType() == Node.ELEMENT_NODE
            && (c = m_node.getFirstChild()) != null) 
        {
            m_src = m_node;
            m_node = c;
            m_depth++;
            return this;
        }

        return null;
    }


    /**
     * Example: after enter() on <a><b/><c/></a>, m_src is a, m_node is b and depth is 1. When c is
     * consumed, leave() sets m_node to a's next sibling, m_src to a's parent and depth to 0.
     */
    public ImportState leave()
    {
        if (m_depth > 0) {
            Node parent;

            m_depth--;
            parent = m_src.getParentNode();
            m_node = m_src.getNextSibling();
            m_src = parent;
            return this;

        } else if (m_parent == null) {
            return null;

        } else {
            // Handler end runs first, so a created destination element is attached before the
            // parent continues.
            m_handler.end(this);
            
            // An inserted state hands back the node where it stopped, so the parent resumes on
            // that closing element; otherwise the parent steps past the element this state
            // consumed.
            if (isInserted())
                m_parent.m_node = m_node;
            else
                m_parent.m_node = m_parent.m_node.getNextSibling();
            return m_parent;
        }
    }


    public ImportState next()
    {
        ImportState s;

        while (m_node != null && ((!isInserted()) || (!endInsertedElement()))) {
            // A non-null result is either a new child state or this state after enter(); the
            // importData loop continues from it.
            if ((s = m_handler.handleNode(this, m_node)) != null)
                return s;
            
            m_node = m_node.getNextSibling();
        }

        return leave();
    }


    private void getNodeString(StringBuilder buf, Node n)
    {
        // Debug text: "N" for null, "W" for whitespace text, text longer than 7 characters cut to
        // 8 with "...".
        if (n == null) {
            buf.append("N");
        } else if (n.getNodeType() == Node.ELEMENT_NODE) {
            Element e = (Element) n;
            buf.append(e.getTagName());
        } else if (n.getNodeType() == Node.TEXT_NODE) {
            String s = n.getNodeValue();
            if (Util.isWhitespace(s))
                buf.append("W");
            else {
                buf.append('"');
                if (s.length() < 8) {
                    buf.append(s);
                    buf.append('"');
                } else {
                    buf.append(n.getNodeValue().substring(0, 8));
                    buf.append("...\"");
                }
            }
        } else {
            buf.append("UNKNOWN");
        }

    }

    /**
     * Lists each level as the parent's current node and this level's destination, up to ROOT.
     */
    private void getStateString(StringBuilder buf)
    {
        if (m_parent != null) 
            getNodeString(buf, m_parent.m_node);
        else
            buf.append("ROOT");
        buf.append(" -> ");
        getNodeString(buf, m_dst);
        if (m_parent != null) {
            buf.append(", ");
            m_parent.getStateString(buf);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();

        if (m_handler != null)
            buf.append(m_handler.toString());

        buf.append("(");
        getNodeString(buf, m_node);
        buf.append(")  ");
        getStateString(buf);

        return buf.toString();
    }
}
