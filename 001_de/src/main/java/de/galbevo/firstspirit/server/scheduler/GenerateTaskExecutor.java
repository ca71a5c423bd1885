/*
 * Runs one generate task of a schedule: it resolves the project revision, sets up a SiteProduction
 * with file, media and URL handlers, then generates pages for each language and template set pair,
 * fully or from given start nodes, and finally sets the run state. The file handle factory, media
 * file system and URL creator are kept as properties on the shared ScheduleContext, so later tasks
 * that share the context reuse the same objects. With partial generation, media start nodes are
 * deployed once before the page loop. The info bean in the task result carries progress and timing
 * figures, and a tag may be written on the generated revision.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.schedule.CancelSchedule;
import de.galbevo.firstspirit.access.schedule.GenerateTask;
import de.galbevo.firstspirit.access.schedule.GenerateTaskInfoBean;
import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.acl.db.AccessControlDb;
import de.galbevo.firstspirit.admin.GenerateTaskImpl;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.generate.AclFileHandleFactory;
import de.galbevo.firstspirit.generate.BrokenMediaRefException;
import de.galbevo.firstspirit.generate.DefaultFileHandleFactory;
import de.galbevo.firstspirit.generate.FileHandleFactory;
import de.galbevo.firstspirit.generate.MediaFileSystem;
import de.galbevo.firstspirit.generate.SiteProduction;
import de.galbevo.firstspirit.generate.UrlCreator;
import de.galbevo.firstspirit.io.AclFileSystemImpl;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.CacheSizeManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SharedCacheManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.StorageException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GenerateTaskExecutor implements TaskExecutor
{
  /**
   * Property keys on the ScheduleContext under which this executor stores or looks up shared
   * objects, so that several tasks of one run can reach the same instances.
   */
  public static final String CONTEXT_KEY_URLCREATOR = "#urlCreator";
  public static final String CONTEXT_KEY_URLCREATOR_SETTINGS = "#urlCreatorSettings";
  public static final String CONTEXT_KEY_MEDIAFILESYSTEM = "#mediaFileSystem";
  public static final String CONTEXT_KEY_FILESYSTEM = "#fileSystem";
  private static final Class<?> LOGGER = GenerateTaskExecutor.class;
  /**
   * Each holds a single null, so the nested loops in generateMedia run exactly once and pass a
   * null language or resolution for media that do not vary by them.
   */
  private static final Iterable<Language> LANGUAGE_INDEPENDENT = Collections.singleton(null);
  private static final Iterable<Resolution> RESOLUTION_INDEPENDENT = Collections.singleton(null);

  @Override
  public void run(final ScheduleContext context) throws Exception
  {
    final GenerateTaskImpl generateTask = ((GenerateTaskImpl) context.getTask());
    final TaskResultDTO taskResult = ((ScheduleContextImpl) context).getTaskResultDTO();

    assert generateTask != null;
    UserService userService = context.getUserService();

    final Project project = userService.getProject();
    if (project == null)
    {
      throw new IllegalStateException("schedule entry has no project, generation not possible");
    }

    // The context connection is the lock here, so that rebinding the user service and setting the
    // info bean do not overlap with other tasks that use the same context.
    synchronized (context.getConnection())
    {
      if (userService.getRevision() == null)
      {
        Logging.logInfo("setting user service to nearest revision " + context.getStartTime(), LOGGER);
        // Calls setStartTime again with its current value and then fetches the user service once
        // more, so that the service used from here on is bound to a revision for that time.
        context.setStartTime(context.getStartTime());
        userService = context.getUserService();
      }
      else
      {
        // A mismatch between the revision time and the schedule start time is only logged as a
        // warning. Generation goes on with the service's revision.
        if (userService.getRevision().getCommitOrCreationTime() != context.getStartTime().getTime())
        {
          Logging.logWarning("start time differs from user service time: " + context.getStartTime() + " != " +
              new Date(userService.getRevision().getCommitOrCreationTime()), LOGGER);
        }
      }

      final Serializable oldInfoBean = taskResult.getTaskInfoBean();
      if (!(oldInfoBean instanceof GenerateTaskInfoBean))
      {
        taskResult.setTaskInfoBean(new GenerateTaskInfoBean());
      }
    }

    final Revision revision = userService.getRevision();
    assert revision != null : "userService has no revision!";

    // Skips the run when neither the revision nor the schedule entry version has changed. The
    // values are kept in context variables named after the task. For a task "gen" with
    // "gen.revision"=42 and "gen.taskVersion"=3, a new run on revision 42 with entry version 3
    // throws CancelSchedule. The variables are only updated when the run goes ahead.
    if (generateTask.getCancelScheduleWhenNoChanges())
    {
      final Long lastGeneratedRevision = (Long) context.getVariable(generateTask.getName() + ".revision");
      final Integer lastGeneratedVersion = (Integer) context.getVariable(generateTask.getName() + ".taskVersion");
      if (lastGeneratedRevision != null && revision.getId() == lastGeneratedRevision &&
          lastGeneratedVersion != null && generateTask.getScheduleEntry().getVersion() == lastGeneratedVersion)
      {
        throw new CancelSchedule("no generation necessary, no changes in project '" + project.getName()
            + "' (id=" + project.getId() + ") since last generation, last change was '"
            + new Date(revision.getCommitOrCreationTime()) + "', revision " + revision.getId());
      }
      context.setVariable(generateTask.getName() + ".revision", revision.getId());
      context.setVariable(generateTask.getName() + ".taskVersion", generateTask.getScheduleEntry().getVersion());
    }

    final long startTime = System.currentTimeMillis();
    final GenerateTask.GenerationSource generationSource = generateTask.getGenerationSource();

    Logging.logInfo("start generation of project '" + project.getName()
        + "' (project id=" + project.getId() + ')'
        + ", date '" + new Date(revision.getCreationTime()) + '\''
        + ", revision " + revision.getId()
        + ", schedule " + generateTask.getScheduleEntry().getName()
        + " (id=" + generateTask.getScheduleEntry().getId() + ')'
        + ", " + generationSource.name().toLowerCase(Locale.ROOT) + " version", LOGGER);

    final SiteProduction production = new SiteProduction(generateTask, context, generationSource == GenerateTask.GenerationSource.RELEASE);

    final String basePath = context.getPath();
    production.setBasePath(basePath);
    final File path = new File(basePath);

    synchronized (context.getConnection())
    {
      // A factory already stored on the context wins. Only the ACL variant is stored back, so the
      // default factory is created again on each run.
      FileHandleFactory fileFactory = (FileHandleFactory) context.getProperty(CONTEXT_KEY_FILESYSTEM);
      if (fileFactory == null)
      {
        if (generateTask.useAclDb())
        {
          fileFactory = getAclFileHandleFactory(context, generateTask.getDeleteDirectory());
          context.setProperty(CONTEXT_KEY_FILESYSTEM, fileFactory);
        }
        else
        {
          fileFactory = new DefaultFileHandleFactory(production.getBasePath());
        }
      }
      production.setFileHandleFactory(fileFactory);

      // A media file system is set up only when media files are not created as part of generation.
      // It is built from the media store that matches the release or current source and is cached
      // on the context.
      if (!generateTask.getCreateMediaFiles())
      {
        MediaFileSystem mfs = (MediaFileSystem) context.getProperty(CONTEXT_KEY_MEDIAFILESYSTEM);
        if (mfs == null)
        {
          mfs = new MediaFileSystem(
              (MediaStoreRoot) userService.getStore(Store.Type.MEDIASTORE, production.isRelease()));
          context.setProperty(CONTEXT_KEY_MEDIAFILESYSTEM, mfs);
        }
        production.setMediaFileSystem(mfs);
      }
    }

    // URL creator settings come from a context property. getSettings keeps only the
    // String-to-String entries.
    final UrlCreator urlCreator = generateTask.getUrlCreatorSpecification().createUrlCreator(getSettings(context));
    context.setProperty(CONTEXT_KEY_URLCREATOR, urlCreator);
    urlCreator.setUrlPrefix(generateTask.getUrlPrefix());
    if (generateTask.getUrlPrefix() == null)
    {
      Logging.logInfo("url prefix is not set", LOGGER);
    }

    final GenerateTaskInfoBean infoBean = (GenerateTaskInfoBean) taskResult.getTaskInfoBean();
    infoBean.reset();

    // The output directory is cleared before generation starts. If it still exists afterwards,
    // this is only logged and generation carries on.
    if (generateTask.getDeleteDirectory())
    {
      Logging.logInfo("deleting directory '" + path + '\'', LOGGER);
      FileUtilities.deleteTree(path);
      if (path.exists())
      {
        Logging.logError("cannot delete path '" + basePath + '\'', LOGGER);
      }
    }

    production.setUrlCreator(urlCreator);
    production.setTaskInfoBean(infoBean);

    // Start point for the per-page and per-language timings near the end of the method. Directory
    // deletion and media setup fall before it.
    final long startTimeAfterCopy = System.currentTimeMillis();
    int producedMedia = 0;
    long[] sitestoreStartNodes = new long[]{};
    // In partial mode, media start nodes are deployed once, before and apart from the language and
    // template set loop. The media count feeds the tag decision at the end.
    if (generateTask.getType() == GenerateTask.Type.Partial)
    {
      Logging.logInfo("start partial generation", LOGGER);

      sitestoreStartNodes = generateTask.getSitestoreStartNodes();
      final long[] mediastoreStartNodes = generateTask.getMediastoreStartNodes();

      if (mediastoreStartNodes.length == 0 && sitestoreStartNodes.length == 0 && generateTask.getEntityStartNodes().isEmpty())
      {
        Logging.logInfo("No start nodes defined. Nothing will be generated!!!", LOGGER);
      }

      // media deployment
      for (long id : mediastoreStartNodes)
      {
        final IDProvider node =
            userService.getStore(Store.Type.MEDIASTORE, generationSource == GenerateTask.GenerationSource.RELEASE).getStoreElement(
                id);
        if (node == null)
        {
          Logging.logError("mediastore node id=" + id + " not found for revision " +
              userService.getRevision().getId(), LOGGER);
        }
        else
        {
          // A runtime failure for one media node is logged and does not stop the other start
          // nodes.
          try
          {
            producedMedia += generateMedia(production, node);
          }
          catch (final RuntimeException e)
          {
            Logging.logError("failure for node id=" + node.getId() + " - " + e, e, LOGGER);
          }
        }
      }
    }
    else
    {
      Logging.logInfo("start full generation", LOGGER);
    }

    final List<Pair<Language, TemplateSet>> generateList = generateTask.getGenerateList();
    if (generateList.isEmpty())
    {
      Logging.logWarning("No language and template set selected. Nothing will be generated!!!", LOGGER);
    }
    else
    {
      production.processGomDeprecationCheck();
    }
    // Uses the full list size, so inactive template sets skipped below still count. The
    // per-language duration is divided by this number.
    infoBean.setLanguageTemplateSetCount(generateList.size());
    infoBean.setProcess("generating");

    final List<GenerateTask.EntityEntry> entityStartNodes;
    if (generateTask.getType() == GenerateTask.Type.Partial)
    {
      // Sorts a copy so the task's own list is left unchanged. Collections.sort requires
      // EntityEntry to be Comparable.
      entityStartNodes = new ArrayList<>(generateTask.getEntityStartNodes());
      Collections.sort(entityStartNodes);
    }
    else
    {
      entityStartNodes = Collections.emptyList();
    }

    for (final Pair<Language, TemplateSet> pair : generateList)
    {
      final Language language = pair.getKey();
      final TemplateSet templateSet = pair.getValue();
      // Inactive template sets are skipped before the info bean index is incremented.
      if (!templateSet.isActive())
      {
        Logging.logInfo("Skipping inactive template set '" + templateSet.getUid() + '\'', LOGGER);
        continue;
      }
      production.setLanguage(language);
      production.setTemplateSet(templateSet);

      infoBean.incrementIndex();
      infoBean.setLanguage(language.getName());
      infoBean.setTemplateSet(templateSet.getUid());

      if (generateTask.getType() == GenerateTask.Type.Partial)
      {
        // Created anew for each language and template set pair. It records which start nodes were
        // generated, so that nested start nodes and entity page refs are not produced twice for
        // the same pair.
        final HashSet<Long> generatedNodes = new HashSet<>();
        for (final long id : sitestoreStartNodes)
        {
          final IDProvider node =
              userService.getStore(Store.Type.SITESTORE, generationSource == GenerateTask.GenerationSource.RELEASE).getStoreElement(
                  id);
          if (node == null)
          {
            Logging.logError("sitestore node id=" + id + " not found for revision " +
                userService.getRevision().getId(), LOGGER);
          }
          else
          {
            // Skips a start node when it, or any of its ancestors, was already generated for this
            // pair.
            if (!shouldGenerate(node, generatedNodes))
            {
              continue;
            }
            infoBean.setStartNode(node.getId());
            Logging.logInfo("generating '" + node.getUid() + "' (id=" + id + ')'
                + ", language " + language.getAbbreviation()
                + ", template set '" + templateSet.getUid() + '\'', LOGGER);
            production.start(node, -1L);
            generatedNodes.add(node.getLongID());
          }
        }

        // generate the entity start nodes whose page refs were not generated above
        for (final GenerateTask.EntityEntry entry : entityStartNodes)
        {
          // Only an exact page ref id match in generatedNodes skips an entry. A page ref below a
          // generated start node is still generated with its entity id.
          final Long nodeId = entry.getPageRefId();
          if (generatedNodes.contains(nodeId))
          {
            continue;
          }
          final IDProvider node =
              userService.getStore(Store.Type.SITESTORE, generationSource == GenerateTask.GenerationSource.RELEASE).getStoreElement(
                  nodeId);
          if (node == null)
          {
            Logging.logWarning("cannot find node id=" + nodeId + ", cannot generate page for entity id "
                + entry.getEntityId(), LOGGER);
          }
          else
          {
            infoBean.setStartNode(nodeId);
            Logging.logInfo("generating '" + node.getUid() + "' (id=" + nodeId + ')'
                + " and entity id " + entry.getEntityId()
                + ", language " + language.getAbbreviation()
                + ", template set '" + templateSet.getUid() + '\'', LOGGER);
            production.start(node, entry.getEntityId());
          }
        }
      }
      else
      {
        infoBean.setStartNode("root");
        Logging.logInfo("starting generation (root), language " + language.getAbbreviation()
            + ", template set '" + templateSet.getUid() + '\'', LOGGER);
        production.start();
      }

      // Page totals are estimated from the first processed pair alone. For example, 120 pages
      // after the first of 3 pairs gives pagesPerLanguage 120 and pagesTotal 360.
      if (infoBean.isFirstIndex())
      {
        final int totalPages = production.getProducedPages();
        infoBean.setPagesPerLanguage(totalPages);
        infoBean.setPagesTotal(generateList.size() * totalPages);
      }
    }

    // Delete other (media) files not contained in this generation
    if (generateTask.getDeleteDirectory() && context.getProperty(CONTEXT_KEY_FILESYSTEM) instanceof AclFileHandleFactory)
    {
      AclFileSystemImpl aclFS = ((AclFileHandleFactory) context.getProperty(CONTEXT_KEY_FILESYSTEM)).getAclFileSystem();
      AccessControlDb accessControlDb = aclFS.getAccessControlDb();
      try
      {
        accessControlDb.deleteOldFiles(null, startTime);
      }
      catch (StorageException e)
      {
        // fall back to clearing the whole db
        try
        {
          // If removing old entries fails, the whole database is cleared instead. If clearing
          // fails as well, the database is closed, the first exception is logged as fatal and
          // rethrown as IOError.
          accessControlDb.clear();
        }
        catch (StorageException se)
        {
          IoUtil.safeClose(accessControlDb);
          final String msg = "Error deleting old AccessControlDb entries - " + e;
          Logging.logFatal(msg, e, LOGGER);
          throw new IOError(msg, e);
        }
      }
    }

    infoBean.setProcess(null);
    final long finishTime = System.currentTimeMillis();
    final long durationMs = finishTime - startTime;
    Logging.logInfo("finished generation of project '" + project.getName()
        + "' (id=" + project.getId() + ')'
        + " - " + context.getFatalErrorCount() + " fatal error(s)"
        + ", " + context.getErrorCount() + " error(s)"
        + ", " + context.getWarningCount() + " warning(s)"
        + ", duration " + StringUtil.getDurationString(durationMs), LOGGER);

    final int fatalCount = context.getFatalErrorCount();
    final int errorCount = context.getErrorCount();
    final int warnCount = context.getWarningCount();
    final boolean setErrorState;

    // With MEET_THRESHOLD, any fatal error, or more errors or warnings than the thresholds allow,
    // gives ERROR. Otherwise only fatal errors do. When ERROR is not set, any remaining error
    // gives FINISHED_WITH_ERRORS. For example, 3 errors with a threshold of 5 and no fatal errors
    // gives FINISHED_WITH_ERRORS.
    if (generateTask.getSuccessCondition() == GenerateTask.SuccessCondition.MEET_THRESHOLD)
    {
      setErrorState = fatalCount > 0 || errorCount > generateTask.getErrorThreshold()
          || warnCount > generateTask.getWarningThreshold();
    }
    else
    {
      setErrorState = fatalCount > 0;
    }

    if (setErrorState)
    {
      taskResult.setState(RunState.ERROR);
    }
    else if (errorCount > 0)
    {
      taskResult.setState(RunState.FINISHED_WITH_ERRORS);
    }
    else
    {
      taskResult.setState(RunState.SUCCESS);
    }

    final int producedPages = production.getProducedPages();
    // Integer division in milliseconds. For example, 6000 ms over 2 pairs and 300 pages gives 3000
    // ms per language and 20 ms per page.
    if (producedPages > 0)
    {
      // calculate duration without file copy times
      final long pageDuration = System.currentTimeMillis() - startTimeAfterCopy;
      infoBean.setLastDurationPerLanguage(pageDuration / infoBean.getLanguageTemplateSetCount());
      infoBean.setLastDurationPerPage(pageDuration / producedPages);
      Logging.logInfo(producedPages + " pages produced, ~" + (pageDuration / producedPages) + " ms per page", LOGGER);
    }

    // A tag is written on the revision that was generated, but only if something was produced. Its
    // properties identify the schedule entry, the task and the start time.
    if (generateTask.getCreateGenerateTag() && (producedPages > 0 || producedMedia > 0))
    {
      final Map<String, String> properties = new HashMap<>();
      properties.put("ScheduleEntryName", generateTask.getScheduleEntry().getName());
      properties.put("ScheduleEntryId", String.valueOf(generateTask.getScheduleEntry().getId()));
      properties.put("ScheduleEntryVersion", String.valueOf(generateTask.getScheduleEntry().getVersion()));
      properties.put("TaskName", generateTask.getName());
      properties.put("TaskIndex", String.valueOf(context.getTaskIndex()));
      properties.put("StartTime", String.valueOf(context.getStartTime().getTime()));
      project.createTag(revision, "GenerateTask", "generate", properties);
    }
  }

  /**
   * Returns a new map holding only the entries whose key and value are both Strings. Any other
   * property value, including null, gives an empty immutable map.
   */
  private Map<String, String> getSettings(final ScheduleContext context)
  {
    Object object = context.getProperty(CONTEXT_KEY_URLCREATOR_SETTINGS);
    if (object instanceof Map)
    {
      Map<?, ?> map = (Map<?, ?>) object;
      HashMap<String, String> settings = new HashMap<>(map.size());
      for (Map.Entry<?, ?> e : map.entrySet())
      {
        if (e.getKey() instanceof String && e.getValue() instanceof String)
        {
          settings.put((String) e.getKey(), (String) e.getValue());
        }
      }
      return settings;
    }
    return Collections.emptyMap();
  }

  /**
   * Do not generate when a parent has already been generated.
   */
  private boolean shouldGenerate(final IDProvider node, final HashSet<Long> generatedNodes)
  {
    // Walks from the node up through its parents to the root. For example, if folder 10 was
    // generated, a start node 15 under it returns false.
    IDProvider p = node;
    while (p != null)
    {
      if (generatedNodes.contains(p.getId()))
      {
        return false;
      }
      p = p.getParent();
    }
    return true;
  }

  /**
   * Nothing is checked for a generate task, so a test always passes.
   */
  @Override
  public void test(final ScheduleContext context)
  {
  }

  /**
   * Counts the media files copied below a node. Folders sum the counts of their children
   * recursively. A picture or an unparsed file is copied for every language and resolution it
   * varies by. For example, a language-dependent picture with 2 languages and 3 resolutions gives
   * up to 6. Parsed files and other node types give 0.
   */
  private static int generateMedia(final SiteProduction production, final IDProvider node)
  {
    if (node instanceof MediaFolder)
    {
      int count = 0;
      for (final IDProvider child : node.getChildren(IDProvider.class))
      {
        count += generateMedia(production, child);
      }
      return count;
    }
    if (node instanceof Media)
    {
      final Media media = (Media) node;
      final boolean isPicture = media.getType() == Media.PICTURE;
      if (isPicture || !media.getParseFile())
      {
        final Iterable<Language> languages;
        if (media.isLanguageDependent())
        {
          languages = media.getProject().getLanguages();
        }
        else
        {
          languages = LANGUAGE_INDEPENDENT;
        }

        final Iterable<Resolution> resolutions;
        if (isPicture)
        {
          resolutions = media.getProject().getResolutions();
        }
        else
        {
          resolutions = RESOLUTION_INDEPENDENT;
        }

        int count = 0;
        for (final Language language : languages)
        {
          for (final Resolution resolution : resolutions)
          {
            if (copyFile(production, media, language, resolution))
            {
              ++count;
            }
          }
        }
        return count;
      }
      else
      {
        Logging.logInfo("skipping generation of file '" + media.getFilename()
            + "' - parsing not supported in step 'media deployment'", LOGGER);
      }
    }
    return 0;
  }

  private static boolean copyFile(final SiteProduction production, final Media media, final Language language,
      final Resolution resolution)
  {
    // mediaReferenced is what deploys the file. Returns true only if it completes without
    // throwing.
    try
    {
      production.mediaReferenced(media, language, resolution);
      return true;
    }
    catch (final BrokenMediaRefException e)
    {
      // ignore
    }
    catch (final RuntimeException e)
    {
      log(e, media, language, resolution);
    }
    catch (final IOException e)
    {
      log(e, media, language, resolution);
    }
    return false;
  }

  /**
   * A null language or resolution comes from the independent singletons and is left out of the
   * message.
   */
  private static void log(final Exception e, final Media media, final Language language, final Resolution resolution)
  {
    final StringBuilder buf = new StringBuilder(100);
    buf.append("failure for node id=").append(media.getId());
    if (language != null)
    {
      buf.append(", language=").append(language.getAbbreviation());
    }
    if (resolution != null)
    {
      buf.append(", resolution=").append(resolution.getUid());
    }
    buf.append(" - ").append(e);
    Logging.logError(buf.toString(), e, LOGGER);
  }

  /**
   * Builds the ACL file handle factory with read and write lock timeouts taken from server
   * properties. Registering it with the context makes sure the database is closed when the context
   * is.
   */
  private static AclFileHandleFactory getAclFileHandleFactory(final ScheduleContext context, boolean deleteDir)
  {
    AclFileHandleFactory fileFactory = null;
    final File configDir = ((ScheduleContextImpl) context).getConfigDir();
    try
    {
      final ServerConnection connection = (ServerConnection) context.getConnection();
      final ServerManager sm = connection.getManager(ServerManager.class);
      fileFactory = new AclFileHandleFactory(context.getPath(), configDir,
          sm.getIntProperty("accessControlDb.readLockTimeout"),
          sm.getIntProperty("accessControlDb.writeLockTimeout"),
          (SharedCacheManager) connection.getManager(CacheSizeManager.class));
      // if this Closeable does not get closed the DB will not be released.
      context.addCloseable(fileFactory);
      return fileFactory;
    }
    catch (final IOError e)
    {
      // continue with trying to create the DB if deleteDir
      IoUtil.safeClose(fileFactory);

      // When the directory is deleted anyway, the acl folder under the config dir is removed and
      // creation is tried once more. Passing false stops the recursion after that single retry.
      if (deleteDir)
        {
          FileUtilities.deleteTree(new File(configDir, "acl"));
          return getAclFileHandleFactory(context, false);
        }

      Logging.logFatal(e.getMessage(), e, LOGGER);
      throw e;
    }
  }
}
