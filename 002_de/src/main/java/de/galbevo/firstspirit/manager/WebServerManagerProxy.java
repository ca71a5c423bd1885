/*
 * Client-side WebServerManager that hands almost every call to a JDK dynamic proxy built in init,
 * whose invocation handler is a RemoteManagerCaller addressed by the name "WebServerManager". Two
 * groups of calls also do local work: the three getUrlPrefix variants memoize results in a
 * concurrent map that store and project events empty, and the two getWebServerHandler methods
 * attach a freshly built WebServerEnvironment, bound to the caller's connection, to each handler
 * they return. init must run first, because the delegate field stays null until then. The generic
 * callManager entry point is not supported.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.WebApplicationXmlMerge;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.module.WebServerEnvironment;
import de.galbevo.firstspirit.module.WebServerHandler;
import de.galbevo.firstspirit.module.descriptor.WebServerDescriptor;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.io.CallContext;
import de.galbevo.firstspirit.server.module.ResourceConflictException;
import de.galbevo.firstspirit.server.module.WebAppType;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as the object init returns and as the WebServerManager its callers use.
 */
public class WebServerManagerProxy implements ManagerCallHandler, WebServerManager
{
	/**
	 * Remote delegate created in init; every forwarding method dereferences it, so calling any of
	 * them before init throws NullPointerException.
	 */
	private WebServerManager _webServerMgr;
	/**
	 * Holds prefixes from all three getUrlPrefix overloads in one map, keyed by colon-joined
	 * argument strings; the listeners registered in init hold the same map and clear it, so it
	 * must allow concurrent reads, writes and clears.
	 */
	private final Map<String, String> _urlPrefixCache = new ConcurrentHashMap<String, String>();

	@Override
	public Object init( final ManagerProvider managerProvider, final ManagerCaller managerCaller )
	{
		// The ExtendedClientHandler is initialised with the same provider and caller and then
		// passed to the RemoteManagerCaller, which becomes the proxy's invocation handler.
		final ExtendedClientHandler serverProxy = new ExtendedClientHandler();
		serverProxy.init( managerProvider, managerCaller );
		final RemoteManagerCaller clientProxy = new RemoteManagerCaller( managerCaller, "WebServerManager", serverProxy );
		// The proxy implements only WebServerManager and is defined in this class's loader; each
		// interface call on it goes to the RemoteManagerCaller.
		_webServerMgr = (WebServerManager) Proxy.newProxyInstance( getClass().getClassLoader(), new Class[]{WebServerManager.class}, clientProxy );

		// url prefix cache is cleared on every store or project event
		managerProvider.getManager( EventManager.class ).addCollectableEventListener( new TypeEventFilter<>( Event.EventType.STORE ), new ClearCacheEventListener<>( _urlPrefixCache ), this );
		// A separate listener instance for PROJECT events clears the same map, so a cached prefix
		// lasts only until the next store or project event; this object is passed along with each
		// registration.
		managerProvider.getManager( EventManager.class ).addCollectableEventListener( new TypeEventFilter<>( Event.EventType.PROJECT ), new ClearCacheEventListener<>( _urlPrefixCache ), this );
		// Returning this rather than the proxy means callers get the caching and environment
		// injection done here.
		return this;
	}  

	@Override
	public Object callManager( final String managerName, final Method method, final Object[] args, final ClassLoader classloader, final CallContext callContext ) throws Throwable
	{
		// Always throws UnsupportedOperationException; this object serves calls only through its
		// WebServerManager methods.
		throw new UnsupportedOperationException( "callManager" );
	}

	@Override
	public void forceNextUpdateMainWebApps()
	{
		// Forwards unchanged to the remote proxy, as do the methods below that carry no comment of
		// their own; none of them touch the URL prefix cache.
		_webServerMgr.forceNextUpdateMainWebApps();
	}

	@Override
	public String getConfiguredWebServer( final WebAppType webAppType )
	{
		return _webServerMgr.getConfiguredWebServer( webAppType );
	}

	@Override
	public boolean compareWebServer( final String locationLeft, final long projectId, final WebEnvironment.WebScope scope )
	{
		return _webServerMgr.compareWebServer( locationLeft, projectId, scope );
	}

	@Override
	public boolean compareWebServer( final WebAppType locationLeft, final long projectId, final WebEnvironment.WebScope scope )
	{
		return _webServerMgr.compareWebServer( locationLeft, projectId, scope );
	}

	@Override
	public boolean compareWebServer( final WebAppType locationLeft, final WebAppType locationRight )
	{
		return _webServerMgr.compareWebServer( locationLeft, locationRight );
	}

	@Override
	public FixedLengthInputStream createWar( final WebAppType webAppType ) throws WebApplicationXmlMerge.IllegalWebXmlDataException, ResourceConflictException
	{
		return _webServerMgr.createWar( webAppType );
	}

	@Override
	public void startWebAppDeployment( final WebAppType webAppType, final WebServerHandler undeploy, final WebServerHandler deploy )
	{
		_webServerMgr.startWebAppDeployment( webAppType, undeploy, deploy );
	}

