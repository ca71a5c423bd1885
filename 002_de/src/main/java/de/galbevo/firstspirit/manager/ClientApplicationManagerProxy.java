/*
 * Supplies a client-side ClientApplicationManager that sends its calls to the server's
 * "ClientAppManager" through a dynamic proxy, holding on to one answer. init builds a
 * CachingClientApplicationManager, which wraps a RemoteManagerCaller in a java.lang.reflect.Proxy.
 * Every method but one hands its arguments straight to that proxy and returns the server's result
 * unchanged. isAppCenterFeatureLicensed asks the server once and then reuses the stored answer.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.clientapp.ResourceFile;
import de.galbevo.firstspirit.server.io.CallContext;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

/**
 * This class implements a caching layer for the {@link de.galbevo.firstspirit.manager.ClientApplicationManager}.
 */
public class ClientApplicationManagerProxy implements ManagerCallHandler {

		@Override
		public Object init( final ManagerProvider managerProvider, final ManagerCaller managerCaller ) {
				// Each init call creates a new manager with its own empty license cache, so cached
				// answers are not shared between instances.
				return new CachingClientApplicationManager( managerProvider, managerCaller );
		}

		@Override
		public Object callManager( final String managerName, final Method method, final Object[] args, final ClassLoader classLoader, final CallContext context ) throws Throwable {
				return null;
		}


		/**
		 * Forwarding implementation whose only state beyond the remote proxy is the cached
		 * feature-license flag.
		 */
		private static class CachingClientApplicationManager implements ClientApplicationManager {

				// helper attributes for licence lookup caching
				private Boolean _featureLicensed = null;


				private CachingClientApplicationManager( final ManagerProvider managerProvider, final ManagerCaller managerCaller ) {
						// The extended handler must be initialised with the same provider and
						// caller before it is handed to the RemoteManagerCaller below.
						final ExtendedClientHandler extendedHandler = new ExtendedClientHandler();
						extendedHandler.init( managerProvider, managerCaller );

						// The manager name passed here equals ClientApplicationManager.NAME, so
						// remote calls target that server manager.
						final RemoteManagerCaller remoteManagerCaller = new RemoteManagerCaller( managerCaller, "ClientAppManager", extendedHandler );
						// The proxy implements only ClientApplicationManager, so each call made on
						// this field reaches remoteManagerCaller's invoke method.
						_serverClientAppManager = (ClientApplicationManager) Proxy.newProxyInstance( getClass().getClassLoader(), new Class[]{ ClientApplicationManager.class }, remoteManagerCaller );
				}

				/**
				 * Set once in the constructor; every forwarding method below depends on it.
				 */
				private ClientApplicationManager _serverClientAppManager;


				@Override
				public List<String> getClientApps() {
						return _serverClientAppManager.getClientApps();
				}


				@Override
				public String getVersion( final String clientAppName ) throws IOException {
						return _serverClientAppManager.getVersion( clientAppName );
				}


				@Override
				public long getCrc( final String clientAppName, final String os ) throws IOException {
						return _serverClientAppManager.getCrc( clientAppName, os );
				}


				@Override
				public List<ResourceFile> getResources( final String clientAppName, final String os ) throws IOException {
						return _serverClientAppManager.getResources( clientAppName, os );
				}


				@Override
				public int getLicensedAppTabSlots() {
						return _serverClientAppManager.getLicensedAppTabSlots();
				}


				@Override
				public FixedLengthInputStream loadResources( final String clientAppName, final String os, final List<String> resourceNames ) throws IOException {
						return _serverClientAppManager.loadResources( clientAppName, os, resourceNames );
				}


				@Override
				public AppTabRegisterStatus registerAppTabSlot( final String appId, final String appTitle ) {
						return _serverClientAppManager.registerAppTabSlot( appId, appTitle );
				}


				@Override
				public Map<String,String> getRegisteredAppTabs() {
						return _serverClientAppManager.getRegisteredAppTabs();
				}


				@Override
				public boolean isAppCenterFeatureLicensed() {
						// Null means the server has not been asked yet. After the first answer,
						// later calls skip the round trip, so a license change is not seen by this
						// instance.
						if ( _featureLicensed == null ) {
								_featureLicensed = _serverClientAppManager.isAppCenterFeatureLicensed();
						}
						// Cannot be null here: the branch above stores a boxed primitive boolean
						// before this unboxing.
						return _featureLicensed;
				}


				@Override
				public void resetAppTabSlots() throws IllegalStateException {
						_serverClientAppManager.resetAppTabSlots();
				}


				@Override
				public void registerAppTabUrl( final String identifier, final String url ) {
						_serverClientAppManager.registerAppTabUrl( identifier, url );
				}


				@Override
				public Map<String,List<String>> getRegisteredAppUrls() {
						return _serverClientAppManager.getRegisteredAppUrls();
				}


				@Override
				public int getRegisteredAppUrlsCount( final String appId ) {
						return _serverClientAppManager.getRegisteredAppUrlsCount( appId );
				}
		}
}
