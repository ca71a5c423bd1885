package de.galbevo.firstspirit.server.search.indexer;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.search.TemplateConstraint;
import de.galbevo.firstspirit.access.store.templatestore.Snippet;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.server.search.IndexException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Indexer for a {@link Template}.
 *
 */
public class TemplateIndexer extends AbstractElementIndexer<Template>
{
  /** {@inheritDoc} */
  @Override
  public void index(final Template template, final Document oldDoc, final Document newDoc) throws IndexException
  {
    // templateType
    addPlainField(newDoc, "templateType", typeOf(template).name());
    // comment
    addField(newDoc, "comment", null, template.getComment(), Field.Store.NO, Field.Index.ANALYZED);

    // add the current/inherited template-source (gom) to index:
    final String source = template.getGomSource();
    // Template sources are added in a fixed order: gom, ruleset, each template set's channel, then
    // the preview snippets.
    addTemplateTextToIndex(newDoc, source);

    // add the current/inherited "ruleset-definitions" to index:
    addTemplateTextToIndex(newDoc, template.getRulesetDefinition());

    // add the current/inherited template-source (channels) to index:
    for (final TemplateSet set : template.getProject().getTemplateSets())
    {
      addTemplateTextToIndex(newDoc, template.getChannelSource(set));
    }

    // search in each "preview-tab":
    final Snippet snippet = template.getSnippet();
    // Thumbnail, header and extract are the preview tabs; all three go into the index.
    addTemplateTextToIndex(newDoc, snippet.getThumbnail());
    addTemplateTextToIndex(newDoc, snippet.getHeader());
    addTemplateTextToIndex(newDoc, snippet.getExtract());
  }

  /**
   * Returns the {@link TemplateConstraint.TemplateType} of the specified template.
   *
   * @param template The template
   * @return The template type
   */
  private static TemplateConstraint.TemplateType typeOf(final Template template)
  {
    // Page and section type codes are checked before the instanceof test, so a table template
    // with either code is typed as page or section.
    if (template.getType() == Template.PAGE_TEMPLATE)
    {
      return TemplateConstraint.TemplateType.PAGE;
    }
    else if (template.getType() == Template.SECTION_TEMPLATE)
    {
      return TemplateConstraint.TemplateType.SECTION;
    }
    else if (template instanceof TableTemplate)
    {
      return TemplateConstraint.TemplateType.TABLE;
    }
    else
    {
      return TemplateConstraint.TemplateType.UNKNOWN;
    }
  }
}
