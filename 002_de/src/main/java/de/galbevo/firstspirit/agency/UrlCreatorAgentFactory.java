package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;

/**
 * Factory for UrlCreatorAgents.
 * Should not be used by end user.
 */
interface UrlCreatorAgentFactory {
    /**
     * Creates a new UrlCreatorAgent on the given connection.
     *
     * @param connection connection this UrlCreatorAgent belongs to.
     * @return newly created instance of UrlCreatorAgent.
     */
    public UrlCreatorAgent createUrlCreatorAgent(final Connection connection);
}
