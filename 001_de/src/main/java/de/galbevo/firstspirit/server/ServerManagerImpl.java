package de.galbevo.firstspirit.server;

import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.project.ConversionTable;
import de.galbevo.firstspirit.common.GlobalSystemInformations;
import de.galbevo.firstspirit.common.ThreadInfo;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.BuildInfo;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.PasswordEncryptionKey;
import de.galbevo.firstspirit.manager.ServerInfoResponse;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.ServerManagerProxy;
import de.galbevo.firstspirit.manager.SessionCookieProperties;
import de.galbevo.firstspirit.server.event.ServerEvent;
import de.galbevo.firstspirit.server.event.ServerEventImpl;
import de.galbevo.firstspirit.server.licensemanagement.LicenseValidatorLoader;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.templatemanagement.ConversionTableImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.ThreadMXBean;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The server manager: holds the server configuration (conf/fs-server.conf) and answers version,
 * license, system and update questions. The license values are the ones the license check has set;
 * this manager only passes them on.
 */
public class ServerManagerImpl extends AbstractManager implements ServerServerManager {

  private static final Class<ServerManagerImpl> LOGGER = ServerManagerImpl.class;
  private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=ServerManager";

  /** marker file (relative to the server root) of a server whose repositories use BerkeleyDB 7 */
  public static final String BDB7_MARKER_FILE = SERVER_DATA_DIR + File.separator + "bdb7.marker";

  /** hash of the license, set by the license check */
  public static volatile byte[] licenseHash;

  private static final String SERVER_CONF = CONF_DIR + File.separator + "fs-server.conf";
  private static final String WRAPPER_CONF = CONF_DIR + File.separator + "fs-wrapper.conf";
  private static final String WRAPPER_VENDOR_CONF = CONF_DIR + File.separator + "fs-wrapper-vendor.conf";
  private static final String WEBAPP_XML = CONF_DIR + File.separator + "fs-webapp.xml";
  private static final String PASSWORD_KEY_FILE = CONF_DIR + File.separator + "fs-password.key";
  private static final String UID_CONVERSION_FILE = SERVER_DATA_DIR + File.separator + "fs-uidconversion.conf";
  private static final String CLASS_MAPPING_FILE = SERVER_DATA_DIR + File.separator + "fs-classmapping.conf";
  private static final String UPDATE_DIR = SERVER_DIR + File.separator + "update";
  private static final String UPDATE_JAR = "fs-update.jar";
  private static final String JRE_WIN = "jre-win.zip";
  private static final String JRE_MAC = "jre-mac.tar.gz";
  private static final String PASSWORD_KEY_ENV = "FS_PASSWORD_KEY";
  private static final String ENCRYPTED_PREFIX = "{fsenc:";
  /**
   * Matches ${name}, where the name runs up to the first '}'. An empty "${}" does not match.
   */
  private static final Pattern PROPERTY_REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

  /**
   * Guarded by synchronizing on itself; saveIniFile is called with this lock held.
   */
  private final Properties _properties = new Properties();
  private final Set<WebAppType> _startedWebApps = ConcurrentHashMap.newKeySet();
  private final AtomicBoolean _updateRunning = new AtomicBoolean();
  private final SecureRandom _random = new SecureRandom();
  /**
   * Cache of getAllowedRedirectHosts. Null means it is rebuilt on the next call, and every
   * configuration change sets it back to null.
   */
  private volatile Set<String> _allowedRedirectHosts;
  /**
   * Set in startManager and cleared in stopManager; scheduling an update needs it set.
   */
  private ScheduledExecutorService _executor;

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Class<?> getManagerInterface() {
    return ServerManager.class;
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler() {
    return ServerManagerProxy.class;
  }

  @Override
  public void startManager() {
    // Loaded first, so the rest of startup and the MBean see the configuration.
    reloadIniFile();
    final File marker = file(BDB7_MARKER_FILE);
    // Only on the first start after installation. An older installation without the marker keeps
    // reporting non-BerkeleyDB-7 repositories.
    if (getHost().isFirstStartAfterInstall() && !marker.exists()) {
      // a new installation starts with BerkeleyDB 7 repositories
      try {
        marker.getParentFile().mkdirs();
        // The file is empty; only its existence matters, see isUsingBerkeley7Repository.
        Files.write(marker.toPath(), new byte[0]);
      } catch (IOException e) {
        Logging.logError("Cannot create " + marker + " - " + e, e, LOGGER);
      }
    }
    _executor = Executors.newSingleThreadScheduledExecutor(r -> {
      final Thread t = new Thread(r, "ServerManager");
      // A daemon thread, so a pending scheduled update does not keep the JVM alive.
      t.setDaemon(true);
      return t;
    });
    registerMBean(JMX_NAME, ServerManagerMBean.class, new ServerManagerMBeanImpl());
    super.startManager();
  }

  @Override
  public void stopManager() {
    unRegisterMBean(JMX_NAME);
    if (_executor != null) {
      _executor.shutdown();
      _executor = null;
    }
    super.stopManager();
  }

  private File file(final String relativePath) {
    // Paths are relative to the server base directory.
    return new File(getHost().getBaseDir(), relativePath);
  }

  private static String readFile(final File file) {
    try {
      // A missing file and a read error both give null; read errors are only logged, so callers
      // cannot tell the two apart.
      return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    } catch (IOException e) {
      Logging.logError("Cannot read " + file + " - " + e, e, LOGGER);
      return null;
    }
  }

  private static void writeFile(final File file, final String content) {
    try {
      // Creates missing parent directories. A failed write throws IllegalStateException, unlike a
      // failed read.
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new IllegalStateException("Cannot write " + file + " - " + e, e);
    }
  }

  // ------------------------------------------------------------------------------------------
  // properties
  // ------------------------------------------------------------------------------------------

  @Override
  public void reloadIniFile() {
    final Properties properties = new Properties();
    final File conf = file(SERVER_CONF);
    if (conf.exists()) {
      try (InputStream in = Files.newInputStream(conf.toPath())) {
        // Read as UTF-8 rather than the ISO-8859-1 of Properties.load(InputStream); saveIniFile
        // writes UTF-8 to match.
        properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      } catch (IOException e) {
        Logging.logError("Cannot read " + conf + " - " + e, e, LOGGER);
        // On a read error the current properties stay as they are and no change event fires.
        return;
      }
    } else {
      // A missing file is not an error: the properties are cleared and the server runs on
      // defaults.
      Logging.logWarning(conf + " not found!", LOGGER);
    }
    synchronized (_properties) {
      _properties.clear();
      for (final String key : properties.stringPropertyNames()) {
        // Values are trimmed on load, so trailing blanks in the file never reach callers.
        _properties.setProperty(key, properties.getProperty(key).trim());
      }
    }
    // The redirect host cache is derived from the properties and is rebuilt on next use.
    _allowedRedirectHosts = null;
    fireConfigurationChanged();
  }

  /**
   * Writes the properties back to fs-server.conf: lines of known keys are replaced, lines of removed
   * keys dropped, comments kept and new keys appended.
   */
  private void saveIniFile() {
    final File conf = file(SERVER_CONF);
    final StringBuilder result = new StringBuilder();
    synchronized (_properties) {
      // Keys already written. A key that appears twice in the old file is written once, at its
      // first position.
      final Set<String> written = new LinkedHashSet<>();
      final String old = readFile(conf);
      if (old != null) {
        // The limit -1 keeps trailing empty strings, so blank lines at the end are copied; the
        // loop after the lock trims the extra final newlines.
        for (final String line : old.split("\r?\n", -1)) {
          final String trimmed = line.trim();
          final int sep = indexOfSeparator(trimmed);
          // Comments, blank lines and lines without a key are copied unchanged.
          if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!") || sep <= 0) {
            result.append(line).append('\n');
            continue;
          }
          final String key = trimmed.substring(0, sep).trim();
          // Old lines of removed keys are dropped here, since those keys are no longer in
          // _properties.
          if (_properties.containsKey(key) && written.add(key)) {
            result.append(key).append('=').append(escape(_properties.getProperty(key))).append('\n');
          }
        }
      }
      // Sorted, so new keys are appended in a stable order.
      for (final String key : new TreeSet<>(_properties.stringPropertyNames())) {
        if (!written.contains(key)) {
          result.append(key).append('=').append(escape(_properties.getProperty(key))).append('\n');
        }
      }
    }
    int end = result.length();
    // Collapses trailing blank lines to a single newline. For example, "a=1\n\n\n" becomes
    // "a=1\n".
    while (end > 1 && result.charAt(end - 1) == '\n' && result.charAt(end - 2) == '\n') {
      end--;
    }
    result.setLength(end);
    // Callers hold the _properties lock, so writes of the file never interleave.
    writeFile(conf, result.toString());
  }

