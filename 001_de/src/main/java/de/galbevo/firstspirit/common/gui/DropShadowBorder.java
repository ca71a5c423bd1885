/*
 * Paints a blurred drop shadow around a component on any chosen sides, built from eight small
 * tiles cut from one blurred, translucent rounded rectangle. getImages renders the tiles once per
 * shadow size and keeps them in a static cache. paintBorder then places the four corner tiles at
 * natural size and stretches the one-pixel edge tiles between them. getBorderInsets reserves
 * shadowSize extra pixels on each shadowed side, on top of the line width, so the shadow is
 * painted inside the insets.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.HashMap;
import java.util.Map;

import javax.swing.UIManager;
import javax.swing.border.Border;

import org.jdesktop.swingx.graphics.GraphicsUtilities;

/**
 * A Border class the provides a drop shadow effect.<br>
 * Before every repaint of this border, each side is measured and then painted, allowing for variable size cutting and shadowing.
 */
public class DropShadowBorder implements Border
{
  /**
   * Shared by all instances and keyed only by shadow size; each value holds the eight tiles for
   * that size.
   */
  private static final Cache<Integer, Map<Position, BufferedImage>> CACHE = Cache.Factory.create(CacheType.WEAK, 25);

  private final Color _lineColor;
  /**
   * Adds to the inset of every side in getBorderInsets.
   */
  private final int _lineWidth;
  /**
   * Shadow band width in pixels; also the side length of the blur kernel and the cache key.
   */
  private final int _shadowSize;
  /**
   * Alpha of the black fill; with the zero ints promoted, Color(float, float, float, float) is
   * used, which needs a value in 0.0 to 1.0.
   */
  private final float _shadowOpacity;
  /**
   * Arc diameter of the rounded rectangle; the rectangle's side is one more than this.
   */
  private final int _cornerSize;
  private final boolean _showTopShadow;
  private final boolean _showLeftShadow;
  private final boolean _showBottomShadow;
  private final boolean _showRightShadow;

  /**
   * Keys of the eight tiles in the cached map.
   */
  private enum Position
  {
    TOP, TOP_LEFT, LEFT, BOTTOM_LEFT, BOTTOM, BOTTOM_RIGHT, RIGHT, TOP_RIGHT
  }

  public DropShadowBorder()
  {
    this(UIManager.getColor("Control"), 1, 5);
  }

  public DropShadowBorder(
    final Color lineColor,
    final int lineWidth,
    final int shadowSize)
  {
    // Defaults: half opacity, a corner size of 12, and shadow on the bottom and right only.
    this(lineColor,
        lineWidth,
        shadowSize,
        .5f,
        12,
        false,
        false,
        true,
        true);
  }

  public DropShadowBorder(
    final Color lineColor,
    final int lineWidth,
    final int shadowSize,
    final float shadowOpacity,
    final int cornerSize,
    final boolean showTopShadow,
    final boolean showLeftShadow,
    final boolean showBottomShadow,
    final boolean showRightShadow)
  {
    _lineColor = lineColor;
    _lineWidth = lineWidth;
    _shadowSize = shadowSize;
    _shadowOpacity = shadowOpacity;
    _cornerSize = cornerSize;
    _showTopShadow = showTopShadow;
    _showLeftShadow = showLeftShadow;
    _showBottomShadow = showBottomShadow;
    _showRightShadow = showRightShadow;
  }

