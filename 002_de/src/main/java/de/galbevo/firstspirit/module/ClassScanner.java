/*
 * Decides whether one class extends or implements another by a breadth-first walk over supertype
 * names in internal slash form. Each call creates a TypeCollector from a factory fetched once,
 * backed by a static hard cache of inheritance lists shared by every call and class loader;
 * clearCache drops entries except those isSticky keeps. Each search runs in a fresh
 * ClassScannerImpl holding its own queue and visited set.
 */
package de.galbevo.firstspirit.module;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.firstspirit.common.TsFeatures;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class ClassScanner
{
	private static final Class<?> LOGGER = ClassScanner.class;

	private static final TypeCollectorFactory TYPE_COLLECTOR_FACTORY = FactoryRegistry.getFactory( TypeCollectorFactory.class );
	private static final Cache<String, List<String>> TYPE_INHERITANCE_CACHE = Cache.Factory.create( CacheType.HARD );
	/**
	 * Used only with the feature flag on; matches keys naming a jar called rt, or one starting
	 * with fs- and containing server, followed by ".jar!".
	 */
	private static final Pattern CACHE_STICKY_PATTERN = Pattern.compile(".*/(fs-.*server.*|rt)\\.jar!.*");

	ClassScanner()
	{
		// constructor with package access
	}

	public static void clearCache()
	{
		// Entries are removed through the iterator so they can be dropped while iterating; keys
		// are tested as jar URLs.
		for ( Iterator<String> iter = TYPE_INHERITANCE_CACHE.keys(); iter.hasNext(); )
		{
			String key = iter.next();
			if ( isSticky( key ) )
			{
				continue;
			}
		
			iter.remove();
		}
	}

	public static boolean implementsOrExtendsClass( ClassLoader classLoader, String className, String superClassName )
	{
		TypeCollector collector = TYPE_COLLECTOR_FACTORY.create( classLoader, TYPE_INHERITANCE_CACHE );

		return implementsOrExtendsClass( collector, className, superClassName );
	}

	private static boolean implementsOrExtendsClass( TypeCollector collector, final String className, final String superClassName )
	{
		String internalSuperTypeName = className2internalName( superClassName );
		// This collect result only decides whether to log; the walk still runs and, matching by
		// name alone, can succeed when a subtype lists the super type directly.
		if ( collector.collect( internalSuperTypeName ) == null && Logging.isTraceEnabled( LOGGER ) )
		{
			Logging.logTrace( "Prospective super type '" + superClassName + "' for '" + className + "' not found. Checking for direct declaration only.", LOGGER );
		}

		return new ClassScannerImpl( collector, internalSuperTypeName ).check( className2internalName( className ) );
	}

	private static String className2internalName( String className )
	{
		return className.replace( '.', '/' );
	}

	static boolean isSticky( String jarUrl )
	{
		if ( TsFeatures.CORE_10343.isEnabled() )
		{
			return CACHE_STICKY_PATTERN.matcher( jarUrl ).matches();
		}
		return jarUrl.contains( "-server.jar!" );
	}

	private static class ClassScannerImpl
	{
		private final TypeCollector _collector;
		private final String _targetName;
		private final Set<String> _visitedTargetNames;
		private final LinkedList<String> _targetNamesToVisit;

		ClassScannerImpl( TypeCollector collector, String targetName )
		{
			_collector = collector;
			_targetName = targetName;
			_visitedTargetNames = new HashSet<String>();
			// Object is marked visited up front so its supertypes are never collected, yet Object
			// can still be found as a target because the name check comes before the visited
			// check.
			_visitedTargetNames.add( className2internalName( Object.class.getName() ) );
			_targetNamesToVisit = new LinkedList<String>();
		}

		public boolean check( String typeName )
		{
			// breadth-first walk over the type hierarchy
			_targetNamesToVisit.add( typeName );
			while ( !_targetNamesToVisit.isEmpty() )
			{
				String typeToVisit = _targetNamesToVisit.removeFirst();
				if ( _targetName.equals( typeToVisit ) )
				{
					return true;
				}
				// Set.add returns false for names already seen, so a type reached over several
				// paths is expanded once and any cycle ends.
				if ( _visitedTargetNames.add( typeToVisit ) )
				{
					List<String> types = _collector.collect( typeToVisit );
					if ( types != null )
					{
						_targetNamesToVisit.addAll( types );
					}
				}
			}

			return false;
		}
	}
}
