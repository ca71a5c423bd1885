/*
 * Stores the four edge coordinates and the link set through chained calls, and writes them into a
 * new RectAreaImpl on each build.
 */
package de.galbevo.firstspirit.access.editor.value.imagemap;

import de.galbevo.firstspirit.access.link.Link;

/**
 * Default implementation of {@link RectangleBuilder}.
 */
public class RectangleBuilderImpl implements RectangleBuilder {
  private int _left;
  private int _top;
  private int _right;
  private int _bottom;
  private Link _link;

  /**
   * Creates a new builder for rectangle shaped areas.
   */
  public RectangleBuilderImpl() {
  }

  /**
   * The coordinates are kept exactly as passed and become the two corners: bounds(10,20,50,60)
   * yields left top (10,20) and right bottom (50,60), which BoundsVisitor turns into a 40 by 40
   * rectangle.
   */
  @Override
  public RectangleBuilderImpl bounds(final int left, final int top, final int right, final int bottom) {
    this._left = left;
    this._top = top;
    this._right = right;
    this._bottom = bottom;
    return this;
  }

  @Override
  public RectangleBuilderImpl link(Link link) {
    this._link = link;
    return this;
  }

  @Override
  public RectAreaImpl build() {
    // Without a bounds call, both corners stay at (0,0).
    final RectAreaImpl rectArea = new RectAreaImpl();
    rectArea.setLeftTop(_left, _top);
    rectArea.setRightBottom(_right, _bottom);
    rectArea.setLink(_link);
    return rectArea;
  }
}
