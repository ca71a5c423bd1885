/*
 * Captures, at construction, a snapshot of one server's license limits, licensed features, current
 * usage counts and the highest statistic values of the last 14 days, reading each from a manager
 * looked up on the given ManagerHost. Every value is stored as a string in a sorted map under a
 * fixed key, and each getter looks its key up and parses it back, falling back to a default when
 * the key is missing. Identity, hashing and ordering depend on the server URL alone, so two
 * snapshots of the same server count as equal whatever their contents. Package code can overwrite
 * any entry through setInfoValue.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.statistic.ServerStatisticLogger;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * This class stores additional server informations. In detail license validity 
 * date and license scope values are noted inside.
 *
 */
public class ExtendedServerInformation implements Serializable, Comparable<ExtendedServerInformation> {

	static final int DATA_VERSION = 1;
	
	private static final long serialVersionUID = 1;
	
	/** Statistic values are evaluated over the last 14 days. */
	private static final long MAX_STAT_AGE = TimeUnit.DAYS.toMillis(14);

	private static final String KEY_LICENSE_VALID_TO = "LicenseValidTo";
	private static final String KEY_LICENSE_SCOPE = "LicenseScope";
	private static final String KEY_LICENSE_MAX_SESSIONS = "MaxSessions";
	private static final String KEY_LICENSE_MAX_PROJECTS = "MaxProjects";
	private static final String KEY_LICENSE_MAX_APPSLOTS = "MaxAppSlots";
	
	private static final String KEY_LICENSE_FEATURE_CLUSTER = "LicenseFeatureCluster";
	private static final String KEY_LICENSE_FEATURE_WORKFLOW = "LicenseFeatureWorkflow";
	private static final String KEY_LICENSE_FEATURE_PACKAGEPOOL = "LicenseFeaturePackagepool";
	private static final String KEY_LICENSE_FEATURE_ENTERPRISE_BACKUP = "LicenseFeatureEnterpriseBackup";
	
	private static final String KEY_ERROR_REPORTING = "ErrorReporting";
	
	/**
	 * Keys ending in Current hold counts read live at construction; the statistic keys below hold
	 * maxima read from the statistic logger.
	 */
	private static final String KEY_CLUSTER_NODES = "ClusterNodesCurrent";
	private static final String KEY_APPSLOTS_USED = "AppSlotsUsedCurrent";
	private static final String KEY_PREVIEW_SERVERS = "PreviewServersCurrent";
	private static final String KEY_PROJECTS = "ProjectsCurrent";
	
	private static final String KEY_STAT_CLUSTER_NODES = "ClusterNodes";
	private static final String KEY_STAT_PROJECTS = "Projects";
	private static final String KEY_STAT_SESSIONS = "Sessions";
	private static final String KEY_STAT_CPU_USAGE = "CpuUsage";
	private static final String KEY_STAT_MEMORY_USAGE = "MemoryUsage";
	private static final String KEY_STAT_APPSLOTS_USED = "AppSlotsUsed";
	private static final String KEY_STAT_PREVIEW_SERVERS = "PreviewServers";
	
	
	/**
	 * Sole input to equals, hashCode and compareTo, so it must be non-null for those to work.
	 */
	private final String _serverUrl;
	/**
	 * Wall-clock milliseconds, taken once in the constructor before any manager is queried.
	 */
	private final long _timestamp;
	/**
	 * Sorted String-to-String map; numbers and booleans go in through toString or valueOf and are
	 * reparsed by the getters, so an entry written through setInfoValue must use the same text
	 * form.
	 */
	private final Map<String, String> _infos;
	
