package jalnevia.diff;

import java.util.Collection;
import java.util.Comparator;

import org.w3c.dom.Node;

/**
 *      Information about a DOM node for which a match is sought by Diff.
 */
public abstract class NodeInfo extends FragmentInfo {
    final Node m_node;
    final int m_index;

    //  Type bits:
    static final int CODE_NTYPE_BITS = 4;
    static final int CODE_NINFO_SHIFT = 32-CODE_NTYPE_BITS;

    //  Maximum difference value.
    static final int MAX_DIFFERENCE = Integer.MAX_VALUE;

    /**
     *      Create information about a DOM node.
     */
    public NodeInfo(NodeInfo parent,Node n,int index) {
        super(parent);
        m_node = n;
        m_index = index;
    }

    public final Node getNode() {
        return m_node;
    }

    public final Node getFirstChildNode() {
        return m_node.getFirstChild();
    }

    public final Node getLastChildNode() {
        return m_node.getLastChild();
    }

    public final int getIndex() {
        return m_index;
    }

    /**
     *      Precompute information for a child section of this node.
     *
     *      @param      start - the child index to begin computing data
     *      @param      n1 - the section's first node, or null if none
     *      @param      n2 - the section's last node, or null if none
     *      @return     the number of children for which information has just been computed
     */
    public int initialize(int start,Node n1,Node n2 ) {
        return 0;
    }

    /**
     *      Get the number of fragments of nc children starting at index start.
     */
    public int countNodeFragments(int start,int nc ) {
        int fc = 0;
        // Sums fragment counts over nc consecutive children; getNodeInfo must return a non-null
        // info for each of those indices.
        for( ; nc-- > 0; fc += getNodeInfo(start++).getFragmentCount() );
        return fc;
    }

    public FragmentInfo[] getNodeFragments(int start,int nc ) {
        // The array is sized from getFragmentCount, so addFragments must add exactly that many
        // fragments for each child.
        FragmentInfo[] fi = new FragmentInfo[countNodeFragments(start,nc)];
        for( int off = 0; nc-- > 0; off = getNodeInfo(start++).addFragments(off,fi) );
        return fi;
    }

    /**
     *      Return the number of contiguous fragments of which this node
     *      consists.  If it is a text node, those might be words,
     *      whitespace and other characters.
     */
    public int getFragmentCount() {
        return 1;
    }

    /**
     *      Add the fragments of this node to the array
     *      of fragments at a given index returning the offset of the next fragment.
     */
    public int addFragments(int off,FragmentInfo[] frags ) {
        frags[off] = this;
        return off+1;
    }

    public void addNodes(int start,int count,Collection c )
    {}

    /**
     *      Returns the info of the child node at a given index.
     */
    public NodeInfo getNodeInfo(int idx ) {
        return null;
    }

    public String toString() {
        return Integer.toString(m_index)+":"+m_node.toString();
    }

    /**
     * Orders by code using subtraction; the result is reliable only for codes that cannot overflow
     * when subtracted, such as masked 28-bit codes.
     */
    public static final Comparator CODE_COMPARATOR = new Comparator() {
        public int compare(Object o1,Object o2 ) {
            return ((NodeInfo)o1).getCode()-((NodeInfo)o2).getCode();
        }
    };

}
