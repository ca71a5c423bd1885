package de.galbevo.firstspirit.manager;

import de.galbevo.common.NotAuthorized;
import de.galbevo.common.PublicManager;
import de.galbevo.common.ServerAdminOnly;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.project.ConversionTable;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.GlobalSystemInformations;
import de.galbevo.firstspirit.common.ThreadInfo;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.server.LauncherResourceInfo;
import de.galbevo.firstspirit.server.RunLevel;
import de.galbevo.firstspirit.server.module.WebAppType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Server manager: server configuration (fs-server.conf), version, license and system information,
 * server update and server control.
 */
@PublicManager
public interface ServerManager {
  String NAME = "ServerManager";

  /** content encoding of the plain client jar */
  String ENCODING_JAR = "jar";

  /**
   * The values are the keys as they stand in fs-server.conf; changing one changes which entry is
   * read and written.
   */
  String PROP_ADMIN_MAIL = "mail.default-recipient";
  String PROP_BACKUP_MAIL = "mail.backup-recipient";
  String PROP_AJAX_DATA_SYNC_TIMEOUT = "AJAX_DATA_SYNC_TIMEOUT";
  String PROP_AJAX_IMAGE_RELOAD_TIMEOUT = "AJAX_IMAGE_RELOAD_TIMEOUT";
  String PROP_CLUSTER_NAME = "cluster.name";
  String PROP_CLUSTER_PATH = "cluster.path";
  String PROP_CLUSTER_MASTER_HOST = "cluster.master.host";
  String PROP_CLUSTER_MASTER_PORT = "cluster.master.port";
  String PROP_HDD_DIRECTORIES = "hdd.directories";
  String PROP_HDD_LIMIT = "hdd.limit";
  String PROP_HDD_LIMIT_ACTIVE = "hdd.limit.active";
  String PROP_HDD_SHUTDOWN = "hdd.shutdown";
  String PROP_HDD_SHUTDOWN_ACTIVE = "hdd.shutdown.active";
  String PROP_HOST = "HOST";
  String PROP_HTTP_PORT = "HTTP_PORT";
  String PROP_SOCKET_PORT = "SOCKET_PORT";
  String PROP_URL = "URL";
  String PROP_WEBAPP_ROOT_URL = "WEBAPP_ROOT_URL";
  String PROP_MEMORY_LIMIT = "memory.limit";
  String PROP_MEMORY_WARN = "memory.warn";
  String PROP_OUT_OF_MEMORY_WARN = "memory.outOfMemoryWarn";
  String PROP_MOTD_VISIBLE = "motd.show";
  String PROP_STATISTIC_START = "statistic.start";

  // --- properties (fs-server.conf) ---

  @NotAuthorized
  String getProperty(String key);

  @NotAuthorized
  String getProperty(String key, String defaultValue);

  int getIntProperty(String key);

  int getIntProperty(String key, int defaultValue);

  long getLongProperty(String key);

  long getLongProperty(String key, long defaultValue);

  boolean getBooleanProperty(String key);

  boolean getBooleanProperty(String key, boolean defaultValue);

  boolean hasProperty(String key);

  /** names of all properties */
  Set<String> getPropertyNames();

  /** names of all properties starting with the given prefix */
  Set<String> getPropertyNames(String prefix);

  /**
   * The overload is picked at compile time: setProperty(key, 5) binds to the int version and 5L to
   * the long one. An Integer held in an Object variable goes to this Object version.
   */
  @ServerAdminOnly
  void setProperty(String key, Object value);

  /**
   * A null literal value binds to this String overload, because String is more specific than
   * Object.
   */
  @ServerAdminOnly
  void setProperty(String key, String value);

  @ServerAdminOnly
  void setProperty(String key, boolean value);

  @ServerAdminOnly
  void setProperty(String key, int value);

  @ServerAdminOnly
  void setProperty(String key, long value);

  /**
   * Takes only string values; typed values need the single setProperty overloads.
   */
  @ServerAdminOnly
  void setProperties(Map<String, String> props);

  @ServerAdminOnly
  void removeProperty(String key);

  /** replaces all ${KEY} references in the text by the property values */
  String replaceProperties(String text);

  @ServerAdminOnly
  void reloadIniFile();

  String getSystemProperty(String key);

  List<Pair<String, Object>> getSystemProperties();

  // --- version and license ---

  @NotAuthorized
  long getBuildNumber();

  @NotAuthorized
  String getServerVersionString();

  @NotAuthorized
  String getDisplayServerVersionString();

  String getServerVersionReleaseName();

  String getDevBranch();

  BuildInfo getServerBuild();

  /** @return true, if a client of the given version must be updated */
  @NotAuthorized
  boolean updateNecessary(String clientVersion) throws CMSException;

  @NotAuthorized
  Boolean autoUpdate();

  String getLicenseId();

  String getLicenseUser();

  Date getLicenseExpirationDate();

  Boolean isWebeditLicensed();

  boolean isRisoMode();

  Map<String, Boolean> getFeatureSwitches();

  Map<TsFeatures, Boolean> getModifiedFeatureSwitches();

