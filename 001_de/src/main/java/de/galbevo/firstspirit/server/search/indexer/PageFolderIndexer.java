package de.galbevo.firstspirit.server.search.indexer;

import de.galbevo.firstspirit.access.store.pagestore.PageFolder;

import org.apache.lucene.document.Document;

/**
 * Indexer for a {@link PageFolder}. Currently, nothing is indexed!
 *
 */
public class PageFolderIndexer extends AbstractElementIndexer<PageFolder>
{
  /** {@inheritDoc} */
  @Override
  public void index(final PageFolder pageFolder, final Document oldDoc, final Document newDoc)
  {
    // nothing to index on a PageFolder
  }
}
