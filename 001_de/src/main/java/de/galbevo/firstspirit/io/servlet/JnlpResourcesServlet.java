/*
 * Serves the files a client launcher downloads, but only for a user key that appears as the first
 * segment of the request path. doGet splits the URI into that key and the remaining path, and
 * getResource validates the key before choosing a handler by the path's suffix or prefix. The two
 * jar handlers prefer a file inside the web application and fall back to a ServerManager stream.
 * Both answer If-Modified-Since with 304 and send only headers for HEAD. JRE archives always come
 * from ServerManager, and other resources under a few allowed prefixes are forwarded. A path that
 * matches no branch gets no response written here.
 */
package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.LauncherResourceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Servlet returns the files needed by the client launcher for a validated user key:
 * <ul>
 * <li>fs-client.jar (tar-xz or gzip encoded, if accepted and available)</li>
 * <li>fs-isolated-client.jar</li>
 * <li>the Windows and macOS jre below /jre-win/ and /jre-mac/</li>
 * <li>resources below /clientjar/, /launcher/ and /img/</li>
 * </ul>
 *
 * @see ServerManager
 */
public class JnlpResourcesServlet extends FSServlet {
  private static final long serialVersionUID = 1L;
  public static final String JRE_WIN_PREFIX = "jre-win/";
  public static final String JRE_MAC_PREFIX = "jre-mac/";
  private static final String JAR_MIME_TYPE = "application/x-java-archive";
  private static final String MIME_ZIP = "application/zip";
  private static final String MIME_GZIP = "application/gzip";
  private static final String MIME_BINARY = "application/octet-stream";
  private static final String CACHE_CONTROL_VALUE = "public, must-revalidate";

  private static final String ACCEPT_ENCODING = "accept-encoding";
  private static final String CONTENT_ENCODING = "Content-Encoding";
  private static final String CACHE_CONTROL = "Cache-Control";
  private static final String LAST_MODIFIED = "Last-Modified";
  private static final String IF_MODIFIED_SINCE = "If-Modified-Since";
  private static final String CONTENT_DISPOSITION = "Content-Disposition";
  private static final String FS_CLIENT_JAR_PATH = "/clientjar/";

  /**
   * Prefixes that getResource may forward to. The list is unmodifiable, so it can be shared by all
   * requests.
   */
  private static final Collection<String> PATHS_ACCESSIBLE = Collections.unmodifiableList(Arrays.asList(
      FS_CLIENT_JAR_PATH,
      "/launcher/",
      "/img/"));

