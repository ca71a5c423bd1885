package de.galbevo.firstspirit.ui.common.swing.snippet;

import java.awt.Color;
import java.util.regex.Pattern;

/**
 * Interface for the highlight handling in a snippet grid which will be provided within the
 * {@link Highlighter#apply(Highlights, int)} interface when a row should be highlighted
 * based on its contents.
 */
public interface Highlights {

  /**
   * Returns the color to use for the highlighting of the current row.
   *
   * @return  the color or null, if no highlighting should be applied.
   */
  Color getColor();

  /**
   * Sets the color to use for the highlighting of the current row.
   *
   * @param color  the color or null, if no highlighting should be applied.
   */
  void setColor(final Color color);

  /**
   * Returns the pattern to highlight within the renderer.
   *
   * @return  the pattern or null, if no highlighting should apply.
   */
  Pattern getPattern();

  /**
   * Sets the pattern to highlight within the renderer.
   *
   * @param pattern  the pattern or null, if no highlighting should apply.
   */
  void setPattern(final Pattern pattern);

}
