package de.galbevo.firstspirit.server.io.discovery;

import de.galbevo.firstspirit.manager.ExtendedServerInformation;
import de.galbevo.firstspirit.manager.ModuleInformation;
import de.galbevo.firstspirit.manager.ServerInformation;

import java.util.Collection;
import java.util.List;

/**
 * The host of the server discovery: knows the servers found so far and takes new ones.
 */
public interface DiscoveryHost {

    Collection<ServerInformation> getServers();

    /**
     * Adds or updates a found server; extended information and modules may be null.
     */
    void addServerInformation(ServerInformation server, ExtendedServerInformation extendedInfo,
                              List<ModuleInformation> modules, boolean force);
}
