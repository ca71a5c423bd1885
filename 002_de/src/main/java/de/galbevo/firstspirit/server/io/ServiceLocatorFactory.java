/*
 * Abstracts how a service locator is obtained: a single call builds a locator bound to the given
 * connection.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ServiceLocator;

/**
 * Abstraction for ServiceLocator factory.
 */
public interface ServiceLocatorFactory {
    ServiceLocator createServiceLocator(Connection connection);
}
