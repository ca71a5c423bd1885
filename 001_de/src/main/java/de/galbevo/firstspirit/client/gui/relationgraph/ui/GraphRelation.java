/*
 * A graph-side wrapper that exposes the Relation it was created for.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ui;

import de.galbevo.firstspirit.client.gui.relationgraph.Relation;

public interface GraphRelation<T>
{


  Relation<T> getRelation();
}
