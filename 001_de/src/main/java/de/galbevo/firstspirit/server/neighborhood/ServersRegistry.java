package de.galbevo.firstspirit.server.neighborhood;

import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.manager.ExtendedServerInformation;
import de.galbevo.firstspirit.manager.ModuleInformation;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.manager.ServerInformation;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.ValueMap;
import de.galbevo.firstspirit.registry.ValueMapStream;
import de.galbevo.firstspirit.registry.key.StringKey;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.io.discovery.InfoServiceFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of known servers and their information.
 */
public class ServersRegistry
{
    /** the namespace this class is using */
    public static final String NAMESPACE = "SERVER_NEIGHBORHOOD";
    /** Name of table containing server information */
    static final String SERVERS_DB_NAME = "servers";

    private static final String URL_KEY_NAME = "url";
    private static final String SERVER_KEY_NAME = "server";
    private static final String EXTENDED_KEY_NAME = "extended";
    private static final String MODULES_KEY_NAME = "modules";

    /** key to access servers table */
    static final StringKey URL_KEY = new StringKey(URL_KEY_NAME);

    private final ManagerHost _host;
    private final RegistryManager _registryManager;

    private final Map<String, ServerInformation> _servers;
    private final Map<String, ExtendedServerInformation> _extendedInfos;
    private final Map<String, List<ModuleInformation>> _modules;

    public ServersRegistry(ManagerHost host) throws RegistryException
    {
        _host = host;
        _registryManager = host.getManager(RegistryManager.class);
        _servers = new ConcurrentHashMap<>();
        _extendedInfos = new ConcurrentHashMap<>();
        _modules = new ConcurrentHashMap<>();

        loadServers();
    }

    /**
     * @param filter an optional filter
     * @return a sorted snapshot of current servers.
     */
    public List<ServerInformation> getServers(Filter<ServerInformation> filter)
    {
        List<ServerInformation> servers = new ArrayList<>();

        // The values are copied and sorted on each call, so callers get a snapshot unaffected by
        // later updates.
        for (ServerInformation server : _servers.values())
        {
            if (filter != null && !filter.accept(server))
            {
                continue;
            }
            servers.add(server);
        }
        Collections.sort(servers);
        return servers;
    }

    /**
     * @param url the URL
     * @return the extended server information for the specified URL.
     */
    public ExtendedServerInformation getExtendedServerInformation(String url)
    {
        return _extendedInfos.get(url);
    }

    /**
     * @param url the URL
     * @return the module information list for the specified URL.
     */
    public List<ModuleInformation> getModuleInformation(String url)
    {
        return _modules.get(url);
    }

    /**
     * @return the current number of servers.
     */
    public int getServerCount()
    {
        return _servers.size();
    }

    /**
     * @return the timestamp of the oldest server, and the newest server.
     */
    public Pair<Long, Long> getOldestAndNewestServer()
    {
        long min = Long.MAX_VALUE;
        long max = 0;

        for (ServerInformation info : _servers.values())
        {
            min = Math.min(info.getTimestamp(), min);
            max = Math.max(info.getTimestamp(), max);
        }
        return new Pair<>(min, max);
    }

    /**
     * Adds a server.
     *
     * @param server    the server information
     * @param force     if true, newer entries are ignored
     * @throws RegistryException
     */
    public boolean addServer(ServerInformation server, boolean force) throws RegistryException
    {
        return addServer(server, (ExtendedServerInformation) null, null, force);
    }

    /**
     * Adds an url.
     *
     * @param url       the server URL without protocol
     * @param licenseId only servers with this license id are added
     * @throws RegistryException
     */
    public void addURL(String url, String licenseId) throws RegistryException
    {
        // Existing entries are left untouched; only unknown URLs get a new entry, which still
        // passes the license filter.
        if (!_servers.containsKey(url))
        {
            addServer(new ServerInformation(url, licenseId), false);
        }
    }

