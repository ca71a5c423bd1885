package de.galbevo.firstspirit.server.search.indexer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.server.search.IndexFields;

import org.apache.lucene.document.Document;

/**
 * Indexer for a {@link Section}.
 *
 */
public class SectionIndexer extends AbstractElementIndexer<Section>
{
  /** {@inheritDoc} */
  @Override
  public void index(final Section section, final Document oldDoc, final Document newDoc)
  {
    // templateId
    addPlainField(newDoc, "templateId", String.valueOf(section.getTemplate().getId()));

    // add information about translation-status...
    // Either TRANSLATED = if section.isInOutputIncluded(lang) is true, or it's NOT_TRANSLATED
    for (final Language language : section.getProject().getLanguages())
    {
      // Here translated means the section is included in the output for that language.
      final String translatedField = section.isInOutputIncluded(language) ? IndexFields.TRANSLATED : IndexFields.NOT_TRANSLATED;
      addPlainField(newDoc, translatedField, language.getAbbreviation());
    }
  }
}
