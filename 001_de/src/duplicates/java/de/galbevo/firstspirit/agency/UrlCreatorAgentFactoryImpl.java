/*
 * Creates a UrlCreatorAgentImpl for the given connection, always passing null as its second
 * constructor argument.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;

/**
 * Default {@link UrlCreatorAgent} factory
 */
public class UrlCreatorAgentFactoryImpl implements UrlCreatorAgentFactory {

    public UrlCreatorAgent createUrlCreatorAgent(final Connection connection) {
        return new UrlCreatorAgentImpl(connection, null);
    }

}
