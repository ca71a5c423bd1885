/*
 * Project app whose installation step makes sure the project has a sub-configuration for the
 * project-local feature storage. On installed it reads the existing sub-configurations from the
 * project's configuration directory and stops if one with that storage's name exists. Otherwise it
 * finds the storage among the feature-storage components known to the module manager, instantiates
 * it, and creates, stores and saves a sub-configuration for it. init must run first because every
 * step uses the environment it keeps.
 */
package de.galbevo.firstspirit.feature;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.ProjectApp;
import de.galbevo.firstspirit.module.ProjectEnvironment;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;
import de.galbevo.firstspirit.server.io.AbstractServerConnection;

import java.util.ArrayList;
import java.util.List;

public class ContentTransportProjectApp implements ProjectApp {

    public final static String NAME = "Content Transport Storage";

    /**
     * A class, not a logger object; it is passed to Logging as the source of the error messages
     * below.
     */
    private final static Class<ContentTransportProjectApp> LOGGER = ContentTransportProjectApp.class;

    private ProjectEnvironment _env;

    @Override
    public void init(final ProjectAppDescriptor descriptor, final ProjectEnvironment env) {
        _env = env;
    }

    @Override
    public void installed() {
        final SubConfigHandler subConfigHandler = new SubConfigHandler( _env.getConfDir(),
                getClass().getClassLoader() );

        final List<SubConfigHandler.SubConfigurationDTO<?>> subConfigurations = subConfigHandler.getSubConfigurations();
        for ( final SubConfigHandler.SubConfigurationDTO<?> subConfiguration : subConfigurations ) {
            // Names are compared exactly, so installing again finds the entry created the first
            // time and does nothing.
            if ( subConfiguration.getName().equals( LocalProjectFeatureStorage.NAME ) ) {
                // already installed
                return;
            }
        }

        // The cast means the connection must be an AbstractServerConnection, otherwise a
        // ClassCastException ends the installation.
        final List<ComponentDescriptor> featureStorages = new ArrayList<ComponentDescriptor>(
                ((AbstractServerConnection)_env.getConnection()).getManager(
                        ModuleManager.class ).getComponents( FeatureStorage.class ) );


        for ( final ComponentDescriptor featureStorage : featureStorages ) {
            // Only descriptors whose component class is the local project storage are used; all
            // other feature storages are skipped.
            if ( LocalProjectFeatureStorage.class.getName().equals( featureStorage.getComponentClass() ) ) {
                try {
                    final Class<?> aClass = _env.getConnection().getClassLoader().loadClass(
                            featureStorage.getComponentClass() );
                    final LocalProjectFeatureStorage storage = (LocalProjectFeatureStorage)aClass.newInstance();
                    final LocalProjectFeatureStorage.LocalProjectFeatureStorageConfiguration subConfig
                            = subConfigHandler.createSubConfig( LocalProjectFeatureStorage.NAME,
                            LocalProjectFeatureStorage.DISP_NAME, storage );
                    subConfig.store();
                    subConfigHandler.saveConfigs();
                } catch ( final ClassNotFoundException e ) {
                    // Failures are logged and not rethrown, so installation finishes without the
                    // sub-configuration.
                    Logging.logError( "error creating default local project storage - " + e, e, LOGGER );
                } catch ( final InstantiationException e ) {
                    Logging.logError( "error creating default local project storage - " + e, e, LOGGER );
                } catch ( final IllegalAccessException e ) {
                    Logging.logError( "error creating default local project storage - " + e, e, LOGGER );
                }
            }
        }
    }

    @Override
    public void uninstalling() {

    }

    @Override
    public void updated( final String oldVersionString ) {

    }
}
