package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.template.TemplateDocument;

/**
 * Interface for classes that allows to get the channel of the current project 
 * and the channel information in the store.
 * 
 * @see TemplateDocument
 * @see TemplateSet
 */
public interface TemplateContentProvider
 extends ChannelSourceProvider
{
 /**
  * The document is chosen per template set, so one template can yield a different document for
  * each set.
  */
 TemplateDocument getTemplateDocument(TemplateSet templateSet);
}
