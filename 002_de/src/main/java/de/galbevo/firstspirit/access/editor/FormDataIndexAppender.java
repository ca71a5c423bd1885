package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomIndexTreatment;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomSearchRelevancy;
import de.galbevo.firstspirit.access.store.templatestore.gom.Relevancy;
import de.galbevo.firstspirit.access.store.templatestore.gom.Treatment;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.store.access.IndexingFormField;

/**
 * This Utility class helps to extract the correct data from a FormData instance
 * when indexing it and append it to
 * the given ValueIndexer appendIndexData method.
 */

public final class FormDataIndexAppender {

  /**
   * This helper provides a simple implementation to index the most frequently used datatypes. The contents of String, Text, RadioSet and
   * Select fields will be indexed as well as embed, embedSlave and download references.
   *
   * @param indexer the index to append the searchable data too
   * @param fd the FormData instance to gather data from
   * @param lang the language to extract data for
   * @param followAssociations whether or not to follow the associations appending their index data (embed, downloads)
   */
  public static void append(final ValueIndexer indexer, final FormData fd, final Language lang, final boolean followAssociations) {
    // This delegates with a null key and a value of 0, so no key or value context is attached to
    // the forked indexers.
    append(indexer, fd, lang, null, 0, followAssociations);
  }


  /**
   * This helper provides a simple implementation to index the most frequently used datatypes. The contents of String, Text, RadioSet and
   * Select fields will be indexed as well as embed, embedSlave and download references.
   *
   * @param indexer the index to append the searchable data too
   * @param fd the FormData instance to gather data from
   * @param lang the language to extract data for
   * @param followAssociations whether or not to follow the associations appending their index data (embed, downloads)
   */
  public static void append(final ValueIndexer indexer, final FormData fd, final Language lang, final Object key, final int value, final boolean followAssociations) {

    GomEditorProvider provider = fd.getForm();

    for (GomFormElement elem : provider.forms()) {


      Relevancy rel = getRelevancy(elem);

      // Fields whose relevancy is NONE are skipped entirely, so their value is never read for
      // indexing.
      if (rel == Relevancy.NONE) {
        continue;
      }

      FormField<?> formField = fd.get(lang, elem.name());
      // Fields that are not IndexingFormField, and null results from fd.get, fall through here and
      // add nothing to the index.
      if (formField instanceof IndexingFormField<?>) {
        ValueIndexer curr = indexer;
        if (curr instanceof CoreValueIndexer) {

          // Only a CoreValueIndexer is wrapped, so that key, value, relevancy and treatment are
          // applied to this field. Any other indexer is passed through unchanged, and those
          // settings are then ignored.
          curr = new ForkValueIndexer((CoreValueIndexer)curr, key, value, rel, getTreatment(elem));
        }

        ((IndexingFormField<?>)formField).appendIndexData(curr, followAssociations);
      }

    }
  }


  /**
   * This falls back to Treatment.DEFAULT when the element carries no treatment setting or when
   * that setting is null.
   */
  static Treatment getTreatment(GomFormElement fe) {
    if (fe instanceof GomIndexTreatment) {
      Treatment tmpTreatment = ((GomIndexTreatment)fe).getIndexTreatment();
      if (tmpTreatment != null) {
        return tmpTreatment;
      }
    }
    return Treatment.DEFAULT;
  }


  /**
   * This falls back to Relevancy.DEFAULT when the element carries no relevancy setting or when
   * that setting is null. A NONE result causes append to skip the field.
   */
  static Relevancy getRelevancy(GomFormElement fe) {
    if (fe instanceof GomSearchRelevancy) {
      Relevancy tmpRelevancy = ((GomSearchRelevancy)fe).getSearchRelevancy();
      if (tmpRelevancy != null) {
        return tmpRelevancy;
      }
    }
    return Relevancy.DEFAULT;
  }

}