  /**
   * Only '=' and ':' count as separators; the first of them ends the key.
   */
  private static int indexOfSeparator(final String line) {
    for (int i = 0; i < line.length(); i++) {
      final char c = line.charAt(i);
      if (c == '=' || c == ':') {
        return i;
      }
    }
    return -1;
  }

  private static String escape(final String value) {
    // Backslashes are escaped first; otherwise the backslash added for a line break would be
    // doubled. For example, "a\b" is written as "a\\b" and loads back as "a\b".
    return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
  }

  private void fireConfigurationChanged() {
    // No event is sent while the manager is not started.
    if (!isStarted()) {
      return;
    }
    try {
      getManager(EventManager.class).fireEvent(new ServerEventImpl(ServerEvent.Operation.CONFIGURATION_CHANGED));
    } catch (RuntimeException e) {
      // A failed event is only logged at debug level and never fails the configuration change.
      Logging.logDebug("configuration change not propagated - " + e, LOGGER);
    }
  }

  @Override
  public String getProperty(final String key) {
    synchronized (_properties) {
      return _properties.getProperty(key);
    }
  }

  @Override
  public String getProperty(final String key, final String defaultValue) {
    final String value = getProperty(key);
    return value != null ? value : defaultValue;
  }

  @Override
  public int getIntProperty(final String key) {
    return getIntProperty(key, 0);
  }

  @Override
  public int getIntProperty(final String key, final int defaultValue) {
    final String value = getProperty(key);
    try {
      // Blanks around the number are ignored. An empty value gives the default, and "12a" logs a
      // warning and also gives the default.
      return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      Logging.logWarning("Illegal int value for '" + key + "': " + value, LOGGER);
      return defaultValue;
    }
  }

  @Override
  public long getLongProperty(final String key) {
    return getLongProperty(key, 0L);
  }

  @Override
  public long getLongProperty(final String key, final long defaultValue) {
    final String value = getProperty(key);
    try {
      return value == null || value.isEmpty() ? defaultValue : Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      Logging.logWarning("Illegal long value for '" + key + "': " + value, LOGGER);
      return defaultValue;
    }
  }

  @Override
  public boolean getBooleanProperty(final String key) {
    return getBooleanProperty(key, false);
  }

  @Override
  public boolean getBooleanProperty(final String key, final boolean defaultValue) {
    final String value = getProperty(key);
    if (value == null || value.isEmpty()) {
      return defaultValue;
    }
    // Only "true", "1" and "yes" (case-insensitive) are true. Any other non-empty value, such as
    // "on", is false, not the default.
    return "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()) || "yes".equalsIgnoreCase(value.trim());
  }

  @Override
  public boolean hasProperty(final String key) {
    synchronized (_properties) {
      return _properties.containsKey(key);
    }
  }

  @Override
  public Set<String> getPropertyNames() {
    return getPropertyNames(null);
  }

  @Override
  public Set<String> getPropertyNames(final String prefix) {
    final Set<String> result = new TreeSet<>();
    synchronized (_properties) {
      for (final String key : _properties.stringPropertyNames()) {
        // Null means all names, and so does the empty prefix.
        if (prefix == null || key.startsWith(prefix)) {
          result.add(key);
        }
      }
    }
    return result;
  }

  @Override
  public void setProperty(final String key, final Object value) {
    setProperty(key, value == null ? null : value.toString());
  }

  @Override
  public void setProperty(final String key, final String value) {
    final Map<String, String> props = new HashMap<>(1);
    props.put(key, value);
    setProperties(props);
  }

  @Override
  public void setProperty(final String key, final boolean value) {
    setProperty(key, String.valueOf(value));
  }

  @Override
  public void setProperty(final String key, final int value) {
    setProperty(key, String.valueOf(value));
  }

  @Override
  public void setProperty(final String key, final long value) {
    setProperty(key, String.valueOf(value));
  }

