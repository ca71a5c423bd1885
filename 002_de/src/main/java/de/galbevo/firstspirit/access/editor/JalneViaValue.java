package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDom;

import java.util.List;

/**
 * Editor value for media of type "html", i.e. HTML fragments according to certain format templates.
 *
 * @see EditorValue
 */
public interface JalneViaValue extends EditorValue<DomElement>, FormatTemplateAccess
{

  /**
   * Key under which the DOM content is serialised.
   */
  String DOM_KEY = "DOM";

  /**
   * {@inheritDoc}
   */
  @Override
  GomDom getForm();

  /**
   * Renders the content for the given language as HTML; getShortContent gives the same content
   * without tags.
   */
  String toHtml(Language language);

  /**
   * Returns the current content without any HTML tags or entities.
   *
   * @param language the language of the content
   * @return the plain content
   */
  String getShortContent(Language language);

  /**
   * Returns the current content without any HTML tags or entities.
   *
   * @return the plain content
   */
  String getShortContent();

  /**
   * Get all link templates suitable for this {@link DomElement}
   *
   * @return {@link List} with all suitable {@link LinkTemplate linktemplates}.
   */
  List<LinkTemplate> getAllowedLinkTemplates();
}