	@Override
	public void deployWar( final WebAppType webAppType, final WebServerHandler webServerHandler, final String webAppName, final String contextName, final String contextPath, final boolean undeploy ) throws WebApplicationXmlMerge.IllegalWebXmlDataException, ResourceConflictException
	{
		_webServerMgr.deployWar( webAppType, webServerHandler, webAppName, contextName, contextPath, undeploy );
	}

	@Override
	public boolean isDeployed( final WebServerHandler webServerHandler, final String webAppName, final String contextName, final String targetPath )
	{
		return _webServerMgr.isDeployed( webServerHandler, webAppName, contextName, targetPath );
	}

	@Override
	public void undeployWar( final WebServerHandler webServerHandler, final String webAppName, final String contextName, final String targetPath )
	{
		_webServerMgr.undeployWar( webServerHandler, webAppName, contextName, targetPath );
	}

	@Override
	public void installWebServer( final String moduleName, final String componentName, final String instanceName ) throws IOException
	{
		_webServerMgr.installWebServer( moduleName, componentName, instanceName );
	}

	@Override
	public boolean checkVersion( final long projectId, final WebEnvironment.WebScope scope )
	{
		return _webServerMgr.checkVersion( projectId, scope );
	}

	@Override
	public void removeWebServerUsages( final String instanceName )
	{
		_webServerMgr.removeWebServerUsages( instanceName );
	}

	@Override
	public void uninstallWebServer( final String moduleName, final String serverName, final String instanceName )
	{
		_webServerMgr.uninstallWebServer( moduleName, serverName, instanceName );
	}

	@Override
	public int getPreviewServerCount()
	{
		return _webServerMgr.getPreviewServerCount();
	}

	@Override
	public WebServerHandler getWebServerHandler( final Connection conn, final String instanceName )
	{
		// The remote side receives null instead of the connection; the connection is used only
		// locally to build the handler's environment, and must be a ServerConnection or the cast
		// below throws ClassCastException.
		final WebServerHandler webServerHandler = _webServerMgr.getWebServerHandler( null, instanceName );

		// A null result means the remote side knows no handler for that instance name; null is
		// then returned without using the connection.
		if ( webServerHandler != null )
		{
			injectEnvironment( webServerHandler, (ServerConnection) conn );
			return webServerHandler;
		}

		return null;
	}

	@Override
	public List<WebServerHandler> getWebServerHandlers( final Connection conn )
	{
		// Same pattern as getWebServerHandler: remote lookup with a null connection, then each
		// handler in the returned list gets its environment set in place and that same list is
		// returned; an empty list returns at once without the connection being cast.
		final List<WebServerHandler> webServerHandlers = _webServerMgr.getWebServerHandlers( null );

		for (WebServerHandler webServerHandler : webServerHandlers)
		{
			injectEnvironment( webServerHandler, (ServerConnection) conn );
		}

		return webServerHandlers;
	}

	/**
	 * Builds the environment from the module and component name of the handler's descriptor, the
	 * handler's instance name and the installed module version, which the connection's
	 * ModuleManager looks up under a server-scoped EnvironmentDescriptor for that descriptor; the
	 * result replaces any environment the handler held.
	 */
	private static void injectEnvironment( final WebServerHandler webServerHandler, final ServerConnection conn )
	{
		final WebServerDescriptor descriptor = webServerHandler.getDescriptor();
		final String moduleName = descriptor.getModuleName();
		final String name = descriptor.getName();
		final String instanceName = webServerHandler.getInstanceName();
		final String version = conn.getManager( ModuleManager.class ).getInstalledVersion( EnvironmentDescriptor.create( descriptor ));
		final ServerEnvironment webServerEnvironment = new WebServerEnvironment( conn, moduleName, name, instanceName, version );
		webServerHandler.setEnvironment( webServerEnvironment );
	}

	@Override
	public String getWebAppContextName( final WebAppType webAppType )
	{
		return _webServerMgr.getWebAppContextName( webAppType );
	}

	@Override
	public String getContextName( final WebAppType webAppType )
	{
		return _webServerMgr.getContextName( webAppType );
	}

	@Override
	public String getContextPath( final WebAppType webAppType )
	{
		return _webServerMgr.getContextPath( webAppType );
	}

	@Override
	public String getAbsolutePath( final WebAppType destinationWebAppType, final boolean useInternalIfEmpty )
	{
		return _webServerMgr.getAbsolutePath( destinationWebAppType, useInternalIfEmpty );
	}

	@Override
	public String getContextPath( final long projectId, final WebEnvironment.WebScope scope )
	{
		return _webServerMgr.getContextPath( projectId, scope );
	}

	@Override
	public String getAbsolutePath( final long projectId, final WebEnvironment.WebScope scope, final boolean useInternalIfEmpty )
	{
		return _webServerMgr.getAbsolutePath( projectId, scope, useInternalIfEmpty );
	}

