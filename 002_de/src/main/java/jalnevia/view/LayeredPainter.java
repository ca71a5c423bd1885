/*
 * Runs the paint pass of one ViewKit over an ordered list of Painter layers. start stores the
 * Graphics and damaged area and resets each layer. enter and leave for views, and enterLine and
 * leaveLine for lines, call the layers in list order; stop drops the Graphics. Each layer gets the
 * changed flag gathered so far, so it knows whether an earlier one drew.
 */
package jalnevia.view;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

public class LayeredPainter {
  public Graphics m_g;
  public List m_layers = new ArrayList();
  public Rectangle m_clip; // damaged area
  private final ViewKit m_owner;

  public LayeredPainter(ViewKit owner) {
    m_owner = owner;
  }

  public ViewKit getOwner() {
    return m_owner;
  }

  public void addLayer(Painter p) {
    p.setParent(this);
    m_layers.add(p);
  }

  public void addBackgroundLayer(Painter p) {
    p.setParent(this);
    // Index 0 makes this layer run first, beneath the others.
    m_layers.add(0, p);
  }

  public void addForegroundLayer(Painter p) {
    m_layers.add(p);
    p.setParent(this);
  }

  public void removeLayer(Painter p) {
    m_layers.remove(p);
  }

  public void validate(ViewKit vk) {
    for (int i = 0; i < m_layers.size(); i++) {
      ( (Painter) m_layers.get(i)).validate(vk);
    }
  }

  public Graphics getGraphics() {
    return m_g;
  }

  public void start(Graphics g) {
    m_g = g;
    m_clip = g.getClip().getBounds();
    reset();
  }

  public void stop() {
    m_g = null;
  }

  public void reset() {
    for (int i = 0; i < m_layers.size(); i++) {
      ( (Painter) m_layers.get(i)).reset();
    }
  }

  public boolean enter(View v, Shape a) {
    boolean changed;

    // The background is drawn before any layer and counts as a change passed to the first layer.
    changed = v.getStyle().drawBackground(this, a, v);
    for (int i = 0; i < m_layers.size(); i++) {
      changed |= ( (Painter) m_layers.get(i)).enter(v, a, changed);
    }
    return changed;
  }

  public boolean leave(View v, Shape a) {
    boolean changed = false;

    for (int i = 0; i < m_layers.size(); i++) {
      changed |= ( (Painter) m_layers.get(i)).leave(v, a, changed);
    }
    // Borders of non-inline views are drawn after all layers, above them.
    if (!v.isInline()) {
      v.getStyle().drawBorder(this, a, v);
    }

    return changed;
  }

  public boolean enterLine(Line l, Shape a) {
    boolean changed = false;

    for (int i = 0; i < m_layers.size(); i++) {
      changed |= ( (Painter) m_layers.get(i)).enterLine(l, a, changed);
    }
    return changed;
  }

  public boolean leaveLine(Line l, Shape a) {
    boolean changed = false;

    for (int i = 0; i < m_layers.size(); i++) {
      changed |= ( (Painter) m_layers.get(i)).leaveLine(l, a, changed);
    }
    return changed;
  }

  public final boolean isClipped(Rectangle r) {
    // True when r lies wholly outside the damaged area, so it need not be drawn.
    return !m_clip.intersects(r);
  }

}
