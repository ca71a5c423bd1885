/*
 * Indexes a page reference: its filename, then per project language the keywords, sitemap label
 * and URL from that language's settings. Keywords and label are analyzed for full-text search; the
 * URL is stored unanalyzed so it matches only as a whole.
 */
package de.galbevo.firstspirit.server.search.indexer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.sitestore.PageLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.server.search.IndexFields;
import de.galbevo.firstspirit.store.access.sitestore.PageRefImpl;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Indexer for a {@link PageRef}.
 *
 */
public class PageRefIndexer extends AbstractElementIndexer<PageRef>
{
  /** {@inheritDoc} */
  @Override
  public void index(final PageRef pageRef, final Document oldDoc, final Document newDoc)
  {
    // filename
    addField(newDoc, IndexFields.FILENAME, pageRef.getFilename());

    for (Language lang : pageRef.getProject().getLanguages())
    {
      // The cast requires every PageRef passed in to be a PageRefImpl; any other implementation
      // throws ClassCastException.
      final PageLangSpec pageLang = ((PageRefImpl) pageRef).getPageLangSpec(lang, false);
      // Languages without language-specific data add no fields for that language.
      if (pageLang != null)
      {
        // "keywords"
        addField(newDoc, "keywords", lang, pageLang.getKeywords(), Field.Store.NO, Field.Index.ANALYZED);
        // "label"
        addField(newDoc, "label", lang, pageLang.getSiteMapLabel(), Field.Store.NO, Field.Index.ANALYZED);

        // "url"
        addField(newDoc, "url", lang, pageLang.getUrl(), Field.Store.NO, Field.Index.NOT_ANALYZED);
      }
    }
  }
}
