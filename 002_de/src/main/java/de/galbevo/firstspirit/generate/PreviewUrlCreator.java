/*
 * Builds preview URLs for pages, media and plugin or file resources by joining the servlet path, a
 * project segment (numeric id, or name when enabled) and path segments for store, language,
 * revision and extension. init must run first, because every URL method reads the generation
 * context and page URLs use the revision captured there. Internal-mode requests register the
 * thread with InternalUrlStreamHandling, and external-mode requests lazily create a connection
 * ticket; cleanUp undoes both. createRemoteUrlCreator derives a creator whose ordinary links are
 * wrapped into a jump URL on this context.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.base.store.PreviewPathModel;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Implementation of UrlCreator used to create Urls for the preview.
 */
public class PreviewUrlCreator implements UrlCreator
{
  /**
   * Allows only ASCII letters, digits, underscore and hyphen; because of the star the empty string
   * also passes checkString.
   */
  private static final Pattern CHECK_STRING_PATTERN = Pattern.compile("^[A-Za-z0-9_\\-]*$");

  private static final String JUMP_URL_PREFIX = "/jump?url=";

  private final String _servletPath;
  private final String _contextName;

  private GenerationContext _gc;

  /**
   * Captured at init and used for page URLs only; media and file URLs read the user service's
   * revision again on each call.
   */
  private Revision _revision;


  /**
   * Cached "/ticket=..." segment, created on the first external URL and removed in cleanUp; null
   * means no ticket is held.
   */
  private String _ticketString;
  private boolean _useProjectName;

  private boolean _useInternalStreamHandler;
  private boolean _suppressEvent;

  /**
   * Creates a new PreviewUrlCreator.
   *
   * @param servletPath the base path for links - this must look like '/[contextname]/' or 'http://[host]/[contextname]/'
   */
  public PreviewUrlCreator(String servletPath)
  {
    if (!servletPath.startsWith("http://") && !servletPath.startsWith("https://") && !servletPath.startsWith("/"))
      throw new IllegalArgumentException("illegal servlet path, must start with '/', 'http://', or 'https:': " + servletPath);

    if (!servletPath.endsWith("/"))
      throw new IllegalArgumentException("illegal servlet path, must end with '/': " + servletPath);

    _servletPath = servletPath;

    // For "http(s)://host/ctx/" the search starts after the slash that ends the host, found from
    // index 8 past the scheme; for "/ctx/" it starts at 1, finds index 4 and yields "/ctx".
    final int startOfContextName = servletPath.indexOf('/', servletPath.startsWith("http") ? servletPath.indexOf('/', 8) + 1 : 1);
    _contextName = startOfContextName > -1 ? servletPath.substring(0, startOfContextName) : "";
  }

  String getContextName()
  {
    return _contextName;
  }

  /**
   * Initializes a new PreviewUrlCreator.
   *
   * @param gc the generation context
   */
  @Override
  public void init(GenerationContext gc)
  {
    _gc = gc;
    _revision = _gc.getUserService().getRevision();
  }

  GenerationContext getGenerationContext()
  {
    return _gc;
  }

  /*
   * UrlCreator interface
   */

  @Override
  public void setUrlPrefix(String value)
  {
    // do nothing
  }

  /**
   * The prefix is always the constructor's servlet path, because setUrlPrefix ignores its
   * argument.
   */
  @Override
  public String getUrlPrefix()
  {
    return _servletPath;
  }

  /**
   * Preview links are produced only as URLs; every getFilename variant for pages and media throws.
   */
  @Override
  public String getFilename(ContentProducer node, TemplateSet templateSet, Language language, String pageSuffix)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getFilename(ContentProducer contentProducer, TemplateSet templateSet, Language language, PageParams pageParams)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * E.g. "/ctx/" + "42" + "/" + the preview path from AccessImplUtil, then "/templateInspection=1"
   * when the context inspects templates and the suppress-event parameter when set; the mode
   * argument is not used.
   */
  @Override
  public String getUrl(ContentProducer node, Language language, TemplateSet templateSet, PageParams pageParams, int mode)
  {
    final StringBuilder result = new StringBuilder();
    result.append(_servletPath);
    result.append(getProjectInfo(node.getProject()));
    result.append('/');
    result.append(AccessImplUtil.getPreviewUrl(node, node.getStore().isRelease(), language, templateSet, pageParams, _revision));

    if (_gc.isTemplateInspection())
      result.append('/').append("templateInspection").append("=1");

    // links followed from a preview that suppresses the render event keep suppressing it
    if (_suppressEvent)
      result.append('/').append(PreviewPathModel.PARAM_SUPPRESS_EVENT);

    return result.toString();
  }

