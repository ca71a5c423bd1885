package de.galbevo.firstspirit.manager;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.sessionmanagement.Session;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * ServerInformation class. Holds information about a server and can be written to and read from a data stream.
 */
public class ServerInformation implements Serializable, Comparable<ServerInformation>
{
	static final int DATA_VERSION = 2;

  private static final long serialVersionUID = 2;

  /**
   * Information about the license id.
   */
  private static final String KEY_LICENSE_ID = "LicenseId";
  /**
   * Information about the type of the license.
   */
	private static final String KEY_LICENSE_TYPE = "LicenseType";
  private static final String KEY_LICENSE_TYPE_2 = "LicenseType2";
  /**
   * Information about the user of the license.
   */
  private static final String KEY_USER = "User";
  /**
   * Information about the version of the server.
   */
  private static final String KEY_VERSION = "Version";
  /**
   * Socket port of the server.
   */
  private static final String KEY_SOCKET_PORT = "SocketPort";
  /**
   * Http port of the server.
   */
  private static final String KEY_HTTP_PORT = "HttpPort";
  /**
   * Hostname of the server.
   */
  private static final String KEY_HOSTNAME = "Hostname";
  /**
   * Name of the server.
   */
  private static final String KEY_SERVER_NAME = "ServerName";
  /**
   * The url of the server, if there is a configured one.
   */
  private static final String KEY_URL = "Url";
  /**
   * The amount of the users, who are currently connected to this server.
   */
  private static final String KEY_USER_SESSIONS = "UserSessions";
  /**
   * Information about the version of the java.
   */
  private static final String KEY_JAVA_VERSION = "JavaVersion";

  private static final String KEY_START_TIME = "StartTime";

  private static final String KEY_ISOLATED = "Isolated";

  private static final String KEY_FEATURE_SWITCHES = "FeatureSwitches";

  private final Map<String, String> _infos = new TreeMap<String, String>();

  private List<ModuleInformation> _modules = new ArrayList<ModuleInformation>();
  private long _timestamp;
  private InetAddress _inetAddress;
  private boolean _local = false;

  /**
   * Lazily computed in hashCode; -1 means not yet computed.
   */
  private transient int _hash = -1;

  private ServerInformation()
  {
    this.touch();
  }

  /**
	 * Constructor of the ServerInformation class. Create a ServerInformation from a running server.
	 *
	 * @param serverManager  the serverManager providing the data
   * @param licenseManager the licenseManager providing the license type
   * @param moduleManager  the moduleManager providing the data
   * @param sessionManager the sessionManager providing the connected users
	 */
  public ServerInformation(final ServerManager serverManager,
                           final LicenseManager licenseManager,
                           final ModuleManager moduleManager,
                           final SessionManager sessionManager)
	{
    this();
		// get information about the server
    put(KEY_LICENSE_ID, serverManager.getLicenseId());
    putLicenseType(licenseManager.getLicenseType());
    put(KEY_USER, serverManager.getLicenseUser());
    put(KEY_VERSION, serverManager.getServerVersionString());
    put(KEY_SOCKET_PORT, serverManager.getProperty(ServerManager.PROP_SOCKET_PORT));
    put(KEY_HTTP_PORT, serverManager.getProperty(ServerManager.PROP_HTTP_PORT));
    final String hostname = serverManager.getProperty("HOSTNAME");
    put(KEY_HOSTNAME, hostname);
    final String serverName = serverManager.getProperty("SYMBOLIC_HOSTNAME");
    // A getProperty result of null would throw here; an empty symbolic name falls back to the host
    // name so the server name used for sorting is never empty when a host name exists.
    if (serverName.isEmpty())
    {
      put(KEY_SERVER_NAME, hostname);
    }
    else
    {
      put(KEY_SERVER_NAME, serverName);
    }
    final String url = serverManager.getProperty(ServerManager.PROP_URL);
    if (!url.isEmpty() && url.charAt(url.length() - 1) == '/')
    {
      put(KEY_URL, url.substring(0, url.length() - 1));
    }
    else
    {
      put(KEY_URL, url);
    }

		_hash = -1;
		// get information about installed modules
		for (String moduleName : moduleManager.getModuleNames())
		{
			final ModuleDescriptor descriptor = moduleManager.getModule(moduleName);
      if (descriptor == null || descriptor.getFileName() == null)
      {
        // skip module: destroyed!
        continue;
      }
			add(new ModuleInformation(descriptor));
		}

    // get count of connected users
    int users = 0;
    for (Session session : sessionManager.getSessions())
    {
      // Only sessions bound to a project and not marked dummy count as user sessions.
      if (session.isBoundToProject() && !session.isDummy())
      {
        users++;
      }
    }
    put(KEY_USER_SESSIONS, String.valueOf(users));

    final String javaVersion = System.getProperty("java.version") + ' ' + System.getProperty("java.vendor");
    put(KEY_JAVA_VERSION, javaVersion);

    // The JVM start time from the runtime MBean is stored only when available; getStartTime
    // returns null otherwise.
    final Object startTime = serverManager.getServerInfo("java.lang:type=Runtime", "StartTime");
    if (startTime != null)
    {
      put(KEY_START_TIME, String.valueOf(startTime));
    }

    put(KEY_ISOLATED, String.valueOf(serverManager.isRisoMode()));

    put(KEY_FEATURE_SWITCHES, TsFeatures.featureSwitchesToString(serverManager.getModifiedFeatureSwitches()));
    // Modules are kept sorted so lists from different servers line up; the constructor taking a
    // host collects no modules and leaves the list empty.
    Collections.sort(_modules);
	}

