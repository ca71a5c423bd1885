/*
 * Keeps a most-recent-first list of servers, each with up to five recently used projects, and
 * stores it as one Base64 text in an HTTP cookie or in a file. Each entry is a map that is written
 * as a JSON object. serialize deflates a version number, an entry count and length-prefixed UTF-8
 * JSON entries, then encodes the result. parse reverses these steps. The static updateCookie and
 * updateFile methods each load the stored list, move the given server to the front with
 * updateServer, and write the list back.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.Base64;
import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;
import de.galbevo.common.json.JsonObjects;
import de.galbevo.common.json.JsonTokener;
import de.galbevo.common.math.Varint;
import de.galbevo.common.util.Cache;
import de.galbevo.firstspirit.access.project.Project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Remembers recently used servers and their projects, stored compressed in an http cookie or a file.
 */
public class ServerInfoCookie {

  /**
   * Not a logger instance; the class is passed to Logging.logError as the source of each error
   * message.
   */
  private static final Class<ServerInfoCookie> LOGGER = ServerInfoCookie.class;
  /**
   * Written first by serialize; parse returns an empty list for any other version instead of
   * failing.
   */
  private static final int VERSION = 1;
  /**
   * Limit on the length of the Base64 cookie value in characters; serialize drops the oldest
   * entries until the value is shorter than this.
   */
  private static final int COOKIE_THRESHOLD = 2048;
  private static final int PROJECT_THRESHOLD = 5;
  private static final String COOKIE_NAME = "fs-server-info";
  private static final String FILE_NAME = "fs-server-info.dat";
  /**
   * Maps a request host to the cookie domain resolved for it, so name lookups are not repeated;
   * hosts that fail to resolve are never stored.
   */
  private static final Cache<String, String> DOMAIN_CACHE = Cache.Factory.create(16);
  private static final String ENCODING = "UTF-8";

  /**
   * Index 0 is always the most recently updated server; serialize relies on this to drop entries
   * from the end.
   */
  private final List<ServerInfoEntry> _list = new ArrayList<>();

  public ServerInfoCookie() {
  }

  /**
   * Returns the entries, most recently updated first.
   */
  public List<ServerInfoEntry> getServers() {
    return Collections.unmodifiableList(_list);
  }

