package de.galbevo.firstspirit.ui.views.swing.templatestore.query;

import de.galbevo.firstspirit.ui.views.aspects.requests.ViewRequest;
import de.galbevo.firstspirit.ui.views.swing.common.query.Parameters;

import java.util.List;

/**
 * A view request answered with a Boolean, carrying the parameter values for the query.
 */
public interface QueryParametersUpdateRequest extends ViewRequest<Boolean> {

  /**
   * Liefert die Liste der Parameter für die darunterliegende Query.
   *
   * @return die Liste.
   */
  List<Parameters.Value> getQueryParameters();
}
