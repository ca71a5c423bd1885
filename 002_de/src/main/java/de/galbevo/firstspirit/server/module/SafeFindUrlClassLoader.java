/*
 * Class loader that looks up a class it has already loaded before asking findClass to search its
 * URLs, so repeated local lookups of one name get the same Class object.
 */
package de.galbevo.firstspirit.server.module;

import java.net.URL;

/**
 * Wrapper Class for the ExtendedUrlClassLoader.findClass method that returns already loaded classes first.
 */
public class SafeFindUrlClassLoader extends ExtendedUrlClassLoader {


    /**
     * Builds a debug name such as "mode=X, module=Y" from the mode and module name.
     */
    public SafeFindUrlClassLoader(ModuleInfo.Mode mode, String moduleName, ClassLoader parent, URL... urls) {
        this("mode=" + mode + ", module=" + moduleName, parent, urls);
    }

    public SafeFindUrlClassLoader(final String name, final ClassLoader parent, final URL... urls) {
        super(name, parent, urls);
    }

    public SafeFindUrlClassLoader(final URL[] urls, final ClassLoader parent) {
        this((String) null, parent, urls);
    }

    /**
     * This method never calls the parent loader itself. It returns a class already loaded by this
     * loader first and calls findClass only when there is none.
     */
    protected Class<?> safeFindClass(final String name) throws ClassNotFoundException {
        Class<?> loadedClass = findLoadedClass(name);

        if (loadedClass != null) {
            return loadedClass;
        }

        return findClass(name);
    }


    @Override
    public String toString() {
        return "SafeFindUrlClassLoader-" + getId() + '{' + getDebugInfo() + getURLs().length + " urls, parent=" + getParent() + '}';
    }

    /**
     * Public entry point for loading by name without going through loadClass.
     */
    public Class<?> loadClassLocally(String className) throws ClassNotFoundException {
        return safeFindClass(className);
    }
}
