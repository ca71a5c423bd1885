package de.galbevo.firstspirit.client.gui.imagemap.graph;

import de.galbevo.firstspirit.access.editor.value.imagemap.AbstractArea;

/**
 * This class provides an interface to handle link editing for selected
 * image map areas.
 */
public interface LinkEditorInterface {

  /**
   * Starts the link editor for the given <code>Area</code>.
   *
   * @param area the <code>Area</code>, which should be changed
   * @return <code>true</code>, when the link has changed
   */
  boolean startEditing(final AbstractArea area);

}
