/*
 * Snippet data for a page reference that wraps an optional delegate provider. The header comes
 * from the delegate when it gives a non-empty one; otherwise it is the page reference's localized
 * name, resolved through the context's localization agent. Extract and thumbnail pass straight
 * through to the delegate, or become "" and null when there is none.
 */
package de.galbevo.firstspirit.store.access.sitestore;

import de.galbevo.common.tools.Strings;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

class PageRefSnippetProvider implements SnippetProvider {

  private final PageRef _pageRef;
  private final SnippetProvider _snippetProvider;
  private final BaseContext _context;

  PageRefSnippetProvider(final PageRef pageRef, final SnippetProvider snippetProvider, final BaseContext context) {
    _pageRef = pageRef;
    _snippetProvider = snippetProvider;
    _context = context;
  }

  @Override
  public String getHeader(final Language language) {
    // An empty or missing header from the delegate counts as absent, so the localized name is
    // used.
    if (_snippetProvider != null) {
      String header = _snippetProvider.getHeader(language);
      if (!Strings.isEmpty(header)) {
        return header;
      }
    }
    // ensureLanguage lets the context settle the language before the name lookup, which also
    // covers a null argument.
    return _context
        .requireSpecialist(LocalizationAgent.TYPE)
        .getLocalizedName(_pageRef, ContextAgent.Util.ensureLanguage(_context, language));
  }

  @Override
  public String getExtract(final Language language) {
    if (_snippetProvider == null) {
      // Without a delegate there is no extract, so an empty string is returned rather than null.
      return "";
    }
    return _snippetProvider.getExtract(language);
  }

  @Override
  public Image<?> getThumbnail(final Language language) {
    if (_snippetProvider == null) {
      return null;
    }
    return _snippetProvider.getThumbnail(language);
  }
}
