/*
 * Specialist agent that answers a query string with the store elements it matches.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;

public interface QueryAgent {
  SpecialistType<QueryAgent> TYPE = new SpecialistType<QueryAgent>() {};

  Iterable<IDProvider> answer(String query);
}
