/*
 * Wraps an FtpTargetDTO as a deploy target for uploading a project over FTP, with getters that
 * read the DTO and setters that write it inside an update on the owning schedule entry. Most
 * setters open the update with beginUpdate, compare the new value with the getter's current
 * result, and only on a difference write the DTO and finish with endUpdate(this). Timeouts are
 * stored as -2 when unset and are then resolved from server properties through the admin service's
 * ServerManager. The file system for a deployment is built by a factory class loaded by name at
 * runtime.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.common.StringUtil;
import de.galbevo.common.util.Factory;
import de.galbevo.firstspirit.access.schedule.DeployTarget;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.access.schedule.FtpTarget;
import de.galbevo.firstspirit.access.schedule.WebServerConfiguration;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.scheduler.FtpTargetDTO;
import de.galbevo.firstspirit.server.scheduler.WebServerConfigurationDTO;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Specialisation of a {@code DeployTarget}, which is used to specify how a project should
 * be deployed to web server that is connected via FTP.
 */
public class FtpTargetImpl extends AbstractDeployTarget<FtpTargetDTO> implements FtpTarget {

  /**
   * Resolved only at runtime by createFileSystem, so a wrong name shows up there as an
   * IllegalStateException rather than at compile time.
   */
  private static final String FILE_SYSTEM_CLASS_NAME = "de.galbevo.firstspirit.admin.FtpFileSystemFactory";

  /**
   * Create an FTP deploy target.
   *
   * @param deployTask the deployment entry
   * @param dto        the data transfer object to wrap
   */
  public FtpTargetImpl(final DeployTaskImpl deployTask, final FtpTargetDTO dto) {
    super(deployTask, dto, null);
  }

  @Override
  public DeployTask.Target getTargetType() {
    return DeployTask.Target.FTP;
  }

  @Override
  public List<String> checkParams() {
    // A null or empty host yields exactly one message, prefixed with the target name, e.g. "Live:
    // Server address missing" for a target named Live; a valid host yields an empty list.
    if (getHost() == null || getHost().length() == 0) {
      return Collections.singletonList(getName() + ": Server address missing");
    }
    return Collections.emptyList();
  }

  @Override
  public String getHost() {
    return getDto().getHost();
  }

  public void setHost(String value) {
    // Trimming before the comparison makes " ftp.example " and "ftp.example" count as the same
    // value, so padding alone never records a change.
    value = StringUtil.trim(value);
    getScheduleEntry().beginUpdate();
    // Only a differing value is written and reported through endUpdate(this).
    if (isChanged(getHost(), value)) {
      getDto().setHost(value);
      getScheduleEntry().endUpdate(this);
    }
  }

  @Override
  public String getLogin() {
    return getDto().getLogin();
  }

  public void setLogin(String value) {
    value = StringUtil.trim(value);
    getScheduleEntry().beginUpdate();
    if (isChanged(getLogin(), value)) {
      getDto().setLogin(value);
      getScheduleEntry().endUpdate(this);
    }
  }

  public void setPassword(final String value) {
    getScheduleEntry().beginUpdate();
    // Unlike the other string setters, the password is neither trimmed nor compared, so every call
    // writes it and calls endUpdate, and surrounding spaces are kept.
    getDto().setPassword(value);
    getScheduleEntry().endUpdate(this);
  }

  @Override
  public String getPassword() {
    return getDto().getPassword();
  }

  @Override
  public String getFtpServerType() {
    return getDto().getServerType();
  }

  public void setFtpServerType(final String value) {
    getScheduleEntry().beginUpdate();
    if (isChanged(getFtpServerType(), value)) {
      getDto().setServerType(value);
      getScheduleEntry().endUpdate(this);
    }
  }

  @Override
  public boolean getLocalActiveMode() {
    return getDto().getLocalActiveMode();
  }

  public void setLocalActiveMode(final boolean value) {
    getScheduleEntry().beginUpdate();
    if (getLocalActiveMode() != value) {
      getDto().setLocalActiveMode(value);
      getScheduleEntry().endUpdate(this);
    }
  }

  public String getSourceDirectory() {
    return getDto().getSourceDirectory();
  }

  public void setSourceDirectory(String value) {
    value = StringUtil.trim(value);
    getScheduleEntry().beginUpdate();
    if (isChanged(getSourceDirectory(), value)) {
      getDto().setSourceDirectory(value);
      getScheduleEntry().endUpdate(this);
    }
  }

