package de.galbevo.firstspirit.ui.views.swing.templatestore.query;

import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequest;
import de.galbevo.or.query.Select;

/**
 * A view request whose response supplies the Select query.
 */
public interface QueryRequest extends ViewRequest<QueryRequest.Response> {

  /**
   * The response to the query request.
   */
  interface Response {
    /**
     * Returns the query.
     *
     * @return the query.
     */
    Select getQuery();
  }
}
