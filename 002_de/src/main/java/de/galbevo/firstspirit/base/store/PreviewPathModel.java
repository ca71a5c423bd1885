package de.galbevo.firstspirit.base.store;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Represents the preview path extracted from a FS-URL. The following patterns are possible:
 * <pre>
 * .../preview/PROJECTID/file/FILEPATH
 *
 * .../preview/PROJECTID/media/LANGUAGE/(release|preview)/MEDIAID[/RESOLUTION][/revision=REVISION]
 *
 * .../preview/PROJECTID/(site|page)/LANGUAGE/(release|preview)/TEMPLATESETID/NODEID[/KEY=VALUE|/FLAG]*
 * </pre>
 */
public class PreviewPathModel implements PreviewUrl {
  /**
   * Param controlling the suppression of the custom event dispatched by the preview.
   */
  public static final String PARAM_SUPPRESS_EVENT = "noEvent";
  /**
   * Read by ContentProducerNodeParameter: the value "1" or "txt" turns the log on, and "txt" also
   * selects the text log extension.
   */
  public static final String PARAM_SHOW_LOG = "showLog";

  /**
   * Only ContentProducerNodeParameter reads these keys, from the path segments after the node id
   * and not from the query string.
   */
  private static final String PARAM_TICKET = "login.ticket";
  private static final String PARAM_SESSION = "sid";
  private static final String PARAM_SHOW_SOURCE = "showSource";
  private static final String PARAM_CACHE_FILE_EXTENSION = "CFE";

  /**
   * Matches the path before a "/preview/" marker that is the mode segment, that is a path ending
   * in "PROJECTID/(media|site|page)/LANGUAGE".
   */
  private static final Pattern MODE_SEGMENT_PREFIX = Pattern.compile("(.*/)?\\d+/(media|site|page)/[^/]+");

  /**
   * Set only after the project id and the type have both parsed; stays false for any other input,
   * and from() then returns null.
   */
  private boolean _isFsUrl;
  private String _plainPath;
  /**
   * Stays -1 when the project id segment is missing or not numeric.
   */
  private long _projectId = -1L;
  private Type _type;
  private TypeParameter _parameter;
  private String _basePath;
  /**
   * Original URL used for objectification.
   */
  private String _url;

  /**
   * Constructor.
   *
   * @param previewPath preview path
   */
  private PreviewPathModel(final String previewPath) {
    // Throws IllegalArgumentException on null or a string of at most one character, so from() does
    // not turn such input into null.
    parse(previewPath);
  }

  /**
   * Factory method restricting non FS URLs.
   *
   * @param url preview path
   * @return model or {@code null} if the url is no FS URL
   */
  public static PreviewPathModel from(final String url) {
    final PreviewPathModel previewPathModel = new PreviewPathModel(url);
    // A parsed but non-FS path is dropped here, so callers only ever get a model whose first two
    // segments parsed.
    return previewPathModel.isFsUrl() ? previewPathModel : null;
  }

  /**
   * Returns {@code true}, if and only if this will not be null in all cases. Means: in all other cases,
   * the getters may throw NPE (not guaranteed).
   *
   * @return FS URL or not?
   */
  public boolean isFsUrl() {
    return _isFsUrl;
  }

  @Override
  public String getExternalUrl() {
    // Always null; this model keeps only the URL it was given, which toUrl() returns.
    return null;
  }

  /**
   * Returns the plain path.
   *
   * @return plain path
   */
  public String getPlainPath() {
    return _plainPath;
  }

  /**
   * Returns the parameter.
   *
   * @return parameter
   */
  public TypeParameter getParameter() {
    return _parameter;
  }


