/*
 * Callback told which DOM node changed and whether its structure changed.
 */
package de.galbevo.firstspirit.client.access.editor.swing.dom;

import org.w3c.dom.Node;

public interface NodeChangeListener
{
  void onNodeChange(Node node, boolean structureChanged);
}