  @Override
  public TimeZone getServerTimeZone() {
    // The zone is stored as its ID string; TimeZone.getTimeZone falls back to GMT for an ID it
    // does not recognise.
    final String id = getDto().getServerTimeZoneId();
    if (id == null) {
      return null;
    }
    return TimeZone.getTimeZone(id);
  }

  public void setServerTimeZone(final TimeZone value) {
    getScheduleEntry().beginUpdate();
    if (isChanged(getServerTimeZone(), value)) {
      // A null zone clears the stored ID, after which the getter returns null again.
      getDto().setServerTimeZoneId(value != null ? value.getID() : null);
      getScheduleEntry().endUpdate(this);
    }
  }

  @Override
  public Locale getServerLanguageLocale() {
    final String id = getDto().getServerLanguageLocale();
    if (id == null) {
      // An unset value reads as Locale.US, so this getter never returns null.
      return Locale.US;
    }
    // The stored string is split into language, country and variant, as written by the setter
    // through Locale.toString().
    final String[] parts = id.split("_", 3);
    // Examples: "de" gives new Locale("de"), "de_DE" gives language and country, and "en_US_x_y"
    // gives variant "x_y" because the split stops after three parts.
    if (parts.length == 1) {
      return new Locale(parts[0]);
    }
    return parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0], parts[1], parts[2]);
  }

  public void setServerLanguageLocale(final Locale value) {
    getScheduleEntry().beginUpdate();
    // The comparison is against the getter, so an unset value counts as Locale.US here.
    if (isChanged(getServerLanguageLocale(), value)) {
      // Locale.toString writes the underscore-joined form (e.g. "de_DE") that the getter splits
      // again.
      getDto().setServerLanguageLocale(value != null ? value.toString() : null);
      getScheduleEntry().endUpdate(this);
    }
  }

  @Override
  public String getDefaultTimeFormat() {
    return getDto().getDefaultTimeFormat();
  }

  public void setDefaultTimeFormat(final String value) {
    getScheduleEntry().beginUpdate();
    if (isChanged(getDefaultTimeFormat(), value)) {
      getDto().setDefaultTimeFormat(value);
      getScheduleEntry().endUpdate(this);
    }
  }

  @Override
  public String getFallbackTimeFormat() {
    return getDto().getFallbackTimeFormat();
  }

  public void setFallbackTimeFormat(final String value) {
    getScheduleEntry().beginUpdate();
    if (isChanged(getFallbackTimeFormat(), value)) {
      getDto().setFallbackTimeFormat(value);
      getScheduleEntry().endUpdate(this);
    }
  }

  public boolean getUseAsciiMode() {
    return getDto().getUseAsciiMode();
  }

  public void setUseAsciiMode(final boolean value) {
    getScheduleEntry().beginUpdate();
    if (value != getUseAsciiMode()) {
      getDto().setUseAsciiMode(value);
      getScheduleEntry().endUpdate(this);
    }
  }

  @Override
  public boolean getUseProxy() {
    return getDto().getUseProxy();
  }

  public void setUseProxy(final boolean value) {
    getScheduleEntry().beginUpdate();
    if (value != getUseProxy()) {
      getDto().setUseProxy(value);
      getScheduleEntry().endUpdate(this);
    }
  }

  @Override
  public String getProxyHost() {
    return getDto().getProxyHost();
  }

  public void setProxyHost(final String value) {
    getScheduleEntry().beginUpdate();
    if (isChanged(getProxyHost(), value)) {
      getDto().setProxyHost(value);
      getScheduleEntry().endUpdate(this);
    }
  }

  @Override
  public int getProxyPort() {
    return getDto().getProxyPort();
  }

  public void setProxyPort(final int value) {
    getScheduleEntry().beginUpdate();
    if (value != getProxyPort()) {
      getDto().setProxyPort(value);
      getScheduleEntry().endUpdate(this);
    }
  }

  @Override
  public FtpProxyType getProxyType() {
    return getDto().getFtpProxyProtocol();
  }

  public void setProxyType(final FtpProxyType value) {
    getScheduleEntry().beginUpdate();
    if (isChanged(getProxyType(), value)) {
      getDto().setFtpProxyProtocol(value);
      getScheduleEntry().endUpdate(this);
    }
  }

  @Override
  public String getProxyLogin() {
    return getDto().getProxyLogin();
  }

  public void setProxyLogin(String value) {
    value = StringUtil.trim(value);
    getScheduleEntry().beginUpdate();
    if (isChanged(getProxyLogin(), value)) {
      getDto().setProxyLogin(value);
      getScheduleEntry().endUpdate(this);
    }
  }

  @Override
  public String getProxyPassword() {
    return getDto().getProxyPassword();
  }

  public void setProxyPassword(final String value) {
    getScheduleEntry().beginUpdate();
    if (isChanged(getProxyPassword(), value)) {
      getDto().setProxyPassword(value);
      getScheduleEntry().endUpdate(this);
    }
  }

  @Override
  public final FileSystem<?> createFileSystem() {
    try {
      // The class must have a public no-argument constructor; the cast is unchecked, and the
      // factory receives this target to build the file system from its settings.
      final Factory<FileSystem, DeployTarget> factory =
              (Factory<FileSystem, DeployTarget>)
                      Class.forName(FILE_SYSTEM_CLASS_NAME).newInstance();
      return factory.create(this);
    } catch (final Exception e) {
      // Any failure, such as a missing class, a failed instantiation or a class that is not a
      // Factory, is wrapped so callers see one unchecked exception type.
      throw new IllegalStateException("cannot create file system layer", e);
    }
  }

  public WebServerConfiguration getWebServerConfiguration() {
    // Returns null until createWebServerConfiguration has been called; each call builds a new
    // wrapper around the same DTO.
    final WebServerConfigurationDTO dto = getDto().getWebServerConfigurationDto();
    if (dto == null) {
      return null;
    }
    return new WebServerConfigurationImpl(getScheduleEntry(), dto);
  }

  public WebServerConfiguration createWebServerConfiguration(
          final WebServerConfiguration.Type type) {
    // Any existing configuration DTO is replaced by a fresh one of the given type, and the change
    // is finished with commitUpdate rather than endUpdate.
    getScheduleEntry().beginUpdate();
    final WebServerConfigurationDTO dto = new WebServerConfigurationDTO(type);
    getDto().setWebServerConfigurationDto(dto);
    getScheduleEntry().commitUpdate();
    return new WebServerConfigurationImpl(getScheduleEntry(), dto);
  }

  public void setConnectionTimeout(final Long value) {
    getScheduleEntry().beginUpdate();
    // decodeTimeout turns null into the -2 marker, so passing null asks for the server default.
    getDto().setConnectionTimeout(decodeTimeout(value));
  }

  @Override
  public long getConnectionTimeout() {
    final long value = getDto().getConnectionTimeout();
    // -2 means: use the server's default
    if (value != -2L) {
      return value;
    }
    // Without an admin service the server default cannot be looked up and -1 is returned.
    final AdminImpl adminService = getScheduleEntry().getAdminService();
    if (adminService != null) {
      final ServerManager manager = adminService.getManagerProvider().getManager(ServerManager.class);
      // The server-wide FTP_CONNECT_TIMEOUT property supplies the value when none is stored on
      // this target.
      return manager.getLongProperty("FTP_CONNECT_TIMEOUT");
    }
    return -1;
  }

  public void setDataTimeout(final Long value) {
    getScheduleEntry().beginUpdate();
    // Same encoding as the connection timeout: null stores -2, and values below -1 are rejected.
    getDto().setDataTimeout(decodeTimeout(value));
  }

  @Override
  public long getDataTimeout() {
    final long value = getDto().getDataTimeout();
    // -2 means: use the server's default
    if (value != -2L) {
      return value;
    }
    // Without an admin service the server default cannot be looked up and -1 is returned.
    final AdminImpl adminService = getScheduleEntry().getAdminService();
    if (adminService != null) {
      final ServerManager manager = adminService.getManagerProvider().getManager(ServerManager.class);
      // The server-wide FTP_DATA_TIMEOUT property supplies the value when none is stored on this
      // target.
      return manager.getLongProperty("FTP_DATA_TIMEOUT");
    }
    return -1;
  }

  /**
   * Maps the optional setter argument to the stored long: null becomes -2, -1 and larger pass
   * through unchanged (5000 stays 5000), and anything below -1 throws, e.g. -5 raises
   * IllegalArgumentException("-5"). Because -2 can only come from null, the getters can treat it
   * as "not set".
   */
  private static long decodeTimeout(final Long value) {
    if (value == null) {
      return -2L;
    }
    if (value < -1L) {
      throw new IllegalArgumentException(value.toString());
    }
    return value;
  }

  @Override
  public boolean useBlockTransferMode() {
    // Read straight from the DTO with no default lookup.
    return getDto().useBlockTransferMode();
  }

  public void setUseBlockTransferMode(final boolean value) {
    getScheduleEntry().beginUpdate();
    // Written without a comparison, so the DTO is updated on every call.
    getDto().setUseBlockTransferMode(value);
  }
}