  /**
   * Parses the given path and fills the model.
   *
   * @param url the url to parse
   * @throws IllegalArgumentException if url is null or a string with length <=1
   */
  private void parse(String url) {
    // A one-character string such as "/" cannot hold a project id and a type, so it is rejected up
    // front.
    if (url == null || url.length() <= 1) {
      // no preview mode!
      throw new IllegalArgumentException("invalid path '" + url + '\'');
    } else {
      _url = url;
    }

    String path = url;

    // The query is cut before the path is searched, so a "/preview/" that appears only in the
    // query is never taken as the marker.
    if (path.contains("?")) { // remove http parameter: '?...'
      path = path.substring(0, path.indexOf('?'));
    }

    final String token = "/preview/";

    // The last marker that is not the mode segment is used, so a base path that itself contains
    // "/preview/" stays in _basePath.
    int lastIndex = path.lastIndexOf(token);
    // A marker right after "PROJECTID/(media|site|page)/LANGUAGE" is the mode segment; the marker before it is used.
    if (lastIndex > 0 && MODE_SEGMENT_PREFIX.matcher(path.substring(0, lastIndex)).matches()) {
      lastIndex = path.lastIndexOf(token, lastIndex - 1);
    }

    if (lastIndex < 0) {
      // Without the marker, the whole path is read as "PROJECTID/TYPE/...". Example: "12/page/..."
      // gives project id 12.
      _basePath = "";
      _plainPath = trim(path);
    } else {
      final int index = lastIndex + token.length();
      _basePath = path.substring(0, lastIndex);
      _plainPath = trim(path.substring(index));
    }

    // if split we get the following properties:
    // 0. projectID (has to be numeric to identify a FS-URL)
    // 1. type (also restricts the FS-URL)
    try {
      // Arrays.asList is fixed-size but allows set(), so the segments can be decoded in place.
      List<String> tokens = Arrays.asList(_plainPath.split("/"));
      for (int i = 0; i < tokens.size(); i++) {
        // Each segment is decoded on its own, so an encoded "/" (%2F) stays inside its segment
        // instead of splitting it.
        tokens.set(i, URLDecoder.decode(tokens.get(i), "UTF-8"));
      }

      final Iterator<String> tokenIterator = tokens.iterator();
      // A missing segment makes next() throw NoSuchElementException, and a non-numeric id throws
      // NumberFormatException; the catch below turns both into a non-FS result.
      _projectId = Long.parseLong(tokenIterator.next());
      String typeString = tokenIterator.next();
      _type = Type.forString(typeString);

      // ok: we have a FS-Preview-URL
      _isFsUrl = true;

      String langAbbr;
      boolean isRelease;
      switch (_type) {
        case FILE:
          // Taken from the raw path, so the file path keeps its percent-encoding and its "/"
          // separators. Example: ".../12/file/a/b%20c.css" gives "a/b%20c.css".
          _parameter = new FileParameter(path.substring(path.indexOf("/file/") + "/file/".length()));
          break;
        case MEDIA:
        case SITE:
        case PAGE:
          langAbbr = tokenIterator.next();
          // Any value other than exactly "release", including "preview", counts as a preview
          // request.
          isRelease = "release".equals(tokenIterator.next());
          if (_type == Type.MEDIA) {
            final long mediaId = Long.parseLong(tokenIterator.next());
            // The resolution name between the media id and the revision parameter is optional:
            // if the token after the media id is already a key=value pair (e.g. revision=0),
            // the original resolution is used; a token starting with "x." means no resolution.
            String resName;
            // Stays -1 when no "revision=" segment is present or it does not follow in the
            // expected position.
            long revisionId = -1L;

            if (tokenIterator.hasNext()) {
              String s = tokenIterator.next(); // s is the resolution name or a parameter
              if (s.indexOf('=') != -1) {
                resName = "ORIGINAL";
              } else {

                if (s.startsWith("x.")) { // attention: this is no real resolution - it just means no resolution...
                  resName = null;
                } else {
                  resName = s;
                }
                // if revision param expected: get next token to parse revision param
                if (tokenIterator.hasNext()) {
                  s = tokenIterator.next();  // s is now revision=X (if revision)
                } else {
                  // An empty string never starts with "revision=", so the revision stays -1.
                  s = "";
                }
              }
              // Only a "revision=" segment is read; any other key=value segment in this position
              // is ignored.
              if (s.startsWith("revision=")) {
                try {
                  revisionId = Long.parseLong(s.substring("revision=".length()));
                } catch (NumberFormatException e) {
                  // IllegalStateException is an Exception, so the catch below still turns this
                  // into a non-FS result.
                  throw new IllegalStateException("invalid url: " + path, e);
                }
              }
            } else {
              resName = "ORIGINAL";
            }

            final MediaParameter mediaParameter = new MediaParameter(_projectId, langAbbr, isRelease, mediaId);
            mediaParameter.setResolutionName(resName);
            mediaParameter.setRevision(revisionId);
            _parameter = mediaParameter;
          } else {
            // The template set id comes before the node id. Example: ".../page/EN/preview/5/4711"
            // gives template set 5 and node 4711.
            final long templateSetId = Long.parseLong(tokenIterator.next());
            final long nodeId = Long.parseLong(tokenIterator.next());
            final ContentProducerNodeParameter parameter =
                new ContentProducerNodeParameter(_projectId, langAbbr, isRelease, nodeId, templateSetId);
            parameter.setStoreType(_type == Type.PAGE ? StoreType.PAGE : StoreType.SITE);
            // '#' and '?' were already cut by trim(), so this loop reads every remaining segment.
            while (tokenIterator.hasNext()) { // key=value pairs until end of string or '#'-hasch
              final String param = tokenIterator.next();
              final int eqPos = param.indexOf('=');
              // eqPos > 0 means a segment that starts with "=" counts as a flag whose key includes
              // the "="; a key that appears again overwrites the earlier value.
              if (eqPos > 0) { // has <key>=<value> style
                final String key = param.substring(0, eqPos);
                final String value = param.substring(eqPos + 1);
                parameter.setParam(key, value);
              } else { // "flag"
                // A flag is stored with a null value; getParamAsString then returns null for it,
                // but containsKey (used by sendEvent) still sees it.
                parameter.setParam(param, null);
              }
            }
            _parameter = parameter;
          }
          break;
      }
    } catch (Exception noPreviewUrl) {
      // either type or id where not parsable.
      _isFsUrl = false;
    }
  }

