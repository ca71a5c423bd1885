package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UrlCreatorProvider;
import de.galbevo.firstspirit.access.project.TemplateSet;

import java.io.IOException;

/**
 * Extends IDProvider, so every content producer also has a persistent id alongside its output
 * methods. The output name is split in two: getFilename gives the base name and getExtension gives
 * the extension, which may differ per template set and is an empty string rather than null when
 * unset. getMultiPageParams may return null when the content is not split across several pages, so
 * callers must check the result before using it.
 */
public interface ContentProducer extends IDProvider {

  /**
   * Creates the page output or the page content file
   *
   * @param context GenerationContext for the current run
   * @param pageParams PageParams for current page
   * @throws IOException if the content could not be written
   */
  void createContent(GenerationContext context, PageParams pageParams) throws IOException;

  /**
   * Returns the filename to use for this ContentProducer
   *
   * @return the filename
   */
  String getFilename();

	/**
	 * Returns the extension to use for this ContentProducer
	 *
	 * @param mode
	 *          the TemplateSet that is currently in use in the current mode. An extension may depend on the current TemplateSet.
	 *
	 * @return the extension to use (will return "" if the extension is not set)
	 */
	String getExtension(TemplateSet mode);

  /**
   * Returns all page parameters that should distributed into multiple pages like a PDF
   * or Wikitext producer that uses many template to split content.
   *
   * @param language Language the parameter for should be generated
   * @param mode Mode the parameter for should be generated
   * @return the additional site params for multi page generation or null
   */
  MultiPageParams getMultiPageParams(Language language, TemplateSet mode);

  /**
   * Returns the filename (relative url) for the current context, referred object and
   * given context modifiers. The context is the current language and mode
   * as well as parameters (like pagenumbers for additional pages etc).
   *
   * @param urlcreator the UrlCreatorProvider of the URLcreator to use for URL generation
   * @param language the language to use for the URL generation
   * @param mode     the mode to use for the URL generation
   * @param params   the pageparams to use for the URL generation
   * @param id       the numeric ID for the current page or significant object
   * @return the relative URL for the current page.
   */
  String getUrl(UrlCreatorProvider urlcreator, Language language, TemplateSet mode, PageParams params, int id);

  /**
   * Returns the filename (relative url) for the stored object.
   *
   * @param language the language to use for the URL generation
   * @param mode     the mode to use for the URL generation
   * @param object   the stored object like an media element or another content element
   * @return the relative URL for the stored object
   * @see #getUrl(UrlCreatorProvider, Language, TemplateSet, PageParams, int)
   */
  String getStoredUrl(Language language, TemplateSet mode, Object object);

}
