/*
 * Class loader for engine jars that inverts delegation for chosen name prefixes. Names matching a
 * client prefix are searched in this loader's URLs first, while other names go to the parent and
 * fall back to the URLs only when the parent fails. Every lookup runs in a privileged block under
 * the access context captured at construction. A class found locally is defined with a protection
 * domain chosen by whether its name is a client class.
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

public class ClientappClassLoader
extends URLClassLoader
{
	/**
	 * Access context of the code that created the loader; every later class load runs under it
	 * rather than under the caller's.
	 */
	private final AccessControlContext _acc;
	/**
	 * May be null, in which case no name counts as a client class.
	 */
	private final Set<String> _clientLoadingPrefixes;
	private final GenericClassFactory _classFactory;

	/**
	 * @param urls			 urls for searching classes and resources
	 * @param clientPrefixes prefixes for clients classes loaded by this class loader
	 * @param parent		 parent for delegation
	 */
	public ClientappClassLoader(final URL[] urls, final Set<String> clientPrefixes, final ClassLoader parent)
	{
		super(urls, parent);
		_acc = AccessController.getContext();
		_clientLoadingPrefixes = clientPrefixes;
		_classFactory = FactoryRegistry.getFactory(GenericClassFactory.class);
	}

	/**
	 * Synchronized on the loader so two threads cannot both define the same class, which
	 * defineClass would reject with LinkageError.
	 */
	@Override
	protected synchronized Class<?> loadClass(final String name, final boolean resolve)
	throws ClassNotFoundException
	{
		try {
			return (Class<?>) AccessController.doPrivileged(new PrivilegedExceptionAction()
			{
				public Object run()
				throws ClassNotFoundException, IOException
				{
					// Check is class is already loaded (loaded by this class loader)
					Class<?> clazz = findLoadedClass(name);
					// A class this loader has already defined is returned directly, resolved if
					// requested.
					if (clazz != null) {
						if (resolve) {
							resolveClass(clazz);
						}
						return clazz;
					}
					// On array
					if (name.startsWith("[L") && name.endsWith(";")) {
						// Pre-load array type
						ClientappClassLoader.this.loadClass(name.substring(2, name.length() - 1), resolve);
						// Let original loader select the right class loader
						return Objects.classForName(name, false, ClientappClassLoader.this);
					}
					// On client prefix
					if (!isClientClass(name)) {
						// Delegate to parent
						try {
							// A ClassNotFoundException from the parent is swallowed, so a
							// non-client class the parent lacks is still searched in this loader's
							// URLs.
							return getParent().loadClass(name);
						} catch (ClassNotFoundException e) {
							/* */
						}
					}
					// Search resource
					URL url = _classFactory.getResource(name.replace('.', '/') + ".class", ClientappClassLoader.this);
					// Load resource
					byte[] bytes = loadUrl(url);
					// A null result means no class resource was found, which ends in
					// ClassNotFoundException below.
					if (bytes != null) {
						// Define class with protection domain
						ProtectionDomain currentPD = ClientappClassLoader.class.getProtectionDomain();
						final Class<?> newClass;
						// Client classes get this loader's own protection domain; others get a
						// domain whose code source is the jar they came from, with no signers but
						// the same permissions.
						if (isClientClass(name)) {
							// Full access for client context
							newClass = defineClass(name, bytes, 0, bytes.length, currentPD);
						} else {
							// No access for application context (class is signed)
							ProtectionDomain clientappPD = new ProtectionDomain(new CodeSource(getLocation(url), (CodeSigner[]) null), currentPD.getPermissions());
							newClass = defineClass(name, bytes, 0, bytes.length, clientappPD);
						}
						if (resolve) {
							resolveClass(newClass);
						}
						return newClass;
					}
					throw new ClassNotFoundException(name);
				}
			}, _acc);
		} catch (PrivilegedActionException e) {
			// Unwraps the privileged-action wrapper so callers see the original
			// ClassNotFoundException.
			if (e.getException() instanceof ClassNotFoundException) {
				throw (ClassNotFoundException) e.getException();
			}
			// An IOException while reading class bytes is rethrown as IOError.
			throw new IOError("Error loading class '" + name + "' - " + e.getException(), e.getException());
		}
	}

	/**
	 * Example: "jar:file:/a/b.jar!/x/Y.class" becomes "file:/a/b.jar"; a non-jar URL does not
	 * match the pattern and passes through unchanged, and an unparsable result falls back to the
	 * original URL.
	 */
	private URL getLocation(final URL url)
	{
		final String resource = url.toString();
		final String jar = resource.replaceAll("^(jar:)(.*\\.jar)(!/.*)$", "$2");
		try {
			return new URL(jar);
		} catch (MalformedURLException e) {
			return url;
		}
	}

	/**
	 * Plain prefix test, so a prefix "a.b." matches "a.b.C" and "a.b.sub.D".
	 */
	private boolean isClientClass(final String name)
	{
		if (_clientLoadingPrefixes != null) {
			for (String prefix : _clientLoadingPrefixes) {
				if (name.startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads the whole class resource into memory; a null URL yields null instead of an exception.
	 */
	private static byte[] loadUrl(final URL url)
	throws IOException
	{
		if (url != null) {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			InputStream in = url.openStream();
			try {
				IoUtil.copyStream(in, bout, true);
			} finally {
				IoUtil.safeClose(in);
			}
			return bout.toByteArray();
		}
		return null;
	}
}
