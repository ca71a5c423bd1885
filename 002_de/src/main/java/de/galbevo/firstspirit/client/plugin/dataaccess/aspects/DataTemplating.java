package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.Image;

/**
 * Interface extension for {@linkplain DataAccessSession} implementations that are to be used in the scope of a project.
 * On the projects side variable data sources can be used to determine a {@linkplain Template} like exclusively choosing
 * the layout or use the template and render with parameters.
 *
 */
public interface DataTemplating<D>
{
  /**
   * The type (singleton) for this control aspect.
   */
  static final SessionAspectType<DataTemplating> TYPE = SessionAspectType.create( DataTemplating.class );

  /**
   * Determines the template or layout to use for rendering the corresponding data.
   *
   * @param data the data to determine the template for
   * @param language the language in which the template will be rendered.
   * @return the project oriented name of a template as defined by the {@link de.galbevo.firstspirit.access.store.templatestore.Template template} or a project oriented name of a {@link de.galbevo.firstspirit.access.store.sitestore.Layout layout} 
   */
  String getTemplate( D data, Language language );

  /**
   * Registers parameters that will be set in the template before it gets rendered.
   *
   * @param target the target to register the parameters on
   * @param data the data to register parameters for
   * @param language in which the template will be rendered
   */
  void registerParameters( ParameterSet target, D data, final Language language );



  /**
   * Interface that allows to register parameters on a template that will be rendered.
   */
  public interface ParameterSet
  {

    /**
     * Registers a text that will be rendered as is.
     * <p>Note that markup will not be recognized and as such is not necessary escaped.
     * <p>Also note that references to other documents or meta-data will not be interpreted.
     *
     * @param name the name of the parameter
     * @param text a plain text without markup
     */
    void addText( String name, String text );

    /**
     * Registers HTML, where markup will be interpreted.
     *
     * @param name the name of the parameter
     * @param html the text with HTML markup
     */
    void addHtml( String name, String html );

    /**
     * Registers a text to be used as attribute value. The text shall not be interpreted / recognized as HTML markup.
     *
     * @param name the name of the parameter
     * @param text a plain text without markup
     */
    void addAttribute( String name, String text );

    /**
     * Registers an image within the parameter set. It may present the image with a specific alternative text.
     *
     * @param name the name of the parameter
     * @param image the image to be presented
     * @param text the alternative text
     */
    void addImage( String name, Image<?> image, String text );

    /**
     * Registers a medium within the parameter set. It may present the medium with a specific resolution.
     *
     * @param name the name of the parameter
     * @param media the medium to present
     * @param resolution the resolution of the medium to present
     */
    void addMedium(String name, Media media, Resolution resolution);
  }

}
