/*
 * Adapts a stored FtpTargetDTO to the FtpTarget interface so that an FTP deploy target's settings
 * can be read and edited through its schedule entry. Most setters follow the same order:
 * optionally trim the value, ask the schedule entry for change permission, compare with the
 * current value, write the DTO, then report the change to the entry. Time zone and locale are
 * stored as strings and rebuilt on read. For connection and data timeouts, a stored -2 defers to
 * server-wide properties. createFileSystem loads its factory class by name at runtime.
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

public class FtpTargetImpl extends AbstractDeployTarget<FtpTargetDTO> implements FtpTarget {

	/**
	 * Loaded reflectively in createFileSystem; the named class needs an accessible no-argument
	 * constructor and must implement Factory for FileSystem and DeployTarget.
	 */
	private final static String FILE_SYSTEM_CLASS_NAME = "de.galbevo.firstspirit.admin.FtpFileSystemFactory"; //$NON-NLS-N$

	public FtpTargetImpl(DeployTaskImpl deployTask, FtpTargetDTO dto) {
		super(deployTask, dto);
	}

	@Override
	public DeployTask.Target getTargetType() {
		return DeployTask.Target.FTP;
	}

	@Override
	public List<String> checkParams() {
		// Only the host is validated; a null or empty host gives one message prefixed with the
		// target name, e.g. "Prod: Server address missing".
		if (getHost() == null || getHost().length() == 0) {
			return Collections.singletonList(getName() + ": Server address missing");
		}

		return Collections.emptyList();
	}

	@Override
	public String getHost() {
		return getDto().getHost();
	}

	@Override
	public void setHost(String value) {
		// Trimming happens before the comparison, so "host " and "host" count as equal and no
		// change is reported.
		value = StringUtil.trim(value);
		// The permission check runs before any write, so if it throws, the DTO keeps its old
		// value.
		getScheduleEntry().checkChangePermission();
		// The DTO is written and the entry notified only when the value really differs, so setting
		// the same host again leaves the entry unmarked.
		if (notEqual(getHost(), value)) {
			getDto().setHost(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public String getLogin() {
		return getDto().getLogin();
	}

	@Override
	public void setLogin(String value) {
		value = StringUtil.trim(value);
		getScheduleEntry().checkChangePermission();
		if (notEqual(getLogin(), value)) {
			getDto().setLogin(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public void setPassword(String value) {
		// Unlike the other setters, there is no trim and no equality check, so every call marks
		// the schedule entry as changed.
		getScheduleEntry().checkChangePermission();
		getDto().setPassword(value);
		getScheduleEntry().setChanged(this);
	}

	@Override
	public String getPassword() {
		return getDto().getPassword();
	}

	@Override
	public String getFtpServerType() {
		return getDto().getServerType();
	}

	@Override
	public void setFtpServerType(String value) {
		getScheduleEntry().checkChangePermission();
		if (notEqual(getFtpServerType(), value)) {
			getDto().setServerType(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public boolean getLocalActiveMode() {
		return getDto().getLocalActiveMode();
	}

	@Override
	public void setLocalActiveMode(boolean value) {
		getScheduleEntry().checkChangePermission();
		if (getLocalActiveMode() != value) {
			getDto().setLocalActiveMode(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public String getSourceDirectory() {
		return getDto().getSourceDirectory();
	}

	@Override
	public void setSourceDirectory(String value) {
		value = StringUtil.trim(value);
		getScheduleEntry().checkChangePermission();
		if (notEqual(getSourceDirectory(), value)) {
			getDto().setSourceDirectory(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public TimeZone getServerTimeZone() {
		final String id = getDto().getServerTimeZoneId();
		// The id is stored as text; TimeZone.getTimeZone turns an unknown id into GMT instead of
		// failing.
		return id == null ? null : TimeZone.getTimeZone(id);
	}

	@Override
	public void setServerTimeZone(TimeZone value) {
		getScheduleEntry().checkChangePermission();
		if (notEqual(getServerTimeZone(), value)) {
			// A null time zone clears the stored id, so the getter then returns null.
			getDto().setServerTimeZoneId(value != null ? value.getID() : null);
			getScheduleEntry().setChanged(this);
		}
	}

	/**
	 * A missing stored value reads as Locale.US, never null. The stored string is split into
	 * language, country and variant, as written by the setter through Locale.toString().
	 */
	@Override
	public Locale getServerLanguageLocale() {
		final String id = getDto().getServerLanguageLocale();
		if (id == null) {
			return Locale.US;
		}
		// The limit of 3 keeps any further underscores inside the variant: "de_DE_X_Y" gives
		// language "de", country "DE" and variant "X_Y", while "en" gives only a language.
		final String[] parts = id.split("_", 3);
		return parts.length == 1 ? new Locale(parts[0]) : parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0], parts[1], parts[2]);
	}

	@Override
	public void setServerLanguageLocale(Locale value) {
		getScheduleEntry().checkChangePermission();
		// The comparison uses the getter's defaulted value, so setting Locale.US while nothing is
		// stored counts as no change and nothing is written.
		if (notEqual(getServerLanguageLocale(), value)) {
			// Storing null makes the getter fall back to Locale.US again.
			getDto().setServerLanguageLocale(value != null ? value.toString() : null);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public String getDefaultTimeFormat() {
		return getDto().getDefaultTimeFormat();
	}

	@Override
	public void setDefaultTimeFormat(String value) {
		getScheduleEntry().checkChangePermission();
		if (notEqual(getDefaultTimeFormat(), value)) {
			getDto().setDefaultTimeFormat(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public String getFallbackTimeFormat() {
		return getDto().getFallbackTimeFormat();
	}

	@Override
	public void setFallbackTimeFormat(String value) {
		getScheduleEntry().checkChangePermission();
		if (notEqual(getFallbackTimeFormat(), value)) {
			getDto().setFallbackTimeFormat(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public boolean getUseAsciiMode() {
		return getDto().getUseAsciiMode();
	}

	@Override
	public void setUseAsciiMode(boolean value) {
		getScheduleEntry().checkChangePermission();
		if (value != getUseAsciiMode()) {
			getDto().setUseAsciiMode(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public boolean getUseProxy() {
		return getDto().getUseProxy();
	}

	@Override
	public void setUseProxy(boolean value) {
		getScheduleEntry().checkChangePermission();
		if (value != getUseProxy()) {
			getDto().setUseProxy(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public String getProxyHost() {
		return getDto().getProxyHost();
	}

	@Override
	public void setProxyHost(String value) {
		// Proxy host is not trimmed, unlike proxy login.
		getScheduleEntry().checkChangePermission();
		if (notEqual(getProxyHost(), value)) {
			getDto().setProxyHost(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public int getProxyPort() {
		return getDto().getProxyPort();
	}

	@Override
	public void setProxyPort(int value) {
		getScheduleEntry().checkChangePermission();
		if (value != getProxyPort()) {
			getDto().setProxyPort(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public FtpProxyType getProxyType() {
		return getDto().getFtpProxyProtocol();
	}

	@Override
	public void setProxyType(FtpProxyType value) {
		getScheduleEntry().checkChangePermission();
		if (notEqual(getProxyType(), value)) {
			getDto().setFtpProxyProtocol(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public String getProxyLogin() {
		return getDto().getProxyLogin();
	}

	@Override
	public void setProxyLogin(String value) {
		value = StringUtil.trim(value);
		getScheduleEntry().checkChangePermission();
		if (notEqual(getProxyLogin(), value)) {
			getDto().setProxyLogin(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public String getProxyPassword() {
		return getDto().getProxyPassword();
	}

	@Override
	public void setProxyPassword(String value) {
		getScheduleEntry().checkChangePermission();
		// Unlike setPassword, the proxy password is compared first, so an unchanged value does not
		// mark the entry.
		if (notEqual(getProxyPassword(), value)) {
			getDto().setProxyPassword(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public final FileSystem<?> createFileSystem() {
		try {
			// Any failure, whether the class is missing, cannot be instantiated or has the wrong
			// type, ends up in the catch below.
			@SuppressWarnings("unchecked") final Factory<FileSystem, DeployTarget> factory =
				(Factory<FileSystem, DeployTarget>)Class.forName(FILE_SYSTEM_CLASS_NAME).newInstance();
			// The factory receives this target, so the file system it builds can read the host,
			// login and mode settings above.
			return factory.create(this);
		} catch (Exception e) {
			// Checked reflection exceptions and a failing create are rethrown unchecked, keeping
			// the cause.
			throw new IllegalStateException("cannot create file system layer", e); //$NON-NLS-N$
		}
	}

	@Override
	public WebServerConfiguration getWebServerConfiguration() {
		// Each call wraps a new WebServerConfigurationImpl around the same DTO, so the wrappers
		// share state; without a stored DTO it returns null.
		final WebServerConfigurationDTO dto = getDto().getWebServerConfigurationDto();
		if (dto == null) {
			return null;
		}
		return new WebServerConfigurationImpl(getScheduleEntry(), dto);
	}

	@Override
	public WebServerConfiguration createWebServerConfiguration(final WebServerConfiguration.Type type) {
		getScheduleEntry().checkChangePermission();
		// Any existing web server configuration is replaced by a new one of the given type.
		final WebServerConfigurationDTO dto = new WebServerConfigurationDTO(type);
		getDto().setWebServerConfigurationDto(dto);
		getScheduleEntry().setChanged();
		return new WebServerConfigurationImpl(getScheduleEntry(), dto);
	}

	@Override
	public void setConnectionTimeout(final Long value) {
		getScheduleEntry().checkChangePermission();
		// decodeTimeout runs before the write, so a rejected value such as -5 leaves the stored
		// timeout unchanged.
		getDto().setConnectionTimeout(decodeTimeout(value));
	}

	@Override
	public long getConnectionTimeout() {
		long value = getDto().getConnectionTimeout();
		// Any value other than -2 is returned as stored, e.g. 30000 or -1; only -2 falls through
		// to the server default.
		if (value != -2) {
			return value;
		}
		final AdminImpl adminService = getScheduleEntry().getAdminService();
		if (adminService != null) {
			final ServerManager manager = adminService.getManagerProvider().getManager(ServerManager.class);
			// The server-wide FTP_CONNECT_TIMEOUT property supplies the value when none is set on
			// this target.
			return manager.getLongProperty("FTP_CONNECT_TIMEOUT");
		} else {
			// Without an admin service there is no server default to read, so -1 is returned.
			return -1L;
		}
	}

	@Override
	public void setDataTimeout(final Long value) {
		getScheduleEntry().checkChangePermission();
		getDto().setDataTimeout(decodeTimeout(value));
	}

	@Override
	public long getDataTimeout() {
		final long value = getDto().getDataTimeout();
		// Uses the same -2 convention as getConnectionTimeout, but falls back to FTP_DATA_TIMEOUT.
		if (value != -2) {
			return value;
		}
		final AdminImpl adminService = getScheduleEntry().getAdminService();
		if (adminService != null) {
			final ServerManager manager = adminService.getManagerProvider().getManager(ServerManager.class);
			return manager.getLongProperty("FTP_DATA_TIMEOUT");
		} else {
			return -1L;
		}
	}

	// null is stored as -2 (use the server's default); values below -1 are rejected
	private static long decodeTimeout(final Long value) {
		if (value == null) {
			return -2;
		}
		if (value < -1) {
			throw new IllegalArgumentException(value.toString());
		}
		return value;
	}

	@Override
	public boolean useBlockTransferMode() {
		// Read straight from the DTO, with no defaulting.
		return getDto().useBlockTransferMode();
	}

	@Override
	public void setUseBlockTransferMode(final boolean value) {
		getScheduleEntry().checkChangePermission();
		// The flag is written without an equality check and without notifying the schedule entry.
		getDto().setUseBlockTransferMode(value);
	}
}
