package de.galbevo.firstspirit.server.search.indexer;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.search.TemplateConstraint;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.server.search.IndexException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Indexer for a {@link Script}.
 *
 */
public class ScriptIndexer extends AbstractElementIndexer<Script>
{
  /** {@inheritDoc} */
  @Override
  public void index(final Script script, final Document oldDoc, final Document newDoc) throws IndexException
  {
    // comment
    addField(newDoc, "comment", null, script.getComment(), Field.Store.NO, Field.Index.ANALYZED);
    // description
    addField(newDoc, "description", null, script.getDescription(), Field.Store.NO, Field.Index.ANALYZED);
    // templateType
    addField(newDoc, "templateType", TemplateConstraint.TemplateType.SCRIPT.name());

    // add the current/inherited template-source (gom) to index:
    addTemplateTextToIndex(newDoc, script.getGomSource());

    // add the current/inherited template-source (viewScript) to index:
    addTemplateTextToIndex(newDoc, script.getViewScript());

    // add the current/inherited template-source (channels) to index:
    for (final TemplateSet set : script.getProject().getTemplateSets())
    {
      // Each template set of the project adds the channel source for that set.
      addTemplateTextToIndex(newDoc, script.getChannelSource(set));
    }

  }
}
