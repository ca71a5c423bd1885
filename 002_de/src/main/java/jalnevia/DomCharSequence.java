/*
 * Presents the text of a DOM subtree as a CharSequence, built lazily on first access. A walk in
 * DomTreeIterator order produces Items: a NodeItem for each text or CDATA node, and a
 * one-character newline BreakItem for li and br elements and for each element child of the root
 * except the first node visited. Each item records its start offset, and these offsets ascend, so
 * a binary search maps a character index to its item. Once built, the items are never rebuilt.
 */
package jalnevia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Implements a DOMTree compliant CharSequence.
 * 
 */
public class DomCharSequence implements CharSequence {

    private final List<Item> _items = new ArrayList<Item>();
    private int _len;
    private final Node _root;    
    /**
     * Stays false until the first node is handled, so no root-child break is added before the
     * first node.
     */
    private boolean _notFirst;
    
    public DomCharSequence(Node root) {
        _root = root;
        // -1 means not built yet. The first call to length, charAt, toString, itemAt, subSequence or
        // getItems walks the tree.
        _len = -1;
    }

    /**
     * initialize data fields for given dom
     */
    protected void init(Node root) {
        DomTreeIterator it = new DomTreeIterator(root);
        // Setting _len to 0 here also keeps the length() calls inside handleNode from starting
        // another build.
        _len = 0;
        while(it.hasNext()) {
            handleNode((Node)it.next(), it);
        }
    }

    protected void handleNode(Node n, DomTreeIterator it) {        
        // && binds tighter than ||, so li and br always produce a break, even as the first node,
        // while the root-child rule applies only after the first node. The break sits at the
        // current length, just before the element's own text.
        if (_notFirst && n.getNodeType() == Node.ELEMENT_NODE && n.getParentNode() == _root || 
            "li".equalsIgnoreCase(n.getNodeName()) || "br".equalsIgnoreCase(n.getNodeName()))
            addItem(new BreakItem(n, length()));
        if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)             
            addItem(new NodeItem(n, length()));
        _notFirst = true;        
    }        

    protected void addItem(Item item) {
        _items.add(item);
        // The next item's offset is this running total.
        _len += item.length();
    }
    
    // *** CharSequence implementation
    
    public int length() {
        if (_len == -1) {
            init(_root);
        }
        return _len;
    }
    
    public char charAt(int index) {
        if (_len == -1) {
            init(_root);
        }
        if (index >= 0 && index < _len) {
            Item item = itemAt(index);
            return item.getText().charAt(index - item.offset);    
        } else {
            throw new IndexOutOfBoundsException(Integer.toString(index));   
        }
    }

    public String toString() {
        if (_len == -1) {
            init(_root);
        }
        // Each item appends its text through toString.
        StringBuffer result = new StringBuffer(_len);
        for(Iterator it = _items.iterator(); it.hasNext(); )
            result.append(it.next());
        return result.toString();
    }
    
    public Item itemAt(int offset) {
        if (_len == -1) {
            init(_root);
        }
        return _items.get(indexForOffset(offset));
    }
    
    /**
     * Binary search over item ranges. With items at 0 (length 5), 5 (length 1) and 6 (length 3),
     * offset 6 checks mid 1 (5 to 6, past it), then mid 2 (6 to 9) and returns 2.
     */
    private int indexForOffset(int offset) {
        int low = 0;
        int high = _items.size()-1;

        while (low <= high) {
            int mid = (low + high) >> 1;
            Item midVal = _items.get(mid);
            
            if (offset < midVal.offset) {
                high = mid - 1;
            } else if (offset < midVal.offset + midVal.length()) {
                return mid; // offset found
            } else {
                low = mid + 1;
            }
            // offset > mid.offset + mid.length
        }
        
        // Reached for negative offsets or offsets at or beyond the total length.
        throw new IndexOutOfBoundsException(Integer.toString(offset));
    }
    
    /**
     * The first item is sliced from start, later items from 0, and len counts the characters still
     * owed. For "abc" at 0, "\n" at 3 and "de" at 4, subSequence(1, 5) gives "bc", then "\n", then
     * "d". The result is a StringBuffer.
     */
    public CharSequence subSequence(int start, int end) 
        throws UnsupportedOperationException
    {
        if (_len == -1) {
            init(_root);
        }
        // An empty range returns early; when start equals length, the lookup below would throw.
        if (start == end) {
            return "";
        }
        
        int len = end - start;
        StringBuffer result = new StringBuffer(len);
        
        int index = indexForOffset(start);
        Item item = _items.get(index++);
        String s = item.toString();
        result.append(s.substring(start - item.offset, Math.min(item.length(), end - item.offset)));
        len -= (item.length() - start + item.offset);
        
        while (len > 0) {
            item = _items.get(index++);
            s = item.toString();
            result.append(s.substring(0, Math.min(item.length(), end - item.offset)));
            len -= item.length();
        }    
        return result;
    }
    
    public Iterator getItems() {
        if (_len == -1) {
            init(_root);
        }
        return _items.iterator();
    }
        
    /**
     * offset is the index of the item's first character within the sequence.
     */
    public static abstract class Item {
        public int offset;
    
        protected Item(int pos) {
            offset = pos;
        }

        public abstract int length();

        public abstract Node getNode();        
        
        public abstract String getText();
        
        public String toString() {
            return getText();
        }
    }

    public static class NodeItem extends Item {
        private final Node _node;
        
        public NodeItem(Node node, int pos) {
            super(pos);
            _node = node;
        }
        
        public final Node getNode() {
            return _node;
        }
        
        public int length() {
            // The length is read from the node each time, while offsets were fixed at build time.
            return _node.getNodeValue().length();
        }
        
        public String getText() {
            return _node.getNodeValue();
        }
    }        
    
    /**
     * It keeps the element node, so getNode maps a break back to the li, br or root child that
     * caused it.
     */
    public static class BreakItem extends NodeItem {

        public BreakItem(Node node, int pos) {
            super(node, pos);
        }

        public int length() {
            return 1;
        }                
        
        public String getText() {
            return "\n";
        }
    }    
}
