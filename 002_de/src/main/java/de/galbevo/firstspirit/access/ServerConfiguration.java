package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.admin.Quickstart;
import de.galbevo.firstspirit.access.admin.WebstartConfiguration;
import de.galbevo.firstspirit.access.project.ConversionTable;

import java.util.List;
import java.util.Map;

/**
 * Interface for managing the configuration (<em>serverconf.xml</em>) of a FirstSpirit server.
 *
 */
public interface ServerConfiguration
{
	// ----------------------------------------------------------------------------------------------------
	// server conf readable

	/**
	 * Get the IFrame sync timeout in milliseconds (<em>serverconf.globalconf.context.webmon.ajaxSyncTimeout</em>).
	 */
	int getWebmonAjaxSyncTimeout();

	/**
	 * Get the ImageServlet filemon cache timeout in milliseconds (<em>serverconf.globalconf.context.webmon.ajaxImageTimeout</em>).
	 */
	int getWebmonAjaxImageTimeout();

	/**
	 * Get the email address of the server-administrator (<em>serverconf.globalconf.email.admin</em>).
	 */
	String getAdminMail();

	/**
	 * Set the email address of the server-administrator (<em>serverconf.globalconf.email.admin</em>).
	 */
	void setAdminMail(final String adminMail);

	/**
	 * Get the value for the low disk-space warning (<em>serverconf.globalconf.diskmonitoring.minimumDiskSpace.warn</em>).
	 */
	int getHddWarnLimit();

	/**
	 * Check, if the low disk-space warning is active (<em>serverconf.globalconf.diskmonitoring.minimumDiskSpace.ignore</em>).
	 */
	boolean isHddWarnLimitActive();

	/**
	 * Get the value for the very low disk-space warning (<em>serverconf.globalconf.diskmonitoring.minimumDiskSpace.shutdown</em>).
	 */
	int getHddShutdownLimit();

	/**
	 * Check, if the very low disk-space warning is active (<em>serverconf.globalconf.diskmonitoring.minimumDiskSpace.ignore</em>).
	 */
	boolean isHddShutdownLimitActive();

	/**
	 * Get the paths of the disks to monitor (<em>serverconf.globalconf.diskmonitoring.paths</em>).
	 */
	String getHddDirectories();

	/**
	 * Returns the available external memory (<em>serverconf.globalconf.externalmemory</em>).
	 *
	 * @see #setMemoryLimit(String)
	 */
	long getMemoryMax();

	/**
	 * Returns the limit for external memory allocation (<em>serverconf.globalconf.externalmemory.memoryLimit.ignore</em>).
	 */
	String getMemoryLimit();

	/**
	 * Get the message of the day (<em>serverconf.globalconf.messageoftheday</em>).
	 */
	String getMotD(String locale, boolean fallback);

	/**
	 * Get the message of the day (<em>serverconf.globalconf.messageoftheday</em>).
	 */
	String getMotD(String locale);

	/**
	 * Get quickstart list (<em>serverconf.quickstart.quickstart</em>).
	 */
	List<Quickstart> getQuickstart();

	/**
	 * Get webstart configuration for the given type (<em>serverconf.webstartconf.webstartconfig</em>).
	 */
	WebstartConfiguration getWebstartConfiguration(final String type);

	/**
	 * Get statistic start (<em>serverconf.statistic.statistic</em>).
	 */
	long getStatisticStart();

	/**
	 * Returns if sending warnings of external memory consumption is active (<em>serverconf.globalconf.externalmemory.warn.send</em>).
	 */
	boolean isMemoryWarnActive();

	/**
	 * Returns if OutOfMemory-warnings will be sent by the server (<em>serverconf.globalconf.externalmemory.OutOfMemory.warn.send</em>).
	 */
	boolean isOutOfMemoryWarnActive();

	/**
	 * Get visibility-flag for the message of the day (<em>serverconf.globalconf.messageoftheday.visible</em>).
	 */
	boolean isMotDVisible();

	// -------------------------------------------------- setter

	/**
	 * Set the value for the low disk-space warning (<em>serverconf.globalconf.diskmonitoring.minimumDiskSpace.warn</em>).
	 */
	void setHddWarnLimit(int warningLimit);

	/**
	 * Activate or deactivate the low disk-space warning (<em>serverconf.globalconf.diskmonitoring.minimumDiskSpace.ignore</em>).
	 */
	void setHddWarnLimitActive(boolean warningLimitActive);

	/**
	 * Set the value for the very low disk-space warning (<em>serverconf.globalconf.diskmonitoring.minimumDiskSpace.shutdown</em>).
	 */
	void setHddShutdownLimit(int shutdownLimit);

	/**
	 * Activate or deactivate the very low disk-space warning (<em>serverconf.globalconf.diskmonitoring.minimumDiskSpace.shutdown</em>).
	 */
	void setHddShutdownLimitActive(boolean shutdownLimitActive);

	/**
	 * Set the paths of the disks to monitor (<em>serverconf.globalconf.diskmonitoring.paths</em>).
	 */
	void setHddDirectories(String hddDirectories);

