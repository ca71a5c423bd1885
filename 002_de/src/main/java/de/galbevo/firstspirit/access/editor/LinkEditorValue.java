package de.galbevo.firstspirit.access.editor;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.link.LinkConfig;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLink;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Represents the editor value for the Link plugin of the schema version that this value object wraps.
 * <p>
 * Implements the {@link EditorValue} interface enhanced by the
 * {@link #get(de.galbevo.firstspirit.access.Language)}, {@link #set(de.galbevo.firstspirit.access.Language, Object)}
 * and {@link #getForm()} methods.
 * </p>
 */
public interface LinkEditorValue extends EditorValue<Link> {

  /**
   * Key for the link value.
   */
  String LINK_KEY = "LINK";

  /**
   * {@inheritDoc}
   **/
  @Override
  GomLink getForm();

  /**
   * Set a dom link to this editor value.
   *
   * @param lang the lang for the value to set
   * @param domLink the dom link to set
   */
  void setDomLink(Language lang, Element domLink);

  /**
   * Return the link configuration of this editor value whose name is <code>configName</code>.
   *
   * @param configName the name of the link config
   * @return the link configuration object with the <code>configName</code>
   */
  @HideJavaDoc
  LinkConfig getLinkConfig(String configName);

  /**
   * Returns a list of those {@link LinkTemplate}s which create this value.
   *
   * @return the list of templates creating this value.
   */
  List<LinkTemplate> getAllowedLinkTemplates();

  /**
   * Sets the Link instance on this Editor Value.
   *
   * @param lang the language for which the Link should be set
   * @param value the link to set
   * @throws InvalidValueException if the Link does not reference a valid site store form
   */
  @Override
  void set(Language lang, Link value) throws InvalidValueException;
}
