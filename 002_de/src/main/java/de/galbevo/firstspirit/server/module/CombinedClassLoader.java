/*
 * Groups one class loader per module name behind a single loader whose own URL list is empty.
 * Classes are first sought through the parent delegate. Only if that fails is the map from
 * setAvailableResources consulted to pick the modules whose resource set lists the class file.
 * Resources are looked up in the child loaders before the parent. Closing this loader closes every
 * registered child.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.io.IoUtil;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
	 * Classloader that wraps several child classloaders in order to centralize their resource management.
	 */
	class CombinedClassLoader extends ExtendedUrlClassLoader
	{
		/**
		 * Keyed by module name; the concurrent map lets loaders be added and removed while lookups
		 * iterate.
		 */
		private final ConcurrentMap<String,SafeFindUrlClassLoader> _classLoaders;
		/**
		 * Maps module name to the resource paths that module holds; it must be set before the
		 * class fallback in loadClass runs.
		 */
		private Map<String,Set<String>> _availableResources;
		private final String _name;


	CombinedClassLoader( final String name, final ClassLoader delegate )
	{
		// With no URLs of its own, this loader finds nothing itself; results come only from the
		// delegate or the child loaders.
		super( EMPTY_URL_ARRAY, delegate );
		_name = name;
		_classLoaders = new ConcurrentHashMap<String, SafeFindUrlClassLoader>();
	}


	void setAvailableResources( final Map<String, Set<String>> availableResources )
	{
		_availableResources = availableResources;
	}


	void addClassLoader( String moduleName, SafeFindUrlClassLoader classLoader )
	{
		// putIfAbsent is atomic, so on a duplicate name the first loader stays registered and the
		// second call fails.
		if ( _classLoaders.putIfAbsent( moduleName, classLoader ) != null )
		{
			throw new IllegalArgumentException( "Module '" + moduleName + "' already added" );
		}
	}


	void removeClassLoader( String moduleName )
	{
		IoUtil.safeClose( _classLoaders.remove( moduleName ) );
	}


	@Override
	public Class<?> loadClass( final String name ) throws ClassNotFoundException
	{
		try
		{
			// Calls the superclass two-argument form directly, which is not this class's override,
			// so the two loadClass overrides don't call each other endlessly.
			return super.loadClass( name, false );
		}
		catch ( ClassNotFoundException e1 )
		{
			// Turns a binary name into a resource path, e.g. "a.b.C" becomes "a/b/C.class", to
			// match entries in the resource sets.
			final String resourceNameOfClass = name.replace( ".", "/" ) + ".class";
			for ( final Map.Entry<String, Set<String>> entry : _availableResources.entrySet() )
			{
				String moduleName = entry.getKey();
				if ( !entry.getValue().contains( resourceNameOfClass ) )
				{
					continue;
				}

				// A module can be listed in the resource map without a registered loader; such
				// entries are skipped.
				if ( !_classLoaders.containsKey( moduleName ) )
				{
					continue;
				}

				try
				{
					return _classLoaders.get( moduleName ).safeFindClass( name );
				}
				catch ( ClassNotFoundException e2 )
				{
					// try next module
				}
			}
		}
		throw new ClassNotFoundException( name );
	}


	@Override
	protected Class<?> loadClass( final String name, final boolean resolve ) throws ClassNotFoundException
	{
		Class<?> loadedClass = loadClass( name );
		if ( resolve )
		{
			resolveClass( loadedClass );
		}
		return loadedClass;
	}


	@Override
	public URL getResource( final String name )
	{
		// Children are asked before the parent, so a module's copy of a resource shadows the
		// delegate's copy.
		for ( final SafeFindUrlClassLoader classLoader : _classLoaders.values() )
		{
			final URL resource = classLoader.findResource( name );
			if ( resource != null )
			{
				return resource;
			}
		}

		return super.getResource( name );
	}


	@Override
	public Enumeration<URL> getResources( final String name ) throws IOException
	{
		final List<URL> urls = new LinkedList<URL>();

		for ( final SafeFindUrlClassLoader classLoader : _classLoaders.values() )
		{
			addAllTo( classLoader.findResources( name ), urls );
		}

		// Parent results come after all child results, and duplicates are kept.
		addAllTo( super.getResources( name ), urls );

		return Collections.enumeration( urls );
	}


	private <T> void addAllTo( final Enumeration<T> elements, final List<T> collection )
	{
		while ( elements.hasMoreElements() )
		{
			collection.add( elements.nextElement() );
		}
	}


	@Override
	public void close() throws IOException
	{
		// Children are closed before this loader itself.
		IoUtil.safeClose( _classLoaders.values() );
		super.close();
	}

	@Override
	public String toString()
	{
		return "CombinedClassLoader{" +
			"_name='" + _name + '\'' +
			"}, combining " + _classLoaders.size() + " classloaders";
	}
}