  @Override
  public void paintBorder(final Component c, final Graphics graphics, final int x, final int y, final int width, final int height)
  {
    final Map<Position, BufferedImage> images = getImages();

    // Works on a copy so the colour and rendering hints set here don't leak into the caller's
    // Graphics.
    final Graphics2D g2 = (Graphics2D) graphics.create();
    g2.setColor(_lineColor);

    // Top left
    Point topLeftShadowPoint = null;
    // Each corner point is the top-left of that corner's s×s tile. When the neighbouring side has
    // no shadow, the tile moves inward by shadowSize along it. For example, with left on and top
    // off, the point is (x, y + s), so the left shadow starts below the unshadowed top.
    if (_showLeftShadow || _showTopShadow) {
      topLeftShadowPoint = new Point();
      if (_showLeftShadow && !_showTopShadow) {
        topLeftShadowPoint.setLocation(x, y + _shadowSize);
      } else if (_showLeftShadow && _showTopShadow) {
        topLeftShadowPoint.setLocation(x, y);
      } else if (!_showLeftShadow && _showTopShadow) {
        topLeftShadowPoint.setLocation(x + _shadowSize, y);
      }
    }

    // Bottom left
    Point bottomLeftShadowPoint = null;
    if (_showLeftShadow || _showBottomShadow) {
      bottomLeftShadowPoint = new Point();
      if (_showLeftShadow && !_showBottomShadow) {
        // With bottom off, the corner tile sits a further shadowSize up: with y = 0, height 100
        // and s = 5, it sits at y = 90.
        bottomLeftShadowPoint.setLocation(x, y + height - _shadowSize - _shadowSize);
      } else if (_showLeftShadow && _showBottomShadow) {
        bottomLeftShadowPoint.setLocation(x, y + height - _shadowSize);
      } else if (!_showLeftShadow && _showBottomShadow) {
        bottomLeftShadowPoint.setLocation(x + _shadowSize, y + height - _shadowSize);
      }
    }

    // Bottom right
    Point bottomRightShadowPoint = null;
    if (_showRightShadow || _showBottomShadow) {
      bottomRightShadowPoint = new Point();
      if (_showRightShadow && !_showBottomShadow) {
        bottomRightShadowPoint.setLocation(x + width - _shadowSize, y + height - _shadowSize - _shadowSize);
      } else if (_showRightShadow && _showBottomShadow) {
        bottomRightShadowPoint.setLocation(x + width - _shadowSize, y + height - _shadowSize);
      } else if (!_showRightShadow && _showBottomShadow) {
        bottomRightShadowPoint.setLocation(x + width - _shadowSize - _shadowSize, y + height - _shadowSize);
      }
    }

    // Top right
    Point topRightShadowPoint = null;
    if (_showRightShadow || _showTopShadow) {
      topRightShadowPoint = new Point();
      if (_showRightShadow && !_showTopShadow) {
        topRightShadowPoint.setLocation(x + width - _shadowSize, y + _shadowSize);
      } else if (_showRightShadow && _showTopShadow) {
        topRightShadowPoint.setLocation(x + width - _shadowSize, y);
      } else if (!_showRightShadow && _showTopShadow) {
        topRightShadowPoint.setLocation(x + width - _shadowSize - _shadowSize, y);
      }
    }

    // Bilinear interpolation smooths the stretching of the one-pixel edge tiles to full length.
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

    if (_showLeftShadow) {
      // The edge runs from below the top-left tile to the top of the bottom-left tile. With s = 5,
      // y = 0, height 100 and all sides on, it starts at y = 5 and is 90 high.
      final Rectangle leftShadowRect = new Rectangle(x, topLeftShadowPoint.y + _shadowSize, _shadowSize, bottomLeftShadowPoint.y - topLeftShadowPoint.y
              - _shadowSize);
      g2.drawImage(images.get(Position.LEFT), leftShadowRect.x, leftShadowRect.y, leftShadowRect.width, leftShadowRect.height, null);
    }

    if (_showBottomShadow) {
      final Rectangle bottomShadowRect = new Rectangle(bottomLeftShadowPoint.x + _shadowSize, y + height - _shadowSize, bottomRightShadowPoint.x
              - bottomLeftShadowPoint.x - _shadowSize, _shadowSize);
      g2.drawImage(images.get(Position.BOTTOM), bottomShadowRect.x, bottomShadowRect.y, bottomShadowRect.width, bottomShadowRect.height, null);
    }

    if (_showRightShadow) {
      final Rectangle rightShadowRect = new Rectangle(x + width - _shadowSize, topRightShadowPoint.y + _shadowSize, _shadowSize, bottomRightShadowPoint.y
              - topRightShadowPoint.y - _shadowSize);
      g2.drawImage(images.get(Position.RIGHT), rightShadowRect.x, rightShadowRect.y, rightShadowRect.width, rightShadowRect.height, null);
    }

    if (_showTopShadow) {
      final Rectangle topShadowRect = new Rectangle(topLeftShadowPoint.x + _shadowSize, y, topRightShadowPoint.x - topLeftShadowPoint.x - _shadowSize,
              _shadowSize);
      g2.drawImage(images.get(Position.TOP), topShadowRect.x, topShadowRect.y, topShadowRect.width, topShadowRect.height, null);
    }

    // Corners are drawn after the edges, unscaled.
    if (_showLeftShadow || _showTopShadow) {
      g2.drawImage(images.get(Position.TOP_LEFT), topLeftShadowPoint.x, topLeftShadowPoint.y, null);
    }

    if (_showLeftShadow || _showBottomShadow) {
      g2.drawImage(images.get(Position.BOTTOM_LEFT), bottomLeftShadowPoint.x, bottomLeftShadowPoint.y, null);
    }

    if (_showRightShadow || _showBottomShadow) {
      g2.drawImage(images.get(Position.BOTTOM_RIGHT), bottomRightShadowPoint.x, bottomRightShadowPoint.y, null);
    }

    if (_showRightShadow || _showTopShadow) {
      g2.drawImage(images.get(Position.TOP_RIGHT), topRightShadowPoint.x, topRightShadowPoint.y, null);
    }

    // Releases the copy made at the start.
    g2.dispose();

  }