  /**
   * E.g. type "css", language "EN", name "main", extension "css" and revision 5 give
   * "/plugin/css/en/main/revision=5.css"; name is checked here, type and extension in appendPath.
   */
  @Override
  public String getFilename(String type, String name, String extension, Language language)
  {
    checkString(name);
    final StringBuilder path = new StringBuilder();

    path.append("/plugin/");
    appendPath(path, type, language, name, extension);

    return path.toString();
  }

  @Override
  public String getUrl(Media media, Language lang, Resolution res, int mode) throws IOException
  {
    final UserService userService = media.getStore().getUserService();
    // Internal URLs return early, without project, store or revision segments.
    if (mode == UrlCreator.Mode.INTERNAL_URL.ordinal())
    {
      _useInternalStreamHandler = true;
      InternalUrlStreamHandling.registerThread(userService);
      return InternalUrlStreamHandling.getInternalUrl(media, lang, res);
    }

    final StringBuilder result = new StringBuilder(64);
    final Project       project = media.getProject();

    // External URLs start from the preview servlet URL of the user service instead of the servlet
    // path, and get the ticket appended below.
    if (mode == UrlCreator.Mode.EXTERNAL_URL.ordinal())
      result.append(AccessImplUtil.getPreviewServletUrl(userService, true, false, false));
    else
      result.append(_servletPath);

    result.append(getProjectInfo(project)).append("/media/");

    result.append(lang.getAbbreviation());

    if (media.getStore().isRelease())
    {
      result.append("/release/");
    }
    else
    {
      result.append("/current/");
    }
    result.append(media.getId());

    final String extension;
    // Pictures add the resolution uid as a segment and take the extension from that resolution's
    // metadata; other media use the file's extension for the language.
    if (media.getType() == Media.PICTURE) // picture media
    {
      result.append('/').append(res.getUid());
      extension = media.getPicture(lang).getPictureMetaData(res).getExtension();
    }
    else
    {
      extension = media.getFile(lang).getExtension();
    }

    final Revision revision = userService.getRevision();
    if (revision != null)
      result.append("/revision=").append(revision.getId());

    if (_gc.is(BaseContext.Env.WEBEDIT))
      result.append("/urlrev=").append(media.getRevision().getId());

    if (mode == UrlCreator.Mode.EXTERNAL_URL.ordinal())
      result.append(getTicketString());

    // E.g. "/ctx/42/media/EN/current/7/revision=9/logo.png"; a null or empty extension drops the
    // whole final uid segment.
    if (extension != null && !extension.isEmpty())
      result.append('/').append(media.getUid()).append('.').append(extension);

    return result.toString();
  }

  public UrlCreator createRemoteUrlCreator(String baseUrl)
  {
    if (baseUrl.endsWith("/"))
      baseUrl = baseUrl.substring(0, baseUrl.length() - 1);

    final String prefix = NullSafe.nvl(_contextName, getContextName()) + JUMP_URL_PREFIX + encodeUrl(baseUrl);

    // Built with "/" so its own servlet path adds just one leading slash before the project
    // segment; it is initialized with this creator's context below.
    final PreviewUrlCreator previewUrlCreator = new PreviewUrlCreator("/")
    {
      @Override
      public String getUrl(ContentProducer node, Language language, TemplateSet templateSet, PageParams pageParams, int mode)
      {
        return convert(super.getUrl(node, language, templateSet, pageParams, mode), mode);
      }

      @Override
      public String getUrl(Media media, Language lang, Resolution res, int mode) throws IOException
      {
        return convert(super.getUrl(media, lang, res, mode), mode);
      }

      @Override
      public String getUrl(String type, String name, String extension, Language language, int mode)
      {
        return convert(super.getUrl(type, name, extension, language, mode), mode);
      }

      private String convert(final String url, final int mode)
      {
        if (mode == UrlCreator.Mode.INTERNAL_URL.ordinal() // internal URLs are not handled by the web servlet
         || mode == UrlCreator.Mode.EXTERNAL_URL.ordinal()) // external URLs are already resolved
          return url;

        return prefix + encodeUrl(url);
      }
    };
    previewUrlCreator.init(_gc);
    return previewUrlCreator;
  }

  private String getProjectInfo(final Project project)
  {
    return _useProjectName ? project.getName() : Long.toString(project.getId());
  }