	@Override
	public String getUrlPrefix( final long projectId, final WebEnvironment.WebScope scope, final String defaultBaseUrl, final boolean includeServer )
	{
		//small local cache of url prefixes
		final String cacheKey = String.valueOf( projectId ) + ':' + scope.ordinal() + ':' + defaultBaseUrl + ':' + includeServer;
		// Key joins project id, scope ordinal, base URL and flag with colons: project 42, ordinal
		// 1, base "base", flag true gives "42:1:base:true"; a null base URL appears as the text
		// "null".
		String value = _urlPrefixCache.get( cacheKey );
		// Get and put are separate steps, so two threads missing at once may both call the remote
		// manager; the later put overwrites the earlier one and each returns the value it fetched.
		if ( value == null )
		{
			value = _webServerMgr.getUrlPrefix( projectId, scope, defaultBaseUrl, includeServer );
			_urlPrefixCache.put( cacheKey, value );
		}
		return value;
	}

	@Override
	public String getUrlPrefix( final WebAppType webAppType, final String defaultValue )
	{
		//small local cache of url prefixes
		final String cacheKey = String.valueOf( webAppType.getId() ) + ':' + defaultValue;
		// Key is the web app type id and the default value, so id 7 with default "x" gives "7:x";
		// it shares the map with the other overloads and is cleared by the same events.
		String value = _urlPrefixCache.get( cacheKey );
		if ( value == null )
		{
			value =  _webServerMgr.getUrlPrefix( webAppType, defaultValue );
			_urlPrefixCache.put( cacheKey, value );
		}
		return value;
	}

	@Override
	public String getUrlPrefix( final long projectId, final WebEnvironment.WebScope webScope, final String defaultBaseUrl )
	{
		//small local cache of url prefixes
		final String cacheKey = String.valueOf( projectId ) + ':' + webScope.ordinal() + ':' + defaultBaseUrl;
		// Same caching as the four-argument overload but without the flag: project 42, ordinal 1,
		// base "base" gives "42:1:base".
		String value = _urlPrefixCache.get( cacheKey );
		if ( value == null )
		{
			value = _webServerMgr.getUrlPrefix( projectId, webScope, defaultBaseUrl );
			_urlPrefixCache.put( cacheKey, value );
		}
		return value;
	}

	@Override
	public String getWebServerURL( final WebServerHandler webServerHandler )
	{
		return _webServerMgr.getWebServerURL( webServerHandler );
	}

	@Override
	public String getWebServerInternalURL( final WebServerHandler webServerHandler )
	{
		return _webServerMgr.getWebServerInternalURL( webServerHandler );
	}

	@Override
	public String getWebServerWebAppDirectoryPath( final WebServerHandler webServerHandler )
	{
		return _webServerMgr.getWebServerWebAppDirectoryPath( webServerHandler );
	}

	@Override
	public void updateCoreWebApps()
	{
		_webServerMgr.updateCoreWebApps();
	}

	@Override
	public void updateGlobalCustomWebApps()
	{
		_webServerMgr.updateGlobalCustomWebApps();
	}

	@Override
	public void updateRelatedWebApps( final Collection<String> updatedModuleNames, final Collection<WebAppType> updatedMainWebApps, final Collection<WebAppType> webAppsToSkip )
	{
		_webServerMgr.updateRelatedWebApps( updatedModuleNames, updatedMainWebApps, webAppsToSkip );
	}

	@Override
	public void installMissingWebAppsOnInternalWebserver()
	{
		_webServerMgr.installMissingWebAppsOnInternalWebserver();
	}

	@Override
	public Collection<WebAppType> findOutdatedWebApps()
	{
		return _webServerMgr.findOutdatedWebApps();
	}

	@Override
	public void reloadConfiguration( final WebServerHandler webServerHandler )
	{
		_webServerMgr.reloadConfiguration( webServerHandler );
	}

	@Override
	public FileSystem<?> getFileSystem( final String moduleName, final String componentName, final String instanceName, final ModuleManager.DirType type )
	{
		return _webServerMgr.getFileSystem( moduleName, componentName, instanceName, type );
	}

	@Override
	public boolean deployWebApps( final Iterable<WebAppType> deploy )
	{
		return _webServerMgr.deployWebApps( deploy );
	}

	@Override
	public boolean undeployWebApps( final Iterable<WebAppType> undeploy )
	{
		return _webServerMgr.undeployWebApps( undeploy );
	}

	/**
	 * Listener used for both STORE and PROJECT events; it ignores the event's content and empties
	 * the whole map, so every prefix is fetched again from the remote manager on its next use.
	 */
	private static class ClearCacheEventListener<T extends Event> implements EventListener<T>
	{
		private final Map<String, String> _urlPrefixCache;

		ClearCacheEventListener( final Map<String, String> urlPrefixCache )
		{
			_urlPrefixCache = urlPrefixCache;
		}

		@Override
		public void onEvent( final T event )
		{
			_urlPrefixCache.clear();
		}
	}
}