  /**
   * Gathers the same server data as the four-manager constructor, fetching each manager from the
   * host, but gathers no modules.
   */
  public ServerInformation(ManagerHost host) {
    this();
    // get information about the server
    final ServerManager serverManager = host.getManager(ServerManager.class);
    put(KEY_LICENSE_ID, serverManager.getLicenseId());
    final LicenseManager licenseManager = host.getManager(LicenseManager.class);
    putLicenseType(licenseManager.getLicenseType());
    put(KEY_USER, serverManager.getLicenseUser());
    put(KEY_VERSION, serverManager.getServerVersionString());
    put(KEY_SOCKET_PORT, serverManager.getProperty(ServerManager.PROP_SOCKET_PORT));
    put(KEY_HTTP_PORT, serverManager.getProperty(ServerManager.PROP_HTTP_PORT));
    final String hostname = serverManager.getProperty("HOSTNAME");
    put(KEY_HOSTNAME, hostname);
    final String serverName = serverManager.getProperty("SYMBOLIC_HOSTNAME");
    if (serverName.isEmpty())
    {
      put(KEY_SERVER_NAME, hostname);
    }
    else
    {
      put(KEY_SERVER_NAME, serverName);
    }
    final String url = serverManager.getProperty(ServerManager.PROP_URL);
    if (!url.isEmpty() && url.charAt(url.length() - 1) == '/')
    {
      put(KEY_URL, url.substring(0, url.length() - 1));
    }
    else
    {
      put(KEY_URL, url);
    }

    _hash = -1;

    // get count of connected users
    final SessionManager sessionManager = host.getManager(SessionManager.class);
    int users = 0;
    for (Session session : sessionManager.getSessions())
    {
      if (session.isBoundToProject() && !session.isDummy())
      {
        users++;
      }
    }
    put(KEY_USER_SESSIONS, String.valueOf(users));

    final String javaVersion = System.getProperty("java.version") + ' ' + System.getProperty("java.vendor");
    put(KEY_JAVA_VERSION, javaVersion);

    final Object startTime = serverManager.getServerInfo("java.lang:type=Runtime", "StartTime");
    if (startTime != null)
    {
      put(KEY_START_TIME, String.valueOf(startTime));
    }

    put(KEY_ISOLATED, String.valueOf(serverManager.isRisoMode()));

    put(KEY_FEATURE_SWITCHES, TsFeatures.featureSwitchesToString(serverManager.getModifiedFeatureSwitches()));
  }

