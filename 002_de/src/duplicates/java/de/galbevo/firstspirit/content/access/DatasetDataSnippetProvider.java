/*
 * Supplies the icon, thumbnail, header and extract that represent a dataset. Each call delegates
 * to the SnippetAgent requested from the stored context. The three language-dependent methods
 * first pass the requested language through ContextAgent.Util.ensureLanguage before handing it to
 * the dataset's snippet provider.
 */
package de.galbevo.firstspirit.content.access;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataSnippetProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

/**
 * Provides snippet information for Dataset beans.
 */
public class DatasetDataSnippetProvider implements DataSnippetProvider<Dataset> {

  /**
   * Context from which the SnippetAgent is requested again on every call.
   */
  private final BaseContext _context;

  DatasetDataSnippetProvider(final BaseContext context) {
    _context = context;
  }

  @Override
  public Image<?> getIcon(final Dataset dataset) {
    // The icon depends only on the dataset's type, so no language is involved.
    return _context.requireSpecialist(SnippetAgent.TYPE).getTypeIcon(dataset);
  }

  @Override
  public Image<?> getThumbnail(final Dataset dataset, final Language language) {
    final SnippetProvider snippetProvider = getSnippetProvider(dataset);
    // The language is passed through ensureLanguage with the context before the provider uses it;
    // the header and extract methods below do the same.
    return snippetProvider.getThumbnail(ContextAgent.Util.ensureLanguage(_context, language));
  }

  @Override
  public String getHeader(final Dataset dataset, final Language language) {
    final SnippetProvider snippetProvider = getSnippetProvider(dataset);
    return snippetProvider.getHeader(ContextAgent.Util.ensureLanguage(_context, language));
  }

  @Override
  public String getExtract(final Dataset dataset, final Language language) {
    final SnippetProvider snippetProvider = getSnippetProvider(dataset);
    return snippetProvider.getExtract(ContextAgent.Util.ensureLanguage(_context, language));
  }

  /**
   * Protected hook that supplies the per-dataset provider; each getter fetches a new one on every
   * call.
   */
  protected SnippetProvider getSnippetProvider(final Dataset dataset) {
    return _context.requireSpecialist(SnippetAgent.TYPE).getSnippetProvider(dataset);
  }
}