  // --- system information ---

  long getCurrentServerTime();

  RunLevel getRunLevel();

  File getWorkDir();

  /** @return maximum heap in MB */
  long getMaxMemory();

  /** @return free disk space of the server directory in MB */
  long getFreeHDSpace();

  /**
   * Single query; the list overload below asks for many (MBean name, attribute) pairs in one call.
   */
  Object getServerInfo(String jmxName, String attribute);

  /** values of the given (MBean name, attribute) pairs; failures are reported by the response */
  ServerInfoResponse getServerInfo(List<Pair<String, String>> requests);

  Map<String, Object> getServerInfos(String jmxName, String managerMBeanSystemName);

  boolean isMBeanInstanceOf(String jmxName, String className);

  List<String> getMemoryPoolMXBeanNames();

  @ServerAdminOnly
  List<ThreadInfo> getThreads();

  @ServerAdminOnly
  ThreadInfo getThread(long threadId);

  GlobalSystemInformations getSystemInformations();

  List<String> getSupportedEncodings();

  FileSystem<?> getRestrictedServerDirectory();

  InputStream getClassMapping();

  // --- client resources ---

  @NotAuthorized
  FixedLengthInputStream getClientJar(String name);

  long getClientJarLastModified(String name);

  /** @return name and content encoding of the best available client jar */
  Pair<String, String> getClientJarEncodingAvailable(boolean tarXz, boolean gzip);

  @NotAuthorized
  byte[] getLogoImage(int resolution);

  /** the java runtime for the launcher on windows */
  @NotAuthorized
  LauncherResourceInfo getLauncherJreWinFileMetaData() throws IOException;

  @NotAuthorized
  FixedLengthInputStream getLauncherJreWin() throws IOException;

  /** the java runtime for the launcher on mac os */
  @NotAuthorized
  LauncherResourceInfo getLauncherJreMacFileMetaData() throws IOException;

  @NotAuthorized
  FixedLengthInputStream getLauncherJreMac() throws IOException;

  String getHelpURL(String language, String urlKey);

  ConversionTable getUIDConversionTable();

  @ServerAdminOnly
  void setUIDConversionTable(ConversionTable table);

  String getMotD(String language);

  @ServerAdminOnly
  void setMotD(String language, String text);

  Map<String, String> getLDAPSections();

  // --- web ---

  Set<String> getAllowedRedirectHosts();

  void reloadAllowedRedirectHosts();

  String getFrameOptionsHeaderValue();

  SessionCookieProperties getSessionCookieProperties(String contextPath);

  void webAppStarted(WebAppType type);

  @ServerAdminOnly
  String getWebappXML();

  @ServerAdminOnly
  void setWebappXML(String content);

  // --- password encryption ---

  boolean isPasswordEncryptionEnabled(String callerInfo);

  boolean isEncryptedPassword(String callerInfo, String password);

  /**
   * Every password method takes the callerInfo as its first argument.
   */
  Pair<PasswordEncryptionKey, PasswordEncryptionKey> getUsedPasswordKey(String callerInfo, String password);

  String encryptPassword(String callerInfo, String usage, String plainPassword);

  String decryptPassword(String callerInfo, String usage, String encryptedPassword);

  // --- wrapper ---

  boolean isWrapped();

  String getWrapperVersion();

  boolean isWrapperVersionValid();

  @ServerAdminOnly
  String getWrapperConf();

  @ServerAdminOnly
  void setWrapperConf(String content);

  @ServerAdminOnly
  String getWrapperConfInclude();

  @ServerAdminOnly
  void setWrapperConfInclude(String content);

  @ServerAdminOnly
  String getWrapperConfVendorInclude();

  @ServerAdminOnly
  List<Pair<String, Object>> getWrapperConfProperties();

  @ServerAdminOnly
  List<Pair<String, Object>> getWrapperConfVendorProperties();

  // --- update and control ---

  boolean isPullUpdateEnabled();

  /** true if the repositories use BerkeleyDB 7 (its marker file exists) */
  boolean isUsingBerkeley7Repository();

  boolean isUpdateRunning();

  SortedSet<BuildInfo> getUpdateBuilds() throws IOException;

  /**
   * Uploads go to the update directory that this call empties; clearing after uploading drops
   * those files.
   */
  @ServerAdminOnly
  void clearUpdateDir();

  @ServerAdminOnly
  void uploadUpdateFile(InputStream in, String path) throws IOException;

  /** starts the update with the uploaded files now */
  @ServerAdminOnly
  void updateServer();

  /** starts the update with the uploaded files at the given time */
  @ServerAdminOnly
  void updateServer(long time);

  /** downloads the given build (and modules) from the update server and starts the update */
  @ServerAdminOnly
  void updateServer(BuildInfo build, boolean updateModules, boolean wait) throws IOException;

  /** @return the report files that were uploaded */
  Set<File> uploadReports(List<File> reportFiles);

  @ServerAdminOnly
  void deleteLogs(Date before);

  @ServerAdminOnly
  void restartServer();

  @ServerAdminOnly
  void stopServer();
}