  /**
   * Creates a new URL with the given parameters.
   *
   * @param type       the name of the type
   * @param name       the name of the element
   * @param extension  the extension for the element
   * @param language   the language
   * @param mode       the ordinal of the url mode
   * @return an URL
   */
  @Override
  public String getUrl(String type, String name, String extension, Language language, int mode)
  {
    // The filename comes from the context's URL creator, which may be another instance, and is
    // resolved against the context base path.
    if (mode == UrlCreator.Mode.INTERNAL_URL.ordinal())
    {
      _useInternalStreamHandler = true;
      InternalUrlStreamHandling.registerThread(getGenerationContext().getUserService());
      final String fileName = _gc.getUrlCreator().getFilename(type, name, extension, language);
      return InternalUrlStreamHandling.getInternalUrl(_gc.getBasePath(), fileName);
    }

    checkString(name);
    final StringBuilder result = new StringBuilder(50);

    final boolean externalUrl = mode == UrlCreator.Mode.EXTERNAL_URL.ordinal();
    if (externalUrl)
      result.append(getPreviewServletUrl());
    else
      result.append(_servletPath);

    result.append(getProjectInfo(_gc.getUserService().getProject())).append("/file/");
    // A null revision leaves out the revision segment that getFilename includes.
    appendPath(result, type, language, name, extension, null);

    // The ticket becomes a query parameter, turning "/ticket=abc" into "?ticket=abc".
    if (externalUrl)
      result.append('?').append(getTicketString().substring(1)); // skip first '/'

    return result.toString();
  }

  /**
   * Form encoding, so "/" becomes "%2F" and ":" becomes "%3A"; UTF-8 is supported by every Java
   * platform, so the catch is not expected to run.
   */
  private static String encodeUrl(final String baseUrl)
  {
    try
    {
      return URLEncoder.encode(baseUrl, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  String getPreviewServletUrl()
  {
    return AccessImplUtil.getPreviewServletUrl(_gc.getUserService(), true, false, false);
  }

  private void appendPath(final StringBuilder buffer, final String type, final Language language, final String name, final String extension)
  {
    appendPath(buffer, type, language, name, extension, _gc.getUserService().getRevision());
  }

  /**
   * Each segment but the name ends with "/", and the revision sits between name and extension;
   * type and extension are validated only when non-empty.
   */
  private void appendPath(final StringBuilder buffer, final String type, final Language language, final String name, final String extension, final Revision revision)
  {
    if (type != null && !type.isEmpty())
    {
      checkString(type);
      buffer.append(type).append('/');
    }

    // Locale.ENGLISH keeps lower-casing independent of the default locale.
    if (language != null)
      buffer.append(language.getAbbreviation().toLowerCase(Locale.ENGLISH)).append('/');

    buffer.append(name);

    if (revision != null)
      buffer.append("/revision=").append(revision.getId());

    if (extension != null && !extension.isEmpty())
    {
      checkString(extension);
      buffer.append('.').append(extension);
    }
  }

  private void checkString(final String s)
  {
    if (!CHECK_STRING_PATTERN.matcher(s).matches())
      throw new IllegalArgumentException(s);
  }

  public String getPathToRoot()
  {
    return "";
  }

  @Override
  public String getFilename(Media media, Language lang, Resolution res)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Created on first use and reused by every later external URL until cleanUp.
   */
  private String getTicketString()
  {
    String ticket = _ticketString;
    if (ticket == null)
    {
      ticket = "/ticket=" + getGenerationContext().getUserService().getConnection().createTicket(false);
      _ticketString = ticket;
    }
    return ticket;
  }

  /**
   * The field is cleared before removal so a second cleanUp does nothing; substring(8) strips the
   * eight characters of "/ticket=" to get the raw ticket.
   */
  @Override
  public void cleanUp()
  {
    if (_useInternalStreamHandler)
    {
      InternalUrlStreamHandling.unregisterThread();
      _useInternalStreamHandler = false;
    }

    final String ticketString = _ticketString;
    if (ticketString != null)
    {
      _ticketString = null;
      getGenerationContext().getUserService().getConnection().removeTicket(ticketString.substring(8));
    }
  }

  /**
   * When set, page URLs carry PreviewPathModel.PARAM_SUPPRESS_EVENT.
   */
  public void setSuppressEvent(final boolean suppressEvent)
  {
    _suppressEvent = suppressEvent;
  }

  public void setUseProjectName(final boolean useProjectName)
  {
    _useProjectName = useProjectName;
  }
}
