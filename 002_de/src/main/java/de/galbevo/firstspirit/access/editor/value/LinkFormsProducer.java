package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.FormDataProducer;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;

import java.util.Collection;

/**
 * A factory to create new {@link IdProvidingFormData} instances for given link templates.
 *
 * @exclude
 */
public interface LinkFormsProducer extends FormDataProducer {
  /**
   * Create FormData for the referenced template
   *
   * @param template the template
   * @param language the language
   * @return the formdata
   */
  IdProvidingFormData create(LinkTemplate template, Language language);

  /**
   * Returns all LinkTemplates allowed in this context
   *
   * @return all template that are allowed
   */
  Collection<LinkTemplate> getAllowedTemplates();

}
