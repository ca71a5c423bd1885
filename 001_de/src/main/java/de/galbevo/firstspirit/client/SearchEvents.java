package de.galbevo.firstspirit.client;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.query.fsql.FsNamespace;

/**
 * Factory for the action events that start a search.
 */
public class SearchEvents {


  public static final ActionEventType START_SEARCH = new ActionEventType("startSearch");


  /**
   * Starts a search with the given pattern.
   *
   * @param pattern the search pattern used for the search itself
   * @return the created event
   */
  public static ActionEvent search(String pattern) {
    // A null order means no custom sort order is requested.
    return new StartSearchEvent(pattern, null);
  }


  /**
   * Starts a search with the given pattern and custom sort order.
   *
   * @param pattern   the search pattern used for the search itself
   * @param orderType the variable to sort the results by
   * @param descending <code>true</code> for descending order
   * @return the created event
   */
  public static ActionEvent search(String pattern, FsNamespace.Var orderType, boolean descending) {
    // The pair holds the variable to sort by and true for descending order.
    return new StartSearchEvent(pattern, Pair.create(orderType, descending));
  }


  /**
   * Event carrying a search pattern and an optional order pair, which may be null.
   */
  public static class StartSearchEvent extends DefaultActionEvent {

    private final String _pattern;
    private final Pair<FsNamespace.Var, Boolean> _order;


    public StartSearchEvent(String pattern, Pair<FsNamespace.Var, Boolean> order) {
      super(START_SEARCH);
      _pattern = pattern;
      _order = order;
    }

    public String getPattern() {
      return _pattern;
    }


    public Pair<FsNamespace.Var, Boolean> getOrder() {
      return _order;
    }

  }
}
