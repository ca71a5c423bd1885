/*
 * Renders a server administration page in one of three modes chosen by the "mode" request
 * parameter, and only after isServerAdmin(req, res) returns true. In "shell" mode the server's
 * global system informations go to a shell template. In "explorer" mode one handle of the
 * restricted server directory is either streamed as a download or listed, directories first. Any
 * other value gathers heap memory, JVM, runtime and OS data plus the system properties. The shell
 * and default modes also build a plain-text version with the static formatters and pass it to
 * saveLastRequestProperties under a mode-specific type id.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.GlobalSystemInformations;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.servlet.admin.util.SystemInfo;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.io.FileSystemAccessException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to display the server system configuration and handle the file structure
 * of the restricted server directory.
 *
 */
public class SystemConfigurationServlet extends AdminServlet
{
  private static final long serialVersionUID = -7144984887431781533L;

  /**
   * Type id used when saving the default mode's text with saveLastRequestProperties.
   */
  private static final String LREQ_TYPE_ID = "systemConf";

  /**
   * Type id used when saving the shell mode's text with saveLastRequestProperties.
   */
  private static final String LREQ_TYPE_SHELL_ID = "systemInformations";

  /** the name of the normal template */
  protected static final String SYSTEM_CONFIGURATION_TEMPLATE = "SystemConfigurationServlet";

  /** the name of the shell template */
  protected static final String SYSTEM_CONFIGURATION_SHELL_TEMPLATE = "SystemConfigurationServletShell";

  /** the name of the explorer template */
  protected static final String SYSTEM_CONFIGURATION_EXPLORER_TEMPLATE = "SystemConfigurationServletExplorer";

  /** the name of the file handle to be stored in the template context */
  protected static final String FILE_HANDLE_CONTEXT = "directoryHandle";

  /** the name of the ordered file list to be stored in the template context */
  protected static final String FILE_LIST_CONTEXT = "orderedFiles";

  /** the name of the system info to be stored in the template context */
  protected static final String SYSTEM_INFO_CONTEXT = "systemInfo";

  /** the name of the system properties to be stored in the template context */
  protected static final String SYSTEM_PROPERTIES_CONTEXT = "systemProperties";

  /**
   * {@inheritDoc}
   */
  @Override
  public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException
  {
    // check server admin rights
    if (isServerAdmin(req, res))
    {
      final WebConnection connection = getConnection(req);
      // Used by the explorer and default branches; the shell branch fetches its ServerManager
      // again through the connection.
      final ServerManager serverManager = getManager(ServerManager.class);

      final ExtendedResourceBundle bundle = getResourceBundle(req);

      final Map<String, Object> context = new HashMap<String, Object>();

      // Called before branching, so the download branch must replace the content type and headers
      // it needs afterwards.
      initHtmlResponse(res);

      // shell output
      if ("shell".equals(getParameter(req, "mode")))
      {
        // The template gets the raw object, while the "# "-prefixed text built from it is only
        // stored as last-request data.
        final GlobalSystemInformations systemInformations = connection.getManager(ServerManager.class).getSystemInformations();
        final StringBuilder buffer = getSystemShellInfos(systemInformations);

        saveLastRequestProperties(req, buffer, LREQ_TYPE_SHELL_ID);

        context.put(SYSTEM_INFO_CONTEXT, systemInformations);
        final PrintWriter out = res.getWriter();
        render(out, SYSTEM_CONFIGURATION_SHELL_TEMPLATE, context, bundle, req);
        out.flush();
      }
      // explorer downloads
      else if ("explorer".equals(getParameter(req, "mode")))
      {
        // The value is a path inside the restricted server directory; an absent parameter becomes
        // "", which is what the first call of the explorer passes to obtain.
        String current = getParameter(req, "current");
        // no parameter set -> first start: set empty handle string
        if (current == null) current = "";

        // Closed in the finally block on every outcome, including a download, a listing, an
        // illegal handle and a FileSystemAccessException.
        final FileSystem serverDirectory = serverManager.getRestrictedServerDirectory();
        try
        {
          // obtain file handle
          final FileHandle handle = serverDirectory.obtain(current);

          // check if current handle is a file
          if (handle.isFile())
          {
            res.setContentLength((int) handle.getSize());
            res.setContentType("application/x-download");
            res.setHeader("Content-Disposition", "attachment; filename=" + handle.getName());

            // download file
            FileUtilities.copyStream(handle.load(), res.getOutputStream());
          }
          // check if current handle is a directory
          else if (handle.isDirectory())
          {
            final PrintWriter out = res.getWriter();
            final List<FileHandle> fileHandleList = handle.listFiles();

            // Sorts the listed handles in place, e.g. [b.txt, lib, a.txt, conf] becomes [conf,
            // lib, a.txt, b.txt].
            Collections.sort(fileHandleList, new FileExplorerComparator());

            // store element in context
            context.put(FILE_HANDLE_CONTEXT, handle);
            context.put(FILE_LIST_CONTEXT, fileHandleList);

            render(out, SYSTEM_CONFIGURATION_EXPLORER_TEMPLATE, context, getResourceBundle(req), req);
            out.flush();
          }
          else
          {
            // A handle that is neither file nor directory is reported on the page through
            // doShowException instead of being thrown to the container.
            final PrintWriter writer = res.getWriter();
            final IllegalStateException e = new IllegalStateException("unknown or illegal file or directory");
            doShowException(req, writer, e);
          }
        }
        catch (final FileSystemAccessException e)
        {
          // Access failures from the file-system calls are shown on the page rather than
          // propagated.
          final PrintWriter writer = res.getWriter();
          doShowException(req, writer, e);
        }
        finally
        {
          IoUtil.safeClose(serverDirectory);
        }
      }
      else
      {
        // system
        final SystemInfo systemInfo = getSystemInfo(connection);

        // properties
        final List<Pair<String, Object>> list = serverManager.getSystemProperties();

        // The same system info and property list feed both the saved text and the rendered
        // template.
        final StringBuilder buffer = getSystemConfiguration(systemInfo, list);
        saveLastRequestProperties(req, buffer, LREQ_TYPE_ID);

        // store objects in context
        context.put(SYSTEM_PROPERTIES_CONTEXT, list);
        context.put(SYSTEM_INFO_CONTEXT, systemInfo);
        final PrintWriter out = res.getWriter();
        render(out, SYSTEM_CONFIGURATION_TEMPLATE, context, bundle, req);
        out.flush();
      }
    }
  }