  /**
   * Create a special ServerInformation representing a remote server to the local host.
   * If no url is present, an empty string is expected.
   *
   * @param url the url, on which the remote server is reachable
   * @param licenseId the remote server's license id
   */
  public ServerInformation(final String url, final String licenseId)
  {
    this();
    // The url must not be null; an empty string is accepted and stored as is.
    if (!url.isEmpty() && url.charAt(url.length() - 1) == '/')
    {
      put(KEY_URL, url.substring(0, url.length() - 1));
    }
    else
    {
      put(KEY_URL, url);
    }
    put(KEY_LICENSE_ID, licenseId);
    _inetAddress = null;
    _hash = -1;
  }

  /**
	 * Constructor of the ServerInformation class. Create a ServerInformation with predetermined data.
	 *
	 * @param licenseId          the license id
	 * @param licenseType        the licence type
	 * @param user               the user
	 * @param version            the server version string
   * @param socketPort         the socket port
   * @param httpPort           the http port
   * @param hostname           the hostname
   * @param url                the url of this remote server
	 * @param moduleInformations the infos about installed modules
	 */
  @Deprecated
  public ServerInformation(final String licenseId,
                           final String licenseType,
                           final String user,
                           final String version,
                           final String socketPort,
                           final String httpPort,
                           final String hostname,
                           final String url,
                           final List<ModuleInformation> moduleInformations)
	{
    this();
		this.put(KEY_LICENSE_ID, licenseId);
		this.put(KEY_LICENSE_TYPE, licenseType);
    this.put(KEY_USER, user);
    this.put(KEY_VERSION, version);
    this.put(KEY_SOCKET_PORT, socketPort);
    this.put(KEY_HTTP_PORT, httpPort);
    this.put(KEY_HOSTNAME, hostname);
    this.put(KEY_SERVER_NAME, hostname);

    if (!url.isEmpty() && url.charAt(url.length() - 1) == '/')
    {
      this.put(KEY_URL, url.substring(0, url.length() - 1));
    }
    else
    {
      this.put(KEY_URL, url);
    }
		// The given list must not be null; its entries are copied into this instance's own list.
		_modules.addAll(moduleInformations);

		_inetAddress = null;
		_hash = -1;
	}

  public void setInetAddress(final InetAddress inetAddress)
	{
		_inetAddress = inetAddress;
		_hash = -1;
    touch();
	}

  public void touch()
  {
    touch(System.currentTimeMillis());
  }

  void touch(long timestamp)
  {
    _timestamp = timestamp;
  }

  public long getTimestamp()
  {
    return _timestamp;
  }

  public String getLicenseId()
	{
    return _infos.get(KEY_LICENSE_ID);
  }

  public String getUser()
  {
    return _infos.get(KEY_USER);
  }

  public String getVersion()
  {
    return _infos.get(KEY_VERSION);
  }

  public String getSocketPort()
  {
    return _infos.get(KEY_SOCKET_PORT);
  }

  public String getHttpPort()
  {
    return _infos.get(KEY_HTTP_PORT);
  }

  public InetAddress getInetAddress()
	{
		return _inetAddress;
	}

  public String getModifiedFeatureSwitches()
  {
    return _infos.get(KEY_FEATURE_SWITCHES);
  }

  public boolean isLocal()
	{
		return _local;
	}

  public void setLocal(final boolean local)
  {
    this._local = local;
  }