  @Override
  public void setProperties(final Map<String, String> props) {
    boolean changed = false;
    synchronized (_properties) {
      for (final Map.Entry<String, String> entry : props.entrySet()) {
        // Null is stored as "", so the key stays in the file; only removeProperty deletes a key.
        final String value = entry.getValue() == null ? "" : entry.getValue();
        // setProperty returns the previous value, null for a new key, so only real changes count.
        // Setting a key to its current value saves nothing, and values are not trimmed here,
        // unlike on load.
        changed |= !value.equals(_properties.setProperty(entry.getKey(), value));
      }
      if (changed) {
        // One save for the whole map, inside the lock, so no other change slips in between the
        // update and the write.
        saveIniFile();
      }
    }
    if (changed) {
      _allowedRedirectHosts = null;
      // Fired after the lock is released, so event handling does not hold the property lock.
      fireConfigurationChanged();
    }
  }

  @Override
  public void removeProperty(final String key) {
    final boolean removed;
    synchronized (_properties) {
      removed = _properties.remove(key) != null;
      if (removed) {
        saveIniFile();
      }
    }
    if (removed) {
      _allowedRedirectHosts = null;
      fireConfigurationChanged();
    }
  }

  @Override
  public String replaceProperties(final String text) {
    if (text == null) {
      return null;
    }
    final Matcher matcher = PROPERTY_REFERENCE.matcher(text);
    final StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      final String value = getProperty(matcher.group(1));
      // Unknown references stay as written, for example "${nope}". quoteReplacement keeps '$' and
      // '\' in values literal, and replaced values are not expanded again.
      matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
    }
    matcher.appendTail(result);
    return result.toString();
  }

  @Override
  public String getSystemProperty(final String key) {
    return System.getProperty(key);
  }

  @Override
  public List<Pair<String, Object>> getSystemProperties() {
    final List<Pair<String, Object>> result = new ArrayList<>();
    final Properties properties = System.getProperties();
    for (final String key : new TreeSet<>(properties.stringPropertyNames())) {
      result.add(new Pair<String, Object>(key, properties.getProperty(key)));
    }
    return result;
  }

  // ------------------------------------------------------------------------------------------
  // version and license
  // ------------------------------------------------------------------------------------------

  @Override
  public long getBuildNumber() {
    return VersionManager.getBuildVersion();
  }

  @Override
  public String getServerVersionString() {
    return VersionManager.getVersion();
  }

  @Override
  public String getDisplayServerVersionString() {
    return VersionManager.getFullDisplayVersion();
  }

  @Override
  public String getServerVersionReleaseName() {
    return VersionManager.getReleaseTag();
  }

  @Override
  public String getDevBranch() {
    return VersionManager.getGitBranch();
  }

  @Override
  public BuildInfo getServerBuild() {
    return new BuildInfo(VersionManager.getMajorVersion(), VersionManager.getMinorVersion(), VersionManager.getBranch(),
        VersionManager.getBuildVersion(), null);
  }

  @Override
  public boolean updateNecessary(final String clientVersion) {
    // Any difference, older or newer, counts as needing an update; so does null.
    return clientVersion == null || !clientVersion.equals(VersionManager.getVersion());
  }

  @Override
  public Boolean autoUpdate() {
    return getBooleanProperty("client.autoUpdate", true);
  }

  @Override
  public String getLicenseId() {
    return CMSServer.licenseId;
  }

  @Override
  public String getLicenseUser() {
    return CMSServer.user;
  }

  @Override
  public Date getLicenseExpirationDate() {
    return LicenseValidatorLoader.getExpirationDate();
  }

  @Override
  public Boolean isWebeditLicensed() {
    return getManager(de.galbevo.firstspirit.manager.LicenseManager.class).isFeatureLicensed("WEBEDIT");
  }

  @Override
  public boolean isRisoMode() {
    return CMSServer.RISO;
  }

  @Override
  public Map<String, Boolean> getFeatureSwitches() {
    final Map<String, Boolean> result = new TreeMap<>();
    for (final TsFeatures feature : TsFeatures.values()) {
      result.put(feature.name(), feature.isEnabled());
    }
    return result;
  }

  @Override
  public Map<TsFeatures, Boolean> getModifiedFeatureSwitches() {
    final Map<TsFeatures, Boolean> result = new EnumMap<>(TsFeatures.class);
    for (final TsFeatures feature : TsFeatures.modifiedFeatureSwitches()) {
      result.put(feature, feature.isEnabled());
    }
    return result;
  }

  // ------------------------------------------------------------------------------------------
  // system information
  // ------------------------------------------------------------------------------------------

  @Override
  public long getCurrentServerTime() {
    return System.currentTimeMillis();
  }

  @Override
  public RunLevel getRunLevel() {
    return RunLevelHolder.getRunLevel();
  }

  @Override
  public File getWorkDir() {
    final File dir = file(WORK_DIR);
    dir.mkdirs();
    return dir;
  }

  @Override
  public long getMaxMemory() {
    // In MiB. For example, 2147483648 bytes gives 2048.
    return Runtime.getRuntime().maxMemory() / (1024 * 1024);
  }

  @Override
  public long getFreeHDSpace() {
    // Usable space on the volume of the base directory, in MiB.
    return getHost().getBaseDir().getUsableSpace() / (1024 * 1024);
  }

  @Override
  public Object getServerInfo(final String jmxName, final String attribute) {
    try {
      return ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(jmxName), attribute);
    } catch (Exception e) {
      // Any failure, such as a bad object name or a missing MBean or attribute, is wrapped, with
      // the cause kept.
      throw new IllegalArgumentException("Cannot read " + jmxName + '/' + attribute + " - " + e, e);
    }
  }

  @Override
  public ServerInfoResponse getServerInfo(final List<Pair<String, String>> requests) {
    final ServerInfoResponseImpl response = new ServerInfoResponseImpl();
    for (final Pair<String, String> request : requests) {
      try {
        response.setValue(request.getKey(), request.getValue(), getServerInfo(request.getKey(), request.getValue()));
      } catch (IllegalArgumentException e) {
        // One failing attribute does not stop the rest. The underlying JMX exception is stored
        // rather than the wrapper thrown by the single-value getServerInfo.
        response.setFailure(request.getKey(), request.getValue(), e.getCause() != null ? e.getCause() : e);
      }
    }
    return response;
  }

  @Override
  public Map<String, Object> getServerInfos(final String jmxName, final String managerMBeanSystemName) {
    final Map<String, Object> result = new LinkedHashMap<>();
    try {
      final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
      // jmxName may be a pattern. Attributes of all matching MBeans go into one map, so a repeated
      // attribute name overwrites the earlier value.
      for (final ObjectName name : mBeanServer.queryNames(new ObjectName(jmxName), null)) {
        final List<String> attributeNames = new ArrayList<>();
        for (final MBeanAttributeInfo info : mBeanServer.getMBeanInfo(name).getAttributes()) {
          if (info.isReadable()) {
            attributeNames.add(info.getName());
          }
        }
        // getAttributes leaves out attributes it cannot read instead of failing.
        for (final Object attribute : mBeanServer.getAttributes(name, attributeNames.toArray(new String[0]))) {
          result.put(((Attribute) attribute).getName(), ((Attribute) attribute).getValue());
        }
      }
    } catch (Exception e) {
      // On any failure, whatever was collected so far is returned, never an exception.
      Logging.logWarning("Cannot read " + jmxName + " (" + managerMBeanSystemName + ") - " + e, LOGGER);
    }
    return result;
  }

  @Override
  public boolean isMBeanInstanceOf(final String jmxName, final String className) {
    try {
      return ManagementFactory.getPlatformMBeanServer().isInstanceOf(new ObjectName(jmxName), className);
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public List<String> getMemoryPoolMXBeanNames() {
    final List<String> result = new ArrayList<>();
    for (final MemoryPoolMXBean bean : ManagementFactory.getMemoryPoolMXBeans()) {
      result.add(bean.getName());
    }
    return result;
  }

  @Override
  public List<ThreadInfo> getThreads() {
    final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    final List<ThreadInfo> result = new ArrayList<>();
    // Threads that ended in the meantime come back as null and are skipped.
    for (final java.lang.management.ThreadInfo info : threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds())) {
      if (info != null) {
        result.add(toThreadInfo(info));
      }
    }
    return result;
  }

  @Override
  public ThreadInfo getThread(final long threadId) {
    final java.lang.management.ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(threadId, Integer.MAX_VALUE);
    // Null when the thread is no longer alive.
    return info == null ? null : toThreadInfo(info);
  }

  private static ThreadInfo toThreadInfo(final java.lang.management.ThreadInfo info) {
    final ThreadInfo result = new ThreadInfo();
    result.setThreadId(info.getThreadId());
    result.setThreadName(info.getThreadName());
    result.setThreadState(info.getThreadState());
    result.setBlockedCount(info.getBlockedCount());
    result.setBlockedTime(info.getBlockedTime());
    result.setLockName(info.getLockName());
    result.setLockOwnerId(info.getLockOwnerId());
    result.setLockOwnerName(info.getLockOwnerName());
    result.setInNative(info.isInNative());
    result.setSuspended(info.isSuspended());
    result.setWaitedCount(info.getWaitedCount());
    result.setWaitedTime(info.getWaitedTime());
    return result;
  }

  @Override
  public GlobalSystemInformations getSystemInformations() {
    final GlobalSystemInformations result = new GlobalSystemInformations();
    result.setServerVersionString(getDisplayServerVersionString());
    result.setWrapperVersion(getWrapperVersion());
    result.setWrapperUser(System.getProperty("user.name"));
    result.setWrapperControlled(isWrapped());
    result.setOsName(System.getProperty("os.name") + ' ' + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ')');
    result.setDate(new Date().toString());
    return result;
  }

  @Override
  public List<String> getSupportedEncodings() {
    return new ArrayList<>(Charset.availableCharsets().keySet());
  }

  @Override
  public FileSystem<?> getRestrictedServerDirectory() {
    try {
      return new FileFileSystem(getHost().getBaseDir().getPath());
    } catch (IOException e) {
      throw new IllegalStateException("Cannot access server directory - " + e, e);
    }
  }

  @Override
  public InputStream getClassMapping() {
    final String mapping = readFile(file(CLASS_MAPPING_FILE));
    // A missing file gives an empty stream. US-ASCII turns non-ASCII characters into '?'.
    return new ByteArrayInputStream((mapping != null ? mapping : "").getBytes(StandardCharsets.US_ASCII));
  }

  // ------------------------------------------------------------------------------------------
  // client resources
  // ------------------------------------------------------------------------------------------

  @Override
  public FixedLengthInputStream getClientJar(final String name) {
    // The name must stay below the resource root; "../x" and "/x" are rejected.
    validatePath(name);
    final URL url = ServerManagerImpl.class.getResource('/' + name);
    if (url == null) {
      return null;
    }
    try {
      final URLConnection connection = url.openConnection();
      // The length comes from the connection and is -1 when unknown.
      return new FixedLengthInputStream(connection.getContentLengthLong(), connection.getInputStream());
    } catch (IOException e) {
      Logging.logError("Cannot read client jar '" + name + "' - " + e, e, LOGGER);
      return null;
    }
  }

  @Override
  public long getClientJarLastModified(final String name) {
    validatePath(name);
    final URL url = ServerManagerImpl.class.getResource('/' + name);
    if (url != null) {
      try {
        return url.openConnection().getLastModified();
      } catch (IOException e) {
        Logging.logDebug("no last modified date for '" + name + "' - " + e, LOGGER);
      }
    }
    // 0 when the resource is missing or has no date.
    return 0L;
  }

  @Override
  public Pair<String, String> getClientJarEncodingAvailable(final boolean tarXz, final boolean gzip) {
    final String jarName = isRisoMode() ? "fs-isolated-client.jar" : "fs-client.jar";
    // Compressed variants are offered only if the client accepts them and the resource exists,
    // with tar-xz before gzip. A null encoding means the plain jar.
    if (tarXz && ServerManagerImpl.class.getResource('/' + jarName + ".txz") != null) {
      return new Pair<>(jarName + ".txz", "tar-xz");
    }
    if (gzip && ServerManagerImpl.class.getResource('/' + jarName + ".gz") != null) {
      return new Pair<>(jarName + ".gz", "gzip");
    }
    return new Pair<>(jarName, null);
  }

  @Override
  public byte[] getLogoImage(final int resolution) {
    // The resolution is an int, so the file name cannot leave the data directory.
    final File logo = file(SERVER_DATA_DIR + File.separator + "logo_" + resolution + ".png");
    try {
      return logo.exists() ? Files.readAllBytes(logo.toPath()) : null;
    } catch (IOException e) {
      Logging.logError("Cannot read " + logo + " - " + e, e, LOGGER);
      return null;
    }
  }

  private File getLauncherJre(final String name) throws IOException {
    final File jre = file(LAUNCHER_SERVER_DIR + File.separator + name);
    // A missing runtime is an IOException, not null, unlike the other resource reads.
    if (!jre.isFile()) {
      throw new IOException("launcher runtime '" + name + "' not available");
    }
    return jre;
  }

  @Override
  public LauncherResourceInfo getLauncherJreWinFileMetaData() throws IOException {
    return LauncherResourceInfo.fromPath(getLauncherJre(JRE_WIN).toPath(), null);
  }

  @Override
  public FixedLengthInputStream getLauncherJreWin() throws IOException {
    return FixedLengthInputStream.create(getLauncherJre(JRE_WIN));
  }

  @Override
  public LauncherResourceInfo getLauncherJreMacFileMetaData() throws IOException {
    return LauncherResourceInfo.fromPath(getLauncherJre(JRE_MAC).toPath(), null);
  }

  @Override
  public FixedLengthInputStream getLauncherJreMac() throws IOException {
    return FixedLengthInputStream.create(getLauncherJre(JRE_MAC));
  }

  @Override
  public String getHelpURL(final String language, final String urlKey) {
    // Lookup order is help.<key>.<language>, then help.<key>, then help.url; null if none is set.
    final String url = getProperty("help." + urlKey + '.' + language, getProperty("help." + urlKey));
    return url != null ? url : getProperty("help.url");
  }

  @Override
  public ConversionTable getUIDConversionTable() {
    final String table = readFile(file(UID_CONVERSION_FILE));
    return new ConversionTableImpl("UID", table != null ? table : "");
  }

  @Override
  public void setUIDConversionTable(final ConversionTable table) {
    writeFile(file(UID_CONVERSION_FILE), table.getTable());
    fireConfigurationChanged();
  }

  private File getMotDFile(final String language) {
    // The language becomes part of a file name. It is lowercased with Locale.ENGLISH, so "DE" and
    // "de" share one file.
    validatePath(language);
    return file(SERVER_DATA_DIR + File.separator + "motd_" + language.toLowerCase(Locale.ENGLISH) + ".txt");
  }

  @Override
  public String getMotD(final String language) {
    return readFile(getMotDFile(language));
  }

  @Override
  public void setMotD(final String language, final String text) {
    final File motd = getMotDFile(language);
    // Null or empty text deletes the message instead of writing an empty file.
    if (text == null || text.isEmpty()) {
      if (motd.exists() && !motd.delete()) {
        Logging.logWarning("Cannot delete " + motd, LOGGER);
      }
    } else {
      writeFile(motd, text);
    }
  }

  /**
   * Sections are the prefixes of the {@code <section>.HOST_URL} properties, mapped to that url.
   */
  @Override
  public Map<String, String> getLDAPSections() {
    final Map<String, String> result = new TreeMap<>();
    final String suffix = ".HOST_URL";
    // The empty prefix matches every name; "ldap1.HOST_URL" gives the section "ldap1".
    for (final String key : getPropertyNames("")) {
      if (key.endsWith(suffix)) {
        result.put(key.substring(0, key.length() - suffix.length()), getProperty(key));
      }
    }
    return result;
  }

  // ------------------------------------------------------------------------------------------
  // web
  // ------------------------------------------------------------------------------------------

  /**
   * The hosts of the server url and of the property {@code allowedRedirectHosts} (comma separated).
   */
  @Override
  public Set<String> getAllowedRedirectHosts() {
    Set<String> hosts = _allowedRedirectHosts;
    if (hosts == null) {
      hosts = new LinkedHashSet<>();
      for (final String url : new String[]{getProperty(PROP_URL), getProperty(PROP_WEBAPP_ROOT_URL)}) {
        if (url != null && !url.isEmpty()) {
          try {
            final String host = URI.create(url.trim()).getHost();
            if (host != null) {
              hosts.add(host.toLowerCase(Locale.ENGLISH));
            }
          } catch (IllegalArgumentException e) {
            // An unparseable url is skipped with a warning, and the other sources still count.
            Logging.logWarning("Illegal url '" + url + '\'', LOGGER);
          }
        }
      }
      // Comma separated and lowercased: " a , ,B" gives "a" and "b", with empty parts skipped.
      for (final String host : getProperty("allowedRedirectHosts", "").split(",")) {
        if (!host.trim().isEmpty()) {
          hosts.add(host.trim().toLowerCase(Locale.ENGLISH));
        }
      }
      // Concurrent callers may each build the cache; they all build it from the same properties.
      _allowedRedirectHosts = hosts;
    }
    // Returns a copy, so callers cannot change the cache.
    return new LinkedHashSet<>(hosts);
  }

  @Override
  public void reloadAllowedRedirectHosts() {
    _allowedRedirectHosts = null;
  }

  @Override
  public String getFrameOptionsHeaderValue() {
    return getProperty("http.frameOptions", "SAMEORIGIN");
  }

  @Override
  public SessionCookieProperties getSessionCookieProperties(final String contextPath) {
    final String prefix = "sessionCookie.";
    // "/a/b" becomes ".a.b", so sessionCookie.name.a.b applies to that context, falling back to
    // sessionCookie.name.
    final String context = contextPath == null ? "" : contextPath.replace('/', '.');
    return new SessionCookieProperties(getProperty(prefix + "name" + context, getProperty(prefix + "name")),
        getProperty(prefix + "sameSite" + context, getProperty(prefix + "sameSite")));
  }

  @Override
  public void webAppStarted(final WebAppType type) {
    _startedWebApps.add(type);
  }

  @Override
  public Set<WebAppType> getStartedWebApps() {
    return new LinkedHashSet<>(_startedWebApps);
  }

  @Override
  public void removeStartedWebApps(final Collection<WebAppType> webApps) {
    _startedWebApps.removeAll(webApps);
  }

  @Override
  public String getWebappXML() {
    return readFile(file(WEBAPP_XML));
  }

  @Override
  public void setWebappXML(final String content) {
    writeFile(file(WEBAPP_XML), content);
  }

  // ------------------------------------------------------------------------------------------
  // password encryption: "{fsenc:<key priority>}<base64 of iv and AES-GCM cipher text>"
  // ------------------------------------------------------------------------------------------

  @Override
  public boolean isPasswordEncryptionEnabled(final String callerInfo) {
    // Every password operation is logged with its caller, at debug level only.
    logPasswordUsage(callerInfo, "isPasswordEncryptionEnabled");
    return isPasswordEncryptionEnabled();
  }

  private boolean isPasswordEncryptionEnabled() {
    return getBooleanProperty("passwordEncryption", true);
  }

  @Override
  public boolean isEncryptedPassword(final String callerInfo, final String password) {
    logPasswordUsage(callerInfo, "isEncryptedPassword");
    return getKey(password) != null;
  }

  @Override
  public Pair<PasswordEncryptionKey, PasswordEncryptionKey> getUsedPasswordKey(final String callerInfo, final String password) {
    logPasswordUsage(callerInfo, "getUsedPasswordKey");
    final PasswordEncryptionKey used = getKey(password);
    return new Pair<>(used != null ? used : PasswordEncryptionKey.OBFUSCATION, getBestKey());
  }

  @Override
  public String encryptPassword(final String callerInfo, final String usage, final String plainPassword) {
    logPasswordUsage(callerInfo, usage);
    return encrypt(plainPassword, getBestKey());
  }

  @Override
  public String decryptPassword(final String callerInfo, final String usage, final String encryptedPassword) {
    logPasswordUsage(callerInfo, usage);
    return decrypt(encryptedPassword);
  }

  @Override
  public String encryptPasswordProperty(final String propName, final String value) {
    // Returned unchanged when null, when encryption is off or when already encrypted, so a
    // property is never encrypted twice.
    if (value == null || !isPasswordEncryptionEnabled() || getKey(value) != null) {
      return value;
    }
    return encrypt(value, getBestKey());
  }

  /**
   * @return whether the value should be saved again (it is plain or encrypted with a weaker key) and the plain value
   */
  @Override
  public Pair<Boolean, String> decryptPasswordProperty(final String propName, final String value) {
    final PasswordEncryptionKey key = getKey(value);
    if (key == null) {
      // A non-empty plain value should be saved again in encrypted form, but only while encryption
      // is enabled.
      return new Pair<>(value != null && !value.isEmpty() && isPasswordEncryptionEnabled(), value);
    }
    // Should be saved again when a key of higher priority than the one used is now available.
    return new Pair<>(key.priority() < getBestKey().priority(), decrypt(value));
  }

  private static void logPasswordUsage(final String callerInfo, final String usage) {
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("password " + usage + " by " + callerInfo, LOGGER);
    }
  }

  private static PasswordEncryptionKey getKey(final String value) {
    if (value != null && value.startsWith(ENCRYPTED_PREFIX)) {
      // The text between the prefix and the first '}' is the key priority. A missing '}' or a
      // non-number makes the parse fail; that is caught and the value is treated as plain.
      final int end = value.indexOf('}');
      try {
        return PasswordEncryptionKey.get(Integer.parseInt(value.substring(ENCRYPTED_PREFIX.length(), end)));
      } catch (RuntimeException e) {
        return null;
      }
    }
    return null;
  }

  private PasswordEncryptionKey getBestKey() {
    PasswordEncryptionKey best = PasswordEncryptionKey.OBFUSCATION;
    for (final PasswordEncryptionKey key : PasswordEncryptionKey.values()) {
      if (getKeyMaterial(key) != null) {
        best = key;
      }
    }
    return best;
  }

  private String getKeyMaterial(final PasswordEncryptionKey key) {
    switch (key) {
      case FILE:
        final String content = readFile(file(PASSWORD_KEY_FILE));
        // Surrounding blanks and the final line break of the key file are ignored; an empty file
        // counts as no key.
        return content != null && !content.trim().isEmpty() ? content.trim() : null;
      case ENVIRONMENT:
        final String env = System.getenv(PASSWORD_KEY_ENV);
        return env != null && !env.isEmpty() ? env : null;
      default:
        return ServerManagerImpl.class.getName();
    }
  }

  private SecretKeySpec getSecretKey(final PasswordEncryptionKey key) throws GeneralSecurityException {
    final String material = getKeyMaterial(key);
    if (material == null) {
      throw new GeneralSecurityException("password key " + key + " not available");
    }
    // SHA-256 of the UTF-8 material always gives 32 bytes, an AES-256 key, whatever the length of
    // the material.
    final byte[] digest = MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8));
    return new SecretKeySpec(digest, "AES");
  }

  private String encrypt(final String plain, final PasswordEncryptionKey key) {
    if (plain == null) {
      return null;
    }
    try {
      // A fresh 12-byte IV comes from SecureRandom on every call; GCM must never reuse an IV with
      // the same key.
      final byte[] iv = new byte[12];
      _random.nextBytes(iv);
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // 128-bit authentication tag; doFinal appends it to the cipher text.
      cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(key), new GCMParameterSpec(128, iv));
      final byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
      final byte[] data = new byte[iv.length + encrypted.length];
      System.arraycopy(iv, 0, data, 0, iv.length);
      System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
      // Layout is prefix, key priority, '}', then the Base64 of the IV followed by cipher text and
      // tag. For example, a 5-byte password gives 12 + 5 + 16 = 33 bytes, which is 44 Base64
      // characters.
      return ENCRYPTED_PREFIX + key.priority() + '}' + Base64.getEncoder().encodeToString(data);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot encrypt password - " + e, e);
    }
  }

  private String decrypt(final String value) {
    final PasswordEncryptionKey key = getKey(value);
    if (key == null) {
      // Values without a recognised prefix are taken as plain text and returned as they are.
      return value;
    }
    try {
      final byte[] data = Base64.getDecoder().decode(value.substring(value.indexOf('}') + 1));
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The first 12 bytes are the IV and the rest is cipher text plus tag. A wrong key or altered
      // text fails the tag check and ends up as IllegalStateException.
      cipher.init(Cipher.DECRYPT_MODE, getSecretKey(key), new GCMParameterSpec(128, data, 0, 12));
      return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new IllegalStateException("Cannot decrypt password - " + e, e);
    }
  }

  // ------------------------------------------------------------------------------------------
  // wrapper
  // ------------------------------------------------------------------------------------------

  @Override
  public boolean isWrapped() {
    return CMSServer.isWrapped();
  }

  @Override
  public String getWrapperVersion() {
    return System.getProperty("wrapper.version");
  }

  @Override
  public boolean isWrapperVersionValid() {
    final String version = getWrapperVersion();
    if (version == null) {
      return false;
    }
    // The major version is the part before the first '.' or '-'; "3.5.51" gives 3.
    final String[] parts = version.split("[.\\-]");
    try {
      return Integer.parseInt(parts[0]) >= 3;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  private File getWrapperConfIncludeFile() {
    // The include file depends on the Java feature version; Java 17 reads
    // fs-wrapper-j17.include.conf.
    return file(CONF_DIR + File.separator + "fs-wrapper-j" + Runtime.version().feature() + ".include.conf");
  }

  @Override
  public String getWrapperConf() {
    return readFile(file(WRAPPER_CONF));
  }

  @Override
  public void setWrapperConf(final String content) {
    writeFile(file(WRAPPER_CONF), content);
  }

  @Override
  public String getWrapperConfInclude() {
    return readFile(getWrapperConfIncludeFile());
  }

  @Override
  public void setWrapperConfInclude(final String content) {
    writeFile(getWrapperConfIncludeFile(), content);
  }

  @Override
  public String getWrapperConfVendorInclude() {
    return readFile(file(WRAPPER_VENDOR_CONF));
  }

  @Override
  public List<Pair<String, Object>> getWrapperConfProperties() {
    return parseWrapperConf(getWrapperConf());
  }

  @Override
  public List<Pair<String, Object>> getWrapperConfVendorProperties() {
    return parseWrapperConf(getWrapperConfVendorInclude());
  }

  private static List<Pair<String, Object>> parseWrapperConf(final String content) {
    final List<Pair<String, Object>> result = new ArrayList<>();
    if (content != null) {
      // Only '#' comments and key=value lines are recognised. The value follows the first '=' and
      // both parts are trimmed; lines without '=' are dropped.
      for (final String line : content.split("\r?\n")) {
        final String trimmed = line.trim();
        final int sep = trimmed.indexOf('=');
        if (!trimmed.isEmpty() && !trimmed.startsWith("#") && sep > 0) {
          result.add(new Pair<String, Object>(trimmed.substring(0, sep).trim(), trimmed.substring(sep + 1).trim()));
        }
      }
    }
    return result;
  }

  // ------------------------------------------------------------------------------------------
  // update and control
  // ------------------------------------------------------------------------------------------

  private File getUpdateDir() {
    final File dir = file(UPDATE_DIR);
    dir.mkdirs();
    return dir;
  }

  @Override
  public boolean isUsingBerkeley7Repository() {
    return file(BDB7_MARKER_FILE).exists();
  }

  @Override
  public boolean isPullUpdateEnabled() {
    // Needs both the switch and a configured url.
    return getBooleanProperty("update.pull", false) && !getProperty("update.url", "").isEmpty();
  }

  @Override
  public boolean isUpdateRunning() {
    return _updateRunning.get();
  }

  private UpdateServerCaller createUpdateServerCaller() throws IOException {
    final String url = getProperty("update.url", "");
    if (url.isEmpty()) {
      throw new IOException("No update service configured (property 'update.url')");
    }
    // The update password may be stored encrypted; decrypt returns a plain value unchanged.
    return new UpdateServerCaller(url, getProperty("update.proxyHost"), getIntProperty("update.proxyPort"),
        getProperty("update.login"), decrypt(getProperty("update.password")), getServerVersionString(), getLicenseId());
  }

  @Override
  public SortedSet<BuildInfo> getUpdateBuilds() {
    final SortedSet<BuildInfo> result = new TreeSet<>();
    if (!isPullUpdateEnabled()) {
      return result;
    }
    try {
      final Set<BuildInfo> builds = new TreeSet<>();
      createUpdateServerCaller().addBuildInfos(builds, VersionManager.getMajorVersion());
      final BuildInfo current = getServerBuild();
      for (final BuildInfo build : builds) {
        // Keeps only builds newer than the running one, in BuildInfo order.
        if (build.compareTo(current) > 0) {
          result.add(build);
        }
      }
    } catch (IOException e) {
      // A failed fetch gives an empty set.
      Logging.logWarning("Cannot fetch update builds - " + e, LOGGER);
    }
    return result;
  }

  @Override
  public void clearUpdateDir() {
    final File[] files = getUpdateDir().listFiles();
    if (files != null) {
      for (final File f : files) {
        // Everything except fs-update.jar is removed.
        if (!UPDATE_JAR.equals(f.getName())) {
          deleteTree(f.toPath());
        }
      }
    }
  }

  private static void deleteTree(final Path path) {
    try (Stream<Path> paths = Files.walk(path)) {
      // Reverse order visits children before their parent, so each directory is empty when its
      // turn comes. Failed deletes are ignored.
      paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
    } catch (IOException e) {
      Logging.logWarning("Cannot delete " + path + " - " + e, LOGGER);
    }
  }

  @Override
  public void uploadUpdateFile(final InputStream in, final String path) throws IOException {
    validatePath(path);
    final File target = new File(getUpdateDir(), path);
    target.getParentFile().mkdirs();
    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    // An upload that is not a valid archive is deleted again and the call fails.
    checkUpdateFile(target);
    Logging.logInfo("update file uploaded: " + path, LOGGER);
  }

  @Override
  public void updateServer() {
    updateServer(System.currentTimeMillis());
  }

  @Override
  public void updateServer(final long time) {
    // Atomic, so only one update is ever scheduled at a time. The flag is reset only when starting
    // the updater fails.
    if (!_updateRunning.compareAndSet(false, true)) {
      throw new IllegalStateException("update already running");
    }
    // A time in the past runs at once, with a delay of 0.
    final long delay = Math.max(0L, time - System.currentTimeMillis());
    Logging.logInfo("server update scheduled in " + delay + " ms", LOGGER);
    _executor.schedule(this::runUpdater, delay, TimeUnit.MILLISECONDS);
  }

  @Override
  public void updateServer(final BuildInfo build, final boolean updateModules, final boolean wait) throws IOException {
    if (isUpdateRunning()) {
      throw new IllegalStateException("update already running");
    }
    clearUpdateDir();
    final DiscoveryManager discoveryManager = getManager(DiscoveryManager.class);
    // Downloads in the caller's thread before scheduling; an IOException propagates and nothing is
    // scheduled.
    createUpdateServerCaller().downloadUpdateFiles(discoveryManager.getOwnServerInformation(), discoveryManager.getOwnModulesInformation(),
        build.getUrl(), updateModules, getUpdateDir(), percent -> Logging.logDebug("update download " + percent + '%', LOGGER));
    if (wait) {
      updateServer();
    } else {
      updateServer(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5));
    }
  }

  /**
   * Starts the server updater in a separate process and stops this server; the updater copies the
   * files of the update directory into the server directory.
   */
  private void runUpdater() {
    try {
      writeFsUpdateJar();
      final File updateJar = new File(getUpdateDir(), UPDATE_JAR);
      // writeFsUpdateJar only logs its failures, so its result is checked here.
      if (!updateJar.isFile()) {
        throw new IOException(updateJar + " not available");
      }
      final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      // Runs on the server's own Java from the copied jar as a separate process, so it keeps
      // running while this server stops. cmsroot passes the server root.
      new ProcessBuilder(java, "-Dcmsroot=" + getHost().getBaseDir().getAbsolutePath(), "-cp", updateJar.getAbsolutePath(),
          ServerUpdater.class.getName())
          .directory(getHost().getBaseDir())
          .inheritIO()
          .start();
      Logging.logInfo("server updater started, stopping server...", LOGGER);
      // Stops only after the updater process has started. If starting fails, the server keeps
      // running and another update may be scheduled.
      stopServer();
    } catch (IOException e) {
      _updateRunning.set(false);
      Logging.logError("Cannot start server update - " + e, e, LOGGER);
    }
  }

  /**
   * Writes all classes of this server (its code source) into server/update/fs-update.jar, so the
   * updater runs from a copy while the server files are replaced.
   */
  @Override
  public void writeFsUpdateJar() {
    final File target = new File(getUpdateDir(), UPDATE_JAR);
    try {
      // The code source is either a jar file or a classes directory.
      final Path source = java.nio.file.Paths.get(ServerManagerImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      if (Files.isRegularFile(source)) {
        Files.copy(source, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return;
      }
      try (OutputStream out = Files.newOutputStream(target.toPath());
           JarOutputStream jar = new JarOutputStream(out);
           Stream<Path> paths = Files.walk(source)) {
        for (final Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
          // Entry names are relative to the directory and use '/', as jar entries require.
          jar.putNextEntry(new JarEntry(source.relativize(p).toString().replace(File.separatorChar, '/')));
          Files.copy(p, jar);
          jar.closeEntry();
        }
      }
    } catch (Exception e) {
      Logging.logError("Cannot write " + target + " - " + e, e, LOGGER);
      // A partial jar is removed now, or at exit if deleting fails.
      if (!target.delete()) {
        target.deleteOnExit();
      }
    }
  }

  @Override
  public Set<File> uploadReports(final List<File> reportFiles) {
    final Set<File> result = new LinkedHashSet<>();
    if (reportFiles.isEmpty()) {
      return result;
    }
    try {
      createUpdateServerCaller().uploadReports(reportFiles.toArray(new File[0]));
      // All files are reported as uploaded, or none if the upload fails.
      result.addAll(reportFiles);
    } catch (IOException e) {
      Logging.logWarning("Cannot upload reports - " + e, LOGGER);
    }
    return result;
  }

  @Override
  public void deleteLogs(final Date before) {
    final File logDir = file(LOG_DIR);
    if (!logDir.isDirectory()) {
      return;
    }
    try (Stream<Path> paths = Files.walk(logDir.toPath())) {
      paths.filter(Files::isRegularFile)
          .filter(p -> p.toFile().lastModified() < before.getTime())
          .forEach(p -> {
            if (!p.toFile().delete()) {
              Logging.logDebug("Cannot delete log " + p, LOGGER);
            }
          });
    } catch (IOException e) {
      Logging.logWarning("Cannot delete logs - " + e, LOGGER);
    }
  }

  @Override
  public void restartServer() {
    final ManagerHost host = getHost();
    // Runs in its own thread, so the caller returns before the restart begins.
    final Thread t = new Thread(() -> {
      if (host instanceof CMSServer) {
        ((CMSServer) host).restart();
      } else if (host instanceof AbstractManagerHost) {
        ((AbstractManagerHost) host).restart();
      }
    }, "ServerRestart");
    t.start();
  }

  @Override
  public void stopServer() {
    final ManagerHost host = getHost();
    final Thread t = new Thread(() -> {
      // Exit code 0; hosts that are not AbstractManagerHost are not stopped.
      if (host instanceof AbstractManagerHost) {
        ((AbstractManagerHost) host).exitServer(0);
      }
    }, "ServerStop");
    t.start();
  }

  // ------------------------------------------------------------------------------------------
  // static helpers
  // ------------------------------------------------------------------------------------------

  /**
   * Rejects paths that are absolute or leave their base directory.
   *
   * @throws IllegalArgumentException if the path is not allowed
   */
  public static void validatePath(final String path) {
    if (path == null || path.isEmpty()) {
      throw new IllegalArgumentException("empty path");
    }
    final String normalized = path.replace('\\', '/');
    // Rejects absolute paths, drive letters (any ':') and NUL characters. Backslashes count as
    // separators, so "..\x" is caught as well.
    if (normalized.startsWith("/") || normalized.indexOf(':') >= 0 || normalized.indexOf('\0') >= 0) {
      throw new IllegalArgumentException("illegal path '" + path + '\'');
    }
    for (final String part : normalized.split("/")) {
      // Only whole ".." segments are rejected; a name such as "a..b" is allowed.
      if ("..".equals(part)) {
        throw new IllegalArgumentException("illegal path '" + path + '\'');
      }
    }
  }

  /**
   * Checks that a downloaded or uploaded update file (jar or module) is a readable archive.
   */
  public static void checkUpdateFile(final File file) throws IOException {
    final String name = file.getName().toLowerCase(Locale.ENGLISH);
    // Only archives are checked; other files pass as they are.
    if (name.endsWith(".jar") || name.endsWith(".fsm") || name.endsWith(".zip")) {
      try (ZipFile zip = new ZipFile(file)) {
        // An archive without entries is invalid too.
        if (zip.size() == 0) {
          throw new IOException("update file '" + file.getName() + "' is empty");
        }
      } catch (IOException e) {
        // A broken file is deleted now, or at exit if deleting fails.
        if (!file.delete()) {
          file.deleteOnExit();
        }
        throw new IOException("invalid update file '" + file.getName() + "' - " + e.getMessage(), e);
      }
    }
  }

  // ------------------------------------------------------------------------------------------
  // JMX
  // ------------------------------------------------------------------------------------------

  public static interface ServerManagerMBean {
    String getServerVersion();

    String getLicenseUser();

    String getRunLevel();

    long getMaxMemory();

    long getFreeHDSpace();
  }

  public class ServerManagerMBeanImpl implements ServerManagerMBean {
    @Override
    public String getServerVersion() {
      return getDisplayServerVersionString();
    }

    @Override
    public String getLicenseUser() {
      return ServerManagerImpl.this.getLicenseUser();
    }

    @Override
    public String getRunLevel() {
      return String.valueOf(ServerManagerImpl.this.getRunLevel());
    }

    @Override
    public long getMaxMemory() {
      return ServerManagerImpl.this.getMaxMemory();
    }

    @Override
    public long getFreeHDSpace() {
      return ServerManagerImpl.this.getFreeHDSpace();
    }
  }
}