	/**
	 * Set the limit (in megabytes) for external memory allocation (<em>serverconf.globalconf.externalmemory.memoryLimit.ignore</em>).
	 */
	void setMemoryLimit(final String limit);

	/**
	 * Set option, if warnings should be send on external memory consumption (<em>serverconf.globalconf.externalmemory.warn.send</em>).
	 */
	void setMemoryWarnActive(boolean memoryWarn);

	/**
	 * Set option, if warnings should be send on OutOfMemory errors (<em>serverconf.globalconf.externalmemory.OutOfMemory.warn.send</em>).
	 */
	void setOutOfMemoryWarnActive(boolean warnActive);

	/**
	 * Set statistic start (<em>serverconf.statistic.statistic</em>).
	 */
	void setStatisticStart(long statisticStart);

	/**
	 * Set message of the day (<em>serverconf.globalconf.messageoftheday</em>).
	 */
	void setMotD(String lang, String messageOfTheDay);

	/**
	 * Set visibility-flag for the message of the day (<em>serverconf.globalconf.messageoftheday.visible</em>).
	 */
	void setMotDVisible(boolean visible);

	/**
	 * Set quickstart-data (<em>serverconf.quickstart.quickstart</em>).
	 */
	void setQuickstart(List<Quickstart> quickstart);

	/**
	 * Set webstart configuration (<em>serverconf.webstartconf.webstartconfig</em>).
	 */
	void setWebstartConfiguration(final String type, final WebstartConfiguration config);

	/**
	 * Set Active webserver configuration (<em>serverconf.webapps.webapp.detailforms.active</em>).
	 */
	void setActiveWebserverConfiguration(String configurationName, String type);

	/**
	 * Get webserver configuration (<em>serverconf.webapps.webapp.detailforms</em>).
	 */
	String getActiveWebserverConfiguration(String type);

	/**
	 * Set webserver configuration (<em>serverconf.webapps.webapp.detailforms.selected</em>).
	 */
	@Deprecated
	void setSelectedWebserverConfiguration(String configurationName, String type);

	/**
	 * Get webserver configuration (<em>serverconf.webapps.webapp.detailforms</em>).
	 */
	@Deprecated
	String getSelectedWebserverConfiguration(String type);

	/**
	 * Set Pluggability Features Configuration (<em>serverconf.globalconf.pluggabilityFeatures</em>).
	 */
	void setPluggabilityFeaturesConfiguration(PluggabilityFeaturesConfiguration config);

	/**
	 * Get Pluggability Features Configuration (<em>serverconf.globalconf.pluggabilityFeatures</em>).
	 */
	PluggabilityFeaturesConfiguration getPluggabilityFeaturesConfiguration();

	/**
	 * Get ldap sections (<em>serverconf.pluggability.ldap</em>).
	 */
	Map<String, String> getLDAPSections();

	/**
	 * Reload all data from serverconf.
	 */
	void refresh();

	// -------------------------------------------------- save and stuff

	/**
	 * Saves the data (if changed).
	 */
	void save();

	/**
	 * Returns the socket port of the configured server socket.
	 */
	String getSocketPort();

	/**
	 * Return the webapp root entry of the serverconf (additional is getUrl).
	 */
	String getWebappRoot();

	/**
	 * Get url of the server (<em>serverconf.webapp.url</em>).
	 */
	String getUrl();

	/**
	 * Setters for the cluster entries. Each pairs with the getter of the same name below, and the
	 * getter reads back what was set.
	 */
	void setClusterSlaveName(String name);
	void setClusterFirstSpiritPath(String path);
	void setClusterMasterPort(int port);
	void setClusterMasterHost(String host);

	/**
	 * Get the hostname in a cluster.
	 */
	String getClusterSlaveName();

	/**
	 * Get the root path of the slave (for WebServer-report).
	 */
	String getClusterFirstSpiritPath();

	/**
	 * Get the master port.
	 */
	int getClusterMasterPort();

	/**
	 * Get the master host.
	 */
	String getClusterMasterHost();

	/**
	 * Return the e-mail of the backup administrator.
	 */
	String getBackupEmail();

	/**
	 * Get global uid conversation table.
	 */
	ConversionTable getUidConversionTable();

	/**
	 * Set global uid conversation table.
	 */
	void setUidConversionTable(ConversionTable table);

	/**
	 * Value read and written through the pluggability features getter and setter, under
	 * serverconf.globalconf.pluggabilityFeatures.
	 */
	enum PluggabilityFeaturesConfiguration {
		/**
		 * Pluggability Features are Enabled
		 */
		ENABLED,
		/**
		 * Pluggability Features are Disabled
		 */
		DISABLED
	}

	/**
	 * String-constant for the Webstart configuration section 'client'.
	 *
	 * @see ServerConfiguration#getWebstartConfiguration(String)
	 */
	String WEBSTART_CONFIG_CLIENT = "client";

	/**
	 * String-constant for the Webstart configuration section 'admin'.
	 *
	 * @see ServerConfiguration#getWebstartConfiguration(String)
	 */
	String WEBSTART_CONFIG_ADMIN = "admin";
}
