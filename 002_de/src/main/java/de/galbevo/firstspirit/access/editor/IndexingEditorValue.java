package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.Language;

/**
 * The IndexingEditorValue is a helper interface to identify {@link EditorValue} instances,
 * which provide indexing capabilities. This interface adds to the {@link IndexingFormField},
 * that it contains a 'tempate' field, which will be used for indexing aswell.
 * It also offers to append index data to a Indexing process.
 *
 */
public interface IndexingEditorValue {

  /**
   * Reserved field name for the embedded template field.
   */
  String TEMPLATE_FIELD = "template";

  /**
   * Appends the index specific information to the data gathered by the indexer. This includes application of usual index
   * optimization features like {@link Relevancy} and {@link Treatment}. Data might be appended in any language specific settings.
   *
   * @param indexer the index to append the searchable data too
   * @param language the language to append the data for
   * @param fullIndexing whether or not to combine the data to full text searchable fields or distinct keyed fields
   */
  void appendIndexData(ValueIndexer indexer, Language language, boolean fullIndexing);
}
