/*
 * Builds and maintains a tree of views for a DOM document, styled by a StyleSheet and shown inside
 * a host component, with a margin kept around the root view. The root view and base style are
 * created lazily. reset discards them so the next getRootView call rebuilds them from the current
 * document and stylesheet. Document change callbacks call invalidate, which marks views from the
 * changed node up to the root and adds update flags. The flags gather in m_updateFlags under the
 * object's lock until update runs doUpdate, either directly or through an UpdateManager. doUpdate
 * turns the flags into an UpdateEvent that tells the host to mark itself changed, relayout or
 * repaint.
 */
package jalnevia.view;

import jalnevia.Log;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ViewKit implements Constants, EventListener, UpdateManager.Client
{
  /**
   * The margin starts at 3. setDocument runs last so that a non-null document triggers reset once
   * every field it touches has been set.
   */
  public ViewKit(ViewHost host, Document doc, StyleSheet styles)
  {
    m_component = host.getHostComponent();
    m_host = host;
    m_imageLoader = new ImageLoader();
    m_painter = new LayeredPainter(this);
    m_stylesheet = styles;
    m_margin = 3;
    m_updateFlags = 0;
    setDocument(doc);
  }

  public synchronized void addBackgroundLayer(Painter painter)
  {
    if(painter != null)
      m_painter.addBackgroundLayer(painter);
  }

  public synchronized void addForegroundLayer(Painter painter)
  {
    if(painter != null)
      m_painter.addForegroundLayer(painter);
  }

  /**
   * Puts the painter in the background layer, the same as addBackgroundLayer.
   */
  public synchronized void addLayer(Painter painter)
  {
    if(painter != null)
      m_painter.addBackgroundLayer(painter);
  }

  public synchronized void removeLayer(Painter painter)
  {
    m_painter.removeLayer(painter);
  }

  public void setUpdateLock(UpdateManager lock)
  {
    m_updateMgr = lock;
  }

  public UpdateManager getUpdateLock()
  {
    return m_updateMgr;
  }

  public PositionTracker getPositionTracker()
  {
    return null;
  }

  public void lockUpdate()
  {
    if(m_updateMgr != null)
      m_updateMgr.lockUpdates();
  }

  public void unlockUpdate()
  {
    if(m_updateMgr != null)
      m_updateMgr.unlockUpdates();
  }

  public Style createStyle(Style pstyle, StyleDesc sdesc)
  {
    return new Style(pstyle, sdesc);
  }

  public Style createStyle(Style pstyle, Element e)
  {
    return m_stylesheet.createStyle(this, pstyle, e);
  }

  public StyleDesc getStyleDesc(Element e)
  {
    return m_stylesheet.getStyleDesc(e);
  }

  public StyleDesc getStyleDesc(Element parent, String tag)
  {
    return m_stylesheet.getStyleDesc(parent, tag);
  }

  /**
   * A null parent style falls back to the base style, which is built on first use.
   */
  public Style getStyle(Style pstyle, Element e)
  {
    if(pstyle == null) pstyle = getBaseStyle();
    return pstyle.getStyle(e);
  }

  /**
   * Walks down from the root, asking each view for the child view that leads to n. It stops at the
   * view whose node is n, or returns null when a view has no such child.
   */
  public View nodeToView(Node n)
  {
    View v;
    for(v = getRootView(); v != null && v.getNode() != n;
        v = v.nodeToView(n))
      ;

    return v;
  }

  public synchronized void setDocument(Document doc)
  {
    if(doc != m_doc) {
      m_doc = doc;
      reset();
    }
  }

  /**
   * The root view and base style are cleared under the lock, so the next getRootView rebuilds
   * both. An update is only requested if a root view existed, because nothing has been shown
   * otherwise.
   */
  public void reset()
  {
    if(m_spellHighlighter != null)
      m_spellHighlighter.reset();

    if(m_rootView != null) {
      synchronized(this) {
        m_rootView = null;
        m_baseStyle = null;
      }
      update(2);
    }

    if(m_selection != null)
      m_selection.stop();
  }

  public Document getDocument()
  {
    return m_doc;
  }

  public void setStyleSheet(StyleSheet styles)
  {
    if(styles != m_stylesheet) {
      m_stylesheet = styles;
      reset();
    }
  }

  public StyleSheet getStyleSheet()
  {
    return m_stylesheet;
  }

  public void setSpellChecker(SpellChecker sc)
  {
    // The old highlighter is detached from the old checker before the new checker is attached, and
    // reset then rebuilds the views with the new highlighter.
    if(m_spellChecker != sc) {
      if(m_spellHighlighter != null) {
        m_spellChecker.detach(this, m_spellHighlighter);
        m_spellHighlighter = null;
      }
      m_spellChecker = sc;
      if(sc != null)
        m_spellHighlighter = m_spellChecker.attach(this);
      reset();
    }
  }

  public SpellChecker getSpellChecker()
  {
    return m_spellChecker;
  }

  void setSpellHighlighter(SpellChecker.Highlighter h)
  {
    m_spellHighlighter = h;
  }

  public SpellChecker.Highlighter getSpellHighlighter()
  {
    return m_spellHighlighter;
  }

  public ViewHost getHost()
  {
    return m_host;
  }

  public Component getComponent()
  {
    return m_component;
  }

  /**
   * Climbs the parent chain from the host component and returns null if no Frame encloses it.
   */
  public Frame getFrame()
  {
    Component c;
    for(c = getComponent(); c != null && !(c instanceof Frame);
        c = c.getParent())
      ;
    return (Frame)c;
  }

  public Selection getSelection()
  {
    if(m_selection == null)
      m_selection = new Selection(this);

    return m_selection;
  }

  public ImageLoader getImageLoader()
  {
    return m_imageLoader;
  }

  public boolean isVisible()
  {
    return m_rootView != null;
  }

  protected ContainerView createRootView()
  {
    return (ContainerView)getBaseStyle().createView(null, getRootElement());
  }

  /**
   * Validating the root view before the painter lets the painter see the finished layout.
   */
  public ContainerView getRootView()
  {
    if(m_rootView == null)
      m_rootView = createRootView();

    if(!m_rootView.isValid()) {
      m_rootView.validate();
      m_painter.validate(this);
    }

    return m_rootView;
  }

  public Node getRootNode()
  {
    return getRootElement();
  }

  /**
   * For a document with no root element, this adds a new "doc" element to the document, so even a
   * read such as getRootView can change the document.
   */
  public Element getRootElement()
  {
    Document doc = getDocument();
    Element re = doc.getDocumentElement();
    if(re == null) {
      Log.info("creating root element");
      re = createDocumentElement();
      doc.appendChild(re);
    }
    return re;
  }

  /**
   * Uses the stylesheet's factory for the root element's style description when one exists,
   * otherwise a plain Style.
   */
  public Style createBaseStyle()
  {
    StyleDesc sd = getStyleDesc(getRootElement());
    StyleFactory sf = m_stylesheet.getStyleFactory(sd);

    return (sf != null ?
      sf.createStyle(this, null, sd) : new Style(null, this, sd));
  }

  public Style getBaseStyle()
  {
    if(m_baseStyle == null)
      m_baseStyle = createBaseStyle();

    return m_baseStyle;
  }

  /**
   * The outer size changes by the margin delta so the inner size stays the same. For example, with
   * width 100, going from margin 3 to 5 makes width 104, and the inner width stays at 94.
   */
  public void setMargin(int margin)
  {
    m_width += margin - m_margin;
    m_height += margin - m_margin;
    m_margin = margin;

    m_host.updateLayout();
  }

  public int getMargin()
  {
    return m_margin;
  }

  /**
   * First loop: descends from the root toward n, remembering the closest block-level FlowView on
   * the path. It returns early if a view on the path is already created or deleted. For an
   * insertion it stops at the parent's view, since the new node has no view yet. Second loop:
   * invalidates from the reached view up to the root.
   */
  public synchronized void invalidate(Node n, int state)
  {
    View v = m_rootView;
    FlowView ipv = null;
    View nv;

    for( ; v != null && v.getNode() != n; v = nv) {
      int vstate = v.getState();
      if(vstate == View.STATE_CREATED || vstate == View.STATE_DELETED)
        return; // all is already marked invalid

      // A non-inline view that is not a FlowView clears ipv, so only a flow view with no other
      // block view between it and n has its lines invalidated.
      if(!v.isInline()) { // find the closest IPV
        if(v instanceof FlowView)
          ipv = (FlowView)v;
        else
          ipv = null;
      }

      nv = v.nodeToView(n);
      if(nv == null && n.getParentNode() == v.getNode() &&
         state == View.STATE_CREATED) 
      {
        break;
      }
    }

    if(ipv != null) {
      // invalidate the cached line widths
      ipv.invalidateLines();
    }

    for( ; v != null; v = v.getParent())
      v.invalidate(n, state);

    update(1);
  }

  public void invalidate(Node n)
  {
    invalidate(n, View.STATE_CHANGED);
  }

  public void invalidate()
  {
    invalidate(getRootNode());
  }

  /**
   * Shrinks the painted area by the margin on every side. For example, bounds (0,0,200,100) with
   * margin 3 become (3,3,194,94).
   */
  protected void doPaint(Graphics g, Shape a)
  {
    View root = getRootView();
    if(root == null) return;

    Rectangle r = a.getBounds();

    r.translate(m_margin, m_margin);
    r.width -= m_margin * 2;
    r.height -= m_margin * 2;

    m_painter.start(g);
    m_rootView.paint(m_painter, r);
  }

  /**
   * Without an update manager this paints at once. If the manager declines to paint now, the host
   * is asked to repaint later.
   */
  public final void paint(Graphics g, Shape a)
  {
    if(m_updateMgr == null)
      doPaint(g, a);
    else if(!m_updateMgr.paint(this, g, a))
      getHost().repaint();
  }

  public synchronized int getMinimumSpan(int axis)
  {
    return getRootView().minimumSpan(axis);
  }

  /**
   * An update is requested only when both width and height differ from the stored size. The
   * returned size is always the stored one, never psize.
   */
  public Dimension getSize(Dimension psize)
  {
    if(psize != null &&
       psize.width != m_width && psize.height != m_height) {
      // validate (relayout) with new view size
      m_updateSize = psize;
      update(2);
    }

    return new Dimension(m_width, m_height);
  }

  /**
   * The inner size, width and height less twice the margin, is compared with the root view's. For
   * example, 200x100 with margin 3 compares 194 and 94, and an update is requested only if both
   * differ.
   */
  public void setSize(int width, int height)
  {
    synchronized(this) {
      View rv = getRootView();
      m_width = width;
      m_height = height;
      if(width - m_margin * 2 != rv.m_width &&
         height - m_margin * 2 != rv.m_height)
        update(2);
    }
  }

  /**
   * While m_updateLater is set, update calls made during v.setSize only add flags. After the lock
   * is released the gathered flags are processed once.
   */
  public void updateView(View v, int width, int height)
  {
    if(v.m_width == width && v.m_height == height) {
      // view same size - just repaint
      repaint(v);
    }
    else {
      // perform full update inc. relayout of enclosed views
      int uflags;
      synchronized(this) {
        m_updateLater = true;
        v.setSize(width, height);
        m_updateLater = false;
        uflags = m_updateFlags;
      }

      if(uflags != 0)
        update(uflags);
    }
  }

  public final boolean layoutPending(int width, int height)
  {
    return layoutPending(getRootView(), width, height);
  }

  /**
   * True when the root's inner size differs from the given size less the margins, or when any bit
   * of LAYOUT_MASK is not set on the root.
   */
  public final boolean layoutPending(View root, int width, int height)
  {
    width -= (2 * m_margin); // allow for root border
    height -= (2 * m_margin);
    return root.m_width != width || root.m_height != height ||
      root.getLayoutFlags(LAYOUT_MASK) != LAYOUT_MASK;
  }

  /**
   * A null or 0x0 viewport is ignored. When layout is pending, the width is the root's X span for
   * the available inner width and the height is its current Y span, each plus both margins.
   * Returns true only if the stored size changed.
   */
  private boolean updateLayout(View root)
  {
    Dimension d = m_host.getViewportSize();

    if(d != null && (d.width != 0 || d.height != 0)) {
      if(layoutPending(d.width, d.height)) {
        d.width = root.getSpan(AXIS_X, Math.max(0, d.width - m_margin * 2)) +
                  m_margin * 2;
        d.height = root.getSpan(AXIS_Y, SPAN_CURRENT) +
                   m_margin * 2;
      }

      if(d.width == m_width && d.height == m_height)
        return false;

      m_width = d.width;
      m_height = d.height;
      return true;
    }

    return false;
  }

  /**
   * Events chain through the next reference. process applies its flags to the host in the order
   * content, layout, paint.
   */
  class UpdateEvent extends UpdateManager.Client.ClientEvent
  {
    UpdateEvent(UpdateManager.Client.ClientEvent next, int uflags)
    {
      super(next);
      m_uflags = uflags;
    }

    @Override
    public void process()
    {
      if((m_uflags & UPDATE_CONTENT) != 0)
        m_host.setChanged();
      if((m_uflags & UPDATE_LAYOUT) != 0)
        m_host.updateLayout();
      if((m_uflags & UPDATE_PAINT) != 0)
        m_host.repaint();
    }

    int m_uflags;
  }

  /**
   * The flags are read and cleared together with the root lookup, so flags added later go to the
   * next update. A content change always adds paint, and adds layout when layout is incomplete.
   * Layout is dropped if the stored size did not change. With no flags left, e is returned
   * unchanged.
   */
  @Override
  public UpdateManager.Client.ClientEvent
  doUpdate(UpdateManager.Client.ClientEvent e)
  {
    int uflags;
    View root;

    // get root view and update flags
    synchronized(this) {
      uflags = m_updateFlags;
      m_updateFlags = 0;
      root = getRootView();
    }

    // get the actual preferred size/span and generate a ClientEvent if the 
    // size has changed
    if((uflags & UPDATE_CONTENT) != 0) {
      if(root.getLayoutFlags(LAYOUT_MASK) != LAYOUT_MASK)
        uflags |= UPDATE_LAYOUT;
      uflags |= UPDATE_PAINT;
    }

    if((uflags & UPDATE_LAYOUT) != 0) {
      if(!updateLayout(root))
        uflags &= ~UPDATE_LAYOUT; // no changes to real size
    }

    // pass update through the component hierarchy
    if(uflags != 0)
      e = new UpdateEvent(e, uflags);

    return e;
  }

  /**
   * Flags are ORed in, so repeated requests before processing merge into one update.
   */
  public final void update(int flags)
  {
    synchronized(this) {
      m_updateFlags |= flags;
      if(m_updateLater) return;
    }

    update(this);
  }

  /**
   * Without an UpdateManager, doUpdate runs on the calling thread and its event is processed
   * immediately.
   */
  public void update(UpdateManager.Client uc)
  {
    UpdateManager lock = getUpdateLock();
    if(lock != null)
      lock.update(uc);
    else {
      UpdateManager.Client.ClientEvent e;
      if((e = uc.doUpdate(null)) != null)
        e.process();
    }
  }

  public void repaint(View v)
  {
    update(4);
  }

  /**
   * The position is aligned first. If the root view finds no next position for a forward or
   * backward move and pos is not already on the root element, the result is the root element at
   * offset 0 (backward) or 1 (forward).
   */
  public synchronized Position nextVisiblePosition(Position pos, int dir)
  {
    if(!pos.isAligned(this))
      pos = alignVisiblePosition(pos, dir);

    Position np = getRootView().nextVisiblePosition(pos, dir);
    if(np == null && (dir == DIR_BACKWARD || dir == DIR_FORWARD) &&
       pos.getElement() != getRootNode())
      return new Position(getRootNode(), dir == DIR_BACKWARD ? 0 : 1);

    return np;
  }

  public synchronized Position alignVisiblePosition(Position pos)
  {
    return alignVisiblePosition(pos, DIR_BACKWARD);
  }

  /**
   * A null position, or one on the document node itself, is moved to the root element, keeping its
   * offset or using 0 for null.
   */
  public synchronized Position alignVisiblePosition(Position pos, int dir)
  {
    if(pos == null || pos.getNode() == getDocument())
      pos = new Position(getRootNode(), pos != null ? pos.getOffset() : 0);

    return getRootView().alignVisiblePosition(pos, dir);
  }

  /**
   * Subtracts the margin, so the root view sees coordinates relative to its own origin.
   * modelToView adds the margin back.
   */
  public synchronized Position viewToModel(int x, int y)
  {
    return getRootView().viewToModel(x - m_margin, y - m_margin);
  }

  public synchronized Rectangle modelToView(Position pos)
  {
    if(pos == null) return null;

    if(!pos.isAligned(this))
      pos = alignVisiblePosition(pos);

    Rectangle r = getRootView().modelToView(pos);
    r.translate(m_margin, m_margin);

    return r;
  }

  public boolean handleSelection(Selection s, Position start, Position end)
  {
    return false;
  }

  public Element createDocumentElement()
  {
    return getDocument().createElement("doc");
  }

  public boolean isInline(Node n)
  {
    return m_stylesheet.isInline(n);
  }

  public boolean isParagraph(Node n)
  {
    return m_stylesheet.isParagraph(n);
  }

  public boolean isBlock(Node n)
  {
    return m_stylesheet.isBlock(n);
  }

  /**
   * The "img" attribute takes precedence over "src". Returns null when neither is present.
   */
  public Image getImage(Element e)
  {
    Image img = null;
    String uri = null;

    if(e.hasAttribute("img"))
      uri = e.getAttribute("img");
    else if(e.hasAttribute("src"))
      uri = e.getAttribute("src");

    if(uri != null)
      img = m_host.getImage(uri);

    return img;
  }

  /**
   * The endpoints are swapped when needed so that the text is always collected from the earlier
   * position to the later one.
   */
  public String getSelectionString(Selection selection)
  {
    StringBuffer buf = new StringBuffer();
    Position start = selection.m_startPos;
    Position end = selection.m_endPos;

    if(end.before(start)) {
      start = selection.m_endPos;
      end = selection.m_startPos;
    }

    getRootView().getText(start, end, buf);

    return buf.toString();
  }

  @Override
  public synchronized void nodeNormalized(Node n)
  {
  }

  @Override
  public synchronized void nodeDeleted(Node n)
  {
    // An attribute's owner element is invalidated as changed, not deleted.
    if(n.getNodeType() == Node.ATTRIBUTE_NODE) // attributes are not linked
      invalidate(((Attr)n).getOwnerElement());
    else
      invalidate(n, View.STATE_DELETED);
  }

  @Override
  public synchronized void nodeInserted(Node n)
  {
    if(n.getNodeType() == Node.ATTRIBUTE_NODE) // attributes are not linked
      invalidate(((Attr)n).getOwnerElement());
    else
      invalidate(n, View.STATE_CREATED);
  }

  @Override
  public synchronized void textInserted(Node t, int off, int len)
  {
    // For an attribute node, both its owner element and the node itself are invalidated.
    if(t.getNodeType() == Node.ATTRIBUTE_NODE) // attributes are not linked
      invalidate(((Attr)t).getOwnerElement());

    invalidate(t);
  }

  @Override
  public synchronized void textDeleted(Node t, int off, int len)
  {
    if(t.getNodeType() == Node.ATTRIBUTE_NODE) // attributes are not linked
      invalidate(((Attr)t).getOwnerElement());

    invalidate(t);
  }

  private ContainerView m_rootView;
  /**
   * True only while updateView is resizing a view, which makes update(int) defer processing.
   */
  private boolean m_updateLater = false;
  /**
   * Bits gathered by update(int) under the object's lock, cleared only in doUpdate.
   */
  protected int m_updateFlags;
  protected UpdateManager m_updateMgr;
  protected Dimension m_updateSize;
  /**
   * Outer size in pixels, including the margin on both sides.
   */
  public int m_width, m_height;

  protected SpellChecker m_spellChecker;
  protected SpellChecker.Highlighter m_spellHighlighter;
  protected ViewHost m_host;
  protected Component m_component;
  protected Document m_doc;
  protected Style m_baseStyle;
  protected ImageLoader m_imageLoader;
  protected Selection m_selection;
  protected StyleSheet m_stylesheet;
  protected LayeredPainter m_painter;
  protected int m_margin;
}
