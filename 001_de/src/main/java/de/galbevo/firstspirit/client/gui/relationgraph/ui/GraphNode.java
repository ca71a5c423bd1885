/*
 * A graph-side wrapper that exposes the model object it was created for.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ui;

public interface GraphNode<T>
{

  T getObject();

}
