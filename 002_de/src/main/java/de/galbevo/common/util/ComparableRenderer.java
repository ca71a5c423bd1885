package de.galbevo.common.util;

import java.io.Serializable;

/**
 * Class which renders an object to a comparable object.
 * @param <R> the type of the rendered object
 */
public interface ComparableRenderer<R extends Comparable<? super R>> extends Serializable {
  /**
   * render an object.
   * @param object the object to render
   * @return the rendered object
   */
  R render(Object object);

  /**
   * Renderer to use for objects which should be compared using their string representation.
   */
  ComparableRenderer<String> TO_STRING_RENDERER = new ComparableRenderer<String>() {
    @Override
    public String render(final Object object) {
      // Null renders as null, not as the string "null", so callers comparing rendered values must
      // handle null.
      return object == null ? null : object.toString();
    }
  };
}
