/*
 * Loads classes and resources from its own URLs, but sends names that match a fixed prefix list to
 * the parent loader first. loadClass matches dotted class names and getResource matches slash
 * paths, and each tries the other source as a fallback.
 */
package de.galbevo.firstspirit.server.jetty;

import de.galbevo.common.base.Logging;

import java.net.URL;
import java.net.URLClassLoader;

public class JettyClassLoader extends URLClassLoader {
	private static final Class<JettyClassLoader> LOGGER = JettyClassLoader.class;

    private final static String[] _prefixesBinary = {
		"java.",
		"javax.",
		"sun.",
        "com.sun.",
        "org.apache.commons.",
        "org.apache.http.",
		"org.xml.",
		"org.w3c.",
		"org.slf4j.",
		"de.galbevo.",
		"com.sleepycat."
    };

	/**
	 * These are the same prefixes in resource-path form, so "org.apache.commons." becomes
	 * "org/apache/commons/"; the static block fills them in the same index order.
	 */
	private final static String[] _prefixesPath = new String[_prefixesBinary.length];
	static {
		for (int i = 0; i < _prefixesBinary.length; i++) {
			_prefixesPath[i] = _prefixesBinary[i].replace('.', '/');
		}
	}

	private final ClassLoader _parent;

	public JettyClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
		this._parent = parent;
        if (Logging.isDebugEnabled(LOGGER)) {
            final StringBuilder classpath = new StringBuilder();
            for (final URL url : urls) {
                if (classpath.length() > 0) classpath.append(", ");
                String path = url.toString();
                if (path.startsWith("file://localhost/")) path = path.substring(17);
                else if (path.startsWith("file:/")) path = path.substring(6);
                classpath.append(path);        
            }
            Logging.logDebug("Parent=" + parent.getClass().getName() + ", Classpath=" + classpath, LOGGER);
        }
    }

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Any name ending in ".de" fails at once, before the cache or either loader is asked.
		if(name.endsWith(".de")) throw new ClassNotFoundException(name);

        // A class this loader already defined is returned before any lookup, so it is never
        // defined twice.
        Class<?> c = findLoadedClass(name);
        if (c != null) {
            if (resolve) resolveClass(c);
            return c;
        }
		// System names go parent-first and all others go to the own URLs first; a
		// ClassNotFoundException from the fallback reaches the caller.
		if(isSystemClassName(name)) {
			try { return _parent.loadClass(name); } catch (ClassNotFoundException ignored) { return loadThroughUrl(name, resolve); }
		}
		else {
			try { return loadThroughUrl(name, resolve); } catch (ClassNotFoundException ignored) { return _parent.loadClass(name); }
		}
	}

	private Class<?> loadThroughUrl(String name, boolean resolve) throws ClassNotFoundException {
		final Class<?> c = findClass(name);
		if (resolve) resolveClass(c);
		return c;
	}

	@Override
	public synchronized URL getResource(final String name) {
		// This is set after the parent has returned null for a system path, so the last line does
		// not ask the parent a second time.
		boolean triedParent = false;
		if (isSystemPath(name)) {
			final URL url = _parent.getResource(name);
			if (url != null) return url;
			triedParent = true;
		}
		final URL url = findResource(name);
		return (url == null && !triedParent) ? _parent.getResource(name) : url;
	}

	private boolean isSystemClassName(final String name) {
		// These names are under "de.galbevo." but must come from this loader's URLs, so they are
		// excluded before the prefix check.
		if (name.startsWith("de.galbevo.firstspirit.server.jetty.JettyManagerImpl")) return false;     
		if (name.startsWith("de.galbevo.firstspirit.opt")) return false;
		for (final String prefix : _prefixesBinary) {
			if (name.startsWith(prefix)) return true;
		}
		return false;
	}

    private boolean isSystemPath(final String name) {
	    if (name.length() == 0) return false;
	    // A leading slash is dropped so "/org/xml/a" and "org/xml/a" match alike; an empty name is
	    // never a system path.
	    return name.charAt(0) == '/' ? _isSystemPath(name.substring(1)) : _isSystemPath(name);
    }

	private boolean _isSystemPath(final String name) {
		if (name.startsWith("de/galbevo/firstspirit/server/jetty/JettyManagerImpl")) return false;
		if (name.startsWith("de/galbevo/firstspirit/opt")) return false;
		for (final String i : _prefixesPath) {
			if (name.startsWith(i)) return true;
		}
        return false;
    }
}
