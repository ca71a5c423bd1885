/*
 * Finds server jar URLs holding a resource for a named module, and reports whether a jar URL is
 * trusted.
 */
package de.galbevo.firstspirit.server.module;

import java.net.URL;
import java.util.List;

public interface JarFileProvider {

    java.net.URL findJarFile( String resourceName, String moduleName);

    List<URL> findJarFiles( String resourceName, String moduleName);

    boolean isTrusted(java.net.URL url);
}
