package de.galbevo.firstspirit.client.gui.relationgraph.ui.jgraph;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jgraph.JGraph;

/**
 * Wrapper für {@link com.jgraph.layout.JGraphFacade} um den Aufruf von
 * {@link #getNeighbours(Object, boolean)} und {@link #getNeighbours(Object, Set, boolean)}
 * mit der für den Aufruf von {@link #getCells(Collection, boolean, boolean)} verwendete
 * Parameterbelegung zu versehen.
 */
public class JGraphFacade extends com.jgraph.layout.JGraphFacade
{
  private final boolean _ordered;

  /**
   * Constructor.
   *
   * @param graph The graph to wrap.
   * @param roots The roots of the facade.
   * @param ordered TRUE, wenn alle Zellen ihrerseits nach ihrer Parentzelle sortiert sind, FALSE sonst.
   */
  public JGraphFacade(JGraph graph, Object[] roots, boolean ordered)
  {
    super(graph, roots);
    this._ordered = ordered;
  }

  @Override
  public List getNeighbours(Object cell, boolean parents)
  {
    // The caller's flag is ignored; neighbours are always looked up with the ordering fixed at
    // construction, matching getCells.
    return super.getNeighbours(cell, _ordered);
  }

  @Override
  public List getNeighbours(Object cell, Set filter, boolean parents)
  {
    // Same as above: the filter is honoured but the caller's flag is replaced by the constructor's
    // ordering flag.
    return super.getNeighbours(cell, filter, _ordered);
  }

  @Override
  protected Collection getCells(Collection cells, boolean tree, boolean ordered)
  {
    // The ordered argument is dropped in favour of the constructor's flag so every cell lookup
    // uses one setting.
    return super.getCells(cells, tree, _ordered);
  }
}
