/*
 * Answers questions about the server's name and version using the ServerManager's properties and
 * build data.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.common.VersionInfoImpl;
import de.galbevo.firstspirit.manager.BuildInfo;
import de.galbevo.firstspirit.manager.ServerManager;

public class ServerInformationAgentImpl implements ServerInformationAgent
{
    private final ServerManager _serverManager;

    /**
     * Constructor
     *
     * @param serverManager the server manager
     */
    public ServerInformationAgentImpl(ServerManager serverManager)
    {
        _serverManager = serverManager;
    }

    @Override
    public String getServerName()
    {
        String serverName = _serverManager.getProperty("SYMBOLIC_HOSTNAME");
        // An empty SYMBOLIC_HOSTNAME value gives way to the HOSTNAME property, so a non-empty
        // symbolic name always wins.
        if (!serverName.isEmpty())
        {
            return serverName;
        }
        else
        {
            return _serverManager.getProperty("HOSTNAME");
        }
    }

    @Override
    public ServerInformationAgent.VersionInfo getServerVersion()
    {
        final BuildInfo buildInfo = _serverManager.getServerBuild();
        final String versionString = _serverManager.getServerVersionString();

        // The build info and the version string are fetched again on every call and combined into
        // a new version object.
        return new VersionInfoImpl(buildInfo, versionString);
    }
}
