package de.galbevo.firstspirit.access.editor.value.imagemap;

/**
 * Default implementation of the {@link ImageMapAgent} type.
 */
public class ImageMapAgentImpl implements ImageMapAgent {

  /**
   * Creates a new agent.
   */
  public ImageMapAgentImpl() {
  }

  @Override
  public CircleBuilder getCircleBuilder() {
    // Each call returns a new builder, so callers never share builder state.
    return new CircleBuilderImpl();
  }

  @Override
  public RectangleBuilder getRectangleBuilder() {
    return new RectangleBuilderImpl();
  }

  @Override
  public PolygonBuilder getPolygonBuilder() {
    return new PolygonBuilderImpl();
  }
}