  private String trim(String path) {
    // Cuts at the first '#', '?' or '&', whichever comes first, so a trailing "&x=1" with no '?'
    // is dropped too. Example: "12/page#a&b" gives "12/page".
    int hashIndex = minIndex(path.indexOf('#'), path.indexOf('?'));
    int paramIndex = path.indexOf('&');
    hashIndex = minIndex(hashIndex, paramIndex);
    if (hashIndex >= 0) {
      return path.substring(0, hashIndex);
    }
    return path;
  }

  /**
   * Returns the smaller of two indexOf results while treating -1 as missing; it gives -1 only when
   * both are -1.
   */
  private int minIndex(int hashIndex, int paramIndex) {
    if (hashIndex == -1) {
      return paramIndex;
    } else if (paramIndex == -1) {
      return hashIndex;
    }
    return Math.min(hashIndex, paramIndex);
  }

  /**
   * TypeParameter for file paths.
   */
  public static class FileParameter implements TypeParameter {
    private final String _filePath;

    /**
     * Constructor.
     *
     * @param filePath project relative file path that has to refer either to a media source
     *                 or a project file
     */
    public FileParameter(String filePath) {
      this._filePath = filePath;
    }

    /**
     * Returns the file path. The path is relative to the project root, which may be retrieved
     * via {@link de.galbevo.firstspirit.base.store.PreviewPathModel#getProjectId()} on {@link PreviewPathModel}.
     *
     * @return the file path
     */
    public String getFilePath() {
      return _filePath;
    }
  }

  /**
   * Provides information about nodes addressed by URLs.
   */
  public static class NodeParameter implements TypeParameter, Serializable {
    /** Serial version id. */
    private static final long serialVersionUID = -371152685332006709L;

    /** Constant for language abbreviation. */
    private final String _languageAbbreviation;

    /** Constant for release flag. */
    private final boolean _release;

    /** Constant for node id. */
    private final long _nodeId;

    /** Constant for project id. */
    private final long _projectId;


    /**
     * Constructor.<br>
     *
     * @param projectId           projectID
     * @param languageAbbreviation language shortcut
     * @param release             release flag
     * @param nodeId              node ID
     */
    public NodeParameter(
        long projectId, String languageAbbreviation, boolean release, long nodeId) {
      _projectId = projectId;
      _languageAbbreviation = languageAbbreviation;
      _release = release;
      _nodeId = nodeId;
    }

    public String getLanguageAbbreviation() {
      return _languageAbbreviation;
    }

    public boolean isRelease() {
      return _release;
    }

    public long getNodeId() {
      return _nodeId;
    }

    public long getProjectId() {
      return _projectId;
    }
  }

