/*
 * Collects a circle's center, radius and link through chained setters that each return the same
 * builder. build then copies these values into a new CircleAreaImpl.
 */
package de.galbevo.firstspirit.access.editor.value.imagemap;

import de.galbevo.firstspirit.access.link.Link;

/**
 * Default implementation of {@link CircleBuilder}.
 */
public class CircleBuilderImpl implements CircleBuilder {
  private int _x;
  private int _y;
  private int _radius;
  private Link _link;

  /**
   * Creates a new blank circle builder.
   */
  public CircleBuilderImpl() {
  }

  @Override
  public CircleBuilderImpl center(int x, int y) {
    this._x = x;
    this._y = y;
    return this;
  }

  @Override
  public CircleBuilderImpl radius(int radius) {
    this._radius = radius;
    return this;
  }

  @Override
  public CircleBuilderImpl link(Link link) {
    this._link = link;
    return this;
  }

  @Override
  public CircleAreaImpl build() {
    // Each build call creates a new area, so one builder can yield several circles. Values never
    // set stay at a (0,0) center, a zero radius and a null link.
    final CircleAreaImpl circleArea = new CircleAreaImpl();
    circleArea.setCenter(_x, _y);
    circleArea.setRadius(_radius);
    circleArea.setLink(_link);
    return circleArea;
  }
}
