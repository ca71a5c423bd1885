/*
 * A graph-side wrapper for an edge that belongs to a RelationGroup.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ui;

import de.galbevo.firstspirit.client.gui.relationgraph.RelationGroup;

public interface GraphGroupRelation<T>
{

  RelationGroup<T> getGroup();
}
