package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.access.store.templatestore.Template;

/**
 * Provides templates for a data object.
 * <p/>
 * When seeking documents that could accept a given data item to display the data according to the selected document,
 * the data access uses the template providing to find available templates.
 * <p/>
 * This aspect defines which templates can be used for the document.
 * <p/>
 * If the template of a document is changed and the displayed item is equal to the document,
 * the historized fields of this item are only shown, if the new templates {@link ChangesetSupport supports this feature}.
 */
public interface TemplateProviding<D> {
  /**
   * The aspect type of this aspect.
   */
  SessionAspectType<TemplateProviding> TYPE = SessionAspectType.create(TemplateProviding.class);

  /**
   * Returns the calculated template as
   * {@link Template} object.
   *
   * @return template
   */
  Template getTemplate(D object);
}
