/*
 * Generates a static site. start walks a site store folder tree, or a single content node, and for
 * each node pushes a generation context, loops over its page parameters and writes each page
 * through a content processor into a file handle from the file handle factory. Pages that have
 * alternative URLs in the URL registry are written again under each alternative path, with the URL
 * creator's factory swapped for the duration. Media referenced while pages render reach
 * mediaReferenced, which notifies listeners and writes or registers each media, language and
 * resolution combination once. render uses the task info bean and file handle factory without null
 * checks, so both must be set before start.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.LogLevel;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.ArrayUtil;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.schedule.CancelSchedule;
import de.galbevo.firstspirit.access.schedule.GenerateTask;
import de.galbevo.firstspirit.access.schedule.GenerateTaskInfoBean;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.ContentMultiPageParams;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.template.Context;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.generate.path.SSNodeKey;
import de.galbevo.firstspirit.generate.path.UrlRegistry;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.parser.ContextImpl;
import de.galbevo.firstspirit.parser.EndlessLoopException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A production context, never a preview; its environment is fixed to headless generation in the
 * constructor and cannot be changed afterwards.
 */
public class SiteProduction extends AbstractGenerationContext implements SiteProductionContext
{
  private static final Class<?> LOGGER = SiteProduction.class;

  private final GenerateTask _task;
  private final ScheduleContext _scheduleContext;
  /**
   * Stack of per-folder contexts: addFirst pushes, poll pops, and peek returns the innermost
   * folder's context, which render pushes as the parent of each node's context.
   */
  private final LinkedList<Context> _folderContext;
  /**
   * The same AtomicInteger instance is handed to the task info bean, so progress reads the live
   * count; incremented once per generateFile call that reaches its try block, even when the page
   * fails or is stopped.
   */
  private final AtomicInteger _producedPages;
  /**
   * Keys of media already handled in this run; read and written only while holding the user
   * service lock in mediaReferenced, so each combination is produced at most once.
   */
  private final Set<MediaKey> _producedMedia;

  // media file system
  private MediaFileSystem _mfs;

  private GenerateTaskInfoBean _taskInfoBean;
  private String _basePath;
  private FileHandleFactory _fileHandleFactory;
  /** template set and language the site production context was last initialized for */
  private TemplateSet _initForTemplateSet;
  private Language _initForLanguage;
  /**
   * Stays null until the first listener is added.
   */
  private Collection<MediaReferenceListener> _mediaReferenceListeners;
  /**
   * Built lazily on the first getAlternativePathes call made over a ServerConnection; for other
   * connections it stays null and no page gets alternative paths.
   */
  private UrlRegistry _urlRegistry;
  /** canonical url of the page currently generated under an alternative path */
  private String _canonicalUrl;

  public SiteProduction(final GenerateTask task, final ScheduleContext scheduleContext, final boolean release)
  {
    super(scheduleContext.getUserService(), release);
    _task = task;
    _scheduleContext = scheduleContext;
    _folderContext = new LinkedList<Context>();
    _producedPages = new AtomicInteger(0);
    _producedMedia = new HashSet<MediaKey>();

    // Default environment for site production
    super.addEnv(BaseContext.Env.HEADLESS, BaseContext.Env.GENERATION);
  }

