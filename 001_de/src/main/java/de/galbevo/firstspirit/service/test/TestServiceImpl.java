/*
 * Offers server-side test helpers that act on a project through the connection taken from the
 * service environment: setting the id counter, zipping previews of every site-store node, running
 * the "generate full" schedule entry and zipping its output, collecting or deleting server and
 * schedule logs, and exposing the server root as a registered file system. init must run before
 * any other helper, since every manager and project lookup goes through the stored environment.
 * Each zip is built in a temporary file and returned as a TempFileInputStream, which deletes the
 * file when the caller closes it. start and stop only set the running flag.
 */
package de.galbevo.firstspirit.service.test;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.schedule.GenerateTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryRunningException;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.base.store.PreviewPathModel;
import de.galbevo.firstspirit.base.store.StoreType;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.IdManagerImpl;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.FileSystemManager;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.manager.PreviewManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.Service;
import de.galbevo.firstspirit.module.ServiceProxy;
import de.galbevo.firstspirit.module.descriptor.ServiceDescriptor;
import de.galbevo.firstspirit.server.CMSServer;
import de.galbevo.firstspirit.server.LoggingManager;
import de.galbevo.firstspirit.server.io.ServerFileSystemManager;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TestServiceImpl implements TestService, Service<TestService>
{
  /**
   * A class handed to the Logging calls to name the source; no logger object is created.
   */
  private static final Class<?> LOGGER = TestServiceImpl.class;
  private ServerEnvironment _environment;
  private boolean _serviceStarted;
  /**
   * -1 means no server file system has been registered yet; getServerFileSystem replaces it with
   * the handle from the first registration.
   */
  private int _fileSystemHandle = -1;

  @Override
  public void init(ServiceDescriptor serviceDescriptor, ServerEnvironment serviceEnvironment)
  {
    _environment = serviceEnvironment;
  }

  @Override
  public void installed()
  {
  }

  @Override
  public void uninstalling()
  {
  }

  @Override
  public void updated(String oldVersionString)
  {
  }

  @Override
  public void start()
  {
    Logging.logInfo("Starting", LOGGER);
    _serviceStarted = true;
  }

  @Override
  public void stop()
  {
    Logging.logInfo("Shutting down", LOGGER);
    _serviceStarted = false;
  }

  @Override
  public boolean isRunning()
  {
    return _serviceStarted;
  }

  @Override
  public Class<TestService> getServiceInterface()
  {
    return TestService.class;
  }

  @Override
  public Class<ServiceProxy<TestService>> getProxyClass()
  {
    return null;
  }

  @Override
  public void setIdCounter(long id) throws IOException
  {
    ((IdManagerImpl) getManager(IdManager.class)).setIdCounter(id);
  }

  @Override
  public InputStream generateAllPreviews(long projectId) throws IOException
  {
    // Passes true for both useProjectName and releasePreview.
    return generateAllPreviews(projectId, true, true);
  }

  @Override
  public InputStream generateAllPreviews(long projectId, boolean useProjectName, boolean releasePreview) throws IOException
  {
    Project project = getServerConnection().getProjectById(projectId);
    SiteStoreRoot siteStore = (SiteStoreRoot) project.getUserService().getStore(Store.Type.SITESTORE, true);

    File zipFile = File.createTempFile("previews", ".zip");
    // The zip file goes to the default temporary directory, and the stream is closed in the
    // finally block whether or not a preview fails.
    ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipFile));

    try
    {
      // One zip entry per node, language, template set and page; e.g. node id 42 with language
      // abbreviation EN, template set uid html, three pages and extension html gives
      // EN/html/42.html, EN/html/42_1.html and EN/html/42_2.html.
      for (ContentProducer node : siteStore.getChildren(ContentProducer.class, true))
      {
        for (Language language : project.getLanguages())
        {
          for (TemplateSet templateSet : project.getTemplateSets())
          {
            MultiPageParams params = node.getMultiPageParams(language, templateSet);
            // A page count of zero adds no entries for that node, language and template set.
            for (int i = 0; i < params.getPageCount(); i++)
            {
              StringBuilder entryName = new StringBuilder();
              entryName.append(language.getAbbreviation()).append('/').append(templateSet.getUid()).append('/').append(node.getId());
              if (i > 0)
              {
                entryName.append('_').append(i);
              }
              String extension = node.getExtension(templateSet);
              // An empty extension leaves the entry name without a dot suffix.
              if (!extension.isEmpty())
              {
                entryName.append('.').append(node.getExtension(templateSet));
              }

              zout.putNextEntry(new ZipEntry(entryName.toString()));

              PreviewPathModel.ContentProducerNodeParameter previewParams = new PreviewPathModel.ContentProducerNodeParameter(projectId, language.getAbbreviation(), releasePreview, node.getId(), templateSet.getId());
              // The same index i that forms the entry-name suffix is passed to the preview as the
              // index parameter.
              previewParams.setParam("index", String.valueOf(i));
              if (useProjectName)
              {
                previewParams.setParam("useProjectName", "1");
              }
              previewParams.setStoreType(StoreType.SITE);

              // the preview must not close the shared zip stream
              getManager(PreviewManager.class).getPreview(new NonCloser(zout), "", previewParams, null, false);
            }
          }
        }
      }
    }
    finally
    {
      // Closing writes the end of the zip archive, which must be done before TempFileInputStream
      // opens the file for reading.
      zout.close();
    }

    return new TempFileInputStream(zipFile);
  }

  @Override
  public InputStream generateHtml(long projectId) throws IOException
  {
    // Looks up the project's schedule entry named "generate full"; without one nothing is
    // generated.
    ScheduleEntry entry = getScheduleEntry(projectId, "generate full");
    if (entry == null)
    {
      throw new IllegalStateException("No generation schedule entry found!");
    }

    // Turns off cancel-when-no-changes on every generate task of the entry before running it;
    // tasks of other types are left as they are.
    for (ScheduleTask task : entry.getTasks())
    {
      if (task instanceof GenerateTask)
      {
        ((GenerateTask) task).setCancelScheduleWhenNoChanges(false);
      }
    }

    try
    {
      // Blocks until the schedule run ends, so the output folder is complete before it is zipped.
      entry.execute().awaitTermination();
    }
    catch (ScheduleEntryRunningException e)
    {
      // A ScheduleEntryRunningException from execute is rethrown as IllegalStateException with the
      // exception text appended.
      throw new IllegalStateException("Unable to start schedule entry - " + e);
    }

    ProjectDTO project = getManager(ProjectManager.class).getProject(projectId);

    String generationDir = AccessImplUtil.getStagingPath(getManager(WebServerManager.class));

    String folderName = entry.getFolderName();
    // An entry without a folder name falls back to its numeric id, e.g. id 1234 gives the folder
    // 1234 below the project's staging path.
    if (folderName.length() == 0)
    {
      folderName = String.valueOf(entry.getId());
    }

    String generationProjectDir = AccessImplUtil.getStagingPath(getManager(WebServerManager.class), project) + '/' + folderName;

    // Unlike the previews zip, this temporary file is placed in the staging root rather than the
    // default temporary directory.
    File zipFile = File.createTempFile("generation", ".zip", new File(generationDir));
    FileUtilities.zipDirectory(new File(generationProjectDir), zipFile.getAbsolutePath());
    return new TempFileInputStream(zipFile);
  }

  @Override
  public InputStream downloadLogs(long projectId) throws IOException
  {
    // The log zip is created as a temporary file inside the logging directory itself.
    String logDir = getManager(LoggingManager.class).getLoggingDirectory();

    File zipFile = File.createTempFile("logs", ".zip", new File(logDir));
    ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipFile));

    try
    {
      List<File> logs = new ArrayList<File>();
      logs.add(new File(getManager(LoggingManager.class).getServerLogFile()));
      // Schedule logs are added only when the project has a "generate full" entry; otherwise the
      // list holds just the server log.
      ScheduleEntry entry = getScheduleEntry(projectId, "generate full");
      if (entry != null)
      {
        // Collects files in the schedule subfolder whose names start with
        // "fs-schedule.<entryId>."; for entry 1234 this matches fs-schedule.1234.log but not
        // fs-schedule.12345.log, because the dot after the id ends the match.
        File scheduleLogDir = new File(logDir + File.separator + "schedule" + File.separator);
        // listFiles returns null when the folder does not exist or cannot be read, which the
        // following check skips.
        File[] scheduleLogs = scheduleLogDir.listFiles();
        if (scheduleLogs != null)
        {
          for (File file : scheduleLogs)
          {
            if (file.getName().startsWith("fs-schedule." + entry.getId() + '.'))
            {
              logs.add(file);
            }
          }
        }
      }

      for (File log : logs)
      {
        // Files that do not exist are skipped rather than written as empty entries.
        if (log.exists())
        {
          zout.putNextEntry(new ZipEntry(log.getName()));
          // Each log stream is closed in its own finally block after copying, while zout stays
          // open for the next entry.
          FileInputStream fin = new FileInputStream(log);
          try
          {
            IoUtil.copyStream(fin, zout, false);
          }
          finally
          {
            fin.close();
          }
        }
      }
    }
    finally
    {
      zout.close();
    }

    return new TempFileInputStream(zipFile);
  }

  @Override
  public void clearLogs(final long projectId)
  {
    try
    {
      // Clears the server logs first, then deletes the same schedule log files that downloadLogs
      // would collect for the "generate full" entry.
      getManager(LoggingManager.class).clearLogs();
      final ScheduleEntry entry = getScheduleEntry(projectId, "generate full");
      if (entry != null)
      {
        final String logDir = getManager(LoggingManager.class).getLoggingDirectory();
        final File scheduleLogDir = new File(logDir + File.separator + "schedule" + File.separator);
        final File[] scheduleLogs = scheduleLogDir.listFiles();
        if (scheduleLogs != null)
        {
          for (File file : scheduleLogs)
          {
            if (file.getName().startsWith("fs-schedule." + entry.getId() + '.'))
            {
              // The result of delete is not checked, so a file that cannot be removed stays in
              // place without an error.
              file.delete();
            }
          }
        }
      }
    }
    catch (IOException e)
    {
      // The method declares no checked exceptions, so an IOException is rethrown as the unchecked
      // IOError with the original as cause.
      throw new IOError("Error deleting log files - " + e.getMessage(), e);
    }
  }

  @Override
  public FileSystem getServerFileSystem()
  {
    try
    {
      // The first call registers a file system rooted at the server root directory and keeps its
      // handle; later calls fetch it by that handle through FileSystemManager.
      if (_fileSystemHandle == -1)
      {
        final File baseDir = new File(CMSServer.getRootDir());
        if (!baseDir.exists())
        {
          // Thrown inside the try block, so it reaches the caller wrapped in IOError like any
          // other failure here.
          throw new IllegalStateException("Server base dir not found: " + baseDir);
        }

        final FileFileSystem fileSystem = new FileFileSystem(baseDir);
        _fileSystemHandle = getManager(ServerFileSystemManager.class).register(fileSystem);
        return fileSystem;
      }
      else
      {
        return getManager(FileSystemManager.class).get(_fileSystemHandle);
      }
    }
    catch (Exception e)
    {
      // Every exception from this method, including a missing root directory, ends up as IOError
      // with the original as cause.
      throw new IOError("Error getting server filesystem - " + e.getMessage(), e);
    }
  }

  private ScheduleEntry getScheduleEntry(final long projectId, final String name)
  {
    final Project project = getServerConnection().getProjectById(projectId);
    // An unknown project id yields null without querying the schedule storage.
    return project != null ?
        getServerConnection().getService(AdminService.class).getScheduleStorage().getScheduleEntry(project, name) :
        null;
  }

  @SuppressWarnings("unchecked")
  public <T> T getManager(Class<T> managerClass)
  {
    return getServerConnection().getManager(managerClass);
  }

  private ServerConnection getServerConnection()
  {
    // The environment's connection must be a ServerConnection; any other type fails this cast with
    // ClassCastException.
    return (ServerConnection) _environment.getConnection();
  }

  /**
   * Deletes the underlying temporary file when closed.
   */
  private static class TempFileInputStream extends FilterInputStream
  {
    private final File _tempFile;

    TempFileInputStream(File tempFile) throws FileNotFoundException
    {
      super(new FileInputStream(tempFile));
      this._tempFile = tempFile;
    }

    @Override
    public void close() throws IOException
    {
      // The underlying file stream is closed first, so the file is no longer open through this
      // stream when it is deleted.
      super.close();

      // If the file cannot be removed now, it is marked for removal when the JVM exits.
      if (!_tempFile.delete())
      {
        _tempFile.deleteOnExit();
      }
    }
  }

  /**
   * Ignores close so the wrapped stream stays open.
   */
  private static class NonCloser extends FilterOutputStream
  {
    private NonCloser(OutputStream out)
    {
      // Writes go through FilterOutputStream's defaults, which forward bytes to the wrapped stream
      // one at a time; flush is inherited unchanged.
      super(out);
    }

    /**
     * Close does nothing, so a callee that closes its output leaves the shared zip stream open for
     * the next entry.
     */
    @Override
    public void close() throws IOException
    {
    }
  }
}
