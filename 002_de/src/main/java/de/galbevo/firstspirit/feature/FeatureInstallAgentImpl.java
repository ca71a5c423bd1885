package de.galbevo.firstspirit.feature;

import de.galbevo.firstspirit.access.LicenseException;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.license.LicenseService;
import de.galbevo.firstspirit.manager.FeatureManager;
import de.galbevo.firstspirit.transport.LayerMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Implementation of {@link FeatureInstallAgent}
 */
public class FeatureInstallAgentImpl implements FeatureInstallAgent {
    private final FeatureManager _featureManager;
    private final Project _project;

    /**
     * Create a new agent.
     *
     * @param featureManager the manager
     * @param project        the project
     * @throws LicenseException if feature "packagepool" is not available
     */
    public FeatureInstallAgentImpl(FeatureManager featureManager, Project project) {
        _featureManager = featureManager;
        _project = project;

        // check licensing
        final boolean licensed = project.getUserService().getConnection().getService(LicenseService.class).isFeatureLicensed("packagepool");
        if (!licensed) {
            throw new LicenseException("feature install agent not available", "packagepool");
        }
    }

    @Override
    public FeatureFile uploadFeatureFile(InputStream stream) throws IOException {
        return _featureManager.uploadFeatureFile(_project.getId(), stream);
    }

    @Override
    public ServerActionHandle<? extends FeatureProgress, FeatureAnalyseResult> analyzeFeature(FeatureFile featureFile) throws IOException {
        // The project must also implement PublicAccess, otherwise this cast throws
        // ClassCastException.
        final PublicAccess access = (PublicAccess) _project;
        return _featureManager.startFeatureAnalyse(_project.getId(), access.getSessionId(), featureFile);
    }

    @Override
    public ServerActionHandle<? extends FeatureProgress, FeatureInstallResult> installFeature(FeatureFile featureFile, Map<String, String> layerMapping) throws IOException {
        // A plain name map is adapted to a layer mapper and flagged legacy, so the server can tell
        // calls through the deprecated overload apart.
        return installFeature(featureFile, new LegacyDelegatingFeatureTransportLayerMapper(LayerMapper.LayerNameBasedLayerMapper.from(layerMapping), true));
    }

    @Override
    public ServerActionHandle<? extends FeatureProgress, FeatureInstallResult> installFeature(FeatureFile featureFile, LayerMapper layerMapper) throws IOException {
        final PublicAccess access = (PublicAccess) _project;

        // Always pass a `LegacyDelegatingFeatureTransportLayerMapper` so that the legacy mode flag travels with the mapper;
        // mappers that are already wrapped keep their flag, all others are wrapped in non-legacy mode.
        final LayerMapper delegateLayerMapper = layerMapper instanceof LegacyDelegatingFeatureTransportLayerMapper ? layerMapper : new LegacyDelegatingFeatureTransportLayerMapper(layerMapper, false);
        return _featureManager.startFeatureInstall(_project.getId(), access.getSessionId(), featureFile, delegateLayerMapper);
    }

    /**
     * Utility class for identifying by type whether the wrapped layerMapper should be used in legacy mode.
     */
    public static final class LegacyDelegatingFeatureTransportLayerMapper implements LayerMapper {
        /**
         * The mapper is handed to the feature manager, so it must stay serializable along with its
         * delegate.
         */
        private static final long serialVersionUID = 1L;

        private final LayerMapper _delegate;
        private final boolean _legacyMode;

        public LegacyDelegatingFeatureTransportLayerMapper(LayerMapper delegate, boolean legacyMode) {
            _delegate = delegate;
            _legacyMode = legacyMode;
        }

        public boolean isLegacyMode() {
            return _legacyMode;
        }

        @Override
        public String getLayer(LayerMapper.MappingContext mappingContext) {
            // A null delegate maps every context to a null layer instead of throwing.
            return _delegate != null ? _delegate.getLayer(mappingContext) : null;
        }
    }
}
