/*
 * Keeps a view's children as a doubly linked list, threaded through each child's m_prev and
 * m_next, with head, tail and a count held here. The read accessors (isEmpty, contains,
 * firstChild, lastChild) call validate() first while the view is still STATE_CREATED, so
 * subclasses can fill the list lazily. Text collection, node lookup and caret movement all walk
 * this list and hand the work down to the child that holds the node or position. The pseudo-view
 * hooks do nothing here and are called from addView, insertView and removeView.
 */
package jalnevia.view;

import jalnevia.Log;

import java.util.Enumeration;

import org.w3c.dom.Node;

public class ContainerView extends View {
    /**
     * Tracks the number of linked children: addView and insertView raise it, removeView lowers it,
     * and reset sets it back to zero.
     */
    protected int m_count;
    protected View m_firstChild;
    protected View m_lastChild;

    public ContainerView(ContainerView parent) {
	super(parent);
	reset();
    }

    // hook for subclasses to append a separator between the texts of two child views
    public void getTextSeparator(View v, View nv, StringBuffer buf) {
    }

    /**
     * collects the text of the child views from the one containing start
     * to the one containing end, with separators between them
     */
    public void getText(Position start, Position end, StringBuffer buf) {
	// A null start or end stands for the first or last child, so passing null for both collects
	// the text of every child.
	View v = (start != null? getChildView(start) : firstChild());
	View ev = (end != null? getChildView(end) : lastChild());
	View nv;
	Position sp = start;

	while (v != ev) {
	    if (v == null) {
		Log.warning("ContainerView: validation problem?");
		return;
	    }
	    v.getText(sp, null, buf);
	    // Only the first child is cut at start; each later child gives its text from its own
	    // beginning.
	    sp = null;
	    nv = v.getNext();
	    getTextSeparator(v, nv, buf);
	    v = nv;
	}
	// If start and end fall in the same child, sp still holds start here, so that child is cut at
	// both ends.
	if (v != null)
	    v.getText(sp, end, buf);
    }


    public void reset() {
	// The old head is kept so the former children can still be reached through their m_next links
	// and marked deleted after the list is emptied.
	View v = m_firstChild;
	m_count = 0;
	m_lastChild = null;
	m_firstChild = null;
	setState(STATE_CREATED);
	while (v != null) {
	    v.setState(STATE_DELETED);
	    v = v.m_next;
	}
    }

    public void validate() {
	if (getState() == STATE_INVALID) {
	    for (View v = m_firstChild; v != null; v = v.getNext()) {
		// Children in states at or below STATE_VALID, and deleted children, are skipped; only the
		// rest are validated.
		if (v.getState() <= STATE_VALID || v.getState() == STATE_DELETED)
		    continue;
		v.validate();
	    }
	}
	super.validate();
    }


    public void invalidate(Node n, int state) {
	if (state == STATE_DELETED || state == STATE_CREATED) {
	    // Adding or removing a direct child node changes this view's own child list, so the view
	    // marks itself changed and does not pass the event on.
	    if (n.getParentNode() == getNode()) {
		enterState(STATE_CHANGED);
		return;
	    }
	}
	super.invalidate(n, state);
    }

    public void invalidateLines() {
    }

    public final int getViewCount() {
	return m_count;
    }


    public final boolean isEmpty() {
	if (getState() == STATE_CREATED)
	    validate();
	return m_firstChild == null;
    }


    public boolean contains(View child) {
	if (getState() == STATE_CREATED)
	    validate();
	for (View v = m_firstChild; v != null; v = v.getNext()) {
	    if (v == child)
		return true;
	}
	return false;
    }

    public int getLength() {
	if (isEmpty())
	    return 0;
	return 1;
    }


    /**
     * Appends v at the tail; in an empty list v becomes both head and tail. Any old links on v are
     * overwritten, so v must not still sit in another list.
     */
    public void addView(View v) {
	v.m_next = null;
	if (m_lastChild != null) {
	    m_lastChild.m_next = v;
	    v.m_prev = m_lastChild;
	    m_lastChild = v;
	} else {
	    v.m_prev = null;
	    m_lastChild = v;
	    m_firstChild = v;
	}
	v.m_parent = this;
	m_count++;
	if (v.isSet(FLAG_PSEUDO)) {
	    addPseudoView(v);
	}
    }

    public void insertView(View prev, View v) {
	// A null prev inserts at the head. For example, with children A and B, insertView(A, v) gives
	// A, v, B, and B's m_prev becomes v; with only A it gives A, v, and v becomes the tail.
	if (prev == null) {
	    v.m_next = m_firstChild;
	    v.m_prev = null;
	    m_firstChild = v;
	} else {
	    v.m_next = prev.m_next;
	    v.m_prev = prev;
	    prev.m_next = v;
	}
	if (v.m_next != null) {
	    v.m_next.m_prev = v;
	} else {
	    m_lastChild = v;
	}
	v.m_parent = this;
	m_count++;
	if (v.isSet(FLAG_PSEUDO)) {
	    addPseudoView(v);
	}
    }


