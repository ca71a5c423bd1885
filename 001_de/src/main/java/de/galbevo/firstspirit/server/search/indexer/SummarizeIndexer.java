package de.galbevo.firstspirit.server.search.indexer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.Relevancy;
import de.galbevo.firstspirit.server.search.IndexException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;

/**
 * Indexer for an {@link de.galbevo.firstspirit.access.store.IDProvider} that summarizes some content.
 *
 */
public class SummarizeIndexer extends AbstractElementIndexer<IDProvider>
{
  /** {@inheritDoc} */
  @Override
  public void index(final IDProvider idProvider, final Document oldDoc, final Document newDoc) throws IndexException
  {
    // summarize all fields (per language) into a "content_<LANG>" field, which base-names must be treated as highly relevant
    for (final Language lang : idProvider.getProject().getLanguages())
    {
      // Must run before the marker fields are removed below, since summarize reads them.
      summarize(newDoc, "_" + lang.getAbbreviation());
    }
    // summarize all fields (without language "_ALL") into a "content_ALL" field,
    // which base-names must be treated as highly relevant
    summarize(newDoc, "_ALL");

    // now remove the relevancy-marker fields
    newDoc.removeFields("search_relevancyHigh");
  }

  /**
   * Creates a summarized field "content" for the specified suffix and appends the infix "%HIGH" if the source-field is treated as
   * highly relevant.
   *
   * @param newDoc New document
   * @param fieldNameSuffix Name-suffix of the fields to find, fieldnames must end with "_" followed by the langauage-name (ALL if no
   *                        language should be used)
   */
  private void summarize(final Document newDoc, final String fieldNameSuffix)
  {
    // get a list of all field-names, where the suffix's base-name is treated as highly relevant
    final HashSet<String> relevantNames = new HashSet<String>();
    // Each marker value is a field base name; the matching fields feed the "%HIGH" content field.
    for (final Fieldable fieldable : newDoc.getFieldables("search_relevancyHigh"))
    {
      relevantNames.add(fieldable.stringValue());
    }

    final String valueFieldSuffix = ".value" + fieldNameSuffix;
    final String keyFieldSuffix = ".key" + fieldNameSuffix;

    // A copy is taken because new content fields are added to the document while iterating.
    final List<Fieldable> fields = new ArrayList<Fieldable>(newDoc.getFields());
    for (final Fieldable fieldable : fields)
    {
      String fieldName = fieldable.name();

      // don't summarize the "content_ALL" field or already relevancy-marked content fields:
      if (fieldName.endsWith(fieldNameSuffix) && !"content_ALL".equals(fieldName) && !fieldName.startsWith("content%"))
      {
        // hack: for the editor-summarize, treat "%value%"-fields (which have the "value" appended instead
        // of the "key" field-base-name to varName_ as its regular fields
        if (fieldName.endsWith(valueFieldSuffix))
        {
          // Example with suffix "_EN": "text.value_EN" becomes "text_EN", so its base name matches
          // relevancy markers.
          fieldName = fieldName.replace(valueFieldSuffix, fieldNameSuffix);
        }
        else if (fieldName.endsWith(keyFieldSuffix))
        {
          fieldName = fieldName.replace(keyFieldSuffix, fieldNameSuffix);
        }

        final String contentValue = fieldable.stringValue();
        if (contentValue != null)
        {
          // which content-field to add this field to
          final String contentFieldName = "content" + getRelevancyInfix(fieldName, relevantNames);

          // append field to "content_ALL"
          addPlainAnalyzedField(newDoc, contentFieldName + "_" + "ALL", contentValue);

          // if the current fieldname wasn't "content_"+LANGAUGE, even store it in the relevant "content_"+LANGAUGE-field
          if (!fieldName.startsWith("content_"))
          {
            // Fields already named content_ are added only to the ALL field, never copied into
            // their own language field.
            addPlainAnalyzedField(newDoc, contentFieldName + fieldNameSuffix, contentValue);
          }
        }
      }
    }
  }

  /**
   * Returns the infix to be appended to the "content"-field for the specified fieldname ('%HIGH' if field's base-name is treated
   * as highly relevant, otherwise an empty string).
   *
   * @param fieldName          Field-name (suffix included)
   * @param highlyRelevantFieldNames Field-names treated as "highly relevant"
   * @return Empty-String or '%HIGH'
   */
  private String getRelevancyInfix(final String fieldName, final HashSet<String> highlyRelevantFieldNames)
  {
    final Relevancy relevancy = getRelevancy(fieldName, highlyRelevantFieldNames);
    // Example: "title_EN" with marker "title" gives "%HIGH", so the target becomes
    // "content%HIGH_EN".
    return relevancy == null ? "" : "%" + relevancy;
  }

  /**
   * Returns the relevancy of the specified field-name. The relevancy is detected based on the specified list of field-names
   * marked as highly relevant.
   *
   * @param fieldName          Field-name (suffix included)
   * @param highlyRelevantFieldNames Field-names treated as "highly relevant"
   * @return HIGH if the field's base-name is treated as highly relevant, otherwise null
   */
  private Relevancy getRelevancy(final String fieldName, final HashSet<String> highlyRelevantFieldNames)
  {
    for (final String name : highlyRelevantFieldNames)
    {
      // The underscore stops a marker "title" from matching "titleImage_EN".
      if (fieldName.startsWith(name + '_'))
      {
        return Relevancy.HIGH;
      }
    }
    return null;
  }
}
