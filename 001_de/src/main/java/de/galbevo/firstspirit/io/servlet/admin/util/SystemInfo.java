/*
 * Serializable holder for server, JVM, license and memory values that a caller fills through
 * setters and a view reads back through getters. Times are kept as epoch milliseconds and turned
 * into a new Date on each read, and a null Date passed to a setter is stored as 0. The Formatted
 * getters and getServerUptime pass the raw values to StringUtil for display. Until initAttributes
 * runs, the string fields are null and the time fields are 0.
 */
package de.galbevo.firstspirit.io.servlet.admin.util;

import de.galbevo.common.StringUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * A SystemInfo object collects and prepares system information.
 */
public class SystemInfo implements Serializable 
{
	/**
	 * Identifies the serialized form; a stored or sent copy reads back only while this value
	 * matches.
	 */
	private final static long serialVersionUID = 8242073856113184131L;

	private String _serverHostName;
	private String _version;
	private String _licensee;
	private String _javaVersion;
	private String _wrapperVersion;
	private String _javaPath;
	private String _ip;
	private String _serverPath;
	private String _osName;
	private String _jvmName;
	private String _javaRuntime;
	private String _workingDir;
	private String _pathSeparator;
	
	private long _memoryFree;
	private long _memoryTotal;
	private long _memoryMax;
	
	private int _httpPort;
	private int _socketPort;
	private int _installedProjects;
	private int _inactiveProjects;
		
	/**
	 * Resets every string field to the empty string so getters do not return null, takes the path
	 * separator from the running JVM, and stamps the three time fields with the current time.
	 * Numeric and boolean fields are not touched. Because it overwrites these fields, calling it
	 * after the setters would discard their values.
	 */
	public void initAttributes() {
		_serverHostName = "";
		_version = "";
		_licensee = "";
		_javaVersion = "";
		_wrapperVersion = "";
		_javaPath= "";
		_ip = "";
		_serverPath = "";
		_osName = "";
		_jvmName = "";
		_javaRuntime = "";
		_workingDir = "";
		// Standard Java property, for example ":" on Unix-like systems and ";" on Windows.
		_pathSeparator = System.getProperty("path.separator");
		
		// Three separate clock reads, so the values can differ by a few milliseconds. Uptime stays
		// near zero until setServerStartTime supplies the real start.
		_expiredDate =  System.currentTimeMillis();
		_serverStartTime = System.currentTimeMillis();
		_currentTime = System.currentTimeMillis();
	}

	public String getJavaVersion() {
		return _javaVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this._javaVersion = javaVersion;
	}

	public String getJavaPath() {
		return _javaPath;
	}

	public void setJavaPath(String javaPath) {
		this._javaPath = javaPath;
	}

	public String getIP() {
		return _ip;
	}

	public void setIP(String ip) {
		this._ip = ip;
	}

	public String getServerPath() {
		return _serverPath;
	}
	
	public void setServerPath(String serverPath) {
		this._serverPath = serverPath;
	}
	
	public int getHttpPort() {
		return _httpPort;
	}

	public void setHttpPort(int httpPort) {
		this._httpPort = httpPort;
	}

	public int getSocketPort() {
		return _socketPort;
	}

	public void setSocketPort(int socketPort) {
		this._socketPort = socketPort;
	}
	
	public int getInactiveProjects() {
		return _inactiveProjects;
	}

	public void setInactiveProjects(int inactiveProjects) {
		this._inactiveProjects = inactiveProjects;
	}

	public int getInactiveUsers() {
		return _inactiveUsers;
	}

	public void setInactiveUsers(int inactiveUsers) {
		this._inactiveUsers = inactiveUsers;
	}

	/**
	 * Returns the same flag as isApplicationServerIntern, under a get-prefixed name.
	 */
	public boolean getApplicationServerIntern() {
		return isApplicationServerIntern();
	}

	public void setApplicationServerIntern(boolean applicationServerIntern) {
		this._applicationServerIntern = applicationServerIntern;
	}

	/**
	 * Starts at -1, not 0, so a limit that was never set can be told apart from one set to zero.
	 * These fields are declared below the methods but are still initialized when the object is
	 * constructed.
	 */
	private int _maxProjects = -1;
	private int _numberOfUsers;
	private int _inactiveUsers;
	private int _maxUsers;
	private int _processorCount;
	
	/**
	 * Held as a byte, so only -128 to 127 fit; getMemoryLoadFormatted passes the raw value to
	 * StringUtil.getPercentString.
	 */
	private byte _memoryLoad;
	
	private boolean _serverAlive;
	private boolean _isWrapped;
	private boolean _wrapperVersionValid;
	private boolean _applicationServerIntern;
	
	/**
	 * Epoch milliseconds; 0 means unset or set from null.
	 */
	private long _expiredDate;
	private long _serverStartTime;
	private long _currentTime;
	
	/**
	 * A new Date on each call, so a caller changing the returned object does not change this
	 * field. If the value is 0, the result is the epoch start.
	 */
	public Date getExpiredDate() {
		return new Date(_expiredDate);
	}
	
	public void setExpiredDate(Date expiredDate) {
		// A null argument is stored as 0 rather than throwing.
		_expiredDate = expiredDate != null ? expiredDate.getTime() : 0;
	}
	
