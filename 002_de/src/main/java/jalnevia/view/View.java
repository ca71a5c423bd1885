/*
 * Base view bound to a DOM node through its parent container and linked to its siblings in a
 * doubly linked list. m_flags packs a lifecycle state in bits 0 to 2, a pseudo flag in bit 3 and
 * per-axis layout-valid bits in bits 4 to 6. Default geometry is zero width along the X axis and
 * the style's text span on other axes. Positions fall on the start or end of the node. Pseudo
 * views forward position and geometry queries to their parent container. Changes propagate upward:
 * invalidation and size changes clear layout bits in ancestors until the root asks the view kit
 * for a layout update.
 */
package jalnevia.view;

import jalnevia.Log;

import java.awt.Rectangle;
import java.awt.Shape;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * <b>View</b> Base of view abstraction
 * 
 * 
 */
public class View implements Constants {
  /**
   * States are ordered so that enterState only moves a view toward higher values.
   */
  public static final int STATE_MASK = 0x07;
  public static final int STATE_CREATED = 0;
  public static final int STATE_VALID = 1;
  public static final int STATE_INVALID = 2;
  public static final int STATE_CHANGED = 3;
  public static final int STATE_DELETED = 4;

  public static final int FLAG_PSEUDO = 1 << 3;

  public static final int FLAG_LAYOUT_START = 16;

  /**
   * A set bit means that axis's layout is valid; validateLayout sets all three and
   * invalidateLayout clears them.
   */
  public static final int FLAG_LAYOUT_MASK = 0x70;

  public final static int FLAG_LAYOUT_AXIS_X = 16;

  public final static int FLAG_LAYOUT_AXIS_Y = 32;

  public final static int FLAG_LAYOUT_AXIS_Z = 64;

  int m_flags;
  protected int m_width;
  protected int m_height;

  protected View m_next;
  protected View m_prev;
  protected ContainerView m_parent;

  public View(ContainerView parent) {
    m_parent = parent;
    m_width = 0;
    m_height = 0;
    // New views start valid with all layout bits clear.
    m_flags = STATE_VALID;
  }

  //
  // Positional Methods
  //
  public final ContainerView getParent() {
    return m_parent;
  }

  public final View getInlineParent() {
    ContainerView parent = m_parent;
    // Skips inline ancestors; the result is the nearest non-inline container, or null.
    while (parent != null && parent.isInline())
      parent = parent.getParent();
    return parent;
  }

  public View getNext() {
    return m_next;
  }

  public View getPrev() {
    return m_prev;
  }

  public Style getStyle() {
    return m_parent.getStyle();
  }

  public ViewKit getViewKit() {
    return getStyle().getViewKit();
  }

  public Document getDocument() {
    return getNode().getOwnerDocument();
  }

  public Node getNode() {
    return m_parent.getNode();
  }

  public int getOffset() {
    return 0;
  }

  public int getLength() {
    Node n = getNode();
    switch (n.getNodeType()) {
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        return ((Text) n).getLength();
      case Node.ATTRIBUTE_NODE:
        return n.getNodeValue().length();
    }
    return 1;
  }

  public char[] getChars() {
    return EMPTY_CHARS;
  }

  public void getText(Position start, Position end, StringBuffer buf) {
  }

  public boolean isL2R() {
    int dir = getTextDirection();
    // Zero means no own direction; the nearest non-inline ancestor decides, and the style decides
    // at the root.
    if (dir == 0) {
      // no own direction: inherit from the inline parent or the style
      View flow = getInlineParent();
      if (flow != null) {
        return flow.isL2R();
      } else {
        dir = getStyle().getTextDirection();
      }
    }
    // Negative directions mean right to left; positive or zero means left to right.
    return (dir >= 0);
  }

  public int getTextDirection() {
    return 0;
  }

  public int translateDirection(int direction) {
    switch (direction) {
      case DIR_LEFT:
        // Visual left and right become logical backward and forward by text direction; in
        // right-to-left text, left means forward.
        return isL2R() ? DIR_BACKWARD : DIR_FORWARD;
      case DIR_RIGHT:
        return isL2R() ? DIR_FORWARD : DIR_BACKWARD;
      default:
        return direction;
    }
  }

  //
  // View Flags
  //

  public final void setState(int state) {
    m_flags = ((m_flags & ~STATE_MASK) | (state & STATE_MASK));
  }

  public final void enterState(int state) {
    int ostate = getState();
    // CREATED views stay CREATED, and others only advance: a VALID (1) view entering CHANGED (3)
    // moves, but a CHANGED view entering INVALID (2) stays CHANGED.
    if (ostate != STATE_CREATED && ostate < state) setState(state);
  }