  /**
   * Gets system information of the administration connection.
   *
   * @param connection the administration server connection
   *
   * @return the System Information
   *
   * @throws ServletException on Servlet errors
   */
  public static SystemInfo getSystemInfo(final WebConnection connection) throws ServletException {

    // Builds a new SystemInfo on each call from MBean attributes read through AdminService and
    // from properties read through the connection's ServerManager.
    final SystemInfo systemInfo = new SystemInfo();
    final AdminService adminService = connection.getService(AdminService.class);
    final ServerManager serverManager = connection.getManager(ServerManager.class);

    // memory
    try {
      // The HeapMemoryUsage attribute is a CompositeData with the MemoryUsage keys used, committed
      // and max, each unboxed to long below.
      final CompositeData mem = (CompositeData) adminService.getServerInfo(
        "java.lang:type=Memory", "HeapMemoryUsage", true);
      final long used = (Long) mem.get("used");
      final long max = (Long) mem.get("max");
      final long comitted = (Long) mem.get("committed");
      // Load is an integer percentage of max, e.g. used 512 MB and max 2048 MB give 512*100/2048 =
      // 25; a max of 0 throws ArithmeticException, which the catch below wraps.
      systemInfo.setMemoryLoad((byte) (used * 100 / max));
      systemInfo.setMemoryMax(max);
      // Free is measured against max, not committed: max 2048 MB minus used 512 MB gives 1536 MB.
      systemInfo.setMemoryFree(max - used);
      systemInfo.setMemoryTotal(comitted);
    } catch (final Exception ex) {
      // Every failure in the memory block, such as a missing key or a null unboxed to long,
      // becomes a ServletException; the lookups after this block are not wrapped.
      throw new ServletException("Error getting memory load: " + ex.getMessage(), ex);
    }

    // jvm
    final String vmName = (String) adminService.getServerInfo("java.lang:type=Runtime", "VmName", false);
    final String vmVersion = (String) adminService.getServerInfo("java.lang:type=Runtime", "VmVersion", false);
    // String concatenation turns a null name or version into the text "null" rather than failing.
    systemInfo.setJvmName(vmName + " " + vmVersion);

    // java runtime
    final String jrversion = serverManager.getSystemProperty("java.runtime.version");
    final String jrname = serverManager.getSystemProperty("java.runtime.name");
    systemInfo.setJavaRuntime(jrname + " " + jrversion);

    // operating system and processors
    final String osName = serverManager.getSystemProperty("os.name");
    final String osArch = serverManager.getSystemProperty("os.arch");
    final String osVersion = serverManager.getSystemProperty("os.version");
    final String osPatchLevel = serverManager.getSystemProperty("sun.os.patch.level");
    // Produces the pattern "name (patch level) arch version".
    systemInfo.setOsName(osName + " (" + osPatchLevel + ") " + osArch + " " + osVersion);
    // Unboxing happens outside any try, so a null processor count throws NullPointerException to
    // the caller.
    systemInfo.setProcessorCount((Integer) adminService.getServerInfo(
        "java.lang:type=OperatingSystem", "AvailableProcessors", false));

    // date
    final Date date = new Date(System.currentTimeMillis());
    systemInfo.setCurrentTime(date);

    // working directory
    systemInfo.setWorkingDir(serverManager.getProperty("cmsroot"));
    systemInfo.setPathSeparator(serverManager.getSystemProperty("path.separator"));
    return systemInfo;
  }