  private Map<Position, BufferedImage> getImages()
  {
    Map<Position, BufferedImage> images = CACHE.get(_shadowSize);

    // Tiles are built only on a cache miss for this shadow size.
    if (images == null) {
      images = new HashMap<Position, BufferedImage>();

      // One pixel longer than the arc, so each side of the rounded rectangle has a one-pixel
      // straight stretch. That stretch is where the edge tiles are cut.
      final int rectLength = _cornerSize + 1;

      final Shape rect = new RoundRectangle2D.Double(0, 0, rectLength, rectLength, _cornerSize, _cornerSize);

      // Padding of shadowSize on every side leaves room for the blur to spread. For example,
      // corner 12 and shadow 5 give a side of 13 and an image of 23.
      final int imageLength = rectLength + _shadowSize * 2;
      BufferedImage image = GraphicsUtilities.createCompatibleTranslucentImage(imageLength, imageLength);

      Graphics2D buffer = (Graphics2D) image.getGraphics();
      buffer.setColor(new Color(0, 0, 0, _shadowOpacity));
      buffer.translate(_shadowSize, _shadowSize);
      buffer.fill(rect);
      buffer.dispose();

      // create the blur kernel
      final float blurry = 1f / (_shadowSize * _shadowSize);
      float[] blurKernel = new float[_shadowSize * _shadowSize];
      for (int i = 0; i < blurKernel.length; i++) {
        blurKernel[i] = blurry;
      }

      final BufferedImageOp blur = new ConvolveOp(new Kernel(_shadowSize, _shadowSize, blurKernel));
      BufferedImage targetImage = GraphicsUtilities.createCompatibleTranslucentImage(imageLength, imageLength);
      ((Graphics2D) targetImage.getGraphics()).drawImage(image, blur, -(_shadowSize / 2), -(_shadowSize / 2));

      int x;
      int y;
      int w;
      int h;

      // Top left
      x = 1;
      y = 1;
      w = _shadowSize;
      h = _shadowSize;
      images.put(Position.TOP_LEFT, getSubImage(targetImage, x, y, w, h));

      // Left
      x = 1;
      // y takes h while h still holds shadowSize from the top-left tile, so these assignments must
      // stay in this order.
      y = h;
      w = _shadowSize;
      h = 1;
      images.put(Position.LEFT, getSubImage(targetImage, x, y, w, h));

      // Bottom left
      x = 1;
      y = rectLength;
      w = _shadowSize;
      h = _shadowSize;
      images.put(Position.BOTTOM_LEFT, getSubImage(targetImage, x, y, w, h));

      // Bottom
      x = _cornerSize + 1;
      y = rectLength;
      w = 1;
      h = _shadowSize;
      images.put(Position.BOTTOM, getSubImage(targetImage, x, y, w, h));

      // Bottom right
      x = rectLength;
      y = rectLength;
      w = _shadowSize;
      h = _shadowSize;
      images.put(Position.BOTTOM_RIGHT, getSubImage(targetImage, x, y, w, h));

      // Right
      x = rectLength;
      y = _cornerSize + 1;
      w = _shadowSize;
      h = 1;
      images.put(Position.RIGHT, getSubImage(targetImage, x, y, w, h));

      // Top right
      x = rectLength;
      y = 1;
      w = _shadowSize;
      h = _shadowSize;
      images.put(Position.TOP_RIGHT, getSubImage(targetImage, x, y, w, h));

      // Top
      x = _shadowSize;
      y = 1;
      w = 1;
      h = _shadowSize;
      images.put(Position.TOP, getSubImage(targetImage, x, y, w, h));

      // The unblurred source is no longer needed once the tiles are copied out.
      image.flush();

      CACHE.set(_shadowSize, images);
    }

    return images;
  }

  /**
   * Copies the w×h region at (x, y) into a new translucent image of its own, so each tile is
   * independent of the larger blurred image.
   */
  private BufferedImage getSubImage(final BufferedImage img, final int x, final int y, final int w, final int h)
  {
    BufferedImage ret = GraphicsUtilities.createCompatibleTranslucentImage(w, h);
    Graphics2D g2 = ret.createGraphics();
    g2.drawImage(img, 0, 0, w, h, x, y, x + w, y + h, null);
    g2.dispose();
    return ret;
  }

  @Override
  public Insets getBorderInsets(final Component c)
  {
    final int top = _showTopShadow ? _lineWidth + _shadowSize : _lineWidth;
    final int left = _showLeftShadow ? _lineWidth + _shadowSize : _lineWidth;
    final int bottom = _showBottomShadow ? _lineWidth + _shadowSize : _lineWidth;
    final int right = _showRightShadow ? _lineWidth + _shadowSize : _lineWidth;

    return new Insets(top, left, bottom, right);
  }

  @Override
  public boolean isBorderOpaque()
  {
    // The shadow is translucent and leaves parts of the inset area unpainted.
    return false;
  }
}
