/*
 * Client-side FeatureManager that forwards each call to a dynamic proxy of ServerFeatureManager,
 * built in init, whose invocation handler is a RemoteManagerCaller created for the manager name
 * NAME. init has to run first: until then the delegate field is null and every forwarding method
 * fails with a NullPointerException. Apart from setFeatureParameters, which copies the
 * server-assigned gid back onto the caller's object, every method passes its arguments and result
 * through unchanged. Calls arriving through callManager are refused, since this class only acts on
 * the calling side.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.common.IOBuffer;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.feature.FeatureMeta;
import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.feature.FeatureAnalyseResult;
import de.galbevo.firstspirit.feature.FeatureFile;
import de.galbevo.firstspirit.feature.FeatureInstallResult;
import de.galbevo.firstspirit.feature.FeatureProgress;
import de.galbevo.firstspirit.feature.FeatureStorageIdentifier;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CallContext;
import de.galbevo.firstspirit.transport.LayerMapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.ParseException;
import java.util.List;
import java.util.UUID;

/**
 * Client side {@link FeatureManager} delegating all calls to the remote server feature manager.
 */
public class FeatureManagerProxy implements FeatureManager, ManagerCallHandler {

    /**
     * Set once by init. As a java.lang.reflect.Proxy, a checked exception thrown by its handler
     * that the invoked ServerFeatureManager method does not declare reaches callers wrapped in
     * UndeclaredThrowableException.
     */
    private ServerFeatureManager _featureManager;

	@Override
	public Object init(ManagerProvider managerProvider, ManagerCaller managerCaller) {

		// The client handler is initialised with the same provider and caller before
		// RemoteManagerCaller receives it together with the caller and NAME.
		final ExtendedClientHandler clientHandler = new ExtendedClientHandler();
		clientHandler.init(managerProvider, managerCaller);
		final RemoteManagerCaller caller = new RemoteManagerCaller(managerCaller, NAME, clientHandler);
		// The proxy implements only ServerFeatureManager, so every call on it, including
		// _setFeatureParameters, is routed through the caller's invocation handler.
		_featureManager = (ServerFeatureManager) Proxy.newProxyInstance(
				this.getClass().getClassLoader(),
				new Class[] { ServerFeatureManager.class }, caller);

		// Returns this object itself as the initialised manager instance.
		return this;
	}

	@Override
	public Object callManager(String managerName, Method method, Object[] args, ClassLoader classLoader, CallContext callContext) throws Throwable {
		// This object never serves incoming manager calls; any dispatch to it fails immediately.
		throw new UnsupportedOperationException();
	}

    @Override
    public List<FeatureFile> getFeatureFiles( final long projectId ) throws ParseException, IOException {
        // Each override below only forwards its arguments, in order, to the delegate and returns
        // the delegate's result.
        return _featureManager.getFeatureFiles( projectId );
    }

    @Override
    public void deleteFeatureFile( final long projectId, final FeatureFile file ) throws IOException {
        _featureManager.deleteFeatureFile( projectId, file );
    }

    @Override
    public FeatureParameters getFeatureParameters( final long projectId, final FeatureFile file ) throws IOException {
        return _featureManager.getFeatureParameters( projectId, file );
    }

    @Override
    public FeatureFile getFeatureFile( final long projectId, final FeatureParameters parameters ) throws IOException {
        return _featureManager.getFeatureFile( projectId, parameters );
    }

    /**
     * The local parameter names differ from the interface's, but the delegate receives the
     * arguments in the same positions.
     */
    @Override
    public ServerActionHandle<? extends FeatureProgress,Boolean> startFeatureCreation( final long callerSessionId, final FeatureParameters parameters ) {
        return _featureManager.startFeatureCreation( callerSessionId, parameters );
    }

    @Override
    public ServerActionHandle<? extends FeatureProgress,Boolean> startFeatureCreation( final long callerSessionId, final FeatureParameters parameters, final FeatureStorageIdentifier storageIdentifier ) {
        return _featureManager.startFeatureCreation( callerSessionId, parameters, storageIdentifier );
    }