    /**
     * This adds or updates a server. Older entries than the set one are ignored unless forced.
     *
     * @param server    the server information
     * @param extendedInfo  optional
     * @param modules   optional
     * @param force     if true, newer entries are ignored
     * @return whether server has been added
     * @throws RegistryException
     */
    public boolean addServer(ServerInformation server, ExtendedServerInformation extendedInfo,
                             List<ModuleInformation> modules, boolean force) throws RegistryException
    {
        if (!accept(server, force))
        {
            return false;
        }

        String url = server.getUrl();
        ServerInformation old = _servers.get(url);
        // Without force, an update whose timestamp is equal to or older than the stored one is
        // dropped, so replays cannot overwrite newer data.
        if (old != null && !force && server.getTimestamp() <= old.getTimestamp())
        {
            return false;
        }

        // A server once marked local keeps that flag when a remote update replaces its entry.
        if (old != null && old.isLocal())
        {
            server.setLocal(true);
        }

        // move the modules list out of the server information, it is stored separately
        if (server.hasModules() && modules == null)
        {
            modules = server.getModules();
        }
        server.clearModules();

        // The in-memory maps are updated before the registry write, so a failing write still
        // leaves the new values visible in memory.
        _servers.put(url, server);

        // A null extended info or module list keeps the previously stored one rather than erasing
        // it.
        if (extendedInfo != null)
        {
            _extendedInfos.put(url, extendedInfo);
        }

        if (modules != null)
        {
            _modules.put(url, modules);
        }

        // A null URL is kept in memory only and never persisted.
        if (url != null)
        {
            // The existing row is merged so fields not given in this call stay stored.
            ValueMap<?> values = _registryManager.getFirstValue(0, NAMESPACE, SERVERS_DB_NAME, URL_KEY, url);

            if (values == null)
            {
                values = new ValueMap<>(URL_KEY, url);
            }

            values.put(SERVER_KEY_NAME, server);
            if (extendedInfo != null)
                values.put(EXTENDED_KEY_NAME, extendedInfo);
            if (modules != null)
                values.put(MODULES_KEY_NAME, modules);

            // Registry writes are serialized on this instance while the maps stay concurrent.
            synchronized (this)
            {
                _registryManager.setValue(0, -1, NAMESPACE, SERVERS_DB_NAME, values, true);
            }
        }

        return true;
    }

    /**
     * removes a server
     *
     * @param server the server information
     * @throws RegistryException
     */
    public void removeServer(ServerInformation server) throws RegistryException
    {
        String url = server.getUrl();
        _servers.remove(url);
        _extendedInfos.remove(url);
        _modules.remove(url);

        if (url != null)
        {
            synchronized (this)
            {
                _registryManager.removeValue(0, -1, NAMESPACE, SERVERS_DB_NAME, URL_KEY, url);
            }
        }
    }

    private void loadServers() throws RegistryException
    {
        try (final ValueMapStream stream =
                     new ValueMapStream(_host, 0, _registryManager.listValues(0, NAMESPACE, SERVERS_DB_NAME, -1, -1)))
        {
            // Rows are loaded without the license filter applied in addServer.
            for (ValueMap<String> values; (values = (ValueMap<String>) stream.readValueMap()) != null; )
            {
                String url = values.getPrimaryKeyValue();
                _servers.put(url, (ServerInformation) values.get(SERVER_KEY_NAME));

                if (values.containsKey(EXTENDED_KEY_NAME))
                {
                    _extendedInfos.put(url, (ExtendedServerInformation) values.get(EXTENDED_KEY_NAME));
                }

                if (values.containsKey(MODULES_KEY_NAME))
                {
                    _modules.put(url, (List<ModuleInformation>) values.get(MODULES_KEY_NAME));
                }
            }
        }
        catch (IOException e)
        {
            throw new RegistryException("Error loading servers - " + e, e);
        }
    }

    /**
     * Filters the server by license.
     *
     * @param server    the server information
     * @param force     if true, filter is ignored
     * @return          false if filter filters it
     */
    private boolean accept(ServerInformation server, boolean force)
    {
        // Forced entries bypass the license filter.
        if (force)
        {
            return true;
        }

        ServerManager serverManager = _host.getManager(ServerManager.class);
        return InfoServiceFilter.accept(serverManager.getLicenseUser(), serverManager.getLicenseId(), server);
    }
}