  private ServerInfoEntry getServer(String url) {
    for (ServerInfoEntry entry : _list) {
      if (entry.getUrl().equals(url)) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Returns null without touching the list when the server has no URL.
   */
  public ServerInfoEntry updateServer(ServerInformation server, Project project) {
    String url = server.getUrl();
    String licenseId = server.getLicenseId();
    String serverName = server.getServerName();
    if (url != null) {
      return updateServer(url, licenseId, serverName, project);
    } else {
      return null;
    }
  }

  /**
   * Matches an existing entry by exact URL. License id and name are overwritten even with null. A
   * null project leaves the project list unchanged but still moves the entry to the front.
   */
  public ServerInfoEntry updateServer(String url, String licenseId, String serverName, Project project) {
    ServerInfoEntry serverInfoEntry = getServer(url);
    if (serverInfoEntry == null) {
      serverInfoEntry = new ServerInfoEntry(url);
    }
    serverInfoEntry.setLicenseId(licenseId);
    serverInfoEntry.setName(serverName);
    if (project != null) {
      serverInfoEntry.addProject(project.getId(), project.getName());
    }
    // The check is true both for a new entry (-1) and for one further down the list; removing a
    // new entry finds nothing, so it is only inserted.
    if (_list.indexOf(serverInfoEntry) != 0) {
      _list.remove(serverInfoEntry);
      _list.add(0, serverInfoEntry);
    }
    return serverInfoEntry;
  }

  /**
   * Serializes the entries, dropping the oldest ones until the encoded result is shorter than
   * the threshold (a negative threshold means no limit).
   */
  String serialize(int threshold) throws IOException {
    // Tries every prefix length from the full list down to zero. Example: with four entries and
    // threshold 2048, if four encode to 2300 characters and three to 1900, the three newest are
    // returned.
    for (int count = _list.size(); count >= 0; count--) {
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      // A fresh Deflater each attempt, ended in the finally block to release its native memory.
      Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
      DeflaterOutputStream deflating = new DeflaterOutputStream(result, deflater);
      try {
        // Closing this stream finishes the deflate data, so result must only be read after this
        // block.
        try (DataOutputStream out = new DataOutputStream(deflating)) {
          Varint.ByteDataOutput byteDataOutput = new Varint.ByteDataOutput(out);
          Varint.writeUnsignedVarInt(VERSION, byteDataOutput);
          Varint.writeUnsignedVarInt(count, byteDataOutput);
          for (int i = 0; i < count; i++) {
            ServerInfoEntry entry = _list.get(i);
            try {
              Object json = JsonObjects.toJson(entry._data);
              String string = json.toString();
              byte[] bytes = string.getBytes(ENCODING);
              // The length is the UTF-8 byte count, not the character count, because parse reads
              // exactly this many bytes.
              Varint.writeUnsignedVarInt(bytes.length, byteDataOutput);
              out.write(bytes);
            } catch (JsonException jsonException) {
              throw new IOException(
                  "unable to serialize server info entry: " + jsonException.getMessage(),
                  jsonException);
            }
          }
        }
      } finally {
        deflater.end();
      }
      String encoded = Base64.encode(result.toByteArray(), false);
      // A negative threshold accepts the first attempt, which holds the whole list.
      if (threshold < 0 || encoded.length() < threshold) {
        return encoded;
      }
    }
    throw new IOException(
        "unable to serialize server info while keeping threshold of " + COOKIE_THRESHOLD);
  }

  /**
   * Builds a list from a stored value; null gives an empty list. A corrupt entry whose JSON fails
   * to parse is logged and skipped, while broken Base64, deflate data or a truncated stream raise
   * an exception.
   */
  @SuppressWarnings("unchecked")
  static ServerInfoCookie parse(String value) throws IOException {
    ServerInfoCookie cookie = new ServerInfoCookie();
    if (value != null) {
      byte[] decoded = Base64.decode(value);
      ByteArrayInputStream input = new ByteArrayInputStream(decoded);
      InflaterInputStream inflating = new InflaterInputStream(input);
      DataInputStream in = new DataInputStream(inflating);
      Varint.ByteDataInput byteDataInput = new Varint.ByteDataInput(in);
      int version = Varint.readUnsignedVarInt(byteDataInput);
      if (version == VERSION) {
        int count = Varint.readUnsignedVarInt(byteDataInput);
        for (int i = 0; i < count; i++) {
          int length = Varint.readUnsignedVarInt(byteDataInput);
          // Consumes exactly the stored length even if the JSON inside is bad, so the next entry's
          // length prefix is read from the right position.
          byte[] bytes = readBytes(in, length);
          String string = new String(bytes, ENCODING);
          JsonTokener tokener = new JsonTokener(string);
          try {
            Object json = tokener.nextValue();
            // Values that are not JSON objects, or do not convert to a Map, are skipped silently.
            if (json instanceof JsonObject) {
              Object object = JsonObjects.fromJson(json);
              if (object instanceof Map) {
                ServerInfoEntry entry = new ServerInfoEntry((Map<String, Object>) object);
                cookie._list.add(entry);
              }
            }
          } catch (JsonException e) {
            Logging.logError("Failed read server info cookie entry: " + e.getMessage(), e, LOGGER);
          }
        }
      }
    }
    return cookie;
  }

  /**
   * Reads exactly length bytes in chunks of up to 8192, since a single read on an inflating stream
   * may return fewer. It throws EOFException if the stream ends first. The initial buffer is
   * capped so a large declared length does not allocate at once.
   */
  private static byte[] readBytes(DataInputStream in, int length) throws IOException {
    if (length < 0) {
      throw new IOException("invalid server info entry length: " + length);
    }
    byte[] buffer = new byte[8192];
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
    int remaining = length;
    while (remaining > 0) {
      int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
      if (read < 0) {
        throw new EOFException();
      }
      out.write(buffer, 0, read);
      remaining -= read;
    }
    return out.toByteArray();
  }

  /**
   * Serializes under COOKIE_THRESHOLD and sends a cookie for the whole site (path "/"), hidden
   * from scripts and with the largest possible max age.
   */
  void writeCookie(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String value = serialize(COOKIE_THRESHOLD);
    Cookie httpCookie = new Cookie(COOKIE_NAME, value);
    httpCookie.setDomain(determineCookieDomain(request.getServerName()));
    httpCookie.setHttpOnly(true);
    httpCookie.setMaxAge(Integer.MAX_VALUE);
    httpCookie.setPath("/");
    response.addCookie(httpCookie);
  }

  /**
   * Creates the directory if needed. A missing, unreadable or unparsable file starts a new list.
   * The file is overwritten with the full list, since serialize(-1) drops nothing.
   */
  public static ServerInfoCookie updateFile(Path directory, ServerInformation server, Project project) throws IOException {
    if (!Files.isDirectory(directory)) {
      Files.createDirectories(directory);
    }
    Path file = directory.resolve(FILE_NAME);
    ServerInfoCookie serverInfoCookie = readFile(file);
    if (serverInfoCookie == null) {
      serverInfoCookie = new ServerInfoCookie();
    }
    serverInfoCookie.updateServer(server, project);
    String value = serverInfoCookie.serialize(-1);
    Files.write(file, value.getBytes(Charset.forName(ENCODING)));
    return serverInfoCookie;
  }

  /**
   * Returns null instead of throwing when the file is absent or its content raises an IOException
   * while parsing.
   */
  private static ServerInfoCookie readFile(Path file) {
    if (Files.isRegularFile(file) && Files.isReadable(file)) {
      try {
        String content = new String(Files.readAllBytes(file), Charset.forName(ENCODING));
        return parse(content);
      } catch (IOException e) {
        Logging.logError("Failed reading server info cookie from file " + file, e, LOGGER);
      }
    }
    return null;
  }

  /**
   * Reads the request's cookie, updates it, and adds the new cookie to the response. A cookie that
   * cannot be parsed is replaced by a list holding only the given server.
   */
  public static ServerInfoCookie updateCookie(HttpServletRequest request, HttpServletResponse response, ServerInformation server, Project project) throws IOException {
    ServerInfoCookie serverInfoCookie = readCookie(request);
    if (serverInfoCookie == null) {
      serverInfoCookie = new ServerInfoCookie();
    }
    serverInfoCookie.updateServer(server, project);
    serverInfoCookie.writeCookie(request, response);
    return serverInfoCookie;
  }

  private static ServerInfoCookie readCookie(HttpServletRequest request) {
    Cookie[] cookies = request.getCookies();
    if (cookies != null) {
      // If a matching cookie fails to parse, the loop goes on to any later cookie with the same
      // name.
      for (Cookie cookie : cookies) {
        if (COOKIE_NAME.equals(cookie.getName())) {
          try {
            return parse(cookie.getValue());
          } catch (IOException e) {
            Logging.logError("Failed reading server info cookie from http cookie", e, LOGGER);
          }
        }
      }
    }
    return null;
  }

  /**
   * Determines the cookie domain for the given host by resolving its domain suffixes,
   * starting with the shortest one. IP addresses and plain host names are returned unchanged.
   */
  private static String determineCookieDomain(String host) {
    // Only names containing a dot that are not dotted IPv4 literals are resolved; other hosts and
    // null are returned as they are.
    if (host != null && host.contains(".") && !host.matches("^\\d{1,3}(\\.\\d{1,3}){3}$")) {
      String cached = DOMAIN_CACHE.get(host);
      if (cached != null) {
        return cached;
      }
      int index = host.lastIndexOf('.');
      while (index > -1) {
        try {
          String domain = host.substring(index + 1);
          InetAddress address = InetAddress.getByName(domain);
          // For an address looked up by name, getHostName gives back that name, so the value
          // returned is the suffix that resolved.
          String hostName = address.getHostName();
          DOMAIN_CACHE.set(host, hostName);
          return hostName;
        } catch (Exception e) {
          // For the first dot this yields -1 and ends the loop; for "a.b" only "b" is ever tried.
          index = host.lastIndexOf('.', index - 1);
        }
      }
    }
    return host;
  }

  /**
   * Accepts any Number, so an id parsed back from JSON as an Integer or a Long both work.
   */
  private static long getLong(Object value, long fallback) {
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    return fallback;
  }

  private static String getString(Object value, String fallback) {
    if (value instanceof String) {
      return (String) value;
    }
    return fallback;
  }

  /**
   * Class ServerInfoEntry stores information about a server.
   *
   * @see ServerInfoCookie
   */
  public static class ServerInfoEntry {

    /**
     * Short keys keep the JSON small so that more entries fit under the cookie threshold.
     */
    private static final String URL = "u";
    private static final String LICENSE = "l";
    private static final String NAME = "n";
    private static final String PROJECTS = "p";

    /**
     * The map that is serialized directly as the entry's JSON object; setters and addProject write
     * into it.
     */
    private final Map<String, Object> _data;

    /**
     * Wraps the parsed map itself, so later updates change that map.
     */
    ServerInfoEntry(Map<String, Object> data) {
      _data = data;
    }

    ServerInfoEntry(String url) {
      _data = new HashMap<>();
      _data.put(URL, url);
    }

    /**
     * Returns the url of the server.
     */
    public String getUrl() {
      // Missing or non-string URLs read as an empty string, which getServer then compares against.
      return getString(_data.get(URL), "");
    }


    /**
     * Returns the license id of the server.
     */
    public String getLicenseId() {
      return getString(_data.get(LICENSE), null);
    }

    /**
     * Returns the name of the server.
     */
    public String getName() {
      return getString(_data.get(NAME), null);
    }

    /**
     * Delivers a stored list containing all previously accessed entries of type
     * {@link ProjectInfoEntry}.
     *
     * @return ordered List of {@link ProjectInfoEntry}-instances.
     */
    @SuppressWarnings("unchecked")
    public List<ProjectInfoEntry> getProjects() {
      // Builds new wrapper objects on each call, skipping stored items that are not maps.
      List<ProjectInfoEntry> result = new ArrayList<>();
      Object value = _data.get(PROJECTS);
      if (value instanceof List) {
        for (Object entry : ((List) value)) {
          if (entry instanceof Map) {
            result.add(new ProjectInfoEntry((Map<String, Object>) entry));
          }
        }
      }
      return Collections.unmodifiableList(result);
    }

    private void setLicenseId(String licenseId) {
      _data.put(LICENSE, licenseId);
    }

    private void setName(String serverName) {
      _data.put(NAME, serverName);
    }

    /**
     * Moves the given project to the front of the project list, keeping at most
     * {@value #PROJECT_THRESHOLD} projects.
     */
    @SuppressWarnings("unchecked")
    private void addProject(long projectId, String projectName) {
      // Rebuilds the list without any project of the same id, puts the new one first and trims it
      // to five. Example: ids [3,7,9,1,4] plus 8 give [8,3,7,9,1]; adding 9 instead gives
      // [9,3,7,1,4].
      List<Map<String, Object>> projects = new ArrayList<>();
      Object value = _data.get(PROJECTS);
      if (value instanceof List) {
        for (Object entry : ((List) value)) {
          if (entry instanceof Map) {
            ProjectInfoEntry projectInfoEntry = new ProjectInfoEntry((Map<String, Object>) entry);
            // A stored project without a readable id counts as id 0, so adding project 0 also
            // drops it.
            if (projectInfoEntry.getId() != projectId) {
              projects.add((Map<String, Object>) entry);
            }
          }
        }
      }
      ProjectInfoEntry projectInfoEntry = new ProjectInfoEntry(projectId, projectName);
      projects.add(0, projectInfoEntry._data);
      while (projects.size() > PROJECT_THRESHOLD) {
        projects.remove(PROJECT_THRESHOLD);
      }
      _data.put(PROJECTS, projects);
    }

    /**
     * Class ProjectInfoEntry stores information about a project.
     *
     * @see ServerInfoCookie
     */
    public static class ProjectInfoEntry {

      private static final String ID = "i";
      private static final String NAME = "n";

      private final Map<String, Object> _data;

      ProjectInfoEntry(Map<String, Object> data) {
        _data = data;
      }

      ProjectInfoEntry(long id, String name) {
        _data = new HashMap<>();
        _data.put(ID, id);
        // String.valueOf stores a null name as the text "null", so getName never sees a missing
        // value for new entries.
        _data.put(NAME, String.valueOf(name));
      }

      /**
       * Returns the project ID.
       */
      public long getId() {
        // A missing or non-numeric id reads as 0.
        return getLong(_data.get(ID), 0L);
      }

      /**
       * Returns the project name.
       */
      public String getName() {
        return getString(_data.get(NAME), "");
      }
    }
  }

}
