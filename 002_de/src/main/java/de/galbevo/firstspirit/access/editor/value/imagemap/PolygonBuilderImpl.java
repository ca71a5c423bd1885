/*
 * Records polygon corners in the order they are added, together with a link, and build hands both
 * to a new PolyAreaImpl.
 */
package de.galbevo.firstspirit.access.editor.value.imagemap;

import de.galbevo.firstspirit.access.link.Link;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link PolygonBuilder}.
 */
public class PolygonBuilderImpl implements PolygonBuilder {
  private final List<Point> _points;
  private Link _link;

  /**
   * Creates a new builder for polygon shaped areas.
   */
  public PolygonBuilderImpl() {
    _points = new ArrayList<>();
  }

  @Override
  public PolygonBuilderImpl add(int x, int y) {
    this._points.add(new Point(x, y));
    return this;
  }

  @Override
  public PolygonBuilderImpl link(Link link) {
    this._link = link;
    return this;
  }

  @Override
  public PolyAreaImpl build() {
    final PolyAreaImpl polyArea = new PolyAreaImpl();
    // setPoints copies the points and drops a last point equal to the first, so adding
    // (0,0),(5,0),(0,0) builds a two-corner polygon.
    polyArea.setPoints(_points);
    polyArea.setLink(_link);
    return polyArea;
  }
}
