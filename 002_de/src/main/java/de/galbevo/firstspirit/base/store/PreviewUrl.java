package de.galbevo.firstspirit.base.store;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.base.UrlProducer;

/**
 * Represents the webpage preview-URL.
 * <p>
 * This is relative to the FirstSpirit Server URL like:
 * <pre>
 *   `http://FS-SERVER/rp/preview` + typeSpecificUrlPart
 * </pre>
 * <p>
 * The Preview-URL for example displays the output produced for templates in the Content Store or renders a template
 * with information from the Content Store in the Page Store. It shall prepare all services that assist the process of
 * template generation: preparation of input data for media content (where a source is transferred into all required
 * format-variants) and resolution of internal links into preview links (by taking external parameters like the selected
 * publishing workflow into account). The preview will be rendered in a similar design like during the release
 * generation, except that the call of a script-based template will be intercepted and current development versions
 * will be interpreted (instead of using the release version): The template result and debugging log may be shown by
 * adding parameters to the URL.
 */
public interface PreviewUrl extends UrlProducer {

  /**
   * Parameter key: for a boolean that indicates whether the fragments should be rendered without caching.
   */
  public static final String PARAMETER_FORCE_REFRESH = "forceRefresh";

  /**
   * Parameter key: for a boolean that indicates whether the section tags should be included.
   */
  @HideJavaDoc
  public static final String PARAMETER_FORCE_SECTION_INCLUDE = "forceSectionInclude";

  /**
   * Parameter key: for a boolean that indicates whether the template source and the template result should be shown.
   */
  @HideJavaDoc
  public static final String PARAMETER_TEMPLATE_INSPECTION = "templateInspection";

  /**
   * The revision of a page or site node, as read by getRevision(); media URLs instead carry
   * "revision=" in their own segment.
   */
  @HideJavaDoc
  public static final String PARAMETER_REVISION = "revision";
  
  /**
   * Holds milliseconds since the epoch, as a decimal string, which getTimestamp() turns into a
   * Date.
   */
  @HideJavaDoc
  public static final String PARAMETER_TIMESTAMP = "timestamp";

  /**
   * Read back unchanged by getPreviewParameter().
   */
  @HideJavaDoc
  public static final String PARAMETER_MPP = "mpp";
  
  /**
   * Read back unchanged by ContentProducerNodeParameter.getQueryString(), which is separate from
   * the URL query returned by PreviewUrl.getQueryString().
   */
  @HideJavaDoc
  public static final String PARAMETER_QUERY_STRING = "queryString";

  /**
   * Returns the node id addressed by this url.
   *
   * @return the node id or -1
   */
  long getNodeId();

  /**
   * Returns the entity id addressed by this url in the node fragment endpoints.
   *
   * @return the entity id or -1
   */
  long getEntityId();

  /**
   * Returns the project id addressed by this url.
   *
   * @return the project id or -1
   */
  long getProjectId();

  /**
   * Returns the session id associated with this url.
   *
   * @return the session id or -1
   */
  long getSessionId();

  /**
   * Returns the revision id associated with this url.
   *
   * @return the revision id or -1
   */
  long getRevisionId();
  
  /**
   * Returns the {@link PreviewUrl.Type type} of this url.
   *
   * @return the type of this url
   */
  Type getType();

  /**
   * Returns the language abbreviation addressed by this url or {@code null}.
   *
   * @return the language abbreviation or {@code null}
   */
  String getLanguageAbbreviation();

  /**
   * Returns the templateSet id addressed by this url or {@code -1}.
   *
   * @return the text set id or {@code -1}
   */
  long getTemplateSetId();

  /**
   * Returns {@code true} if the resulting fragments are already generated
   * for the release (i.e. pre-rendered versions should be returned).
   *
   * @return {@code true} if the resulting fragments are already generated for the release
   */
  boolean isForRelease();

  /**
   * Returns {@code true} if fragments should be rendered without the authoring system caching.
   *
   * @return {@code true} if fragments should be rendered without the authoring system caching
   */
  boolean isForceRefresh();

  /**
   * Returns whether the URL contains ticket-based single sign-on information.
   * <p>
   * FirstSpirit clients need to validate single sign-on preview URLs before issuing an HTTP request.
   * <p>
   * Non-authoring clients can ignore this flag as the Web Server will pass the information to the Authoring Server via
   * the {@code sso} request parameter.
   *
   * @return {@code true} if the URL contains ticket-based single sign-on information
   */
  boolean isSSO();

  /**
   * Returns whether the URL was created for WebEdit.
   * <p>
   * FirstSpirit clients need to know this flag as WebEdit URLs are based on the normal webstore URL and will be further
   * processed by the Authoring Server. So, all preview URLs delivered with this flag need to be delivered to their
   * destination target without modification.
   *
   * @return {@code true} if the URL was created for WebEdit.
   */
  boolean isWebedit();
  
  /**
   * Returns whether this url is a full qualified url.
   * 
   * @return {@code true} if this url is a full qualified one, {@code false} otherwise 
   */
  boolean isFullQualified();
  
  /**
   * Returns the base url of this path.
   * 
   * @return the base url
   */
  String getBaseUrl();
  
  /**
   * Returns the query part of this url.
   * 
   * @return the query string
   */
  String getQueryString();

  /**
   * Indicates the type of a preview url.
   */
  public enum Type {

    /**
     * Represents a file type.
     */
    FILE,

    /**
     * Represents a media type.
     */
    MEDIA,

    /**
     * Represents a site-store type.
     */
    SITE,
    
    /**
     * Represents a page-store type.
     */
    PAGE,

    /**
     * PreviewPathModel parses no parameters for this type, so its model keeps a null parameter and
     * the getters return their defaults.
     */
    CLEAR_CACHE;

    /**
     * Returns the type for the given string.
     * 
     * @param type the string type label
     * @return the type
     * @throws IllegalArgumentException if unknown type
     */
    public static Type forString(String type) {
      // Matched case-insensitively against the constant name, so "page" and "PAGE" both give PAGE,
      // but "clear-cache" does not give CLEAR_CACHE.
      for (Type t : values()) {
        if (t.toString().equalsIgnoreCase(type)) {
          return t;
        }
      }
      throw new IllegalArgumentException("No Type found for string '" + type + "'");
    }
  }
}
