/*
 * Exposes two read-only image-map area properties to template evaluation, the shape name and the
 * coordinates string. Each is obtained by passing a shared visitor singleton to the area's receive
 * method, and a null result from the visitor is rejected with a NullPointerException. The
 * evaluator argument is not used by either method.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.editor.value.imagemap.Area;
import de.galbevo.firstspirit.access.editor.value.imagemap.CoordinatesVisitor;
import de.galbevo.firstspirit.access.editor.value.imagemap.ShapeVisitor;
import de.galbevo.firstspirit.access.template.Evaluator;

import java.util.Objects;

/**
 * Enhancer for {@link Area}.
 */
public final class AreaEnhancer {

  private AreaEnhancer() {
  }

  @ApiDoc(comment = "The HTML image map area shape name.", since = "5.1.207")
  public static String getShape(final Evaluator evaluator, final Area instance) {
    return Objects.requireNonNull(instance.receive(ShapeVisitor.INSTANCE)).name();
  }

  @ApiDoc(comment = "The HTML image map area coords sequence.", since = "5.1.207")
  public static String getCoordinates(final Evaluator evaluator, final Area instance) {
    return Objects.requireNonNull(instance.receive(CoordinatesVisitor.INSTANCE));
  }

}
