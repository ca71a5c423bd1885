/*
 * Declares the specialist that supplies a snippet type's icon and a SnippetProvider for it,
 * optionally shaped by a Fallback that fallback() returns and whose methods can be chained.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

public interface SnippetAgent
{
  /**
   * Type information for {@link SpecialistsBroker#requestSpecialist(SpecialistType)}.
   */
  SpecialistType<SnippetAgent> TYPE = new SpecialistType<SnippetAgent>() {
  };

  Image<?> getTypeIcon(IDProvider snippetType);

  SnippetProvider getSnippetProvider(final IDProvider type);

  SnippetProvider getSnippetProvider(final IDProvider type, Fallback fallback);

  Fallback fallback();

  interface Fallback
  {
    Fallback headerNone();

    Fallback extractNone();
  }
}
