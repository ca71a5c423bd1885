package jalnevia;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;

/**
 * Pre-order walk over the descendants of the given node, excluding the node itself.
 */
public class DomTreeIterator implements Iterator {
    
    private final Node _root;
    private Node _next;
    private Node _act;
    
    public DomTreeIterator(Node node) {
        _root = node;
        _next = node;
        // Steps past the root so the first next() returns its first child.
        next();
        _act = null;
    }
    
    public void remove() throws IllegalStateException {
        if (_act == null) {
            throw new IllegalStateException();
        }
        // The successor must be found before detaching, because a removed node has no parent or
        // siblings left.
        _next = calculateNext(_act);
        _act.getParentNode().removeChild(_act);
        _act = null;
    }

    public final boolean hasNext() {
        return _next != null;
    }

    public final Object next() throws NoSuchElementException {
        if (_next == null) {
            throw new NoSuchElementException();
        }
        _act = _next;
        _next = _act.getFirstChild();
        if (_next == null) {
            _next = calculateNext(_act);
        }
        return _act;
    }
    
    /**
     * Climbs until an ancestor has a next sibling, stopping at the root so nodes outside the
     * subtree are not visited.
     */
    private Node calculateNext(Node act) {
        do {
            Node result = act.getNextSibling();
            if (result != null) return result;
            act = act.getParentNode();
        } while (act != null && act != _root);        
        return null;
    }
    
    /**
     * Only valid after next(). The next call then goes to the successor of the last node returned
     * rather than into its children.
     */
    public void skipChildren() {
        _next = calculateNext(_act);
    }
}
