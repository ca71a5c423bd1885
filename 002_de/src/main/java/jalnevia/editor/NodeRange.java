/*
 * Describes a span of DOM nodes between a first and a last node under a common top node, and walks
 * it node by node. Both constructors store the end nodes with their NodePaths. For top they choose
 * the given node when it contains both paths, or the paths' common node otherwise. The enumeration
 * follows the two paths level by level, returning each node after its descendants.
 */
package jalnevia.editor;

import jalnevia.view.NodePath;
import jalnevia.view.Position;

import java.util.Enumeration;

import org.w3c.dom.Node;

public class NodeRange 
{

    public Node m_top;
    public Node m_first;
    public Node m_last;

    private NodePath m_firstPath;
    private NodePath m_lastPath;

    /**
     * Yields nodes in post-order from the deepest first child of m_first up to m_last. Example:
     * with top P holding leaves A, B, C, first A and last B, it returns A, then B, and stops
     * because B lies on the last path and its parent is top.
     */
    protected class NodeEnumeration implements Enumeration
    {
        public NodeEnumeration()
        {
            m_level = m_firstPath.getDepth() - 1;
            m_node = m_firstPath.getNode(m_level);
            up();
        }

        @Override
        public boolean hasMoreElements()
        {
            return m_node != null;
        }

        /**
         * Descends through first children until reaching a non-element node or an element without
         * children, raising m_level to match.
         */
        protected void up()
        {
            while(m_node != null && m_node.getNodeType() == Node.ELEMENT_NODE)
            {
                Node cn = m_node.getFirstChild();
                if(cn == null)
                    break;
                m_level++;
                m_node = cn;
            }
        }

        protected void down(Node cur)
        {
            m_level--;
            m_node = cur.getParentNode();
            // Reaching top ends the walk, so top itself is only returned when it was already the
            // current node.
            if(m_node == m_top)
                m_node = null;
        }

        @Override
        public Object nextElement()
        {
            Node cur = m_node;
            if(cur == null)
                return null;
            if(cur == m_top)
                m_node = null;
            else if(cur == m_lastPath.getNode(m_level))
                down(cur);
            else
            {
                m_node = cur.getNextSibling();
                if(m_node != null)
                    up();
                else
                    down(cur);
            }
            return cur;
        }

        int m_level;
        Node m_node;
    }

    public NodeRange(Node top, Node first, Node last)
    {
        m_top = top;
        m_first = first;
        m_last = last;
        m_firstPath = new NodePath(m_first);
        m_lastPath = new NodePath(m_last);
        if(top == null || !m_firstPath.inside(top) || !m_lastPath.inside(top))
            m_top = m_firstPath.commonNode(m_lastPath);
        else
            m_top = top;
    }

    public NodeRange(Node top, Position sp, Position ep)
    {
        if(sp.getNode() == ep.getNode())
        {
            m_last = m_first = sp.getNode();
            m_lastPath = m_firstPath = sp.getNodePath();
        }
        else
        {
            // Positions are ordered so m_first comes from the earlier one.
            if(!sp.before(ep))
            {
                Position tmp = sp;
                sp = ep;
                ep = tmp;
             }
            m_first = sp.getForwardNode();
            m_last = ep.getBackwardNode();
            // Reuses the position's stored path when the chosen node is the position's own node.
            m_firstPath = m_first == sp.getNode() ? sp.getNodePath() : new NodePath(m_first);
            if(m_last == ep.getNode())
                m_lastPath = ep.getNodePath();
            else
                m_lastPath = new NodePath(m_last);
        }
        if(top == null || !m_firstPath.inside(top) || !m_lastPath.inside(top))
            m_top = m_firstPath.commonNode(m_lastPath);
        else
            m_top = top;
    }

    public Enumeration Nodes()
    {
        return new NodeEnumeration();
    }
}
