package de.galbevo.firstspirit.access.editor.value.imagemap;

/**
 * Resolves the {@link AbstractArea.Shape} from each supported area type.
 */
public enum ShapeVisitor implements Area.Visitor<AbstractArea.Shape> {
  /**
   * Singleton definition.
   */
  INSTANCE;

  /**
   * Shape is determined by visited interface, not by the implementing class.
   */
  @Override
  public AbstractArea.Shape visit(RectArea area) {
    return AbstractArea.Shape.RECT;
  }

  @Override
  public AbstractArea.Shape visit(CircleArea area) {
    return AbstractArea.Shape.CIRCLE;
  }

  @Override
  public AbstractArea.Shape visit(PolyArea area) {
    return AbstractArea.Shape.POLY;
  }
}
