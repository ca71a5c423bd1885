/*
 * Client-side module manager that hands most queries and changes straight to a server module
 * manager but builds class loaders locally. A handler creates the loaders through a factory that
 * makes caching remote loaders, and all of them share one jar cache and one resource-contents map.
 * The first getClassLoader call registers the resources of every active module. Later calls
 * register a single unknown module on demand. Module events drop a module's resources and caches,
 * then register it again if it was installed or updated.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.JarFileCache;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.PublicClassDescriptor;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ModuleEvent;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class IsolationClientModuleManager implements ModuleManager, EventListener<ModuleEvent>, Closeable
{
	/**
	 * Target of all delegated calls and source of module, trust and resource-content data.
	 */
	private final ServerModuleManager _serverModuleManager;
	/**
	 * Component descriptors keyed by component type class name; only non-null server answers are
	 * stored, and any module event clears the whole map.
	 */
	private final Map<String, Collection<ComponentDescriptor>> _descriptorCache;
	private final ClassLoaderHandler _classLoaderHandler;
	/**
	 * Modules whose resources the handler already holds; an empty map makes getClassLoader
	 * register all active modules.
	 */
	private final Map<String, ModuleDescriptor> _knownActiveModules;
	private final JarFileCache _jarFileCache;
	/**
	 * Passed by reference to every loader the factory creates, so refreshAvailableResources
	 * updates it in place instead of replacing it.
	 */
	private final Map<AbstractDescriptor.ResourceDescriptor, Set<String>> _resourceContents;

	IsolationClientModuleManager(ServerModuleManager serverModuleManager)
	{
		_serverModuleManager = serverModuleManager;
		_descriptorCache = new ConcurrentHashMap<String, Collection<ComponentDescriptor>>();
		_knownActiveModules = new ConcurrentHashMap<String, ModuleDescriptor>();
		_jarFileCache = new JarFileCache();
		_resourceContents = new ConcurrentHashMap<AbstractDescriptor.ResourceDescriptor, Set<String>>();
		// This class's own loader is the delegate; the factory's two methods differ only in the
		// second constructor flag, true for global and false for local loaders.
		_classLoaderHandler = new ClassLoaderHandlerImpl( _serverModuleManager, IsolationClientModuleManager.class.getClassLoader(), new ModuleResourceLoaderFactory()
		{
			@Override
			public SafeFindUrlClassLoader createGlobalResourceLoader( final String moduleName, final Map<AbstractDescriptor.ResourceDescriptor, URL> resources, final ClassLoader delegate, final boolean isolated,
				final boolean trusted )
			{
				return new CachingRemoteModuleClassLoader( moduleName, true, isolated, trusted, _serverModuleManager, delegate, resources, _resourceContents, _jarFileCache );
			}


			@Override
			public ExtendedUrlClassLoader createLocalResourceLoader( final String moduleName, final Map<AbstractDescriptor.ResourceDescriptor, URL> resources, final ClassLoader delegate, final boolean isolated,
				final boolean trusted )
			{
				return new CachingRemoteModuleClassLoader( moduleName, false, isolated, trusted, _serverModuleManager, delegate, resources, _resourceContents, _jarFileCache );
			}
		} );
	}


	@Override
	public Pair<String, String> install( final InputStream in ) throws IOException, ModuleException
	{
		return _serverModuleManager.install( in );
	}


	@Override
	public boolean checkModuleVersion( final File moduleFile ) throws IOException
	{
		// The descriptor is parsed locally from the file; only the version comparison is left to
		// the server.
		final ModuleDescriptor moduleDescriptor = ModuleInfo.parseDescriptor( moduleFile.toPath() );
		return _serverModuleManager.checkModuleVersion( moduleDescriptor );
	}


	@Override
	public void uninstall( final String moduleName ) throws ModuleException
	{
		_serverModuleManager.uninstall( moduleName );
	}


	@Override
	public ModuleDescriptor getModule( final String module )
	{
		// A descriptor registered here wins over the server's; the two-argument form below always
		// asks the server.
		return _knownActiveModules.containsKey( module ) ? _knownActiveModules.get( module ) : _serverModuleManager.getModule( module );
	}


	@Override
	public ModuleDescriptor getModule( final String module, final boolean allowInactive )
	{
		return _serverModuleManager.getModule( module, allowInactive );
	}


	@Override
	public boolean isModuleActive( final String module ) throws IllegalArgumentException
	{
		return _serverModuleManager.isModuleActive( module );
	}


	@Override
	public Collection<ComponentDescriptor> getComponents( final Class<?> componentType )
	{
		final String className = componentType.getName();
		// Caches by class name, so two same-named types from different loaders share one entry.
		Collection<ComponentDescriptor> components = _descriptorCache.get( className );
		if ( components == null )
		{
			components = _serverModuleManager.getComponents( className );
			if ( components != null )
			{
				_descriptorCache.put( className, components );
			}
		}

		return components;
	}


	@Override
	public boolean isSystemModule( final String module )
	{
		return _serverModuleManager.isSystemModule( module );
	}


	@Override
	public boolean isConfigurable( final String module, final String componentName, final boolean hasGui )
	{
		// Passes this manager, so the check sees the locally cached components and modules.
		return Util.isConfigurable( this, module, componentName, hasGui );
	}


	@Override
	public Set<String> getModuleNames()
	{
		return _serverModuleManager.getModuleNames();
	}


	@Override
	public Map<ModuleDescriptor, Boolean> getTrustStateForActiveModules()
	{
		return _serverModuleManager.getTrustStateForActiveModules();
	}


	@Override
	public boolean isModuleLicensed( final String moduleName )
	{
		return _serverModuleManager.isModuleLicensed( moduleName );
	}


	@Override
	public boolean isModuleTrusted( final String module )
	{
		return _serverModuleManager.isModuleTrusted( module );
	}


	@Override
	public boolean isModuleInUse( final String module )
	{
		return _serverModuleManager.isModuleInUse( module );
	}


	@Override
	public boolean isComponentInUse( final String module, final String component )
	{
		return _serverModuleManager.isComponentInUse( module, component );
	}


	@Override
	public List<Long> getModuleUsages( final String module )
	{
		return _serverModuleManager.getModuleUsages( module );
	}


	@Override
	public Collection<ModuleDependency> getModuleDependencies()
	{
		return _serverModuleManager.getModuleDependencies();
	}


	@Override
	public Collection<ModuleDependency> getUsages( final String module, final String component )
	{
		return _serverModuleManager.getUsages( module, component );
	}


	@Override
	public void scanForDependencies( final long projectId )
	{
		_serverModuleManager.scanForDependencies( projectId );
	}


	@Override
	public boolean setModuleTrusted( final String name, final boolean trusted )
	{
		return _serverModuleManager.setModuleTrusted( name, trusted );
	}


	@Override
	public String getInstalledVersion( final EnvironmentDescriptor descriptor )
	{
		return _serverModuleManager.getInstalledVersion( descriptor );
	}


	@Override
	public FileSystem<?> getFileSystem( final EnvironmentDescriptor descriptor, final DirType dirType )
	{
		return _serverModuleManager.getFileSystem( descriptor, dirType );
	}


	@Override
	public FileSystem<?> getExportDir()
	{
		return _serverModuleManager.getExportDir();
	}


	@Override
	public MutableClassLoader getServerClassLoader()
	{
		return _classLoaderHandler.getServerClassLoader();
	}


	@Override
	public MutableClassLoader getClassLoader( final String module )
	{
		Map<ModuleDescriptor, Boolean> newModules = null;
		// Empty means nothing is registered yet, e.g. on first use: every active module is set up
		// and resources are refreshed once after the loop.
		if ( _knownActiveModules.isEmpty() )
		{
			newModules = _serverModuleManager.getTrustStateForActiveModules();
			for ( final Map.Entry<ModuleDescriptor, Boolean> entry : newModules.entrySet() )
			{
				try
				{
					handleModuleInstallation( entry.getKey(), entry.getValue() );
				}
				catch ( final ModuleException e )
				{
					// A failing module is only logged, so the others still get loaders.
					Logging.logWarning( "Unable to set up module '" + entry.getKey().getName() + "' - " + e, IsolationClientModuleManager.class );
				}
			}
			refreshAvailableResources();
		}

		if ( module == null )
		{
			// A null module name selects the server class loader.
			return _classLoaderHandler.getServerClassLoader();
		}
		else
		{
			// module not known yet: look it up among the active modules
			if ( !_knownActiveModules.containsKey( module ) )
			{
				if ( newModules == null )
				{
					// Reuses the list fetched above when there is one, so the server is asked at
					// most once per call.
					newModules = _serverModuleManager.getTrustStateForActiveModules();
				}

				for ( final Map.Entry<ModuleDescriptor, Boolean> moduleEntry : newModules.entrySet() )
				{
					if ( moduleEntry.getKey().getName().equals( module ) )
					{
						try
						{
							handleModuleInstallation( moduleEntry.getKey(), moduleEntry.getValue() );
							refreshAvailableResources();
						}
						catch ( final ModuleException e )
						{
							// If setup of the requested module fails, the caller gets null instead
							// of an exception.
							return null;
						}
						break;
					}
				}
			}

			// A module that is not among the active ones is still passed to the handler, which
			// decides what to return.
			return _classLoaderHandler.getModuleClassLoader( module );
		}
	}


	private void refreshAvailableResources()
	{
		// Contents are replaced before the handler refreshes its global resources, so that refresh
		// sees the server's current data.
		_resourceContents.clear();
		_resourceContents.putAll( _serverModuleManager.getResourceContents() );
		_classLoaderHandler.refreshAvailableGlobalResources();
	}


	@Override
	public ClassLoader getUnifiedClassLoader()
	{
		return _classLoaderHandler.getUnifiedClassLoader();
	}


	@Override
	public <T> Class<? extends T> getPublicClass( String type, final Class<T> asSubclassOf )
	{
		String module = null;
		int pos;
		// Splits at the first slash: "mod/x.Foo" gives module "mod" and type "x.Foo", "/Foo" gives
		// module "System", "mod/" returns null, and a type without a slash matches any module.
		if ( ( pos = type.indexOf( '/' ) ) == type.length() - 1 )
		{
			// Trailing slash -> no match for sure
			return null;
		}
		else if ( pos != -1 )
		{
			module = pos == 0 ? "System" : type.substring( 0, pos );
			type = type.substring( pos + 1 );
		}

		final GenericClassFactory classFactory = FactoryRegistry.getFactory( GenericClassFactory.class );
		for ( final ComponentDescriptor descriptor : getComponents( asSubclassOf ) )
		{
			// Keeps only public-class descriptors of the chosen module whose name or component
			// class equals the requested type.
			if ( ( module != null && !module.equals( descriptor.getModuleName() ) )
				|| !( descriptor instanceof PublicClassDescriptor )
				|| ( !type.equals( descriptor.getName() ) && !type.equals( descriptor.getComponentClass() ) ) )
			{
				continue;
			}

			// Asking for the loader can register the module as a side effect.
			final MutableClassLoader classLoader = getClassLoader( descriptor.getModuleName() );
			final String className = descriptor.getComponentClass();

			if ( className == null )
			{
				continue;
			}

			try
			{
				// The first matching descriptor decides the result; a missing class becomes an
				// IllegalStateException, whereas getPublicClasses logs and goes on.
				return classFactory.loadClass( className, classLoader ).asSubclass( asSubclassOf );
			}
			catch ( final ClassNotFoundException e )
			{
				throw new IllegalStateException( "loading of public type '" + type +
					"' failed, type " + asSubclassOf.getName(), e );
			}
		}

		return null;
	}


	@Override
	public <T> Collection<Class<? extends T>> getPublicClasses( final Class<T> type )
	{
		final List<Class<? extends T>> result = new ArrayList<Class<? extends T>>();
		GenericClassFactory classFactory = null;
		// The TS_211614 feature switch picks loading through the class factory over loading with
		// the module's loader directly.
		if ( TsFeatures.TS_211614.isEnabled() )
		{
			classFactory = FactoryRegistry.getFactory( GenericClassFactory.class );
		}
		for ( final ComponentDescriptor descriptor : getComponents( type ) )
		{
			if ( descriptor instanceof PublicClassDescriptor )
			{
				final MutableClassLoader classLoader = getClassLoader( descriptor.getModuleName() );
				try
				{
					final String className = descriptor.getComponentClass();

					if ( className == null )
					{
						continue;
					}

					if ( classFactory != null )
					{
						final Class<?> componentClass = classFactory.loadClass( className, classLoader );
						result.add( componentClass.asSubclass( type ) );
					}
					else
					{
						// getClassLoader returns null when module setup fails; on the direct path
						// such a descriptor is logged and skipped.
						if ( classLoader != null )
						{
							final Class<?> clazz = classLoader.loadClass( className );
							result.add( clazz.asSubclass( type ) );
						}
						else
						{
							Logging.logWarning( "Unable to find classloader for module '" + descriptor.getModuleName() + "'", IsolationClientModuleManager.class );
						}
					}
				}
				catch ( final ClassNotFoundException | LinkageError err )
				{
					Logging.logWarning( "loading of public type '" + descriptor.getName() + "' failed, type " + type.getName() + " - " + err, IsolationClientModuleManager.class );
				}
			}
		}

		return result;
	}


	@Override
	public Set<String> getCoreModuleNames()
	{
		return _serverModuleManager.getCoreModuleNames();
	}


	@Override
	public boolean isCoreModule( final String moduleName )
	{
		// Fetches the server's set again on each call; nothing is cached.
		return getCoreModuleNames().contains( moduleName );
	}


	@Override
	public void onEvent( final ModuleEvent event )
	{
		// Each operation, uninstall included, clears the descriptor cache and drops the module's
		// registration and its global and private resources.
		_descriptorCache.clear();

		final String moduleName = event.getModuleName();

		_knownActiveModules.remove( moduleName );
		_classLoaderHandler.removeGlobalResources( moduleName );
		_classLoaderHandler.removePrivateResources( moduleName );
		_classLoaderHandler.clearServerSystemResourcesCache();

		if ( event.getOperation() == ModuleEvent.Operation.MODULE_INSTALLED ||
			event.getOperation() == ModuleEvent.Operation.MODULE_UPDATED )
		{
			// Registers the module again only if it is now active; a ModuleException from setup is
			// not caught here and reaches the caller.
			final Map<ModuleDescriptor, Boolean> activeModules = _serverModuleManager.getTrustStateForActiveModules();
			for ( final Map.Entry<ModuleDescriptor, Boolean> moduleEntry : activeModules.entrySet() )
			{
				if ( moduleEntry.getKey().getName().equals( moduleName ) )
				{
					handleModuleInstallation( moduleEntry.getKey(), moduleEntry.getValue() );
					refreshAvailableResources();
					break;
				}
			}
		}
	}


	private void handleModuleInstallation( final ModuleDescriptor moduleDescriptor, final boolean trusted )
	{
		final String moduleName = moduleDescriptor.getName();

		if ( moduleDescriptor == null )
		{
			throw new ModuleException( "Unable to find module '" + moduleName + "'" );
		}

		ModuleInfo moduleInfo;
		try
		{
			moduleInfo = new ModuleInfo( moduleDescriptor );
		}
		catch ( final IOException e )
		{
			throw new ModuleException( "Unexpected exception occurred while parsing module descriptor", e );
		}
		// The map values stay null; only the keys, the resource descriptors, are handed to the
		// handler.
		final Map<AbstractDescriptor.ResourceDescriptor, URL> globals = new HashMap<AbstractDescriptor.ResourceDescriptor, URL>();
		final Map<AbstractDescriptor.ResourceDescriptor, URL> privates = new HashMap<AbstractDescriptor.ResourceDescriptor, URL>();
		for ( final AbstractDescriptor.ResourceDescriptor resource : moduleInfo.getResources() )
		{
			if ( resource.isGlobal() )
			{
				globals.put( resource, null );
			}
			else
			{
				privates.put( resource, null );
			}
		}

		// Each module also gets four file resources: server scope goes to globals, module scope to
		// privates, each in legacy and isolated mode.
		globals.put( moduleInfo.getFilesResourceDescriptor( ModuleInfo.Scope.SERVER, ModuleInfo.Mode.LEGACY ), null );
		globals.put( moduleInfo.getFilesResourceDescriptor( ModuleInfo.Scope.SERVER, ModuleInfo.Mode.ISOLATED ), null );
		privates.put( moduleInfo.getFilesResourceDescriptor( ModuleInfo.Scope.MODULE, ModuleInfo.Mode.LEGACY ), null );
		privates.put( moduleInfo.getFilesResourceDescriptor( ModuleInfo.Scope.MODULE, ModuleInfo.Mode.ISOLATED ), null );

		_classLoaderHandler.addGlobalResources( moduleDescriptor, globals, trusted );
		_classLoaderHandler.addPrivateResources( moduleName, privates, trusted );

		// Marked known only after both registrations succeed, so a failed setup is tried again on
		// a later getClassLoader call.
		_knownActiveModules.put( moduleName, moduleDescriptor );

		moduleInfo.close();
	}


	@Override
	public void close() throws IOException
	{
		// Clears both caches before the handler, and with it the loaders it holds, is closed.
		_descriptorCache.clear();
		_knownActiveModules.clear();
		IoUtil.safeClose( _classLoaderHandler );
	}
}