  @Override
  public ScheduleContext getScheduleContext()
  {
    return _scheduleContext;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isPreview()
  {
    return false;
  }

  /**
   * Delegates the environment check to the schedule context.
   *
   * @see de.galbevo.firstspirit.access.schedule.ScheduleContext#is(de.galbevo.firstspirit.access.BaseContext.Env)
   */
  @Override
  public boolean is(final BaseContext.Env env)
  {
    return _scheduleContext.is(env);
  }

  /**
   * Site production does not support environment modification.
   */
  @Override
  protected void addEnv(final BaseContext.Env... env)
  {
    // Blocks changes after construction; environment checks go through is(), which reads the
    // schedule context instead.
    throw new UnsupportedOperationException("Modification of site production environment is not supported");
  }

  public void start() throws IOException
  {
    // Starts at the site store root for the release or current state, with -1 as the sentinel
    // meaning every page of every node.
    start(this.getUserService().getStore(Store.Type.SITESTORE, isRelease()), -1L);
  }

  public void start(final IDProvider storeElement, final long entityId) throws IOException
  {
    // Context setup runs before any node is rendered, so template variables exist for the first
    // page.
    initContext();

    if (storeElement instanceof SiteStoreFolder)
      render((SiteStoreFolder) storeElement);
    else if (storeElement instanceof ContentProducer)
    {
      // A single node has no enclosing folder render, so a site store context is pushed here for
      // render to peek as parent; the finally pops it even when render throws.
      _folderContext.addFirst(new ContextImpl("SITE-STORE"));
      try
      {
        render((ContentProducer) storeElement, entityId);
      }
      finally
      {
        _folderContext.poll();
      }
    }
    else
      throw new IllegalArgumentException("invalid store element " + storeElement.getId());
  }

  @Override
  protected void initContext() throws IOException
  {
    // only initialize site production context if new templateset or language is set
    final TemplateSet templateSet = getTemplateSet();
    final Language language = getLanguage();
    // Re-initializes on the first run, when #startdate is not yet a context variable, or when the
    // template set or language differs from the last init; generating the same language twice in a
    // row skips the second init, switching language triggers it.
    if (!getContext().getVariableNames().contains("#startdate") || !Objects.equal(templateSet, _initForTemplateSet) || !Objects.equal(language, _initForLanguage))
    {
      _initForTemplateSet = templateSet;
      _initForLanguage = language;
      super.initContext();
    }
  }

  /**
   * Recursively generates sites from a site store folder.
   * <p/>
   * This private method is used by the public site generation methods.
   *
   * @throws java.io.IOException rethrows a {@link java.io.IOException}
   * @throws de.galbevo.firstspirit.access.schedule.CancelSchedule a {@link de.galbevo.firstspirit.access.schedule.CancelSchedule} if the site production is
   *                                             canceled
   */
  private void render(final SiteStoreFolder folder) throws IOException
  {
    // Checked on entering each folder, so a cancel stops the walk between folders.
    checkForTermination();
    _folderContext.addFirst(new ContextImpl("SITE-STORE"));

    // Pages of a folder are rendered before its subfolders, giving a depth-first walk.
    for (final ContentProducer page : folder.getChildren(ContentProducer.class))
      render(page, -1L);

    for (final SiteStoreFolder subFolder : folder.getChildren(SiteStoreFolder.class))
      render(subFolder);

    _folderContext.poll();
  }

  private void checkForTermination()
  {
    // Returns normally only when the context is open and the thread is not interrupted; either
    // condition raises CancelSchedule, which render rethrows past its general handler.
    if (!isClosed() && !Thread.currentThread().isInterrupted())
      return;
    throw new CancelSchedule("interrupted");
  }

  /**
   * Renders a content site store node.
   * <p/>
   * This method is used by the public site generation methods.
   *
   * @throws java.io.IOException rethrows a {@link java.io.IOException}
   * @throws de.galbevo.firstspirit.access.schedule.CancelSchedule a {@link de.galbevo.firstspirit.access.schedule.CancelSchedule} if the site production is
   *                                             canceled
   */
  private void render(final ContentProducer contentProducer, final long entityId) throws IOException
  {
    checkForTermination();

    try
    {
      // retrieve pageparameter from node
      _taskInfoBean.setPageIndexName(contentProducer.getName());
      final MultiPageParams multiPageParams = contentProducer.getMultiPageParams(getLanguage(), getTemplateSet());
      final int pageCount = multiPageParams.getPageCount();

      // A node with no pages returns before any context state is set, so there is nothing to pop.
      if (pageCount == 0)
      {
        Logging.logInfo("no data, skipping node (id=" + contentProducer.getId() + ')', LOGGER);
        return;
      }

      // enter a new generation context
      setMultiPageParams(multiPageParams);
      setNode(contentProducer);
      setPageCount(pageCount);
      // The innermost folder's context becomes this node's parent; the matching popContext and
      // setNode(null) are in the finally below.
      pushContext(_folderContext.peek());

      try
      {
        checkForTermination();

        // generate header context
        addSitestoreVariablesToContext(contentProducer);

        // -1 is the all-pages sentinel; any other id generates only the page showing that entity.
        if (entityId != -1L)
        {
          // generate only an entity (specified by id)
          final Map<String, Long> params = Collections.singletonMap("contentId", entityId);

          // An entity the page does not render is logged as an error, but generation still
          // proceeds with the page params the node returns for it.
          if (!(multiPageParams instanceof ContentMultiPageParams) || !((ContentMultiPageParams) multiPageParams).renders(params))
            Logging.logError("entity with id=" + entityId + " is not rendered on page '" + contentProducer.getUid() + "' (id=" + contentProducer.getId() + ')', LOGGER);

          final PageParams pageParams = multiPageParams.getPageParams(params);
          setPageParams(pageParams);
          // Passing false turns on the duplicate check in generateFiles, so a file already written
          // during this run is not written again.
          generateFiles(contentProducer, pageParams, false);
        }
        else
        {
          // generate all files
          for (int pageIndex = 0; pageIndex < pageCount; pageIndex++)
          {
            final PageParams pageParams = multiPageParams.getPageParams(pageIndex);
            setPageParams(pageParams);
            generateFiles(contentProducer, pageParams, true);
            checkForTermination();
          }
        }

      }
      finally
      {
        popContext();
        setNode(null);
      }
    }
    catch (CancelSchedule e)
    {
      throw e;
    }
    catch (RuntimeException e)
    {
      // Other runtime failures are logged and swallowed, so the folder loop carries on with the
      // next node.
      Logging.logError("generate of id=" + contentProducer.getId() + " failed - " + e, e, LOGGER);
    }
  }

  @ApiDoc(comment = "Get the canonical url of the currently generated page. Delivers null if the currently generated url is already canonical", since = "5.0.4")
  public String getCanonicalUrl() {
    // Non-null only while generateFiles writes alternative-path copies; set to the page's regular
    // absolute URL there.
    return _canonicalUrl;
  }

  private void generateFiles(final ContentProducer contentProducer, final PageParams pageParams,
                             boolean alternateUrlEnabled) throws IOException
  {
    final Language language = getLanguage();
    final TemplateSet templateSet = getTemplateSet();

    final FileHandle outputFile = getFileHandle(contentProducer, language, templateSet, pageParams);
    // Skips when the duplicate check is on and the file already exists with a modification time at
    // or after this run's start; with start time T, a file modified at T+5 was written by this run
    // and is skipped.
    if (!alternateUrlEnabled && outputFile.isFile() && outputFile.getLastModified() >= startTimeMillis())
    {
      Logging.logInfo("skipping generation, duplicate start node", LOGGER);
      return;
    }

    generateFile(outputFile, contentProducer, pageParams);

    // Alternative copies are written after the canonical file, whatever the duplicate flag was.
    final String[] alternativePathes = getAlternativePathes(contentProducer, language, templateSet, pageParams);
    if (alternativePathes.length > 0) {
      // generate alternative pages
      final PluggableUrlCreator url = (PluggableUrlCreator) getUrlCreator();
      // keep the canonical url accessible while the alternative pages are generated
      _canonicalUrl = url.getUrl(contentProducer, getLanguage(), getTemplateSet(), pageParams, UrlCreator.ABSOLUTE_URL);
      // The original factory is kept so the wrapper can delegate to it and the finally can restore
      // it.
      final UrlFactory urlFactory = url.getUrlFactory();
      try {
        for (final String alternativePath : alternativePathes) {
          // A fresh wrapper per alternative path, so each copy links to itself at that path.
          url.setUrlFactory(new UrlFactory() {
            @Override
            public void init(final Map<String, String> settings, final PathLookup pathLookup) {
              // not needed
            }
      
            @Override
            public String getUrl(final ContentProducer node, final TemplateSet ts, final Language l, final PageParams params) {
              // Identity comparison: only the exact objects of the page being written match; links
              // to other pages, and all media links, resolve through the saved factory.
              if (contentProducer == node && templateSet == ts && language == l && pageParams == params) {
                // the currently generated page gets the alternative path,
                // every other element keeps its regular url
                return alternativePath;
              }
              return urlFactory.getUrl(node, ts, l, params);
            }
      
            @Override
            public String getUrl(final Media element, final Language l, final Resolution res) {
              return urlFactory.getUrl(element, l, res);
            }
          });
          // generate file for alternated url's, same code as for canonical url but with different url creator
          final FileHandle alternativeHandle = _fileHandleFactory.getFileHandle(alternativePath, contentProducer);
          generateFile(alternativeHandle, contentProducer, pageParams);
        }
      }
      finally {
        // Restored even when a copy throws, so later pages get regular URLs and getCanonicalUrl
        // returns null again.
        url.setUrlFactory(urlFactory);
        _canonicalUrl = null;
      }
    }
  }

  /**
   * Writes one page into one file. The writer is installed as the context output and PAGE_REF and
   * PAGE contexts are pushed; every outcome (success, runtime failure, stop, I/O failure) ends in
   * the finally, which cleans up, counts the page and pops the contexts.
   */
  void generateFile(final FileHandle outputFile, final ContentProducer contentProducer, final PageParams pageParams) throws IOException {
    Logging.logInfo("creating output stream for " + outputFile.getPath(), LOGGER);

    // A page reference whose page store page is null returns before the try block, so it is
    // neither counted nor given contexts.
    if (contentProducer instanceof PageRef && ((PageRef) contentProducer).getPage() == null) {
      Logging.logInfo("generate of page (id=" + contentProducer.getId() + ") stopped - pagestore page is not reachable", LOGGER);
      return;
    }

    // create the output file only if the page produces some output
    final FileHandle dir = outputFile.getParent();
    // Parent directories are created up front; when there is no parent, the path itself must not
    // be an existing directory.
    if (dir != null)
      dir.mkDirs();
    else
      checkFileValidity(outputFile);

    // The real file is opened only on the first written byte, so a page that produces no output
    // leaves no file.
    final OutputStream out = new LazyOutputStream(outputFile);
    final ContentProcessor contentProcessorImpl = getContentProcessor();
    // The processor wraps the lazy stream; its writer becomes the context output, so all template
    // output passes through it.
    contentProcessorImpl.init(this, out);
    final Writer w = contentProcessorImpl.getWriter();
    setOut(w);
    final boolean isPageRef = contentProducer instanceof PageRef;
    // PAGE_REF goes on before PAGE; the finally pops them in reverse order.
    if (isPageRef)
      pushContext("PAGE_REF", contentProducer);
    pushContext("PAGE");

    try
    {
      contentProducer.createContent(this, pageParams);
      checkForTermination();
      // The writer is closed and the processor finished only on success; failure paths clean up
      // instead.
      w.close();
      contentProcessorImpl.finish();
    }
    catch (RuntimeException e)
    {
      Logging.logError("generate of page (id=" + contentProducer.getId() + ") failed - " + e, e, LOGGER);
      IoUtil.safeClose(w);
      contentProcessorImpl.cleanUp();
    }
    catch (GenerationStoppedException e)
    {
      Logging.logInfo("generate of page (id=" + contentProducer.getId() + ") stopped", LOGGER);
      IoUtil.safeClose(w);
      contentProcessorImpl.cleanUp();
      try
      {
        outputFile.delete();
      }
      catch (IOException ioe)
      {
        Logging.logWarning("cannot delete file " + outputFile.getPath(), ioe, LOGGER);
      }

    }
    catch (IOException e)
    {
      Logging.logError("generate of page (id=" + contentProducer.getId() + ") stopped: " + e, e, LOGGER);
    }
    finally
    {
      getUrlCreator().cleanUp();
      contentProcessorImpl.cleanUp();
      IoUtil.safeClose(w);
      if (out instanceof LazyOutputStream && ((LazyOutputStream) out).isEmpty())
        Logging.logInfo("page produced no output, no output file has been created!", LOGGER);

      // Counted for every page that reached the try block, including failed and stopped ones, and
      // the progress bean is told the index changed.
      _producedPages.incrementAndGet();
      _taskInfoBean.fireIndexChanged();
      popContext();
      if (isPageRef) popContext();
    }
  }

  private FileHandle getFileHandle(final ContentProducer contentProducer, final Language l,
                                   final TemplateSet ts, final PageParams pageParams) throws IOException
  {
    final UrlCreator url = getUrlCreator();
    // The URL creator derives the file name, which the factory turns into a handle bound to the
    // node.
    final String outputFileName = url.getFilename(contentProducer, ts, l, pageParams);
    return _fileHandleFactory.getFileHandle(outputFileName, contentProducer);
  }

  /**
   * Returns the non-empty alternative paths registered for the given page, or an empty array.
   */
  public String[] getAlternativePathes(final ContentProducer contentProducer, final Language l, final TemplateSet ts,
          final PageParams params) throws IOException {
    
    // An empty result for non-pluggable creators is what generateFiles relies on for its cast.
    final UrlCreator urlCreator = getUrlCreator();
    if (!(urlCreator instanceof PluggableUrlCreator)) return ArrayUtil.EMPTY_STRING_ARRAY;
    
    final Connection connection = getConnection();
    // Built once per instance; it needs a ServerConnection for the registry manager and the
    // session id.
    if (_urlRegistry == null && connection instanceof ServerConnection) {
      final ServerConnection serverConnection = (ServerConnection) connection;
      final RegistryManager registryManager = serverConnection.getManager(RegistryManager.class);
      _urlRegistry = new UrlRegistry(registryManager, getProject().getId(), serverConnection.getSessionId());
    }
    if (_urlRegistry == null) return ArrayUtil.EMPTY_STRING_ARRAY;
    
    // The key combines node, template set, language and page params, so each page index of a node
    // can have its own alternatives.
    final List<String> alternativeUrls = _urlRegistry.getAlternativeUrls(new SSNodeKey(contentProducer,ts,l,params));
    if (alternativeUrls == null || alternativeUrls.isEmpty()) return ArrayUtil.EMPTY_STRING_ARRAY;
    
    // shouldn't exist, but just in case
    while(alternativeUrls.contains(""))
      alternativeUrls.remove("");
    return alternativeUrls.toArray(new String[alternativeUrls.size()]);
  }


  /**
   * sites generated after calling this method do not contain any further data
   * in case a site is in progress while calling this method it might contain
   * some data which was generated before
   */
  @Override
  public void stopGenerate() throws IOException
  {
    // The current output is closed and the processor cleaned up, then a writer that throws on
    // every write is installed so any further output from this page also aborts; the exception
    // thrown below is caught in generateFile, which deletes the file.
    IoUtil.safeClose(getOut());
    getContentProcessor().cleanUp();
    setOut(new GenerationStoppedWriter());
    throw new GenerationStoppedException();
  }

  @Override
  protected void addSitestoreVariablesToContext(final StoreElement node)
  {
    super.addSitestoreVariablesToContext(node);
    // Task variables are set only at the site store root, after the inherited site store variables
    // have been added.
    if (node instanceof SiteStoreRoot)
    {
      final Context context = getContext();
      for (final Map.Entry<String, String> variable : _task.getVariables())
        context.setVariableValue(variable.getKey(), variable.getValue());
    }
  }

  @Override
  public String evalRef(final IDProvider refElement, final Map<String, Object> params) throws Exception
  {
    // Page store pages are rejected with the current top stack element in the message; every other
    // element goes to the base implementation.
    if (refElement instanceof Page)
      throw new IllegalArgumentException("reference to pagestore not allowed in generation (" + getTopStackElement() + ")");
    else
      return super.evalRef(refElement, params);
  }

  @Override
  protected void _log(final LogLevel logType, final String message, final Throwable throwable)
  {
    switch (logType)
    {
      case ERROR:
        // The throwable is passed to the logger only in debug mode; otherwise just the enhanced
        // message text is logged.
        Logging.logError(enhanceMessage(message, throwable), getDebugMode() ? throwable : null, LOGGER); // NOSONAR: Logger might be debug enabled.
        break;
      case WARN:
        if (Logging.isWarnEnabled(LOGGER))
          Logging.logWarning(enhanceMessage(message, throwable), getDebugMode() ? throwable : null, LOGGER); // NOSONAR: Logger might be debug enabled.
        break;
      case INFO:
        if (Logging.isInfoEnabled(LOGGER))
          Logging.logInfo(enhanceMessage(message, throwable), getDebugMode() ? throwable : null, LOGGER); // NOSONAR: Logger might be debug enabled.
        break;
      case DEBUG:
        if (Logging.isDebugEnabled(LOGGER))
          Logging.logDebug(enhanceMessage(message, throwable), getDebugMode() ? throwable : null, LOGGER); // NOSONAR: Logger might be debug enabled.
        break;
      case TRACE:
        if (Logging.isTraceEnabled(LOGGER))
          Logging.logTrace(enhanceMessage(message, throwable), getDebugMode() ? throwable : null, LOGGER); // NOSONAR: Logger might be debug enabled.
        break;
    }
    // The logging event fires for every level, whether or not the logger is enabled, and carries
    // the raw message or the throwable's text when the message is null.
    fireLoggingEvent(logType, message == null && throwable != null ? throwable.toString() : message);
  }

  private String enhanceMessage(final String message, final Throwable throwable)
  {
    final String trace;
    // With no message, the throwable's toString is the text.
    if (message == null && throwable != null)
      trace = throwable.toString();
    else
      trace = message;

    // An EndlessLoopException always appends the stack with a listing; debug mode alone appends it
    // without one; otherwise the plain text is returned.
    final boolean listing = throwable instanceof EndlessLoopException;
    if (!listing && !getDebugMode())
      return trace;

    return trace + '\n' + getStack(listing);
  }

  public MediaFileSystem getMediaFileSystem()
  {
    return _mfs;
  }

  public void setMediaFileSystem(final MediaFileSystem value)
  {
    _mfs = value;
  }

  public void setTaskInfoBean(final GenerateTaskInfoBean taskInfoBean)
  {
    this._taskInfoBean = taskInfoBean;
    // The bean receives the live counter, so its page index follows generateFile's increments.
    _taskInfoBean.setPageIndex(_producedPages);
  }

  public int getProducedPages()
  {
    return _producedPages.get();
  }

  @Override
  public boolean getDeleteDirectory()
  {
    return _task.getDeleteDirectory();
  }

  @Override
  public void addCloseable(final Closeable closeable)
  {
    _scheduleContext.addCloseable(closeable);
  }

  @Override
  public void close() throws IOException
  {
    de.galbevo.firstspirit.access.UrlCreator url = getUrlCreator();
    // Resets the URL creator with init(null); no files are closed here.
    url.init(null);
  }

  @Override
  public String getBasePath()
  {
    return _basePath;
  }

  public void setBasePath(final String basePath)
  {
    // Normalized to forward slashes with a trailing slash, for example "out\site" becomes
    // "out/site/"; null stays null.
    _basePath = basePath;
    if (_basePath != null)
    {
      _basePath = _basePath.replace('\\', '/');
      if (!_basePath.endsWith("/"))
        _basePath = _basePath + '/';
    }
  }

  /** {@inheritDoc} */
  @Override
  public void setFileHandleFactory(final FileHandleFactory value)
  {
    _fileHandleFactory = value;
  }

  public void addMediaReferencedListener(final MediaReferencedListener listener) {
    // Same as addMediaReferenceListener; the narrower listener type is what
    // removeMediaReferencedListener accepts.
    addMediaReferenceListener(listener);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addMediaReferenceListener(final MediaReferenceListener listener) {
    // The listener set is created on first use.
    if (_mediaReferenceListeners == null)
      _mediaReferenceListeners = new ConcurrentHashSet<MediaReferenceListener>();
    _mediaReferenceListeners.add(listener);
  }

  public void removeMediaReferencedListener(final MediaReferencedListener listener) {
    if (_mediaReferenceListeners != null)
      _mediaReferenceListeners.remove(listener);
  }

  @Override
  public void mediaReferenced(final Media media, final Language lang, final Resolution res) throws IOException {
    // Listeners hear every reference, including media from other projects and ones already
    // produced; a listener's runtime exception is logged and the remaining listeners still run.
    if (_mediaReferenceListeners != null) {
      for (final MediaReferenceListener listener : _mediaReferenceListeners) {
        try {
          listener.mediaReferenced(media, lang, res);
        } catch (final RuntimeException e) {
          Logging.logError("failure in listener ", e, LOGGER);
        }
      }
    }

    // Only media of the project being generated are written.
    if (!media.getProject().equals(getProject())) {
      return;
    }
    // check if we have a remote connection - nothing to do
    if (TsFeatures.TS_197174.isEnabled() &&
            media.getStore().getUserService().getConnection().isRemote()) {
      return;
    }

    final MediaKey mediaKey = new MediaKey(media, lang, res);

    // Locks on the user service so that checking and adding the key happen together; concurrent
    // references to the same key write once.
    synchronized (_scheduleContext.getUserService()) {
      if (_producedMedia.contains(mediaKey)) {
        return;
      }

      // type 1: picture
      if (media.getType() == Media.PICTURE) {
        // A picture without metadata for this resolution is a broken reference; it throws before
        // the key is recorded, so a later reference throws again.
        final MediaMetaData mediaMetaData = media.getPicture(lang).getPictureMetaData(res);
        if (mediaMetaData == null) {
          throw constructBrokenMediaRefException(media, lang, res);
        }
      }

      // Recorded before writing, so a copy that fails below is not retried by later references.
      _producedMedia.add(mediaKey);

      checkMediaConstraints(media, lang, res);

      // With a media file system set, unparsed media are only registered by filename and key
      // instead of written now; parsed media are always rendered here.
      if (_mfs != null && !media.getParseFile()) {
        _mfs.add(getUrlCreator().getFilename(media, lang, res), mediaKey);
      } else {
        final OutputStream out = createOutputStream(media, lang, res);
        // Null means there is no content to write, see createOutputStream.
        if (out == null) {
          return;
        }

        try {
          if (media.getParseFile()) {
            final File mf = media.getFile(lang);
            // TODO find better way to retrieve Encoding
            String encoding = mf.getEncoding();
            if (encoding == null) {
              encoding = lang.getHTMLEncoding();
            }
            if (encoding == null) {
              encoding = "UTF-8";
            }
            final OutputStreamWriter out2 = new OutputStreamWriter(out, encoding);
            try {
              ((AbstractGenerationContext) getGenerationContext()).pushNavigationContext(media);
              ParserUtil.printDocument(this, media.getFile(lang).getParsedFile(), out2);
              out2.flush();
            } finally {
              ((AbstractGenerationContext) getGenerationContext()).popNavigationContext();
              IoUtil.safeClose(out2);
            }
          } else {
            try {
              final InputStream in;
              // Pictures are read at the requested resolution, files without one.
              if (media.getType() == Media.PICTURE) {
                in = media.getPicture(lang).getInputStream(res);
              } else {
                in = media.getFile(lang).getInputStream();
              }
              if (in == null) {
                throw constructBrokenMediaRefException(media, lang, res);
              }
              try {
                IoUtil.copyStream(in, out);
              } finally {
                IoUtil.safeClose(in);
              }
            } catch (final BrokenMediaRefException e) {
              throw e;
            } catch (final RuntimeException e) {
              Logging.logError("cannot copy media file '" + media.getUid() + "' (id= " + media.getId() + ')' +
                      (media.isLanguageDependent() ? ", lang=" + lang : "") +
                      (media.getType() == Media.PICTURE ? ", res=" + res : ", type=file") +
                      " - " + e, LOGGER);
            }
          }
        } finally {
          IoUtil.safeClose(out);
        }
      }
    }
  }

  private BrokenMediaRefException constructBrokenMediaRefException(final Media media, final Language lang, final Resolution res) {
    // The message names the language only for language-dependent media and the resolution only for
    // pictures.
    return new BrokenMediaRefException("no data found for media '" + media.getUid() + "' (id= " + media.getId()
            + ')' + (media.isLanguageDependent() ? ", lang=" + lang : "")
            + (media.getType() == Media.PICTURE ? ", res=" + res : ", type=file"));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FileHandle getFileHandle(final String path) throws IOException {
    // Handles requested by path alone are not bound to any store element.
    return _fileHandleFactory.getFileHandle(path, null);
  }

  protected OutputStream createOutputStream(final Media media, final Language l, final Resolution res) throws IOException {
    // type 0: file, otherwise picture
    if (media.getType() == Media.FILE) {
      if (media.getFile(l).getSize() <= 0) return null;
    } else {
      final Picture picture = (Picture) media.getMediaContent(l);
      final MediaMetaData pictureMetaData = picture.getPictureMetaData(res);
      if (pictureMetaData == null || pictureMetaData.getSize() <= 0) return null;
    }

    final UrlCreator url = getUrlCreator();
    final String outputFileName = url.getFilename(media, l, res);

    final FileHandle outputFile = getFileHandleFactory().getFileHandle(outputFileName, media);

    // An existing directory at the target path aborts with an IOException before any stream is
    // opened.
    checkFileValidity(outputFile);

    final OutputStream out = outputFile.getOutputStream();

    // Logs the copy only when a stream was obtained.
    if (out != null && Logging.isInfoEnabled(LOGGER))
    {
      if (media.getType() == Media.FILE)
        Logging.logInfo("copy file content " + media.getUid() + " (id=" + media.getId() + "), lang = " + l + ", to " + outputFileName, LOGGER);
      else
        Logging.logInfo("copy picture " + media.getUid() + " (id=" + media.getId() + "), lang = " + l + ", res = " + res.getUid() + ", to " + outputFileName, LOGGER);
    }

    return out;
  }

  private static void checkFileValidity(final FileHandle outputFile) throws IOException {
    // a path that denotes an existing directory cannot be written as a file
    if (outputFile.isDirectory()) {
      throw new IOException("url '" + outputFile.getPath() + "' invalid, this path denotes an existing directory name");
    }
  }


  /**
   * Checks whether the file size and the file extension are within the project media restrictions.
   * <p/>
   * A warning is logged if the file size exceeds or the file extension is not within the project restrictions.
   */
  private void checkMediaConstraints(final Media media, final Language l, final Resolution res) throws IOException {
    final Project project = getProject();

    // Nothing is checked when both limits are off; media types other than file and picture keep
    // size 0 and empty name and extension.
    if (project.isMediaSizeLimitEnabled() || project.isMediaExtensionCheckEnabled()) {
      String mediaName = "";
      long mediaSize = 0;
      String mediaExtension = "";
      final int mediaType = media.getType();
      if (mediaType == Media.FILE) {
        final File file = media.getFile(l);
        mediaName = media.getFilename();
        mediaSize = file.getSize();
        mediaExtension = file.getExtension();
      } else if (mediaType == Media.PICTURE) {
        final Picture picture = media.getPicture(l);
        mediaName = media.getFilename();
        final MediaMetaData metaData = picture.getPictureMetaData(res);
        // mediaReferenced has already thrown for pictures without metadata before calling this
        // method.
        assert (metaData != null);
        mediaSize = metaData.getSize();
        mediaExtension = metaData.getExtension();
      }

      if (project.isMediaSizeLimitEnabled()) {
        final long mediaConstraint = project.getMediaConstraints().getMaxFileSize();
        // Exceeding the limit only logs a warning; with a limit of 1048576 bytes a 2000000-byte
        // file is warned about and still written.
        if (mediaSize > mediaConstraint) {
          if (mediaType == Media.FILE) {
            Logging.logWarning("file (" + mediaName + ") size (" +
                    StringUtil.getHumanReadableSize(mediaSize, StringUtil.SizeUnit.DYNAMIC, true, 2) +
                    ") exceeds project media restrictions max file size (" +
                    StringUtil.getHumanReadableSize(mediaConstraint, StringUtil.SizeUnit.DYNAMIC, true, 2) +
                    "). ' (id= " + media.getId() + ')' +
                    ", lang=" + l + ", res=" + res, LOGGER);
          } else {
            Logging.logWarning("picture (" + mediaName + ") size (" +
                    StringUtil.getHumanReadableSize(mediaSize, StringUtil.SizeUnit.DYNAMIC, true, 2) +
                    ") exceeds project media restrictions max picture size (" +
                    StringUtil.getHumanReadableSize(mediaConstraint, StringUtil.SizeUnit.DYNAMIC, true, 2) +
                    ").  ' (id= " + media.getId() + ')' +
                    ", lang=" + l + ", res=" + res, LOGGER);
          }
        }
      }

      if (project.isMediaExtensionCheckEnabled()) {
        final Set<String> extensionConstraint = project.getMediaConstraints().getAllowedExtensions();

        //In case no extension is found, the name is used instead
        if ("".equals(mediaExtension)) {
          mediaExtension = mediaName;
        }

        if (!extensionConstraint.contains(mediaExtension)) {
          if (media.getType() == Media.FILE) {
            Logging.logWarning("media (" + mediaName + ") filename extension (" + mediaExtension +
                    ") is not in allowed media extensions list " + extensionConstraint.toString() +
                    ". ' (id= " + media.getId() + ')' +
                    ", lang=" + l + ", res=" + res, LOGGER);
          } else {
            Logging.logWarning("picture (" + mediaName + ") filename extension (" + mediaExtension +
                    ") is not in allowed media extensions list " + extensionConstraint.toString() +
                    ". ' (id= " + media.getId() + ')' +
                    ", lang=" + l + ", res=" + res, LOGGER);
          }
        }
      }
    }
  }

  @Override
  public FileHandleFactory getFileHandleFactory()
  {
    return _fileHandleFactory;
  }

  /**
   * Installed by stopGenerate: any write throws GenerationStoppedException, while flush and close
   * do nothing, so closing it in generateFile's finally cannot fail.
   */
  private static class GenerationStoppedWriter extends Writer
  {

    @Override
    public void write(final int c) throws IOException
    {
      throw new GenerationStoppedException();
    }

    @Override
    public void write(final char[] cbuf, final int off, final int len) throws IOException
    {
      throw new GenerationStoppedException();
    }

    @Override
    public void flush()
    {
      //NOP
    }

    @Override
    public void close()
    {
      //NOP
    }
  }

  /**
   * Narrows the listener method so it declares no checked exceptions.
   */
  public interface MediaReferencedListener extends SiteProductionContext.MediaReferenceListener {
    @Override
    void mediaReferenced(Media f, Language l, Resolution res);
  }

  /**
   * Opens the file handle's stream only on the first write, so pages without output create no
   * file.
   */
  private static class LazyOutputStream extends OutputStream {
    private final FileHandle _fileHandle;
    private OutputStream _delegate;

    LazyOutputStream(final FileHandle fileHandle) {
      _fileHandle = fileHandle;
    }

    private OutputStream getDelegate() throws IOException {
      if (_delegate == null) {
        _delegate = _fileHandle.getOutputStream();
      }
      return _delegate;
    }

    @Override
    public void write(final int b) throws IOException {
      getDelegate().write(b);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
      getDelegate().write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
      // Flush and close do nothing until something was written, so closing an unused stream never
      // creates the file.
      if (!isEmpty()) {
        getDelegate().flush();
      }
    }

    @Override
    public void close() throws IOException {
      if (!isEmpty()) {
        getDelegate().close();
      }
    }

    /**
     * True until the first write opens the delegate.
     */
    public boolean isEmpty() {
      return _delegate == null;
    }
  }

}
