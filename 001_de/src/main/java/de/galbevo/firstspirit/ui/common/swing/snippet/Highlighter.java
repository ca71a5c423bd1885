package de.galbevo.firstspirit.ui.common.swing.snippet;

/**
 * Callback interface for the highlight handling in a snippet grid which will be invoked to highlight
 * elements with dedicated markers.
 */
public interface Highlighter {

  /**
   * Applies some highlighting to the contained elements in the snippet grid.
   *
   * @param highlights  the highlight instance to add highlights to
   * @param row         the model index of the element which should be highlighted
   */
  void apply(final Highlights highlights, final int row);

}
