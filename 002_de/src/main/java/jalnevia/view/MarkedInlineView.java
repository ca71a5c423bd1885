package jalnevia.view;

import java.awt.Image;
import java.awt.Rectangle;

import org.w3c.dom.Element;

/**
 * This class implements simple inline views with two marks.
 */
public class MarkedInlineView
  extends ElementView {
  /**
   * Mark views
   */
  View m_marks[];
  /**
   * Construct marked view
   */
  public MarkedInlineView(ContainerView parent,Element e,Style s) {
	super(parent,e,s);
    // The super constructor may already have called getMark() through an override, so the array is
    // only created if it is still missing.
    if(m_marks == null)
	  m_marks = new View[getMarkCount()];
  }
  /**
   * Get the image will be displayed as mark in place offset
   * (0 - start, otherwise end)
   */
  public Image getImage(int offset) {
	if(offset == 0)
	  return getViewKit().getHost().getImage("images/start.gif");
	return getViewKit().getHost().getImage("images/end.gif");
  }
  /**
   * Create mark view for given offset (0 - start mark, otherwise end mark)
   */
  public View createMark(int offset) {
	View mark = new ImageView(this,getElement(),getStyle(),getImage(offset));
    mark.set(FLAG_PSEUDO);
	return mark;
  }
  /**
   * Get the mark views count of this view. User can override this
   * method to force single mark or even many marks.
   */
  public int getMarkCount() {
    return 2; // default marks are start mark and end mark
  }
  /**
   * Return number mark view. Mark number should be less than getMarkCount()
   * which is used to set size of array of marks.
   */
  public View getMark(int num) {
    if(m_marks == null)
      m_marks = new View[getMarkCount()];
	// In a right-to-left style the start and end marks swap slots.
	if(getStyle().getTextDirection() < 0 && m_marks.length > 1)
	  num = num > 0 ? 0 : 1;
	if(m_marks[num] == null)
	  m_marks[num] = createMark(num*2); // 0 - start, 1 - end
	return m_marks[num];
  }
  /**
   * Remove all marks
   */
  public void removeAllMarks() {
    // Pseudo children at both ends of the child list are the marks inserted by validate(). The
    // loop stops at the first real child.
    for(View v = firstChild();v != null && v.isPseudo() && v.getParent() == this;) {
      View next = v.getNext();
      removeView(v);
      v = next;
    }
    for(View v = lastChild();v != null && v.isPseudo() && v.getParent() == this;) {
      View prev = v.getPrev();
      removeView(v);
      v = prev;
    }
  }
  /**
   * Override default behaviour by implicit convert position
   */
  public View positionToView(Position pos) {
    if(getState() == STATE_CREATED)
      validate();
    if(pos.getNode() == getNode()) {
      // Flag 1 selects the mark by offset. Without it, offset 1 resolves to the leftmost content
      // before the end mark.
      if(pos.isSet(1))
        return getMark(pos.getOffset());
      if(pos.getOffset() == 1)
        return getMark(1,DIR_BACKWARD);
      return getMark(0);
    }
    return super.positionToView(pos);
  }
  /**
   * Set marks in validation
   */
  public void validate() {
    super.validate();
    if(getMarkCount() > 0) {
      // The old marks are removed before new ones are inserted, so repeated validation never
      // stacks duplicate marks.
      removeAllMarks();
      insertView(null,getMark(0));
      if(getMarkCount() > 1)
        addView(getMark(1));
    }
  }
  /**
   * Override behaviour
   */
  public Rectangle modelToView(Position pos) {
    View v = pos.getView();
    int height = v.getSpan(AXIS_Y,SPAN_CURRENT);
    int width = v.getSpan(AXIS_X,SPAN_CURRENT);
    // This decides whether the caret goes at the right edge of the view. The result is flipped for
    // right-to-left text.
    boolean left = v == getMark(0) && !pos.isSet(1) ||
                   isMark(v,1) && pos.isSet(1);
    left ^= !isL2R();
    if(left)
      return new Rectangle(width,0,0,height);
    return new Rectangle(0,0,width,height);
  }
  /**
   * Reimplements standard
   */
  public Position getStartPosition(View child) {
	if(child == getMark(0)) {
      Position pos = getStartPosition();
      pos.set(1);
      pos.setView(child);
	  return pos;
	}
    Position pos = getEndPosition();
    pos.setView(getMark(1));
    return pos;
  }
  /**
   * Reimplements standard
   */
  public Position getEndPosition(View child) {
	if(child == getMark(0)) {
	  Position pos = getStartPosition();
      pos.setView(child);
      return pos;
	}
    Position pos = getEndPosition();
    pos.set(1);
    pos.setView(child);
    return pos;
  }
  /**
   * Return true if view v marked as it is mark->mark frame
   */
  public boolean isMark(View v,int num) {
    switch(num) {
    case 0:
      return v == getMark(0);
    case 1:
      for(;;) {
        if(v == getMark(0))
          return false;
        if(v == getMark(1))
          return true;
        // The forward scan stays within this element's node. It relies on a following inline view
        // existing before the node changes.
        if((v = v.nextInline()).getNode() != getNode())
          break;
      }
    }
    return false;
  }
  /**
   * Move mark in "dir" direction
   */
  public View getMark(int num,int dir) {
    View v = getMark(num);
    View sv;
    switch(dir) {
    case DIR_BACKWARD:
      // Direction 4 walks back and 5 walks forward over the same node's views, never passing the
      // start mark.
      while((sv = v.prevInline()) != null && sv != getMark(0) && sv.getNode() == getNode())
        v = sv;
      break;
    case DIR_FORWARD:
      while((sv = v.nextInline()) != null && sv.getNode() == getNode())
        v = sv;
      break;
    }
    return v;
  }
  /**
   * Navigation through marks
   */
  public Position nextVisiblePosition(View child,Position pos,int dir) {
    boolean isMark0 = child == getMark(0);
    switch(translateDirection(dir)) {
    case DIR_BACKWARD:
      if(pos == null){
        pos = isMark0 ? child.getStartPosition() : child.getEndPosition(); // model position
        if(isMark0)
          pos.clear(1);
        else
          pos.set(1);
        return pos;
      }
      // Flag 1 separates the outer and inner sides of a mark, so each mark yields two caret stops.
      // Returning null leaves navigation to the default handling.
      if(isMark0 && !pos.isSet(1)) {
        Position p = new Position(pos,0);
        p.setView(getMark(0));
        p.set(1);
        return p;
      }
      if(!isMark0 && pos.isSet(1)) {
        Position p = new Position(pos,1);
        p.clear(1);
        p.setView(getMark(1,DIR_BACKWARD));
        return p;
      }
      break;
    case DIR_FORWARD:
      if(pos == null){
        pos = isMark0 ? child.getStartPosition() : child.getEndPosition(); // model position
        if(isMark0)
          pos.set(1);
        else
          pos.clear(1);
        return pos;
      }
      if(isMark0 && pos.isSet(1)) {
        Position p = new Position(pos,0);
        p.clear(1);
        return p;
      }
      if(!isMark0 && !pos.isSet(1)) {
        Position p = new Position(pos,1);
        p.setView(getMark(1,DIR_FORWARD));
        p.set(1);
        return p;
      }
      break;
    }
    return null;
  }
}
