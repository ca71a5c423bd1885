/*
 * Builds a search segment string from the catalog model. For each card in model order, its
 * template UID and then its form data in the persistency language are fed into one indexer. The
 * indexer's space-separated buffer is returned.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.client.access.editor.ValueIndexerAdapter;
import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.client.search.SegmentProvider;

/**
 * A segment provider for catalog lists.
 */
public class CatalogSegmentProvider implements SegmentProvider {
  private final CatalogSnippetGridModel _model;
  private final Language _persistencyLanguage;

  /**
   * Instantiates a segment provider.
   *
   * @param model The catalog model.
   * @param persistencyLanguage The persistency language to be used.
   */
  public CatalogSegmentProvider(final CatalogSnippetGridModel model, final Language persistencyLanguage) {
    _model = model;
    _persistencyLanguage = persistencyLanguage;
  }

  @Override
  public String getSegment() {
    final SegmentIndexer indexer = new SegmentIndexer();
    for (int i = 0, n = _model.size(); i < n; i++) {
      final CatalogImpl.IdentifiedCard card = _model.get(i);
      indexer.append("template", card.getTemplateUid());
      indexer.appendFormData(card.getItem(), _persistencyLanguage, false);
    }
    return indexer.getSegment();
  }

  /**
   * A helper to gather segment data.
   */
  private static class SegmentIndexer extends ValueIndexerAdapter {
    private final StringBuilder _segment;

    SegmentIndexer() {
      _segment = new StringBuilder();
    }

    /**
     * The name argument is not written. Only non-null values go into the segment, each quoted by
     * StringUtil when needed and separated from the previous one by a single space, so an empty
     * catalog gives an empty string.
     */
    public void append(final String name, final String value) {
      if (value != null) {
        if (_segment.length() > 0) {
          _segment.append(' ');
        }
        _segment.append(StringUtil.quoteIfNecessary(value));
      }
    }

    public String getSegment() {
      return _segment.toString();
    }
  }
}
