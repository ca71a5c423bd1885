/*
 * A graph-side wrapper for a RelationGroup with a settable label.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ui;

import de.galbevo.firstspirit.client.gui.relationgraph.RelationGroup;

public interface GraphGroup<T>
{


  RelationGroup<T> getGroup();

  void setLabel(String label);
}
