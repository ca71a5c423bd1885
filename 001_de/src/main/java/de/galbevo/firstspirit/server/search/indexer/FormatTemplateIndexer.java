/*
 * Indexes a format template as template type FORMAT with its format tag under formatTag_ALL. It
 * adds the source for each of the project's template sets to both the template field and the
 * combined full-text field, and does not read the old document.
 */
package de.galbevo.firstspirit.server.search.indexer;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.search.TemplateConstraint;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.server.search.IndexException;

import org.apache.lucene.document.Document;

public class FormatTemplateIndexer extends AbstractElementIndexer<FormatTemplate> {

    @Override
    public void index(final FormatTemplate formatTemplate, final Document oldDoc, final Document newDoc) throws IndexException {
        addPlainField(newDoc, "templateType", TemplateConstraint.TemplateType.FORMAT.name());
        addField(newDoc, "formatTag", formatTemplate.getFormatTag());
        for (TemplateSet ts : formatTemplate.getProject().getTemplateSets()) {
            // Null sources are skipped by addField, so a template set without a channel source
            // adds nothing.
            addTemplateTextToIndex(newDoc, formatTemplate.getChannelSource(ts));
        }
    }

}
