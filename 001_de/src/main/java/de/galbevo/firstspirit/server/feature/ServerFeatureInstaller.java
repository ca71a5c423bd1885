/*
 * Installs one uploaded feature zip into a server project as a background server action that
 * reports progress and returns the install result. The constructor resolves the project for the
 * action name, picks a layer mapper and creates the first progress object. call() connects as the
 * caller's user, builds a Feature from the zip and runs a FeatureInstaller with this object as
 * schema configurator and install listener, so configure() remaps schema layers and
 * nextEntry/nextEntity advance the counters. getProgress() folds those counters into the shared
 * progress object under the progress sync lock and hands it out.
 */
package de.galbevo.firstspirit.server.feature;

import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.access.feature.InstallFeatureListener;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.admin.database.LayerDTO;
import de.galbevo.firstspirit.feature.FeatureFile;
import de.galbevo.firstspirit.feature.FeatureInstallAgentImpl;
import de.galbevo.firstspirit.feature.FeatureInstallResult;
import de.galbevo.firstspirit.logging.audit.AuditLogger;
import de.galbevo.firstspirit.logging.audit.AuditLogging;
import de.galbevo.firstspirit.logging.audit.ProjectDTOLogger;
import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.AbstractServerAction;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ServerActionConnection;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.feature.ElementReference;
import de.galbevo.firstspirit.store.access.feature.Feature;
import de.galbevo.firstspirit.store.access.feature.FeatureFactory;
import de.galbevo.firstspirit.store.access.feature.FeatureInstallResultImpl;
import de.galbevo.firstspirit.store.access.feature.FeatureInstaller;
import de.galbevo.firstspirit.store.access.feature.FeatureZipExportFile;
import de.galbevo.firstspirit.store.access.feature.SchemaImportConfigurator;
import de.galbevo.firstspirit.store.access.io.ZipExportFile;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;
import de.galbevo.firstspirit.transport.LayerMapper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

/**
 * Server feature installer action.
 * Manages installation of single feature file.
 */
public class ServerFeatureInstaller extends AbstractServerAction<FeatureProgressImpl, FeatureInstallResult> implements Callable<FeatureInstallResult>, SchemaImportConfigurator, InstallFeatureListener {

    /**
     * Used to map schema layers in configure(); when the constructor receives null,
     * MissingLayerMapping is used instead, so any schema that asks for a mapping aborts the
     * install.
     */
    private final LayerMapper _layerMapper;
    private final File _file;
    private final String _actionName;

    /**
     * Denominator of the percentage; call() first sets it to element plus entity identifiers, and
     * setEntryCount may overwrite it later.
     */
    private int _maxProgressCount;
    /**
     * Replaced by a fresh instance on each getProgress(); every read and write goes through
     * getProgressSyncObject().
     */
    private FeatureProgressImpl _progress;

    /**
     * Incremented once per installed element or entity by the listener callbacks and copied into
     * _progress by updateProgress().
     */
    private int _entryCount;
    private int _entityCount;

    /**
     * New server feature installer instance.
     *
     * @param host           ManagerHost for feature installation.
     * @param projectId      project id for feature installation.
     * @param callerSessionId caller session id. (client requester)
     * @param featureFile    FeatureFile instance
     * @param layerMapper    layerMapper instance
     * @param file           uploaded {@link File} inside server file storage
     */
    ServerFeatureInstaller(final ManagerHost host, final long projectId, final long callerSessionId, final FeatureFile featureFile, final LayerMapper layerMapper, final File file) {
        super(host, projectId, callerSessionId);

        // An unknown project id fails here, before any field is set or any progress object exists.
        final ProjectDTO project = host.getManager(ProjectManager.class).getProject(projectId);
        if (project == null) {
            throw new IllegalArgumentException("Project with id " + projectId + " not found");
        }

        // For a project named Demo with ID 5 this yields "Install feature 'x' (Demo ID=5)".
        _actionName = "Install feature '" + featureFile.getFeatureName() + "' (" + project.getName() + " ID=" + project.getID() + ')';
        if (layerMapper == null) {
            _layerMapper = new MissingLayerMapping();
        } else {
            _layerMapper = layerMapper;
        }
        _file = file;
        _entryCount = 0;
        _entityCount = 0;

        // Created under the sync lock because getProgress() swaps _progress under the same lock.
        synchronized (getProgressSyncObject()) {
            _progress = new FeatureProgressImpl();
            _progress.setFeatureFile(featureFile);
        }
    }

    @Override
    protected String getServerLogPrefix() {
        return "";
    }

    @Override
    protected FeatureProgressImpl getCurrentProgress() {
        return _progress;
    }

    @Override
    public String getActionName() {
        return _actionName;
    }

    @Override
    public Callable<FeatureInstallResult> getCallable() {
        return this;
    }

    /**
     * Feature installation process.
     *
     * @return the progress object
     */
    @Override
    public FeatureProgressImpl getProgress() {
        // The caller receives the current object, and further updates go into a new instance built
        // from it, so this class never writes to a progress object after handing it out.
        synchronized (getProgressSyncObject()) {
            updateProgress();
            final FeatureProgressImpl result = _progress;
            _progress = new FeatureProgressImpl(result);
            return result;
        }
    }

