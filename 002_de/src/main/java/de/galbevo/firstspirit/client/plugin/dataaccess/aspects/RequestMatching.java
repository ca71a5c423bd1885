package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.Request;

/**
 * Matches for a request.
 */
public interface RequestMatching {
  /**
   * The aspect type of this aspect.
   */
  SessionAspectType<RequestMatching> TYPE = SessionAspectType.create(RequestMatching.class);

  /**
   * Returns a match which returns the relevance of the data object for the given request or null, if the value
   * does not match.
   *
   * @param language language of the request
   * @return match for the request or null if no match is available
   */
  Match getMatch(String value, Request request, Language language);
}
