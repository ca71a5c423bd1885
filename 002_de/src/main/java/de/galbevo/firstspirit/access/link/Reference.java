/*
 * Pairs a typed IDProvider target with a URL whose lookup may throw IOException.
 */
package de.galbevo.firstspirit.access.link;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.io.IOException;

public interface Reference<T extends IDProvider> {

    public T getTarget();

    public String getUrl() throws IOException;
}