  /**
   * TypeParameter for media nodes, with resolution name and revision.
   */
  public static class MediaParameter extends NodeParameter {
    private static final long serialVersionUID = 8869068650084557159L;

    /*
     * Resolution name.
     */
    private String _resolutionName;

    /**
     * Revision identifier.
     */
    private long _revisionId;

    public MediaParameter(long projectId, String languageAbbreviation, boolean release, long nodeId) {
      super(projectId, languageAbbreviation, release, nodeId);
    }

    void setResolutionName(String resolutionName) {
      _resolutionName = resolutionName;
    }

    public String getResolutionName() {
      return _resolutionName;
    }

    void setRevision(long revisionId) {
      _revisionId = revisionId;
    }

    public long getRevisionId() {
      return _revisionId;
    }
  }

  /**
   * TypeParameter for page store and site store nodes, with template set and additional parameters.
   */
  public static class ContentProducerNodeParameter extends NodeParameter {
    /** Serial version id. */
    private static final long serialVersionUID = -4692165762104644175L;

    /** Template set id. */
    private final long _templateSetId;
    /**
     * The values are Strings or null, the latter for flag segments; getParams() exposes this live
     * map.
     */
    private final HashMap<String, String> _params;
    private StoreType _storeType;

    /**
     * Constructor.
     *
     * @param projectId           projectID
     * @param languageAbbreviation language shortcut
     * @param release             release flag
     * @param nodeId              node ID
     * @param templateSetId       ID of TemplateSet used, if 0, the target normally uses its default TemplateSet
     */
    public ContentProducerNodeParameter(
        long projectId, String languageAbbreviation, boolean release, long nodeId, long templateSetId) {
      super(projectId, languageAbbreviation, release, nodeId);
      _templateSetId = templateSetId;
      // The initial capacity of 3 only sizes the map; it sets no limit on how many parameters can
      // be stored.
      _params = new HashMap<String, String>(3);
    }

    public long getTemplateSetId() {
      return _templateSetId;
    }

    public Map<String, ?> getParams() {
      return _params;
    }

    public Object getParam(String key) {
      return _params.get(key);
    }

    public void setParam(String key, String value) {
      _params.put(key, value);
    }

    /**
     * Reads the "contentId" segment; a value that is not numeric throws NumberFormatException
     * here, not during parsing.
     */
    public long getEntityId() {
      final String idString = getParamAsString("contentId");
      return idString != null ? Long.parseLong(idString) : -1;
    }

    public long getRevision() {
      final String revString = getParamAsString(PARAMETER_REVISION);
      return revString != null ? Long.parseLong(revString) : -1;
    }

    public void setRevision(long revision) {
      // Stored as a string so that getRevision() can parse it back like a value that came from the
      // URL.
      this._params.put(PARAMETER_REVISION, Long.toString(revision));
    }

    public void setStoreType(StoreType storeType) {
      _storeType = storeType;
    }

    public StoreType getStoreType() {
      return _storeType;
    }

    public boolean showLog() {
      final Object value = _params.get(PARAM_SHOW_LOG);
      return "1".equals(value) || "txt".equals(value);
    }

    public boolean isForce() {
      return "1".equals(_params.get(PARAMETER_FORCE_REFRESH));
    }

    public boolean isForceSectionInclude() {
      return "1".equals(_params.get(PARAMETER_FORCE_SECTION_INCLUDE));
    }

    public boolean isTemplateInspection() {
      return "1".equals(_params.get(PARAMETER_TEMPLATE_INSPECTION));
    }

    public String getPreviewParameter() {
      return getParamAsString(PARAMETER_MPP);
    }


    public String getQueryString() {
      return getParamAsString(PARAMETER_QUERY_STRING);
    }

    public String getLogExtension() {
      return "txt".equals(_params.get(PARAM_SHOW_LOG)) ? "txt" : "html";
    }

    /**
     * Returns the timestamp of the preview.
     *
     * @return timestamp as date or <code>null</code> for actual date
     */
    public Date getTimestamp() {
      final String timestampString = getParamAsString(PARAMETER_TIMESTAMP);
      return timestampString != null ? new Date(Long.parseLong(timestampString)) : null;
    }