	public int getInstalledProjects() {
		return _installedProjects;
	}
	
	public void setInstalledProjects(int installedProjects) {
		_installedProjects = installedProjects;
	}

	public String getLicensee() {
		return _licensee;
	}
	
	public void setLicensee(String license) {
		_licensee = license;
	}
	
	public int getMaxProjects() {
		return _maxProjects;
	}
	
	public void setMaxProjects(int maxProjects) {
		_maxProjects = maxProjects;
	}
	
	public int getMaxUsers() {
		return _maxUsers;
	}

	public void setMaxUsers(int maxUsers) {
		_maxUsers = maxUsers;
	}

	public int getNumberOfUsers() {
		return _numberOfUsers;
	}

	public void setNumberOfUsers(int numberOfUsers) {
		_numberOfUsers = numberOfUsers;
	}

	public String getServerHostname() {
		return _serverHostName;
	}
	
	public void setServerHostname(String serverHostName) {
		_serverHostName = serverHostName;
	}

	/**
	 * Uses only the stored start time; _currentTime plays no part in this result.
	 */
	public String getServerUptime() {
		return StringUtil.getFromHumanReadableDuration(_serverStartTime);
	}

	public Date getServerStartTime() {
		return new Date(_serverStartTime);
	}
	
	public void setServerStartTime(Date serverStartTime) {
		// A null start time becomes 0, so uptime is then measured from the epoch start.
		_serverStartTime = serverStartTime != null ? serverStartTime.getTime() : 0;
	}
	
	public boolean isServerAlive() {
		return _serverAlive;
	}
	
	public void setServerAlive(boolean serverStatus) {
		_serverAlive = serverStatus;
	}
	
	public String getVersion() {
		return _version;
	}

	public void setVersion(String version) {
		_version = version;
	}

	public boolean isApplicationServerIntern() {
		return _applicationServerIntern;
	}
	
	public String getOsName() {
		return _osName;
	}

	public void setOsName(String osName) {
		_osName = osName;
	}
	
    public String getJvmName() {
		return _jvmName;
	}

	public void setJvmName(String jvmName) {
		_jvmName = jvmName;
	}
	
	public String getWorkingDir() {
		return _workingDir;
	}

	public void setWorkingDir(String workingDir) {
		_workingDir = workingDir;
	}

	public byte getMemoryLoad() {
		return _memoryLoad;
	}
	
	public String getMemoryLoadFormatted() {
		return StringUtil.getPercentString(getMemoryLoad());
	}
	
	public void setMemoryLoad(byte memoryLoad) {
		_memoryLoad = memoryLoad;
	}
	
	public int getProcessorCount() {
		return _processorCount;
	}
	
	public void setProcessorCount(int processorCount) {
		_processorCount = processorCount;
	}
	
	public long getMemoryFree() {
		return _memoryFree;
	}
	
	/**
	 * The three memory getters format their sizes the same way, with a dynamic unit and the same
	 * flag.
	 */
	public String getMemoryFreeFormatted() {
		return StringUtil.getHumanReadableSize(getMemoryFree(), StringUtil.SizeUnit.DYNAMIC, true);
	}

	public void setMemoryFree(long memoryFree) {
		_memoryFree = memoryFree;
	}

	public long getMemoryTotal() {
		return _memoryTotal;
	}
	
	public String getMemoryTotalFormatted() {
		return StringUtil.getHumanReadableSize(getMemoryTotal(), StringUtil.SizeUnit.DYNAMIC, true);
	}

	public void setMemoryTotal(long memoryTotal) {
		_memoryTotal = memoryTotal;
	}
	
	public long getMemoryMax() {
		return _memoryMax;
	}
	
	public String getMemoryMaxFormatted() {
		return StringUtil.getHumanReadableSize(getMemoryMax(), StringUtil.SizeUnit.DYNAMIC, true);
	}

	public void setMemoryMax(long memoryMax) {
		_memoryMax = memoryMax;
	}
	
	/**
	 * Returns the time captured by initAttributes or setCurrentTime, not the time of the call.
	 */
	public Date getCurrentTime() {
		return new Date(_currentTime);
		
	}
	
	public void setCurrentTime(Date currentTime) {
		// A null argument is stored as 0, the same as the other Date setters.
		_currentTime = (currentTime != null) ? currentTime.getTime() : 0;
	}

	public String getPathSeparator() {
		return _pathSeparator;
	}

	public void setPathSeparator(String pathSeparator) {
		this._pathSeparator = pathSeparator;
	}
	
	public String getJavaRuntime() {
		return _javaRuntime;
	}

	public void setJavaRuntime(String javaRuntime) {
		this._javaRuntime = javaRuntime;
	}

	public String getWrapperVersion() {
		return _wrapperVersion;
	}

	public void setWrapperVersion(String wrapperVersion) {
		this._wrapperVersion = wrapperVersion;
	}
	
	public boolean isWrapped() {
		return _isWrapped;
	}

	public void setWrapped(boolean wrapped) {
		this._isWrapped = wrapped;
	}
	
	public boolean isWrapperVersionValid() {
		return _wrapperVersionValid;
	}

	public void setWrapperVersionValid(boolean wrapperVersionValid) {
		this._wrapperVersionValid = wrapperVersionValid;
	}
	
}