  /**
   * Formats system informations and system properties as text.
   *
   * @param systemInfo the system info to be used
   * @param list the list of system properties
   *
   * @return the formatted text
   */
  public static StringBuilder getSystemConfiguration(final SystemInfo systemInfo, final List<Pair<String, Object>> list)
  {
    final StringBuilder buffer = new StringBuilder();
    // Memory values are appended in the order the label names them, separated by "/".
    buffer.append("Memory Usage (Load/Free/Total/Max): ");

    buffer.append(systemInfo.getMemoryLoadFormatted());
    buffer.append("/");
    buffer.append(systemInfo.getMemoryFreeFormatted());
    buffer.append("/");
    buffer.append(systemInfo.getMemoryTotalFormatted());
    buffer.append("/");
    buffer.append(systemInfo.getMemoryMaxFormatted());

    buffer.append("\nJVM: ");
    buffer.append(systemInfo.getJvmName());

    buffer.append("\nOS: ");
    buffer.append(systemInfo.getOsName());

    buffer.append("\nAvailableProcessors: ");
    buffer.append(systemInfo.getProcessorCount());

    buffer.append("\ncurrentTime: ");
    buffer.append(systemInfo.getCurrentTime());

    // A blank line separates the summary from the property list added by appendProperties.
    buffer.append("\n\nSystem Properties:\n");
    appendProperties(buffer, list);
    return buffer;
  }

  /**
   * Formats system informations e.g. "java -version" as text lines prefixed with "# ".
   *
   * @param systemInformations the system informations
   *
   * @return the formatted text
   */
  public static StringBuilder getSystemShellInfos(final GlobalSystemInformations systemInformations)
  {
    // Every content line starts with "# "; the java, javac and sysinfo sections appear only when
    // their result is non-null, and each ends with a blank line.
    final StringBuilder buffer = new StringBuilder();

    // Version
    buffer.append("# Version: ").append(systemInformations.getServerVersionString()).append("\n");
    // OS
    buffer.append("# OS: ").append(systemInformations.getOsName()).append("\n");
    // Date
    buffer.append("# Date: ").append(systemInformations.getDate()).append("\n");
    buffer.append("\n");

    // Java Version
    final GlobalSystemInformations.JavaShellResult javaResult = systemInformations.getJavaShellResult();
    if (javaResult != null)
    {
      buffer.append("# java -version\n");
      buffer.append("# ").append(javaResult.getVersion()).append("\n");
      buffer.append("# ").append(javaResult.getJava()).append("\n");
      // The HotSpot line is left out when it is null; the other java lines are always written.
      if (javaResult.getJavaHotSpot() != null) buffer.append("# ").append(javaResult.getJavaHotSpot()).append("\n");
      for (final String line : javaResult.getAdditionalLines())
      {
        buffer.append("# ").append(line).append("\n");
      }
      buffer.append("\n");
    }

    // Java Compilerversion
    final GlobalSystemInformations.JavacShellResult javacResult = systemInformations.getJavacShellResult();
    if (javacResult != null)
    {
      buffer.append("# javac -version\n");
      buffer.append("# ").append(javacResult.getVersion()).append("\n");
      buffer.append("\n");
    }

    // Sysinfo
    final GlobalSystemInformations.SysinfoShellResult sysinfoResult = systemInformations.getSysinfoShellResult();
    if (sysinfoResult != null)
    {
      final Map<String, List<String>> outputs = sysinfoResult.getSeparatedOutputs();
      // One block per key, headed by the key; block order follows the iteration order of the map
      // returned by getSeparatedOutputs.
      for (final Map.Entry<String, List<String>> entry : outputs.entrySet())
      {
        buffer.append("# ").append(entry.getKey()).append("\n");
        for (final String line : entry.getValue())
        {
          buffer.append("# ").append(line).append("\n");
        }
        buffer.append("\n");
      }
    }

    return buffer;
  }

  // --------------------------------------------------------------------------
  // Ancillary methods
  // --------------------------------------------------------------------------

  /**
   * Comparator sorting directories before files, each group by name.
   */
  private static class FileExplorerComparator implements Comparator<FileHandle> {

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(final FileHandle h1, final FileHandle h2) {
      // Handles of the same kind compare by name with String.compareTo, which is case-sensitive,
      // so "Zeta" sorts before "alpha".
      if(h1.isDirectory() && h2.isDirectory()) return h1.getName().compareTo(h2.getName());
      else if(h1.isFile() && h2.isFile()) return h1.getName().compareTo(h2.getName());
      else if(h1.isDirectory()) return -1;
      else if(h2.isDirectory()) return 1;
      // Reached only when neither handle is a directory and they are not both files, e.g. a file
      // against a handle that is neither; these count as equal.
      return 0;
    }
  }
}