	public ExtendedServerInformation(final String serverUrl, final ManagerHost managerHost) {
		_serverUrl = serverUrl;
		_timestamp = System.currentTimeMillis();
		_infos = new TreeMap<>();

		ServerManager serverManager = managerHost.getManager(ServerManager.class);
		Date licenseDate = serverManager.getLicenseExpirationDate();
		// A missing expiration date is stored as "0", the same value getLicenseValidTo returns for
		// an absent key, so callers cannot tell the two cases apart.
		if (licenseDate != null) {
			_infos.put(KEY_LICENSE_VALID_TO, Long.toString(licenseDate.getTime()));
		} else {
			_infos.put(KEY_LICENSE_VALID_TO, "0");
		}

		LicenseManager licenseManager = managerHost.getManager(LicenseManager.class);
		// A null scope from the license manager falls back to SINGLE, so the name stored here
		// always matches an enum constant.
		LicenseManager.LicenseScope licenseScope = (LicenseManager.LicenseScope) NullSafe.nvl(licenseManager.getLicenseScope(), LicenseManager.LicenseScope.SINGLE);
		_infos.put(KEY_LICENSE_SCOPE, licenseScope.name());

		SessionManager sessionManager = managerHost.getManager(SessionManager.class);
		long maxSessions = sessionManager.getLicenseMaxSessions();
		_infos.put(KEY_LICENSE_MAX_SESSIONS, Long.toString(maxSessions));
		
		ProjectManager projectManager = managerHost.getManager(ProjectManager.class);
		long maxProjects = projectManager.getMaxProjects();
		_infos.put(KEY_LICENSE_MAX_PROJECTS, Long.toString(maxProjects));
		
		final ClientApplicationManager appMgr = managerHost.getManager(ClientApplicationManager.class);
		// The licensed slot count here and the registered tab count stored further down both come
		// from a ClientApplicationManager lookup.
		_infos.put(KEY_LICENSE_MAX_APPSLOTS, String.valueOf(appMgr.getLicensedAppTabSlots()));
		
		_infos.put(KEY_LICENSE_FEATURE_CLUSTER, String.valueOf(licenseManager.isFeatureLicensed("clustering")));
		
		final TaskManager taskMgr = managerHost.getManager(TaskManager.class);
		_infos.put(KEY_LICENSE_FEATURE_WORKFLOW, String.valueOf(taskMgr.isWorkflowsLicensed()));
		_infos.put(KEY_LICENSE_FEATURE_PACKAGEPOOL, String.valueOf(licenseManager.isFeatureLicensed("packagepool")));
		final ExportManager exportMgr = managerHost.getManager(ExportManager.class);
		_infos.put(KEY_LICENSE_FEATURE_ENTERPRISE_BACKUP, String.valueOf(exportMgr.isEnterpriseBackupLicensed()));
		
		final ReportingManager reportingManager = managerHost.getManager(ReportingManager.class);
		_infos.put(KEY_ERROR_REPORTING, String.valueOf(reportingManager.isReportingEnabled()));
		
		_infos.put(KEY_PREVIEW_SERVERS, String.valueOf(managerHost.getManager(WebServerManager.class).getPreviewServerCount()));
		_infos.put(KEY_APPSLOTS_USED, String.valueOf(managerHost.getManager(ClientApplicationManager.class).getRegisteredAppTabs().size()));
		_infos.put(KEY_CLUSTER_NODES, String.valueOf(managerHost.getManager(ClusterManager.class).getClusterNodes().size()));
		_infos.put(KEY_PROJECTS, String.valueOf(managerHost.getManager(ProjectManager.class).getActiveProjectCount()));

		final ServerStatisticLogger logger = managerHost.getManager(ServerStatisticLogger.class);
		// The statistic window ends now and starts MAX_STAT_AGE earlier; an IOException from the
		// logger aborts construction, so no half-filled instance is returned.
		try {
			// statistic ids in the order of the result indexes read below
			final long[] stats = logger.getMaxStats(System.currentTimeMillis() - MAX_STAT_AGE,
					14, 13, 7, 12, 2, 4, 15, 16);
			
			// Indexes 0 to 7 must stay in step with the id list passed above; inserting an id
			// there shifts every later index here.
			_infos.put(KEY_STAT_CLUSTER_NODES, Long.toString(stats[0]));
			_infos.put(KEY_STAT_PROJECTS, Long.toString(stats[1]));
			_infos.put(KEY_STAT_SESSIONS, Long.toString(stats[2]));
			_infos.put(KEY_STAT_CPU_USAGE, Long.toString(stats[3]));
			// Memory usage becomes a rounded percentage of two statistic values: for example
			// stats[4] = 3 and stats[5] = 4 give 3 / 4.0 * 100 = 75. The cast to double keeps the
			// integer division from truncating to 0 before scaling.
			long memoryUsage = Math.round(stats[4] / (double) stats[5] * 100);
			_infos.put(KEY_STAT_MEMORY_USAGE, Long.toString(memoryUsage));
			_infos.put(KEY_STAT_APPSLOTS_USED, Long.toString(stats[6]));
			_infos.put(KEY_STAT_PREVIEW_SERVERS, Long.toString(stats[7]));
		} catch (IOException e) {
			// Wraps the checked exception so the constructor needs no throws clause; the message
			// also carries the cause's text.
			throw new IllegalStateException("Error reading statistic values - " + e, e);
		}
	}
	
