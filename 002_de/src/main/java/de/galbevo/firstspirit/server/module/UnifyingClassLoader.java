/*
 * Presents several class loaders as one: class and resource lookups go to the delegates set
 * through setClassLoaders, in their iteration order, and the first hit wins. The overridden
 * lookups never call the superclass, and findClass and findResource route back to them. Instances
 * come from the static factories, which construct inside a privileged action. close closes each
 * Closeable delegate before closing this loader.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.io.IoUtil;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

public class UnifyingClassLoader extends ExtendedUrlClassLoader
{

	/**
	 * Starts empty, so until setClassLoaders is called every class lookup throws
	 * ClassNotFoundException and every resource lookup finds nothing.
	 */
	private Collection<ClassLoader> _classLoaders = Collections.emptySet();

	static UnifyingClassLoader createUnifyingClassLoader()
	{
		return AccessController.doPrivileged(new PrivilegedAction<UnifyingClassLoader>()
		{
			@Override
			public UnifyingClassLoader run()
			{
				return new UnifyingClassLoader();
			}
		});
	}

	static UnifyingClassLoader createUnifyingClassLoader(final ClassLoader parent)
	{
		return AccessController.doPrivileged(new PrivilegedAction<UnifyingClassLoader>()
		{
			@Override
			public UnifyingClassLoader run()
			{
				return new UnifyingClassLoader(parent);
			}
		});
	}

	private UnifyingClassLoader()
	{
	}

	private UnifyingClassLoader(final ClassLoader parent)
	{
		super(new URL[0], parent);
	}

	public void setClassLoaders(final Collection<ClassLoader> classLoaders)
	{
		_classLoaders = classLoaders;
	}

	public void setClassLoaders(final ClassLoader... classLoaders)
	{
		_classLoaders = Arrays.asList(classLoaders);
	}

	@Override
	public Class<?> loadClass(final String name) throws ClassNotFoundException
	{
		ClassNotFoundException classNotFoundException = null;
		for (final ClassLoader classLoader : _classLoaders)
		{
			try
			{
				return classLoader.loadClass(name);
			}
			catch (final ClassNotFoundException e)
			{
				// remember the last failure and try the next class loader
				classNotFoundException = e;
			}
		}
		// Null means the delegate collection was empty, so a new exception names the class;
		// otherwise the last delegate's failure is rethrown.
		if (classNotFoundException == null)
		{
			throw new ClassNotFoundException(name);
		}
		else
		{
			throw classNotFoundException;
		}
	}

	@Override
	protected Class<?> findClass(final String name) throws ClassNotFoundException
	{
		return loadClass(name);
	}

	@Override
	public URL getResource(final String name)
	{
		for (final ClassLoader classLoader : _classLoaders)
		{
			final URL result = classLoader.getResource(name);
			if (result != null)
			{
				return result;
			}
		}
		return null;
	}

	@Override
	public URL findResource(final String name)
	{
		return getResource(name);
	}

	@Override
	public Enumeration<URL> getResources(final String name) throws IOException
	{
		// A set drops URLs that more than one delegate reports, but the returned order does not
		// follow the delegates' order.
		final HashSet<URL> result = new HashSet<URL>();
		for (final ClassLoader classLoader : _classLoaders)
		{
			final Enumeration<URL> urls = classLoader.getResources(name);
			while (urls.hasMoreElements())
			{
				result.add(urls.nextElement());
			}
		}
		return new Vector<URL>(result).elements();
	}

	@Override
	public void close() throws IOException
	{
		for (final ClassLoader classLoader : _classLoaders)
		{
			if (classLoader instanceof Closeable)
			{
				IoUtil.safeClose((Closeable) classLoader);
			}
		}
		super.close();
	}

}
