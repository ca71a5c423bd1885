package de.galbevo.firstspirit.server.clustering;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.BackupManager;
import de.galbevo.firstspirit.server.ClusterNode;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.io.ServerConnectionImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link de.galbevo.firstspirit.io.ServerConnection}, which additionally puts remote projects into backup mode
 * while the connection is open.
 */
public class ClusterConnection extends ServerConnectionImpl {

    /**
     * The backup manager of the remote FirstSpirit instance
     */
    private final BackupManager _remoteBackupManager;

    /**
     * Remembers the projects which were already put into backup mode.
     *
     * Maps the projectName to the projectId
     */
    private final Map<String, Long> _backupProjects;

    /**
     * Creates a new ClusterConnection.
     *
     * @param managerProvider the ManagerProvider
     * @param clusterNode     the remote ClusterNode, which provides the backup manager
     * @param sessionId       the session id
     * @param isDummySession  {@code true} if the session is a dummy session
     */
    ClusterConnection( final ManagerProvider managerProvider, final ClusterNode clusterNode, final Long sessionId, final boolean isDummySession ) {
        super( managerProvider, sessionId, isDummySession );

        // The backup manager comes from the remote node, so backup mode is switched on that
        // instance, not on the local one.
        this._remoteBackupManager = clusterNode.getRemoteManager( BackupManager.class );
        this._backupProjects = new HashMap<String, Long>();
    }

    @Override
    protected ServerConnection createRemoteConnection( final RemoteProjectConfiguration config ) throws MaximumNumberOfSessionsExceededException, AuthenticationException, IOException {
        final ServerConnection remoteConnection = super.createRemoteConnection( config );

        // put the remote project into backup mode once
        synchronized ( this._backupProjects ) {
            // Keyed by project name, so repeated remote connections to the same project start
            // backup mode only once per ClusterConnection.
            if ( !this._backupProjects.containsKey( config.getProjectName() ) ) {
                // get the remote project
                final Project project = remoteConnection.getProjectByName( config.getProjectName() );
                if ( project == null ) {
                    // Fails before backup mode starts, so nothing is recorded for a project that
                    // could not be found.
                    throw new IllegalStateException( "Project '" + config.getProjectName() + "' not found!" );
                }

                // start backup mode
                this._remoteBackupManager.startProjectBackupMode( project.getId() );
                // Recorded only after startProjectBackupMode returns; if it throws, a later call
                // tries again.
                this._backupProjects.put( config.getProjectName(), project.getId() );
            }
        }

        return remoteConnection;
    }

    @Override
    public void close() {
        // end the backup mode of all remembered projects
        RuntimeException failure = null;
        synchronized ( this._backupProjects ) {
            // Ends backup mode for every project this connection started; if one call throws, the
            // remaining projects are still handled and the first failure is rethrown after closing.
            for ( final Long projectId : this._backupProjects.values() ) {
                try {
                    this._remoteBackupManager.endProjectBackupMode( projectId );
                } catch ( final RuntimeException e ) {
                    if ( failure == null ) {
                        failure = e;
                    }
                }
            }
            this._backupProjects.clear();
        }

        // Runs after backup mode has ended, while the remote backup manager is still in reach.
        super.close();
        if ( failure != null ) {
            throw failure;
        }
    }

}
