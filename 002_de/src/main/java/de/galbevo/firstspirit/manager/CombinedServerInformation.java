package de.galbevo.firstspirit.manager;

import java.io.Serializable;
import java.util.List;

/**
 * Contains combined server information
 *
 */
public class CombinedServerInformation implements Serializable, Comparable<CombinedServerInformation>
{
  /**
   * This always evaluates to 2, which also fixes the serialVersionUID below; changing it breaks
   * deserialization of instances written earlier.
   */
  static final int DATA_VERSION = Math.max(2, Math.max(1, 2));

  /**
   * This is tied to DATA_VERSION, so any bump of the data version also makes older serialized
   * forms incompatible.
   */
  private static final long serialVersionUID = DATA_VERSION;

  private final String _url;
  private final ServerInformation _serverInfo;
  private final ExtendedServerInformation _extendedServerInfo;
  private final List<ModuleInformation> _modulesInfo;

  /**
   * The module list is stored by reference, not copied, so later changes by the caller show
   * through this object.
   */
  public CombinedServerInformation(String url, ServerInformation serverInfo,
                                   ExtendedServerInformation extendedServerInfo, List<ModuleInformation> modulesInfo)
  {
    _url = url;
    _serverInfo = serverInfo;
    _extendedServerInfo = extendedServerInfo;
    _modulesInfo = modulesInfo;
  }

  public String getUrl()
  {
    return _url;
  }

  public ServerInformation getServerInfo()
  {
    return _serverInfo;
  }

  public ExtendedServerInformation getExtendedServerInfo()
  {
    return _extendedServerInfo;
  }

  public List<ModuleInformation> getModulesInfo()
  {
    return _modulesInfo;
  }

  /**
   * Equality and hashCode ignore case, but compareTo is case-sensitive, so URLs differing only
   * in case are equal yet may order apart.
   */
  @Override
  public boolean equals(Object o)
  {
    // A null URL makes this throw, because _url is dereferenced without a check.
    return o instanceof CombinedServerInformation
           && _url.equalsIgnoreCase(((CombinedServerInformation) o).getUrl());
  }

  /**
   * This uses a case-insensitive hash of the URL; the other three fields take no part in identity.
   */
  @Override
  public int hashCode()
  {
    int h = 0;
    for (int i = 0; i < _url.length(); i++)
    {
      h = 31 * h + Character.toLowerCase(Character.toUpperCase(_url.charAt(i)));
    }
    return h;
  }

  /**
   * Ordering is by URL alone with case-sensitive comparison; a null URL on either side throws.
   */
  @Override
  public int compareTo(CombinedServerInformation combinedServerInformation)
  {
    return _url.compareTo(combinedServerInformation.getUrl());
  }
}