  public final int getState() {
    return (m_flags & STATE_MASK);
  }

  public final boolean isValid() {
    return ((m_flags & STATE_MASK) == STATE_VALID);
  }

  public final boolean isSet(int flag) {
    // True only if every bit of flag is set.
    return ((m_flags & flag) == flag);
  }

  public final void set(int flag) {
    m_flags |= flag;
  }

  public final void clear(int flag) {
    m_flags &= ~flag;
  }

  //
  // View Metrics
  //

  public final boolean contains(int x, int y) {
    // Half-open bounds in the view's own coordinates: x equal to m_width is outside.
    return x >= 0 && x < m_width && y >= 0 && y < m_height;
  }

  public boolean contains(Position pos) {
    // Pseudo views claim only positions already assigned to them, not positions inside the node.
    return (pos.getView() == this || (!isPseudo() && pos.inside(getNode())));
  }

  public boolean containsText() {
    return !isSet(FLAG_PSEUDO);
  }

  public int getStartOffset() {
    return getOffset();
  }

  public int getEndOffset() {
    return getOffset() + getLength();
  }

  public Position getStartPosition() {
    if (!isPseudo()) {
      return new Position(this, getOffset(), 6);
    } else {
      return getParent().getStartPosition(this);
    }
  }

  public Position getEndPosition() {
    if (!isPseudo()) {
      return new Position(this, getOffset() + getLength(), 10);
    } else {
      return getParent().getEndPosition(this);
    }
  }

  public void invalidate(Node n, int change) {
    if (n == getNode()) {
      // A change to this view's own node records that change; a change elsewhere marks the view
      // invalid.
      enterState(change);
    } else {
      enterState(STATE_INVALID);
    }
  }

  public void validate() {
    setState(STATE_VALID);
  }

  public final boolean getLayoutAxis(int axis) {
    // Ascent and descent share the Y layout bit.
    if (axis == AXIS_ASCENT || axis == AXIS_DESCENT) axis = AXIS_Y;
    return ((m_flags & (FLAG_LAYOUT_AXIS_X << axis) & FLAG_LAYOUT_MASK) != 0);
  }

  public final int getLayoutFlags(int flags) {
    // The axis mask is multiplied by 16 to reach bits 4 to 6 and divided back: a mask of 3 tests
    // 0x30 and returns 3 when both bits are set.
    return (m_flags & (FLAG_LAYOUT_AXIS_X * flags) & FLAG_LAYOUT_MASK) / FLAG_LAYOUT_AXIS_X;
  }

  public final void setLayoutFlags(int flags) {
    m_flags |= (FLAG_LAYOUT_AXIS_X * flags) & FLAG_LAYOUT_MASK;
  }

  public final void clearLayoutFlags(int flags) {
    m_flags &= ~((FLAG_LAYOUT_AXIS_X * flags) & FLAG_LAYOUT_MASK);
  }

  public void invalidateLayout(int flags) {
    // Stops once the requested bits are already clear, so repeated invalidation does not climb the
    // tree again; inline views always pass it upward.
    if (isInline() || getLayoutFlags(flags) != 0) {
      clearLayoutFlags(flags);
      // propagate indirectly
      if (m_parent != null) {
        m_parent.invalidateLayout(flags);
      } else {
        // At the root view, the view kit is asked for a layout pass.
        getViewKit().update(UPDATE_LAYOUT);
      }
    }
  }

  public void invalidateParentLayout(int flags) {
    if (m_parent != null) m_parent.invalidateLayout(flags);
  }

  public final void validateLayout() {
    m_flags |= FLAG_LAYOUT_MASK;
  }

  public void setSize(int width, int height) {
    int flags = 0;
    if (m_width != width) {
      m_width = width;
      flags |= LAYOUT_X;
    }
    if (m_height != height) {
      m_height = height;
      flags |= LAYOUT_Y;
    }
    // Only axes whose size actually changed are reported to the parent.
    if (m_parent != null && flags != 0) {
      m_parent.invalidateLayout(flags);
    }
  }

  public int minimumSpan(int axis) {
    if (axis == AXIS_X) {
      return 0;
    }
    return getStyle().getTextSpan(axis);
  }

  public int getSpan(int axis, int preferred) {
    if (axis == AXIS_X) {
      return 0;
    }
    return getStyle().getTextSpan(axis);
  }

  public int getAlignment(int axis) {
    return 0;
  }

