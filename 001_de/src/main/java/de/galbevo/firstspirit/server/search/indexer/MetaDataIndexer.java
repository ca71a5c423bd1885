package de.galbevo.firstspirit.server.search.indexer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;

import java.util.Collections;
import java.util.List;

import org.apache.lucene.document.Document;

/**
 * Generic data-indexer used for any {@link de.galbevo.firstspirit.access.store.StoreElement} that has meta-data.
 * <p/>
 * Derived from {@link DataIndexer}, each data is indexed per language.
 *
 */
public class MetaDataIndexer extends DataIndexer<StoreElement>
{
  /** Key-Prefix used for the meta-data. */
  public static final String META_PREFIX = "meta_";

  /**
   * Meta-data is indexed once, under the sole-language entry, rather than once per project
   * language.
   */
  private final static List<Language> SINGLETON_LIST = Collections.singletonList(EditorValue.SOLE_LANGUAGE);

  /**
   * {@inheritDoc}
   */
  @Override
  public void index(final StoreElement storeElement, final Document oldDoc, final Document newDoc)
  {
    // Only IDProviders with meta-data get fields; any other element leaves the document unchanged.
    if (storeElement instanceof IDProvider && ((IDProvider) storeElement).hasMeta())
    {
      // Every meta field name gets the "meta_" prefix, keeping it apart from content fields.
      index(SINGLETON_LIST, META_PREFIX, ((IDProvider) storeElement).getMeta(), newDoc, storeElement);
    }
  }
}
