package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.StoreElement;

/**
 * Assistant for displaying templates that possibly exist in a <b>different</b>
 * language than the currently selected language.
 * A missing translation in a different language when displaying
 * templates therefore needs not be empty.
 * In cases where a template is not fully translated
 * This interface binds the language into the display name of templates.
 * <p>
 * If a template exists in the current project, for a given language,
 * the it is more accurate to use the templates with fallback languages.
 * TemplateBodies should only be used,
 * if templates from another project are involved.
 * 
 * @see LanguageInfo
 */
public interface TemplateBody
  extends StoreElement
{
  /**
   * Returns the name of this template in language defined on creation.
   */
  @Override
  String getName();
  /**
   * Sets the name that getName returns, which is in the language fixed at creation.
   */
  void setName(String name);
  boolean isHidden();
  void setHidden(boolean hidden);
  /**
   * Unlike getName, which is bound to the creation language, this takes the language to report on.
   */
  LanguageInfo getLanguageInfo(Language language);
}