  public boolean isVisible() {
    return true;
  }

  public boolean isInline() {
    return getStyle().getInline();
  }

  public boolean hasContent() {
    return true;
  }

  public boolean isPseudo() {
    return isSet(FLAG_PSEUDO);
  }

  //
  // Flow Methods
  //
  public View firstInline() {
    return this;
  }

  public View lastInline() {
    return this;
  }

  public View prevInline() {
    if (m_prev != null) {
      // A previous sibling yields its last inline view; with no previous sibling, the walk
      // continues through an inline parent but stops at a block parent.
      return m_prev.lastInline();
    } else if (m_parent != null && m_parent.isInline()) {
      return m_parent.prevInline();
    } else {
      return null;
    }
  }

  public View nextInline() {
    if (m_next != null) {
      return m_next.firstInline();
    } else if (m_parent != null && m_parent.isInline()) {
      return m_parent.nextInline();
    } else {
      return null;
    }
  }

  public short getSpacing(int where) {
    // Block views return the largest short value, inline views zero.
    return (!isInline()) ? Short.MAX_VALUE : 0;
  }

  //
  // Geometry Methods
  //

  // x,y are relative to the coordinate system of the View
  public Position viewToModel(int x, int y) {
    // The midpoint maps to the start: with width 10, x 5 gives the start position and x 6 the end.
    if (x <= m_width / 2) {
      return getStartPosition();
    } else
      return getEndPosition();
  }

  // Returns this view if it renders the given dom node
  public View nodeToView(Node n) {
    return (n == getNode()) ? this : null;
  }

  public Rectangle modelToView(Position pos) {
    if (isPseudo()) {
      return getParent().modelToView(pos);
    }
    // Offsets at or before the view's start get the full box; later offsets get a zero-width box
    // at the right edge.
    if (pos.getOffset() <= getOffset()) {
      return new Rectangle(0, 0, m_width, m_height);
    } else {
      return new Rectangle(m_width, 0, 0, m_height);
    }
  }

  public Position alignVisiblePosition(Position pos) {
    return alignVisiblePosition(pos, DIR_FORWARD);
  }

  public Position alignVisiblePosition(Position pos, int dir) {
    if (pos.getNode() == getNode()) {
      // Offsets outside the node range are clamped to a new position at the nearer end; an
      // in-range position is reassigned to this view in place.
      if (pos.getOffset() < getOffset()) {
        pos = new Position(this, getOffset());
      } else if (pos.getOffset() > (getOffset() + getLength())) {
        pos = new Position(this, getOffset() + getLength());
      } else {
        pos.setView(this);
      }
      return pos;
    } else {
      // For another node, offset 0 maps to this view's start and any other offset maps to its end.
      return (pos.getOffset() == 0) ? getStartPosition() : getEndPosition();
    }
  }

  // With pos=null returns the end position when moving backward
  // and the start position when moving forward
  public Position nextVisiblePosition(Position pos, int dir) {
    if (isPseudo()) {
      return getParent().nextVisiblePosition(this, pos, dir);
    } else {
      dir = translateDirection(dir);
      if (pos == null) {
        switch (dir) {
          case DIR_BACKWARD:
            return getEndPosition();
          case DIR_FORWARD:
            return getStartPosition();
          default:
            return null;
        }
      }
      if (pos.m_node != getNode()) {
        Log.warning("nextVisiblePosition: nodeMismatch: " + pos.m_node);
        return null;
      }
      int off = pos.getOffset();
      // Offsets before the view's start are treated as the start, so the first step backward
      // returns null.
      if (off < getOffset()) off = getOffset();
      pos = null;
      // Steps one offset backward or forward and stays null at the range boundary, so callers can
      // move on to the neighbouring view.
      switch (dir) {
        case DIR_BACKWARD:
          if (off > getOffset()) {
            pos = new Position(this, off - 1, 4);
          }
          break;
        case DIR_FORWARD:
          if (off < getEndOffset()) {
            pos = new Position(this, off + 1, 8);
          }
          break;
      }
      if (pos != null) pos.set(1);
      return pos;
    }
  }

  // Retrieve the view responsible for rendering the specified position
  public View positionToView(Position pos) {
    return null;
  }

  //
  // Render Methods
  //
  public void paint(LayeredPainter painter, Shape area) {
    getStyle().drawBackground(painter, area, this);
    // Borders are drawn only for non-inline views; backgrounds for all views.
    if (!isInline()) {
      getStyle().drawBorder(painter, area, this);
    }
  }

  public String toString() {
    return getNode().toString();
  }
}
