package jalnevia.view;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * NodePath is object used to represent node position in view
 */
public class NodePath {
    /**
     * Node of position
     */
    Node m_node;
    /**
     * Path through document tree from top level node to the position node.
     */
    public Node[] m_path;
    /**
     * Index of each path node among its siblings. This array is aligned
     * to path array; -1 means the index is not calculated yet.
     */
    public int[] m_index;
    /**
     * Create node path
     */
    public NodePath(Node n) {
        setNode(n);
    }
    /**
     * Set new node. We don't rebuild the path immediately.
     */
    public void setNode(Node n) {
        if(m_node != n) {
            m_path = null;
            m_index = null;
            m_node = n;
        }
    }
    /**
     * Return node parent
     */
    protected Node getParentNode(Node n) {
        if(n != null) {
            // An attribute has no DOM parent, so its owner element is used instead.
            if(n.getNodeType() == Node.ATTRIBUTE_NODE)
                return ((Attr)n).getOwnerElement();
            return n.getParentNode();
        }
        return null;
    }
    /**
     * Return number of node in path.
     */
    public int getDepth() {
        if(m_path != null)
            return m_path.length;
        int depth = 0;
        for(Node n = m_node;n != null;n = getParentNode(n))
            depth++;
        return depth;
    }
    /**
     * Get node path, each array element is the same type (Element, Text)
     * as document
     */
    public Node[] getPath() {
        if(m_path == null) {
            int i = getDepth();
            m_path = new Node[i];
            m_index = new int[i];
            // The array is filled from the end, so index 0 holds the root and the last index holds
            // the node itself.
            for(Node n = m_node;n != null && i > 0;n = getParentNode(n)) {
                i--;
                m_path[i] = n;
                m_index[i] = -1;
            }
        }
        return m_path;
    }
    /**
     * Get node with given index in path
     *
     * @param level path level
     */
    public Node getNode(int level) {
        if(level < 0)
            return null;
        Node path[] = getPath();
        if(level >= path.length)
            return null;
        return path[level];
    }
    /**
     * Invalidate index of the path node that is a child of given parent.
     * Returns true if the parent was found in path.
     */
    public boolean invalidateContent(Node parent) {
        boolean changed = false;
        if(parent != null && m_index != null)
            for(int i = 0;i < m_index.length - 1;i++)
                if(m_path[i] == parent) {
                    m_index[i + 1] = -1;
                    changed = true;
                }
        return changed;
    }
    /**
     * Calculate index of child node in parent by counting its
     * previous siblings.
     */
    public int getIndex(int depth) {
        // Counting siblings is linear in the sibling count, so the result is cached until
        // invalidateContent() clears it.
        if(m_index == null || m_index[depth] < 0) {
            // getPath() runs before the m_index write, so m_index is never null at that point.
            Node n = getPath()[depth].getPreviousSibling();
            int index = 0;
            while(n != null) {
                index++;
                n = n.getPreviousSibling();
            }
            m_index[depth] = index;
        }
        return m_index[depth];
    }
    /**
     * Return the deepest node common to both paths, or null
     */
    public Node commonNode(Node n) {
        Node path1[] = getPath();
        Node path2[] = new NodePath(n).getPath();
        int i = 0;
        // Both paths start at the root, so the common node is the last matching element.
        for(;i < path1.length && i < path2.length && path1[i] == path2[i];i++);
        return i > 0 ? path1[i - 1] : null;
    }
    /**
     * Return the deepest node common to both paths, or null
     */
    public Node commonNode(NodePath np) {
        Node path1[] = getPath();
        Node path2[] = np.getPath();
        int i = 0;
        for(;i < path1.length && i < path2.length && path1[i] == path2[i];i++);
        return i > 0 ? path1[i - 1] : null;
    }
    /**
     * Find parent child
     */
    public Node getChild(Node parent) {
        Node path[] = getPath();
        int i = 0;
        while(i < path.length && path[i] != parent)
            i++;
        // If the parent is not found, i runs past the end and null is returned.
        if(++i < path.length)
            return path[i];
        return null;
    }
    /**
     * Check if node included in this node
     */
    public boolean contains(Node n) {
        if(n == m_node)
            return true;
        switch(m_node.getNodeType()) {
        case Node.ATTRIBUTE_NODE:
        // These node types cannot have descendants.
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
            return false;
        default:
            // This walk uses plain getParentNode(), so it does not climb from an attribute to its
            // owner element.
            while((n = n.getParentNode()) != null)
                if(n == m_node)
                    return true;
        }
        return false;
    }
    /**
     * Check if given node inside this node (it can be path parent)
     */
    public boolean inside(Node n) {
        if(n == m_node)
            return true;
        for(Node p = getParentNode(m_node);p != null;p = p.getParentNode())
            if(p == n)
                return true;
        return false;
    }
}