  public LicenseManager.LicenseType getLicenseType()
  {
    try
    {
      // try new key first (must be read before old key)
      String value = _infos.get(KEY_LICENSE_TYPE_2);
      if (value != null)
      {
        return LicenseManager.LicenseType.valueOf(value);
      }

      // check old key
      value = _infos.get(KEY_LICENSE_TYPE);
      if (value != null)
      {
        return LicenseManager.LicenseType.valueOf(value);
      }
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
    return null;
  }

  public String getHostname()
  {
    return _infos.get(KEY_HOSTNAME);
  }

  /**
   * Get the name of the remote Server.
   *
   * @return The name or null if not known.
   */
  public String getServerName()
  {
    return _infos.get(KEY_SERVER_NAME);
  }

  /**
   * Get the url of the remote Server.
   *
   * @return The url or null if not known.
   */
  public String getUrl()
  {
    return _infos.get(KEY_URL);
  }

  /**
   * Retrieve the list of modules installed on the remote server.
   * If no modules are known an empty list is returned.
   *
   * @return List of module informations (possibly empty).
   */
  @Deprecated
  public List<ModuleInformation> getModules()
  {
    // After clearModules or a version 2 read with no modules, the field is null and an empty
    // immutable list is returned instead.
    if (_modules != null)
    {
      return _modules;
    }
    else
    {
      return Collections.emptyList();
    }
  }

  /**
   * Checks whether a list of modules is present.
   *
   * @return true if there is a list of modules, false otherwise
   */
  @Deprecated
  public boolean hasModules()
  {
    return _modules != null;
  }

  /**
   * Discard the list of modules.
   */
  @Deprecated
  public void clearModules()
  {
    _modules = null;
  }

  /**
   * Returns the number of users, that are currently connected to this server.
   *
   * @return the number of currently connected users, or -1 if not known.
   */
  public int getUserSessionCount()
  {
    final String sessions = _infos.get(KEY_USER_SESSIONS);
    if (sessions != null)
    {
      // Throws NumberFormatException if a sender wrote a non-numeric value.
      return Integer.parseInt(sessions);
    }
    else
    {
      return -1;
    }
  }

  public String getJavaVersion()
  {
    return _infos.get(KEY_JAVA_VERSION);
  }

  public String getStartTime()
  {
    return _infos.get(KEY_START_TIME);
  }

  public boolean isIsolated()
  {
    // Any value other than a case-insensitive "true", including a missing key, counts as not
    // isolated.
    return "true".equalsIgnoreCase(_infos.get(KEY_ISOLATED));
  }

  @Override
	public int hashCode()
	{
		// -1 marks the cache as empty; every place that changes the url or the map resets it to
		// -1. A real hash of exactly -1 is simply recomputed on each call.
		if (_hash == -1)
		{
      // Hashing follows equals: the url alone when present, the whole map otherwise, so two
      // instances with equal urls hash alike whatever their other entries hold.
      final String url = this.getUrl();
      if (url != null)
      {
        _hash = url.hashCode();
      }
      else
      {
        _hash = _infos.hashCode();
      }

		}
		return _hash;
	}

  @Override
	public boolean equals(final Object obj)
	{
		if (obj instanceof ServerInformation)
		{
			final ServerInformation other = (ServerInformation) obj;

      // Despite the variable names these are the urls. When both sides have one, only the urls
      // decide equality; if either lacks a url, the full info maps must match, including
      // timestamps-free fields such as version and port.
      final String username = this.getUrl();
      final String otherUsername = other.getUrl();
      if (username != null && otherUsername != null)
      {
        // only compare urls
        return username.equals(otherUsername);
      }
      else
      {
        // compare everything
        return _infos.equals(other.getInfos());
      }
    }
		else
		{
			return false;
		}
	}

	/**
	 * Compare the server name to the other server name.
	 *
   * @see de.galbevo.common.StringUtil#compare(String, String)
	 */
  @Override
	public int compareTo(final ServerInformation other)
	{
		// Sorting is by server name only, so two different servers with the same name compare as
		// 0, which does not agree with equals.
		return StringUtil.compare(this.getServerName(), other.getServerName());
	}

  private Map<String, String> getInfos()
  {
    return _infos;
  }

  private void put(final String key, final String value)
  {
    _infos.put(key, value);
  }

  private void add(final ModuleInformation moduleInformation)
  {
    _modules.add(moduleInformation);
  }

  /**
   * The cached hash is transient and would come back as 0, not -1, so it is reset here to force
   * recomputation after deserialization.
   */
  private void readObject(final ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    _hash = -1;
  }

  /**
   * Writes the version 2 layout: short version, int entry count, then key and value as modified
   * UTF-8 in key order, then a zero module count. Each writeUTF fails for a value longer than
   * 65535 encoded bytes, and a null value in the map makes the write fail.
   */
  public void write(final DataOutput dataOutput) throws IOException
  {
    dataOutput.writeShort(DATA_VERSION);
    dataOutput.writeInt(_infos.size());
    for (Map.Entry<String, String> entry : _infos.entrySet())
    {
      dataOutput.writeUTF(entry.getKey());
      dataOutput.writeUTF(entry.getValue());
    }
    // Readers expect a module count after the map; zero makes a version 2 reader clear its module
    // list.
    dataOutput.writeInt(0); // write empty modules to be compatible
  }

  /**
   * A DEVELOPER license is stored as DEVELOPMENT under the old key, so readers that only know the
   * old key still get a name they can parse, and the real name goes under the second key. A null
   * license type makes name() throw.
   */
  private void putLicenseType(LicenseManager.LicenseType licenseType)
  {
    if (licenseType == LicenseManager.LicenseType.DEVELOPER)
    {
      // write old name for compatibility, new name under the second key
      put(KEY_LICENSE_TYPE, LicenseManager.LicenseType.DEVELOPMENT.name());
      put(KEY_LICENSE_TYPE_2, licenseType.name());
    }
    else
    {
      put(KEY_LICENSE_TYPE, licenseType.name());
    }
  }

  /**
   * Reads either stream format: version 1 is a fixed sequence of eight strings plus modules,
   * version 2 is a counted key/value map plus a module count. Any other version leads to an
   * IOException rather than a guess at the layout.
   */
  public static ServerInformation read(final DataInput dataInput, final InetAddress inetAddress) throws IOException
  {
    final int version = dataInput.readUnsignedShort();

    if (version == 1)
    {
      final String licenseId = dataInput.readUTF();
      final String licenseType = dataInput.readUTF();
      final String user = dataInput.readUTF();
      final String fsVer = dataInput.readUTF();
      final String socketPort = dataInput.readUTF();
      final String httpPort = dataInput.readUTF();
      final String hostname = dataInput.readUTF();
      final String url = dataInput.readUTF();
      final int modules = dataInput.readInt();
      final List<ModuleInformation> modulesList = new ArrayList<ModuleInformation>();
      for (int i = 0; i < modules; i++)
      {
        modulesList.add(ModuleInformation.read(dataInput));
      }
      final ServerInformation result = new ServerInformation(licenseId, licenseType, user, fsVer, socketPort, httpPort, hostname, url, modulesList);
      // Setting the address also resets the cached hash and refreshes the timestamp; the version 2
      // branch does the same.
      result.setInetAddress(inetAddress);
      return result;
    }
    else if (version == DATA_VERSION)
    {
      // The private constructor leaves every key absent, so getters return null for keys the
      // sender did not write, and getUserSessionCount returns -1 if the session key is missing.
      final ServerInformation serverInformation = new ServerInformation();
      final int properties = dataInput.readInt();
      for (int i = 0; i < properties; i++)
      {
        final String key = dataInput.readUTF();
        final String value = dataInput.readUTF();
        serverInformation.put(key, value);
      }
      final int modules = dataInput.readInt();
      // A count of zero, which write always sends, turns the module list into null, so hasModules
      // reports false for every version 2 record; a negative count is treated the same way.
      if (modules > 0)
      {
        for (int i = 0; i < modules; i++)
        {
          serverInformation.add(ModuleInformation.read(dataInput));
        }
      }
      else
      {
        // information about the installed modules not present -> clearing the list of modules
        serverInformation.clearModules();
      }
      serverInformation.setInetAddress(inetAddress);
      return serverInformation;
    }
    else
    {
      throw new IOException("Unknown data format version: " + version);
    }
  }
}