    @Override
    public ServerActionHandle<? extends FeatureProgress,FeatureAnalyseResult> startFeatureAnalyse( final long projectId, final long callerSessionId, final FeatureFile featureFile ) throws IOException {
        return _featureManager.startFeatureAnalyse( projectId, callerSessionId, featureFile );
    }

    @Override
    public ServerActionHandle<? extends FeatureProgress,FeatureInstallResult> startFeatureInstall( final long projectId, final long callerSessionId, final FeatureFile featureFile, final LayerMapper layerMapper ) throws IOException {
        return _featureManager.startFeatureInstall( projectId, callerSessionId, featureFile, layerMapper );
    }

    /**
     * Repeats the interface's 768 * 1024 byte buffer and its compression settings on the override:
     * parameters set to CONNECTION, result set to NONE.
     */
    @Override
    @IOBuffer(size = 768 * 1024)
    @ServerCallCompression(
            parameters = ServerCallCompression.Compression.CONNECTION,
            result = ServerCallCompression.Compression.NONE
    )
    public InputStream downloadFeatureFile( final long projectId, final FeatureFile file, final boolean deleteAfterDownload ) throws IOException {
        return _featureManager.downloadFeatureFile( projectId, file, deleteAfterDownload );
    }

    @Override
    public void testFeatureStorage( final FeatureStorageIdentifier storageIdentifier, final long projectId, final long callerUserId ) throws Exception {
        _featureManager.testFeatureStorage( storageIdentifier, projectId, callerUserId );
    }

    /**
     * Mirror image of the download settings: parameters NONE and result CONNECTION, with the same
     * 768 * 1024 byte buffer.
     */
    @Override
    @IOBuffer(size = 768 * 1024)
    @ServerCallCompression(
            parameters = ServerCallCompression.Compression.NONE,
            result = ServerCallCompression.Compression.CONNECTION
    )
    public FeatureFile uploadFeatureFile( final long projectId, final InputStream stream ) throws IOException {
        return _featureManager.uploadFeatureFile( projectId, stream );
    }

    @Override
    public FeatureParameters getFeatureParameters( final long projectId, final String featureName ) {
        return _featureManager.getFeatureParameters( projectId, featureName );
    }

    @Override
    public void setFeatureParameters( final long projectId, final long userId, final FeatureParameters featureParameters ) {
		// Goes through _setFeatureParameters, which returns the server's stored copy; its gid is
		// written into the caller's object so that object carries the gid the server assigned.
		FeatureParameters serverParams = _featureManager._setFeatureParameters( projectId, userId, featureParameters );
		featureParameters.setGid(serverParams.getGid());
    }

    @Override
    public void removeFeatureParameters( final long projectId, final long userId, final String featureName ) {
        _featureManager.removeFeatureParameters( projectId, userId, featureName );
    }

    @Override
    public List<FeatureMeta> listFeatures( final long projectId, final FeatureStorageIdentifier storageIdentifier ) throws IOException {
        return _featureManager.listFeatures( projectId, storageIdentifier );
    }

    @Override
    public FeatureFile getFeature( final long projectId, final UUID uuid, final FeatureStorageIdentifier storageIdentifier ) throws IOException {
        return _featureManager.getFeature( projectId, uuid, storageIdentifier );
    }

    @Override
    public FeatureMeta getFeatureMeta( final long projectId, final String uuid, final FeatureStorageIdentifier storageIdentifier ) throws IOException {
        // The second argument is passed as the feature name that getFeatureMeta expects.
        return _featureManager.getFeatureMeta( projectId, uuid, storageIdentifier );
    }

    @Override
    public List<FeatureParameters> listFeatureParameters( final long projectId ) {
        return _featureManager.listFeatureParameters( projectId );
    }

    @Override
    public List<FeatureStorageIdentifier> getFeatureStorages( final long projectId ) {
        return _featureManager.getFeatureStorages( projectId );
    }
}
