package de.galbevo.firstspirit.feature;

import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.transport.LayerMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * This agent allows to install features.
 */
public interface FeatureInstallAgent {
    /**
     * Represents this component.
     */
    SpecialistType<FeatureInstallAgent> TYPE = new SpecialistType<FeatureInstallAgent>() {
    };

    /**
     * Uploads a byte stream to the server (a feature).
     *
     * @param stream the stream to read the feature from.
     * @return the handle for the uploaded stream
     * @throws IOException when an I/O error occurs
     */
    FeatureFile uploadFeatureFile(InputStream stream) throws IOException;

    /**
     * Starts the analysis of an already uploaded Feature file.
     *
     * @param featureFile A valid handle to a FeatureFile
     * @return the handle for this action
     * @throws IOException when an I/O error occurs
     */
    ServerActionHandle<? extends FeatureProgress, FeatureAnalyseResult> analyzeFeature(FeatureFile featureFile) throws IOException;

    /**
     * Starts the install of an already uploaded Feature file,
     * using the given layer mapping.
     *
     * @param featureFile  From this file the feature will be built.
     * @param layerMapping The layer mapping.
     * @return Handle to result
     * @throws IOException whenever an I/O exception occurs
     * @deprecated use {@link #installFeature(FeatureFile, LayerMapper)} instead
     */
    @Deprecated
    ServerActionHandle<? extends FeatureProgress, FeatureInstallResult> installFeature(FeatureFile featureFile, Map<String, String> layerMapping) throws IOException;

    /**
     * Starts the installation of an already uploaded Feature file.
     *
     * @param featureFile Handle to the feature
     * @param layerMapper Implementation of the {@link LayerMapper} class, determining which layer in the target should be used
     * @return Handle to the installation result
     * @throws IOException whenever an I/O exception occurs
     */
    ServerActionHandle<? extends FeatureProgress, FeatureInstallResult> installFeature(FeatureFile featureFile, LayerMapper layerMapper) throws IOException;
}