    public void removeView(View v) {
	if (v.isSet(FLAG_PSEUDO)) {
	    removePseudoView(v);
	}
	// v must be a child of this list. Its m_parent is left as it is.
	if (v.m_prev == null) {
	    m_firstChild = v.m_next;
	} else {
	    v.m_prev.m_next = v.m_next;
	}

	if (v.m_next == null) {
	    m_lastChild = v.m_prev;
	} else {
	    v.m_next.m_prev = v.m_prev;
	}
	m_count--;
	v.m_next = null;
	v.m_prev = null;
    }


    public View firstChild() {
	if (getState() == STATE_CREATED)
	    validate();
	return m_firstChild;
    }

    public View lastChild() {
	if (getState() == STATE_CREATED)
	    validate();
	return m_lastChild;
    }


    public View firstInline() {
	if (isInline() && firstChild() != null)
	    return firstChild().firstInline();
	return this;
    }

    public View lastInline() {
	if (isInline() && lastChild() != null)
	    return lastChild().lastInline();
	return this;
    }

    public View getChildView(Position pos) {
	View v;
	if ((v = pos.getView()) != null) {
	    // Climbs from the position's own view until it reaches a direct child of this view, or
	    // null if the view lies outside it.
	    while (v != null && v.getParent() != this)
		v = v.getParent();
	    return v;
	}
	return nodeToView(pos.getNode());
    }


    public View nodeToView(Node n) {
	Node parent;
	// Climbs to the ancestor whose parent is this view's node. For example, a text node inside <b>
	// inside this view's element gives the <b> element.
	while (n != null && (parent = Util.getParentNode(n)) != getNode())
	    n = parent;

	if (n == null)
	    return null;

	View last = lastChild();
	for (View v = firstChild(); v != null; v = v.getNext()) {
	    if (v.getNode() == n)
		return v;
	    // A child sharing this view's node is a pseudo child. The search recurses into it, and
	    // that child, not the inner view, is returned.
	    if (v.getNode() == getNode()) {
		// node might be in a pseudo child, recurse
		View pv = v.nodeToView(n);
		if (pv != null)
		    return v;
	    }
	    if (v == last)
		break;
	}
	return null;
    }

    public View positionToView(Position pos) {
	// can't navigate inside container views (e.g. tables, rows...)
	if (pos.getNode() == getNode())
	    return null;

	Node path[] = pos.getPath();
	// The scan starts at index 1. The view for the path entry just after this view's node is
	// returned, or null if that node is last or missing.
	for (int i = 1; i < path.length; i++) {
	    if (path[i] == getNode()) {
		i++;
		if (i < path.length)
		    return nodeToView(path[i]);
		return null;
	    }
	}
	return null;
    }


    public Position alignVisiblePosition(Position pos, int dir) {
	View v = positionToView(pos);
	if (v != null && v != this) {
	    return v.alignVisiblePosition(pos, dir);
	}
	pos.setView(this);
	return pos;
    }


    public Position nextVisiblePosition(Position pos, int dir) {
	if (isEmpty())
	    return super.nextVisiblePosition(pos, dir);

	if (pos == null) {
	    // With no position, the caret enters from the last child going backward or from the first
	    // child going forward.
	    switch (translateDirection(dir)) {
	    case DIR_BACKWARD:
		return lastChild().nextVisiblePosition(null, DIR_BACKWARD);
	    case DIR_FORWARD:
		return firstChild().nextVisiblePosition(null, DIR_FORWARD);
	    }
	    // next pseudo view, don't get in trouble here
	    return null;
	}

	View v = getChildView(pos);
	if (v != null && v != this)
	    return v.nextVisiblePosition(pos, dir);
	return null;
    }

    public boolean hasPseudoViews() {
	return false;
    }

    public void addPseudoView(View v) {
    }

    public void removePseudoView(View v) {
    }

    Enumeration pseudoViews() {
	return EMPTY_ENUMERATION;
    }


    /**
     * returns the position at the beginning of the intermediate
     * subtree.  Beware! Start position may be invalid.
     * Use modelToView to get correct vertical info.
     */
    public Position getStartPosition() {
	Position pos = super.getStartPosition();
	// The extra trimming by clear(2) is done only when the container has children.
	if (!isEmpty())
	    pos.clear(2);
	return pos;
    }


    /**
     * returns the position at the end of the intermediate subtree.  Beware!
     * End position may be invalid.  Use modelToView to get correct horizontal...
     */
    public Position getEndPosition() {
	Position pos = super.getEndPosition();
	if (!isEmpty())
	    pos.clear(2);
	return pos;
    }


    /**
     * Returns this view's own start position, tagged with the given child view.
     */
    public Position getStartPosition(View child) {
	Position pos = super.getStartPosition();
	pos.setView(child);
	return pos;
    }

    public Position getEndPosition(View child) {
	Position pos = super.getEndPosition();
	pos.setView(child);
	return pos;
    }

    public Position nextVisiblePosition(View child, Position pos, int dir) {
	return pos;
    }

}