	/**
	 * Returns the timestamp when this server info was created as milliseconds.
	 * @see System#currentTimeMillis()
	 */
	public long getTimestamp() {
		return _timestamp;
	}
	
	/**
	 * Returns the license expiration date as long or 0 if no number of milliseconds is available.
	 * @see Date#getTime()
	 */
	public long getLicenseValidTo() {
		// Parses the stored millisecond value; a present but non-numeric entry throws
		// NumberFormatException rather than returning 0.
		String infoValue = _infos.get(KEY_LICENSE_VALID_TO);
		if (infoValue != null) {
			return Long.parseLong(infoValue);
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns the license scope value provided when instance was initialized. 
	 * This value will be {@link LicenseManager.LicenseScope#SINGLE}, if no value is available.
	 */
	public LicenseManager.LicenseScope getLicenseScope() {
		String infoValue = _infos.get(KEY_LICENSE_SCOPE);
		if (infoValue != null) {
			try {
				// valueOf rejects a name with no matching constant, such as one written through
				// setInfoValue; that case drops to the SINGLE fallback just like a missing entry.
				return LicenseManager.LicenseScope.valueOf(infoValue);
			} catch (IllegalArgumentException e) {
				// handled below
			}
		}
		
		return LicenseManager.LicenseScope.SINGLE;
	}

	/**
	 * Returns the maximum number of allowed concurrent projects or 0, if no value is available.
	 */
	public int getLicenseMaxProjects() {
		String infoValue = _infos.get(KEY_LICENSE_MAX_PROJECTS);
		if (infoValue != null) {
			// The value is stored from a long via Long.toString, so parsing it as an int only
			// succeeds while it lies within the int range.
			return Integer.parseInt(infoValue);
		} else {
			return 0;
		}
	}

	/**
	 * Returns the maximum number of allowed concurrent sessions on server or 0, if no 
	 * value is available.
	 */
	public int getLicenseMaxSessions() {
		String infoValue = _infos.get(KEY_LICENSE_MAX_SESSIONS);
		if (infoValue != null) {
			return Integer.parseInt(infoValue);
		} else {
			return 0;
		}
	}

	/**
	 * Unlike the other license limits, a missing entry here yields -1 rather than 0.
	 */
	public int getLicenseMaxAppSlots() {
		String infoValue = _infos.get(KEY_LICENSE_MAX_APPSLOTS);
		if (infoValue != null) {
			return Integer.parseInt(infoValue);
		} else {
			return -1;
		}
	}

	public boolean isClusteringLicensed() {
		final String infoValue = _infos.get(KEY_LICENSE_FEATURE_CLUSTER);
		// Boolean.parseBoolean treats any text other than "true" (ignoring case) as false, so in
		// this and the following flag getters a missing, empty or unexpected entry all read as
		// false.
		return infoValue != null && Boolean.parseBoolean(infoValue);
	}

	public boolean isWorkflowLicensed() {
		final String infoValue = _infos.get(KEY_LICENSE_FEATURE_WORKFLOW);
		return infoValue != null && Boolean.parseBoolean(infoValue);
	}

	public boolean isPackagepoolLicensed() {
		final String infoValue = _infos.get(KEY_LICENSE_FEATURE_PACKAGEPOOL);
		return infoValue != null && Boolean.parseBoolean(infoValue);
	}

	public boolean isEnterpriseBackupLicensed() {
		final String infoValue = _infos.get(KEY_LICENSE_FEATURE_ENTERPRISE_BACKUP);
		return infoValue != null && Boolean.parseBoolean(infoValue);
	}

	public boolean isErrorReportingEnabled() {
		final String infoValue = _infos.get(KEY_ERROR_REPORTING);
		return infoValue != null && Boolean.parseBoolean(infoValue);
	}
	
	/**
	 * This and the other count getters return -1 when their key is absent, so callers can tell
	 * "not recorded" from a genuine zero.
	 */
	public int getClusterNodeCount() {
		final String infoValue = _infos.get(KEY_CLUSTER_NODES);
		return infoValue != null ? Integer.parseInt(infoValue) : -1;
	}

	public int getClusterNodeCountMax() {
		final String infoValue = _infos.get(KEY_STAT_CLUSTER_NODES);
		return infoValue != null ? Integer.parseInt(infoValue) : -1;
	}

	public int getProjectCount() {
		final String infoValue = _infos.get(KEY_PROJECTS);
		return infoValue != null ? Integer.parseInt(infoValue) : -1;
	}

	public int getProjectCountMax() {
		final String infoValue = _infos.get(KEY_STAT_PROJECTS);
		return infoValue != null ? Integer.parseInt(infoValue) : -1;
	}

	public int getSessionCountMax() {
		final String infoValue = _infos.get(KEY_STAT_SESSIONS);
		return infoValue != null ? Integer.parseInt(infoValue) : -1;
	}

	/**
	 * The CPU and memory maxima default to 0 instead of -1 when absent.
	 */
	public int getCpuUsageMax() {
		final String infoValue = _infos.get(KEY_STAT_CPU_USAGE);
		return infoValue != null ? Integer.parseInt(infoValue) : 0;
	}

	public int getMemoryUsageMax() {
		final String infoValue = _infos.get(KEY_STAT_MEMORY_USAGE);
		return infoValue != null ? Integer.parseInt(infoValue) : 0;
	}

	public int getAppSlotsUsed() {
		final String infoValue = _infos.get(KEY_APPSLOTS_USED);
		return infoValue != null ? Integer.parseInt(infoValue) : -1;
	}

	public int getAppSlotsUsedMax() {
		final String infoValue = _infos.get(KEY_STAT_APPSLOTS_USED);
		return infoValue != null ? Integer.parseInt(infoValue) : -1;
	}

	public int getPreviewServerCount() {
		final String infoValue = _infos.get(KEY_PREVIEW_SERVERS);
		return infoValue != null ? Integer.parseInt(infoValue) : -1;
	}

	public int getPreviewServerCountMax() {
		final String infoValue = _infos.get(KEY_STAT_PREVIEW_SERVERS);
		return infoValue != null ? Integer.parseInt(infoValue) : -1;
	}

	/**
	 * Returns the server URL.
	 */
	public String getServerUrl() {
		return _serverUrl;
	}
	
	@Override
	public int hashCode() {
		// Hash, equality and ordering use only the URL, so a HashSet or TreeSet keeps one snapshot
		// per server and treats a newer snapshot of the same server as a duplicate.
		return _serverUrl.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof ExtendedServerInformation
		       && getServerUrl().equals(((ExtendedServerInformation) obj).getServerUrl());
	}
	
	@Override
	public int compareTo(ExtendedServerInformation o) {
		// Orders by case-sensitive String.compareTo on the URLs, which agrees with equals.
		return this.getServerUrl().compareTo(o.getServerUrl());
	}
	
	/**
	 * Modifies a specific info property
	 * @param name name of property
	 * @param value value of property
	 */
	void setInfoValue(final String name, final String value) {
		// Replaces or adds an entry; the value must be in the text form the matching getter
		// parses, or a numeric getter throws NumberFormatException, while the flags read false and
		// the scope falls back to SINGLE.
		_infos.put(name, value);
	}
	
}
