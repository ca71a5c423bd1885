package de.galbevo.firstspirit.access.editor.value.imagemap;

import de.galbevo.firstspirit.agency.SpecialistType;

/**
 * Agent providing builders for different area types.
 */
public interface ImageMapAgent {
  /**
   * Specialist type for this agent.
   */
  SpecialistType<ImageMapAgent> TYPE = new SpecialistType<ImageMapAgent>() {};

  /**
   * Retrieves a new builder for a circle shaped area.
   * @return new builder for a circle shaped area
   */
  CircleBuilder getCircleBuilder();

  /**
   * Retrieves a new builder for a rectangle shaped area.
   * @return new builder for a rectangle shaped area
   */
  RectangleBuilder getRectangleBuilder();

  /**
   * Retrieves a new builder for a polygon shaped area.
   * @return new builder for a polygon shaped area
   */
  PolygonBuilder getPolygonBuilder();
}
