/*
 * Shows an image node as a view sized by its ImageHandler and paints it through the Style, or
 * paints a placeholder when there is no handler. The handler calls initialize with the known size
 * when the view registers. -1 stands for an unknown size, which spans replace with 10 pixels.
 */
package jalnevia.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ImageView extends View {
  public Node m_node;
  public Style m_style;
  public ImageHandler m_imageHandler;

  public ImageView(final ContainerView parent, Node node, Style style,
                   ImageHandler handler) {
    super(parent);
    m_node = node;
    m_style = style;
    m_imageHandler = handler;
    if (m_imageHandler != null) {
      m_imageHandler.initializeClient(this);
    }
    else {
      // Without a handler there is no size: spans fall back to 10 and paint draws the placeholder.
      m_width = m_height = -1;
    }
  }

  public ImageView(final ContainerView parent, Node node, Style style,
                   String uri) {
    this(parent, node, style, style.loadImage(uri));
  }

  public ImageView(final ContainerView parent, Node node, Style style,
                   Image image) {
    this(parent, node, style, style.loadImage(image));
  }

  public ImageView(final ContainerView parent, Element element, Style style) {
    this(parent, element, style, style.loadImage(element));
  }

  /**
   * Called from ImageHandler.initializeClient; later size changes arrive through the view kit's
   * updateView.
   */
  void initialize(int width, int height) {
    m_width = width;
    m_height = height;
  }

  public Node getNode() {
    return m_node;
  }

  public Style getStyle() {
    return m_style;
  }

  public boolean containsText() {
    return false;
  }

  public Position nextVisiblePosition(Position pos, int dir) {
    if (isPseudo()) {
      return getParent().nextVisiblePosition(this, pos, dir);
    }

    // The image is one caret stop: entering from outside lands on its start going forward, or on
    // its end going backward.
    if (pos == null) {
      switch (dir) {
        case DIR_BACKWARD:
          return getEndPosition(); // backtrack to end of image
        case DIR_FORWARD:
          return getStartPosition();
        default:
          return null;
      }
    }
    else if (pos.getOffset() == 0 && dir == DIR_FORWARD) {
      return getEndPosition();
    }
    else if (pos.getOffset() > 0 && dir == DIR_BACKWARD) {
      return getStartPosition();
    }
    return null;
  }

  public int minimumSpan(int axis) {
    switch (axis) {
      case AXIS_X:
        // A size of 0 also falls back to 10 here, whereas getSpan returns 0.
        return m_width > 0 ? m_width : 10;
      case AXIS_Y:
      case AXIS_ASCENT:
        return m_height > 0 ? m_height : 10;
      default:
        return 0;
    }
  }

  public int getSpan(int axis, int preferred) {
    switch (axis) {
      case AXIS_X:
        if (m_width < 0) {
          return 10;
        }
        return m_width;
      case AXIS_Y:
      case AXIS_ASCENT:
        if (m_height < 0) {
          return 10;
        }
        return m_height;
      // The image sits wholly above the baseline, so its whole height counts as ascent.
      case AXIS_DESCENT:
        return 0;
      default:
        return 0;
    }
  }

  public void paint(LayeredPainter p, Shape a) {
    Rectangle r = a.getBounds();

    // A taller slot centres the image vertically, e.g. a 30-pixel slot and a 20-pixel image give y
    // + 5 and height 20.
    if (m_height >= 0 && r.height > m_height) {
      r.y += (r.height - m_height) / 2;
      r.height = m_height;
    }

    if (m_imageHandler != null) {
      m_style.drawImage(p, this, m_imageHandler, r);
    }
    else {
      // placeholder box with a red cross
      Graphics g = p.getGraphics();
      g.setColor(Color.gray);
      g.drawRect(r.x, r.y, r.width, r.height);
      g.setColor(Color.red);
      g.drawLine(r.x + 2, r.y + 2, r.x + r.width - 2, r.y + r.height - 2);
      g.drawLine(r.x + 2, r.y + r.height - 2, r.x + r.width - 2, r.y + 2);
    }
  }

  public Position getStartPosition() {
    Position pos = super.getStartPosition();
    if (!isPseudo()) {
      // Flag 1 (outside) puts a real image's start and end positions outside its node: the start
      // keeps offset 0, before the image, and the end has offset 1, after it.
      pos.set(1);
    }
    return pos;
  }

  public Position getEndPosition() {
    Position pos = super.getEndPosition();
    if (!isPseudo()) {
      pos.set(1);
    }
    return pos;
  }

}
