package de.galbevo.firstspirit.server.search.indexer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.server.search.IndexFields;

import org.apache.lucene.document.Document;

/**
 * Indexer for a {@link Page}.
 *
 */
public class PageIndexer extends AbstractElementIndexer<Page>
{
  /** {@inheritDoc} */
  @Override
  public void index(final Page page, final Document oldDoc, final Document newDoc)
  {
    // templateId
    addPlainField(newDoc, "templateId", String.valueOf(page.getTemplate().getId()));

    // add information about translation-status...
    // Either TRANSLATED = if page.isTranslated(lang) is true, or it's NOT_TRANSLATED
    for (final Language language : page.getProject().getLanguages())
    {
      // Each project language gets exactly one of TRANSLATED or NOT_TRANSLATED, holding the
      // language abbreviation.
      final String translatedField = page.isTranslated(language) ? IndexFields.TRANSLATED : IndexFields.NOT_TRANSLATED;
      addPlainField(newDoc, translatedField, language.getAbbreviation());
    }
  }
}
