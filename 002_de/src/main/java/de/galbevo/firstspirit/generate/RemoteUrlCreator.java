/*
 * Wraps another UrlCreator for links into a remote project and passes every call through, with two
 * changes. init hands the remote project to delegates implementing UrlCreatorInitHook, and the
 * three getUrl variants rewrite their mode: RELATIVE_URL and ABSOLUTE_URL_NO_PREFIX become
 * ABSOLUTE_URL, so links to the remote project are built absolute with prefix, while other modes
 * pass unchanged.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.mediastore.Media;

import java.io.IOException;

final class RemoteUrlCreator implements UrlCreator
{
  /**
   * Does all the URL building; this class keeps no state besides it and the remote project.
   */
  private final UrlCreator _delegate;

  private final Project _remoteProject;

  RemoteUrlCreator(final UrlCreator delegate, final Project remoteProject)
  {
    _delegate = delegate;
    _remoteProject = remoteProject;
  }

  @Override
  public void init(final GenerationContext gc)
  {
    // Delegates without the hook are initialized with the context alone and never see the remote
    // project.
    if (_delegate instanceof UrlCreatorInitHook)
      ((UrlCreatorInitHook) _delegate).init(gc, _remoteProject);
    else
      _delegate.init(gc);
  }

  @Override
  public String getUrlPrefix()
  {
    return _delegate.getUrlPrefix();
  }

  @Override
  public void setUrlPrefix(final String value)
  {
    _delegate.setUrlPrefix(value);
  }

  @Override
  public String getFilename(final ContentProducer contentProducer, final TemplateSet templateSet, final Language language, final String pageSuffix)
  {
    return _delegate.getFilename(contentProducer, templateSet, language, pageSuffix);
  }

  @Override
  public String getFilename(final ContentProducer contentProducer, final TemplateSet templateSet, final Language language, final PageParams pageParams)
  {
    return _delegate.getFilename(contentProducer, templateSet, language, pageParams);
  }

  @Override
  public String getUrl(final ContentProducer node, final Language language, final TemplateSet templateSet, final PageParams pageParams, final int mode)
  {
    return _delegate.getUrl(node, language, templateSet, pageParams, mapMode(mode));
  }

  @Override
  public String getFilename(final Media media, final Language lang, final Resolution res) throws IOException
  {
    return _delegate.getFilename(media, lang, res);
  }

  @Override
  public String getUrl(final Media media, final Language language, final Resolution resolution, final int mode) throws IOException
  {
    return _delegate.getUrl(media, language, resolution, mapMode(mode));
  }

  @Override
  public String getFilename(final String type, final String name, final String extension, final Language language)
  {
    return _delegate.getFilename(type, name, extension, language);
  }

  /**
   * File URLs map the mode like node and media URLs.
   */
  @Override
  public String getUrl(final String type, final String name, final String extension, final Language language, final int mode)
  {
    return _delegate.getUrl(type, name, extension, language, mapMode(mode));
  }

  @Override
  public void cleanUp()
  {
    _delegate.cleanUp();
  }

  //region internal

  private int mapMode(final int mode)
  {
    // mode is an ordinal of UrlCreator.Mode used as an index into MODES, e.g.
    // RELATIVE_URL.ordinal() maps to ABSOLUTE_URL.ordinal(). An index outside MODES, including a
    // negative one, raises IndexOutOfBoundsException, which is reported as IllegalStateException.
    try
    {
      switch (MODES.get(mode))
      {
        case ABSOLUTE_URL_NO_PREFIX: // same as ABSOLUTE_URL here
        case RELATIVE_URL:
          return Mode.ABSOLUTE_URL.ordinal();
        default:
          return mode; // unchanged
      }
    }
    catch (final IndexOutOfBoundsException e)
    {
      throw new IllegalStateException("unsupported 'abs' mode " + mode);
    }
  }

  //endregion
}
