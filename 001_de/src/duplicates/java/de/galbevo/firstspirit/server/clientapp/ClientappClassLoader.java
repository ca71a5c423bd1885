/*
 * Loads classes and resources for client applications from the given URLs, deciding per class name
 * whether the parent loader is tried first. Names that start with one of the configured client
 * prefixes are always read and defined by this loader; for other names the parent is asked first
 * and this loader's resource lookup is the fallback. Every lookup runs inside a privileged action
 * bound to the access context captured at construction. Class bytes are read from the URL returned
 * by the class factory and defined with a protection domain chosen by the same prefix test.
 */
package de.galbevo.firstspirit.server.clientapp;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.common.IOError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.Set;

/**
 * ClassLoader for loading client application classes
 */
public class ClientappClassLoader extends URLClassLoader {
	/**
	 * Captured when the loader is built, so the privileged actions in loadClass run with the
	 * creator's permissions rather than those of the code that triggers a load.
	 */
	private final AccessControlContext _acc = AccessController.getContext();
	private final Set<String> _clientLoadingPrefixes;
	private final GenericClassFactory _classFactory;

	public ClientappClassLoader(final URL[] urls, final Set<String> clientPrefixes, final ClassLoader parent) {
		super(urls, parent);
		_clientLoadingPrefixes = clientPrefixes;
		_classFactory = (GenericClassFactory) FactoryRegistry.getFactory(GenericClassFactory.class);
	}

	/**
	 * Synchronized on this loader, so concurrent loads of any classes through this instance are
	 * serialized.
	 */
	@Override
	protected synchronized Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
		try {
			return (Class<?>) AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				@Override
				public Object run() throws ClassNotFoundException, IOException {
					// A class this loader already defined is returned at once, so a name is never
					// defined twice.
					Class<?> clazz = findLoadedClass(name);
					if (clazz != null) {
						if (resolve) {
							resolveClass(clazz);
						}
						return clazz;
					}

					// array class: load the component type first
					if (name.startsWith("[L") && name.endsWith(";")) {
						// For "[Lcom.x.Foo;" the component name "com.x.Foo" is loaded through this
						// same method first, so it goes through the prefix rules before the array
						// class is built with this loader.
						loadClass(name.substring(2, name.length() - 1), resolve);
						return Objects.classForName(name, false, ClientappClassLoader.this);
					}

					// A ClassNotFoundException from the parent is swallowed so the lookup falls
					// through to this loader's own resource search.
					if (!isClientClass(name)) {
						try {
							return getParent().loadClass(name);
						} catch (final ClassNotFoundException ignored) {
						}
					}

					// Turns "com.x.Foo" into "com/x/Foo.class"; a null URL gives null bytes and
					// ends in ClassNotFoundException.
					final URL url = _classFactory.getResource(name.replace('.', '/') + ".class", ClientappClassLoader.this);

					final byte[] bytes = loadUrl(url);
					if (bytes != null) {
						final ProtectionDomain currentDomain = ClientappClassLoader.class.getProtectionDomain();
						// Client-prefixed classes share this loader's own protection domain; other
						// classes get a domain whose code source is the jar they came from, with
						// this loader's permissions.
						if (isClientClass(name)) {
							clazz = defineClass(name, bytes, 0, bytes.length, currentDomain);
						} else {
							final ProtectionDomain clientappDomain = new ProtectionDomain(
								new CodeSource(getLocation(url), (CodeSigner[]) null),
								currentDomain.getPermissions());
							clazz = defineClass(name, bytes, 0, bytes.length, clientappDomain);
						}
						if (resolve) {
							resolveClass(clazz);
						}
						return clazz;
					}
					throw new ClassNotFoundException(name);
				}
			}, _acc);
		} catch (final PrivilegedActionException e) {
			// ClassNotFoundException is rethrown unchanged; any other failure, such as an
			// IOException while reading the bytes, is wrapped in IOError.
			if (e.getException() instanceof ClassNotFoundException) {
				throw (ClassNotFoundException) e.getException();
			} else {
				throw new IOError("Error loading class '" + name + "' - " + e.getException(), e.getException());
			}
		}
	}

	// extracts the jar file URL from a "jar:" resource URL
	private URL getLocation(final URL url) {
		final String string = url.toString();
		// "jar:file:/a/b.jar!/x/Y.class" becomes "file:/a/b.jar"; a URL that does not match the
		// pattern is left as it is.
		final String jar = string.replaceAll("^(jar:)(.*\\.jar)(!/.*)$", "$2");
		try {
			return new URL(jar);
		} catch (final MalformedURLException e) {
			return url;
		}
	}

	/**
	 * A null prefix set means no name counts as a client class; a prefix "com.x." matches
	 * "com.x.Foo" by plain startsWith.
	 */
	private boolean isClientClass(final String name) {
		if (_clientLoadingPrefixes != null) {
			for (final String prefix : _clientLoadingPrefixes) {
				if (name.startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	private static byte[] loadUrl(final URL url) throws IOException {
		// A null URL yields null so the caller can report ClassNotFoundException; otherwise the
		// whole resource is read into memory.
		if (url != null) {
			final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			final InputStream in = url.openStream();
			try {
				IoUtil.copyStream(in, bytesOut, true);
			} finally {
				IoUtil.safeClose(in);
			}
			return bytesOut.toByteArray();
		}
		return null;
	}

}
