/*
 * Supplies a class loader to use as context class loader.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.HideJavaDoc;

/**
 * Provides a context classloader.
 */
@HideJavaDoc
public interface ContextClassLoaderProvider
{

  ClassLoader getContextClassLoader();

}
