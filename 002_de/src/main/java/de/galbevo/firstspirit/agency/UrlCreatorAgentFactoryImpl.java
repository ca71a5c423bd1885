/*
 * Creates a new UrlCreatorAgentImpl for each connection passed in, keeping no cache or shared
 * state.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;

public class UrlCreatorAgentFactoryImpl implements UrlCreatorAgentFactory {

    @Override
    public UrlCreatorAgent createUrlCreatorAgent(final Connection connection) {
        return new UrlCreatorAgentImpl(connection);
    }

}
