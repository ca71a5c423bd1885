package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.util.Filter;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Discovery Manager provides information on running servers in the Network.
 */
@PublicManager
public interface DiscoveryManager
{

  /**
   * NAME is the key used to look up this manager.
   */
  String NAME = "DiscoveryManager";

  /**
   * This is 30 minutes in milliseconds (1,800,000 ms), the interval between broadcast discovery
   * queries.
   */
  long BROADCAST_QUERY_INTERVAL = TimeUnit.MINUTES.toMillis(30);
  /**
   * This is 1 minute in milliseconds (60,000 ms), the interval between queries to known servers.
   */
  long SERVER_QUERY_INTERVAL = TimeUnit.MINUTES.toMillis(1);
  /**
   * This is 1 hour in milliseconds (3,600,000 ms), used as the update period for server
   * information.
   */
  long SERVER_UPDATE_TIME = TimeUnit.HOURS.toMillis(1);
  /**
   * This is 14 days in milliseconds (1,209,600,000 ms), after which a server that has not
   * responded counts as stale.
   */
  long STALE_SERVER_TIMEOUT = TimeUnit.DAYS.toMillis(14);

  /**
   * Retrieves a Collection of ServerInformations for all networked reachable servers.
   *
   * @return collection of the servers found
   */
  @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.DEFLATE_SPEED)
  Collection<ServerInformation> getServers();

  /**
   * Retrieves a Collection of ServerInformations for all networked reachable servers that
   * match to the given filter.
   *
   * @param filter the filters to apply.
   *
   * @return the collection of found servers
   */
  @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.DEFLATE_SPEED)
  Collection<ServerInformation> getServers(Filter<ServerInformation> filter);

  /**
   * Adds manually the URL of a FirstSpirit server to the list of discovered servers.
   *
   * @param url the url of the server
   * @param login the login for the server
   */
  void addServerURL(String url, String login);

  /**
   * This method retrieves a collection of ServerInformation for all available servers.
   *
   * @see de.galbevo.firstspirit.manager.ServerInformation
   */
  Collection<CombinedServerInformation> getExtendedServersInformation();

  /**
   * Performs a server lookup.
   *
   * @see #getServers()
   */
  void queryServers();

  /**
   * Returns the server information of the server.
   */
  ServerInformation getOwnServerInformation();

  /**
   * Returns a list of {@link ModuleInformation}s this server consists of.
   */
  List<ModuleInformation> getOwnModulesInformation();

  /**
   * This returns this server's own information combined with its module list, in the same form as
   * the entries of getExtendedServersInformation.
   */
  CombinedServerInformation getOwnExtendedServerInformation();

  /**
   * Clears the cache of the remotely found server informations.
   */
  void clearCachedInfos();

  /**
   * Returns the last time of a server query try in ms.
   */
  long getLastQueryTime();
}