    @Override
    public void configure(final SchemaImpl schema) {
        // Kept before mapping so both the mapping context and the error message report the
        // schema's source layer.
        final String oldLayer = schema.getLayer();
        String mappedLayer = _layerMapper.getLayer(new LayerMapper.MappingContext() {

            @Override
            public Schema getSchema() {
                return schema;
            }

            @Override
            public String getSourceLayer() {
                return oldLayer;
            }
        });
        // Only the legacy delegating mapper in legacy mode may return null; that null is then
        // treated as the empty layer instead of failing.
        final boolean legacyMode = _layerMapper instanceof FeatureInstallAgentImpl.LegacyDelegatingFeatureTransportLayerMapper && ((FeatureInstallAgentImpl.LegacyDelegatingFeatureTransportLayerMapper) _layerMapper).isLegacyMode();
        if (mappedLayer == null && legacyMode) {
            mappedLayer = "";
        }
        if (mappedLayer != null) {
            // the "create new default layer" marker is treated as an empty layer
            if ("-$-CREATE_NEW_DEFAULT_LAYER-$-".equals(mappedLayer)) {
                mappedLayer = "";
            }

            // validation
            if (!mappedLayer.isEmpty()) {
                final ContentManager contentManager = getManagerProvider().getManager(ContentManager.class);
                final LayerDTO layer = contentManager.getLayer(mappedLayer);

                if (layer == null) {
                    throw new IllegalStateException("Layer '" + mappedLayer + "' doesn't exist on server.");
                }
            }

            schema.setLayer(mappedLayer);
        } else {
            // Outside legacy mode a null mapping means the layer cannot be placed, so the install
            // aborts.
            throw new IllegalStateException("Schema '" + schema.getUid() + "' missing layer mapping for layer '" + oldLayer + '\'');
        }
    }

    @Override
    public FeatureInstallResultImpl call() throws Exception {
        ZipExportFile zipFile = null;
        ServerActionConnection connection = null;
        try {
            setStarted();
            final Session session = getSession();
            // The connection runs as the caller session's user and IP, so the install acts with
            // that user's project access.
            connection = new ServerActionConnection(_projectId, _callerSessionId, session.getUser(), getManagerProvider(), session.getIP());
            connection.connect();

            final Project project = connection.getProject();
            if (project == null) {
                throw new NullPointerException("Expected not null Project!");
            }
            zipFile = new FeatureZipExportFile(project);
            zipFile.initEntries(new ZipFile(_file));
            final Feature feature = FeatureFactory.create(zipFile, project);
            final FeatureParameters parameters = feature.toFeatureParameters();
            // For example 12 element identifiers and 3 entity identifiers give a maximum of 15
            // steps.
            _maxProgressCount = parameters.getElementIdentifiers().size() + parameters.getEntityIdentifiers().size();
            log(LogLevel.INFO, "Installing feature file '" + _file.getName() + '\'', true);
            // Passing this as configurator routes each imported schema through configure() for
            // layer remapping.
            final FeatureInstaller featureInstaller = new FeatureInstaller(feature, this);
            featureInstaller.setInstallListener(this);
            final FeatureInstallResultImpl result = featureInstaller.install();
            log(LogLevel.INFO, "Installing feature finished", true);
            synchronized (getProgressSyncObject()) {
                // Set only after a successful install.
                _progress.setByteCount(_file.length());
            }
            // Audit entry is written only when feature audit logging is enabled on the server;
            // try-with-resources closes the logger even if log() throws.
            boolean loggingEnabled = AuditLogging.FEATURE.isLoggingEnabled(getManagerProvider().getManager(ServerManager.class));
            if (loggingEnabled) {
                try (AuditLogger<Object> logger = AuditLogging.FEATURE.logger()) {
                    logger.setAuditDescription("installed");
                    final UserDTO user = session.getUser();
                    logger.setOriginatingUserInformation(user.getLoginName() + " ( id: " + user.getId() + " )");
                    logger.setFeatureFileInformation(_file.getName());
                    logger.setProjectInformation(ProjectDTOLogger.getProjectInformation(project.getName(), project.getId()));
                    logger.log();
                }
            }
            return result;
        } catch (Throwable e) {
            log(LogLevel.ERROR, e.toString(), true);
            log("Error installing feature - " + e, e);
            if (e instanceof Exception) {
                throw (Exception) e;
            }
            throw new IllegalStateException("Error installing feature - " + e, e);
        } finally {
            // Runs on success and failure alike, so the action and its progress always end
            // finished; the connection and zip are closed only if they were created.
            setFinished();
            synchronized (getProgressSyncObject()) {
                _progress.setFinished(true);
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (zipFile != null) {
                zipFile.close();
            }
        }
    }

    @Override
    public void setEntryCount(final int entryCount, int entityCount) {
        // Overwrites the maximum computed in call() with the counts the installer reports.
        _maxProgressCount = entryCount + entityCount;
    }

    @Override
    public void nextEntry(final ElementReference element) {
        _entryCount++;
    }

    @Override
    public void nextEntity(final ElementReference element) {
        _entityCount++;
    }

    /**
     * Updates progress bar.
     */
    private void updateProgress() {
        synchronized (getProgressSyncObject()) {
            _progress.setElementCount(_entryCount);
            _progress.setEntityCount(_entityCount);
            // E.g. 3 entries plus 2 entities of a maximum of 10 gives 0.5, stored as 50. Before
            // call() sets the maximum, both counts are zero as well, so 0/0 yields NaN and
            // Math.round returns 0.
            final float progress = (float) (_entityCount + _entryCount) / (float) _maxProgressCount;
            _progress.setProgress(Math.round(progress * 100));
        }
    }

    /*
    * Used when no layer mapper is set; fails for every schema with an IllegalStateException.
    */
    private static final class MissingLayerMapping implements LayerMapper {

        private static final long serialVersionUID = 1L;

        @Override
        public String getLayer(final MappingContext mappingContext) {
            throw new IllegalStateException("missing layer mapping for schema " + AccessImplUtil.getElementLogString(mappingContext.getSchema()));
        }
    }
}