  @Override
  public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    // POST is handled exactly like GET.
    doGet(request, response);
  }

  @Override
  public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    String uri = request.getRequestURI();
    final String servletPath = request.getServletPath();
    // Example: URI "/ctx/jnlp/KEY/launcher/a.png" with servlet path "/jnlp" leaves
    // "/KEY/launcher/a.png". The leading slash is then dropped, giving key "KEY" and path
    // "/launcher/a.png". The path keeps its leading slash, which the prefix checks in getResource
    // rely on.
    final int servletPathIndex = uri.indexOf(servletPath);
    if (servletPathIndex == -1) {
      throw new IllegalArgumentException("Unable to parse request: uri='" + uri + "' servletPath='" + servletPath + '\'');
    }
    uri = uri.substring(servletPathIndex + servletPath.length());
    // If nothing follows the servlet path, charAt(0) throws StringIndexOutOfBoundsException.
    if (uri.charAt(0) == '/') {
      uri = uri.substring(1);
    }
    final int slashIndex = uri.indexOf('/');
    if (slashIndex == -1) {
      throw new IllegalArgumentException("Unable to parse request: uri='" + uri + '\'');
    }
    final String userKey = uri.substring(0, slashIndex);
    final String path = uri.substring(slashIndex);

    getResource(request, response, userKey, path);
  }

  public void getResource(HttpServletRequest request, HttpServletResponse response, String userKey, String path) throws ServletException, IOException {
    // The key is checked before any path inspection, so an invalid key gets 403 whatever resource
    // was asked for.
    if (!UserRegistry.validate(getManagerProvider(), getServletContext(), userKey)) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN, "No User!");
      return;
    }

    // Suffix checks come first, so "/clientjar/fs-client.jar" goes to getClientJar rather than to
    // the forward branch. "fs-isolated-client.jar" does not end with "fs-client.jar", so the first
    // two branches cannot overlap.
    if (path.endsWith("fs-client.jar")) {
      getClientJar(request, response);
    } else if (path.endsWith("fs-isolated-client.jar")) {
      getIsolatedClientJar(request, response);
    } else if (path.startsWith("/" + JRE_WIN_PREFIX)) {
      getJre(request, response, ServerManager::getLauncherJreWinFileMetaData, ServerManager::getLauncherJreWin);
    } else if (path.startsWith("/" + JRE_MAC_PREFIX)) {
      getJre(request, response, ServerManager::getLauncherJreMacFileMetaData, ServerManager::getLauncherJreMac);
    } else if (!path.endsWith("/") && PATHS_ACCESSIBLE.stream().anyMatch(path::startsWith) && !path.contains("..")) {
      final RequestDispatcher dispatcher = request.getRequestDispatcher(path);
      dispatcher.forward(request, response);
    }
  }

  /**
   * The two function arguments choose between the Windows and macOS variants. Headers come from
   * the metadata call before the HEAD check, so HEAD and GET report the same type, disposition and
   * caching. The stream is fetched only when a body is sent.
   */
  private void getJre(final HttpServletRequest request,
                      final HttpServletResponse response,
                      final ServerManagerCall<LauncherResourceInfo> getInfo,
                      final ServerManagerCall<FixedLengthInputStream> getStream) throws IOException {
    final LauncherResourceInfo launcherInfo = getInfo.call(getManager(ServerManager.class));
    // The MIME type is derived from the archive's file name, not from its contents.
    response.setContentType(getArchiveMimeType(launcherInfo.getFileName()));
    response.setHeader(CONTENT_DISPOSITION, "attachment; filename=" + launcherInfo.getFileName());
    response.setHeader(CACHE_CONTROL, CACHE_CONTROL_VALUE);

    if (!isHeadRequest(request)) {
      final ServerManager serverManager = getManager(ServerManager.class);
      final FixedLengthInputStream stream = getStream.call(serverManager);
      response.setContentLength((int) stream.getLength());
      IoUtil.copyStream(stream, response.getOutputStream());
    }
  }

  /**
   * Serves a single fixed file name with no Accept-Encoding negotiation. When a body is sent,
   * Content-Encoding is ServerManager.ENCODING_JAR for both the local file and the server stream.
   */
  private void getIsolatedClientJar(final HttpServletRequest request, final HttpServletResponse response) throws IOException {

    String contentEncoding;

    response.setContentType(JAR_MIME_TYPE);
    String downloadFilename;

    contentEncoding = ServerManager.ENCODING_JAR;
    downloadFilename = "fs-isolated-client.jar";

    InputStream in;
    // A file inside the web application takes precedence over the ServerManager copy.
    final File localClientJarFile = getFileIfExists(FS_CLIENT_JAR_PATH + "fs-isolated-client.jar");

    response.setHeader(CONTENT_DISPOSITION, "attachment; filename=fs-isolated-client.jar");
    response.setHeader(CACHE_CONTROL, CACHE_CONTROL_VALUE);
    if (localClientJarFile != null) { // use local target jar
      Logging.logDebug("Loading " + localClientJarFile.getPath(), JnlpResourcesServlet.class);
      response.setContentLength((int) localClientJarFile.length());
      response.setDateHeader(LAST_MODIFIED, localClientJarFile.lastModified());

      // was the file modified since the user signalled it has it?
      // -1 means the header is absent
      if (request.getDateHeader(IF_MODIFIED_SINCE) > -1
        &&
        localClientJarFile.lastModified() <= request.getDateHeader(IF_MODIFIED_SINCE) + 1000) {
        // the 1000 is because Windows does not track millisecond differences
        // NotModified
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        // Example: If-Modified-Since 10:00:00.000 and a file time of 10:00:00.800 gives 800 ≤
        // 1000, so the response is 304. Returning here also skips Content-Encoding and the body.
        return;
      }

      // HEAD stops after the headers, before the file is opened.
      if (isHeadRequest(request)) return;

      in = new FileInputStream(localClientJarFile);
    } else { // use server-managers jar stream
      final ServerManager serverManager = getManager(ServerManager.class);
      final FixedLengthInputStream serverStream = serverManager.getClientJar("fs-isolated-client.jar");
      // Without a local file or a server stream the response is 404.
      if (serverStream == null) {
        Logging.logError("404: clientjar not found", getClass());
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "clientjar not found");
        return;
      }

      response.setContentLength((int) serverStream.getLength());

      // In the 304 and HEAD cases below the stream is closed explicitly, because only the copy
      // step would otherwise consume it.
      final long lastModified = serverManager.getClientJarLastModified("fs-isolated-client.jar");
      response.setDateHeader(LAST_MODIFIED, lastModified);

      // 1000 because of Windows time not supporting milliseconds
      if (request.getDateHeader(IF_MODIFIED_SINCE) > -1
        &&
        lastModified <= request.getDateHeader(IF_MODIFIED_SINCE) + 1000) {
        // NotModified
        IoUtil.safeClose(serverStream);
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return;
      }

      if (isHeadRequest(request)) {
        IoUtil.safeClose(serverStream);
        return;
      }

      in = serverStream;
    }
    // Reached only when a body will be sent.
    response.setHeader(CONTENT_ENCODING, contentEncoding);
    IoUtil.copyStream(in, response.getOutputStream());
  }

  /**
   * Negotiates the encoding against local files in order tar-xz, then gzip, then plain. Each step
   * is taken only if the client accepts it and the matching file exists. Example: Accept-Encoding
   * "gzip, tar-xz" with only fs-client.jar.gz present fails the .txz lookup and serves the .gz
   * file with Content-Encoding gzip.
   */
  private void getClientJar(final HttpServletRequest request, final HttpServletResponse response) throws IOException {

    String contentEncoding = null;
    String downloadFilename = null;

    response.setContentType(JAR_MIME_TYPE);
    boolean tarXz = false;
    boolean gzip = false;

    InputStream in;
    File localClientJarFile = null;

    final String acceptEncoding = request.getHeader(ACCEPT_ENCODING);
    if (acceptEncoding != null) {
      // Lowercasing makes the match case-insensitive. contains() also matches the tokens inside
      // longer strings or q-values.
      final String encodings = acceptEncoding.toLowerCase(Locale.ENGLISH);
      tarXz = encodings.contains("tar-xz");
      if (tarXz) {
        contentEncoding = "tar-xz";
        downloadFilename = "fs-client.jar.txz";
        localClientJarFile = getFileIfExists(FS_CLIENT_JAR_PATH + "fs-client.jar.txz");
      }
      // The gzip flag is set even when a tar-xz file was found, because both flags go to
      // ServerManager in the fallback branch.
      gzip = encodings.contains("gzip");
      if ((localClientJarFile == null) && gzip) {
        contentEncoding = "gzip";
        downloadFilename = "fs-client.jar.gz";
        localClientJarFile = getFileIfExists(FS_CLIENT_JAR_PATH + "fs-client.jar.gz");
      }
    }
    // The plain fallback resets contentEncoding to null, so no Content-Encoding header is sent for
    // an uncompressed jar.
    if (localClientJarFile == null) {
      contentEncoding = null;
      downloadFilename = "fs-client.jar";
      localClientJarFile = getFileIfExists(FS_CLIENT_JAR_PATH + "fs-client.jar");
    }

    response.setHeader(CONTENT_DISPOSITION, "attachment; filename=" + downloadFilename);
    response.setHeader(CACHE_CONTROL, CACHE_CONTROL_VALUE);
    if (localClientJarFile != null) { // use local target jar
      Logging.logDebug("Loading " + localClientJarFile.getPath(), this.getClass());
      response.setContentLength((int) localClientJarFile.length());
      response.setDateHeader(LAST_MODIFIED, localClientJarFile.lastModified());

      // was the file modified since the user signalled it has it?
      // -1 means the header is absent
      if (request.getDateHeader(IF_MODIFIED_SINCE) > -1
          &&
          localClientJarFile.lastModified() <= request.getDateHeader(IF_MODIFIED_SINCE) + 1000) {
        // the 1000 is because Windows does not track millisecond differences
        // NotModified
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return;
      }

      if (isHeadRequest(request)) return;

      in = new FileInputStream(localClientJarFile);
    } else { // use server-managers jar stream
      final ServerManager serverManager = getManager(ServerManager.class);
      // The pair's key is the jar name used for both the stream and its modification time, and its
      // value becomes the Content-Encoding. The flags reflect what the client accepts, not which
      // local files exist. The disposition name set above stays "fs-client.jar" in this branch.
      final Pair<String, String> targetJarFile = serverManager.getClientJarEncodingAvailable(tarXz, gzip);
      contentEncoding = targetJarFile.getValue();
      final String clientJarName = targetJarFile.getKey();
      final FixedLengthInputStream serverStream = serverManager.getClientJar(clientJarName);
      if (serverStream == null) {
        Logging.logError("404: clientjar not found", this.getClass());
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "clientjar not found");
        return;
      }

      response.setContentLength((int) serverStream.getLength());

      final long lastModified = serverManager.getClientJarLastModified(clientJarName);
      response.setDateHeader(LAST_MODIFIED, lastModified);

      // 1000 because of Windows time not supporting milliseconds
      if (request.getDateHeader(IF_MODIFIED_SINCE) > -1
          &&
          lastModified <= request.getDateHeader(IF_MODIFIED_SINCE) + 1000) {
        // NotModified
        IoUtil.safeClose(serverStream);
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return;
      }

      if (isHeadRequest(request)) {
        IoUtil.safeClose(serverStream);
        return;
      }

      in = serverStream;
    }
    // A null encoding, as in the plain local case or a null pair value, leaves the header out.
    if (contentEncoding != null) {
      response.setHeader(CONTENT_ENCODING, contentEncoding);
    }
    IoUtil.copyStream(in, response.getOutputStream());
  }

  /**
   * Maps a web-application path to a disk file. getRealPath returns null when the container cannot
   * translate the path. Null is returned both for that case and when the target is not a regular
   * file, and callers treat null as "use the next option".
   */
  private File getFileIfExists(final String path) {
    final String pathToClientJar = getServletContext().getRealPath(path);
    if (pathToClientJar != null) {
      final File file = new File(pathToClientJar);
      if (file.isFile()) {
        return file;
      }
    }
    return null;
  }

  /**
   * Lowercases with Locale.ROOT, so "JRE.TAR.GZ" gives application/gzip. ".zip" gives
   * application/zip, and anything else, including ".tgz", gives application/octet-stream.
   */
  private static String getArchiveMimeType(String fileName) {
    fileName = fileName.toLowerCase(Locale.ROOT);
    if (fileName.endsWith(".zip")) {
      return MIME_ZIP;
    }
    if (fileName.endsWith(".tar.gz")) {
      return MIME_GZIP;
    }
    return MIME_BINARY;
  }

  @FunctionalInterface
  private interface ServerManagerCall<T> {
    T call(ServerManager serverManager) throws IOException;
  }

}