    /**
     * Returns a value indicating whether the source of a template should be preferred
     * over the template result.
     *
     * @return {@code true} if the source of a template should shown, otherwise {@code false}.
     */
    public boolean showSource() {
      return "1".equals(_params.get(PARAM_SHOW_SOURCE));
    }

    /**
     * Returns a value indicating whether the 'render' event is dispatched during preview generation.
     *
     * @return {@code true} if the 'render' event is dispatched during preview generation.
     */
    public boolean sendEvent() {
      // The presence of the key alone suppresses the event, so "/noEvent" and "/noEvent=0" both
      // turn it off.
      return !_params.containsKey(PARAM_SUPPRESS_EVENT);
    }

    /**
     * Optional cache file extension for uploaded cachefiles
     *
     * @return Cache file extension or an empty String if not set.
     */
    public String getCacheFileExtension() {
      final String ext = getParamAsString(PARAM_CACHE_FILE_EXTENSION);
      return ext != null ? ext : "";
    }

    public String getLoginTicket() {
      return getParamAsString(PARAM_TICKET);
    }

    /**
     * Returns -1 when the key is absent or is a flag; a value that is not numeric throws.
     */
    public long getSessionId() {
      final String idString = getParamAsString(PARAM_SESSION);
      return idString != null ? Long.parseLong(idString) : -1;
    }

    private String getParamAsString(String name) {
      final Object value = _params.get(name);
      if (value instanceof String) {
        return (String)value;
      }
      return null;
    }
  }

  @Override
  public long getProjectId() {
    return _projectId;
  }

  @Override
  public long getSessionId() {
    final TypeParameter parameter = getParameter();
    if (parameter instanceof ContentProducerNodeParameter) {
      return ((ContentProducerNodeParameter)parameter).getSessionId();
    }
    return -1;
  }

  @Override
  public long getNodeId() {
    final TypeParameter parameter = getParameter();
    if (parameter instanceof NodeParameter) {
      return ((NodeParameter)parameter).getNodeId();
    }
    return -1;
  }

  @Override
  public long getEntityId() {
    final TypeParameter parameter = getParameter();
    if (parameter instanceof ContentProducerNodeParameter) {
      return ((ContentProducerNodeParameter)parameter).getEntityId();
    }
    return -1;
  }

  @Override
  public long getRevisionId() {
    final TypeParameter parameter = getParameter();
    if (parameter instanceof ContentProducerNodeParameter) {
      return ((ContentProducerNodeParameter)parameter).getRevision();
    }
    return -1;
  }

  @Override
  public long getTemplateSetId() {
    final TypeParameter parameter = getParameter();
    if (parameter instanceof ContentProducerNodeParameter) {
      return ((ContentProducerNodeParameter)parameter).getTemplateSetId();
    }
    return -1;
  }

  @Override
  public Type getType() {
    return _type;
  }

  @Override
  public String getBaseUrl() {
    return _basePath;
  }

  @Override
  public String getQueryString() {
    final String url = _url;
    final int index = url.indexOf('?');
    if (index > -1) {
      return url.substring(index + 1);
    }
    return null;
  }

  @Override
  public String getLanguageAbbreviation() {
    final TypeParameter parameter = getParameter();
    if (parameter instanceof NodeParameter) {
      return ((NodeParameter)parameter).getLanguageAbbreviation();
    }
    return null;
  }

  @Override
  public boolean isForRelease() {
    final TypeParameter parameter = getParameter();
    return parameter instanceof NodeParameter && ((NodeParameter)parameter).isRelease();
  }

  @Override
  public boolean isForceRefresh() {
    final TypeParameter parameter = getParameter();
    return parameter instanceof ContentProducerNodeParameter && ((ContentProducerNodeParameter)parameter).isForce();
  }

  /**
   * _basePath is set to a value, "" at least, on every non-null parse path, so this returns true
   * even when the URL had no "/preview/" marker.
   */
  @Override
  public boolean isFullQualified() {
    // Usually true, for the reason given above.
    return _basePath != null;
  }

  @Override
  public boolean isSSO() {
    // no single sign on support
    return false;
  }

  @Override
  public boolean isWebedit() {
    // currently not supported!
    return false;
  }

  @Override
  public String toUrl() {
    // just send back the original path.
    return _url;
  }

  /**
   * The parameter type-specific part of an URL.
   */
  public interface TypeParameter {
  }
}
