package jalnevia.diff;

import org.w3c.dom.Node;

/**
 *  Base class for nodes to be related and for relatable fragments of those nodes.
 */
public class FragmentInfo {
    /**
     * The top four bits of a code are reserved for a type. Subclasses keep their payload within
     * the remaining 28 bits.
     */
    static final int CODE_FTYPE_BITS = 4;
    static final int CODE_FINFO_SHIFT = 32-CODE_FTYPE_BITS;
    protected final NodeInfo m_parent;

    public FragmentInfo(NodeInfo parent ) {
        m_parent = parent;
    }

    /**
     *      Returns this node's parent.
     */
    public final NodeInfo getParent() {
        return m_parent;
    }

    /**
     *      Returns this node's DOM node.
     */
    public Node getNode() {
        return m_parent.getNode();
    }

    /**
     *      Returns the this node's index within its parent.
     */
    public int getIndex() {
        return m_parent.getIndex();
    }

    /**
     *      Returns a clone of a subtree of this object's DOM node in a
     *      document.  The subtree extends from this fragment to the
     *      given fragment.
     *
     *      By default, this method merely clones the node itself, but
     *      subclasses are encouraged to override this to provide more
     *      elaborate selections.
     */
    public Node cloneContent(Diff d,FragmentInfo first,Node parent) {
        return d.cloneNode(parent.getOwnerDocument(),getNode());
    }

    public boolean isWhitespace() {
        return false;
    }

    /**
     *      Check if a node fragment is an appropriate neighbor to this object
     *      node fragment for the purpose of joining  to this fragment and
     *      appending to this nodes content.
     */
    public boolean canJoin(FragmentInfo n) {
        // By default no fragment joins with another, so each markup call covers a single fragment.
        return false;
    }

    public boolean compare(Diff d,FragmentInfo n) {
        return d.compareNode(getNode(),n.getNode());
    }

    /**
     *      Returns a code number based on the node and text content.
     */
    public int getCode() {
        return 0;
    }

    /**
     *      Returns a number indicating how dissimilar two code numbers
     *      are.  If the codes are equal, the number will be zero.
     */
    public int difference(NodeInfo ni ) {
        // Subtraction can overflow for codes with large magnitudes. Codes masked to 28 bits, as
        // text runs produce, stay within range.
        return Math.abs(getCode()-ni.getCode());
    }

    /**
     *      Compare two fragments by their code, using arithmetic
     *      subtraction.  Ascending order is conventional.
     */
    public int compareTo(Object o ) {
        // Assumes o is a NodeInfo and throws ClassCastException otherwise, even though this is
        // declared on FragmentInfo.
        return getCode() - ((NodeInfo)o).getCode();
    }

    /**
     *      Compare positions by index, using arithmetic subtraction.
     *
     *      Ascending order is conventional.
     */
    public int comparePosition(FragmentInfo f ) {
        return getIndex() - f.getIndex();
    }

}
