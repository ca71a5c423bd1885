package de.galbevo.firstspirit.feature;

import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.storage.Revision;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * A feature agent is a project specific view onto all features of a server. It allows for the creation, removal of project specific
 * features and the creation of {@link FeatureModel feature models} which can be used to inspect and modify data of a feature.
 */
public interface FeatureAgent {

  /**
   * The type for this Specialist.
   */
  SpecialistType<FeatureAgent> TYPE = new SpecialistType<FeatureAgent>() {
  };

  /**
   * Retrieve all {@link FeatureDescriptor FeatureDescriptors} registered for this specific project on a specific server.
   * The returned list contains one FeatureDescriptor for each feature of this project.
   *
   * @return all FeatureDescriptors for this project
   */
  List<FeatureDescriptor> getFeatureDescriptors();

  /**
   * FeatureAgentImpl stores the first argument as the feature name. The revision's id is recorded,
   * and release selects release mode.
   */
  FeatureDescriptor createFeature(String storageName, Revision tag, boolean release);

  /**
   * Removes the feature's stored parameters. Descriptors created by FeatureAgentImpl are also
   * marked deleted.
   */
  void deleteFeature(FeatureDescriptor featureDescriptor);

  /**
   * The model reads the project as of the descriptor's revision. Edits are persisted only through
   * saveFeature.
   */
  FeatureModel createFeatureModel(FeatureDescriptor featureDescriptor);

  /**
   * Saves the given feature.
   *
   * @param featureModel the feature model for which the data and settings should be persisted
   */
  void saveFeature(FeatureModel featureModel);

  /**
   * Create a compressed archive (zip) file of the feature. This archive
   * can contain either raw exported data (if the feature has been opened for editing) or existing
   * compressed feature data.
   *
   * @param featureDescriptor the feature descriptor for which the transport file should be generated
   * @return the {@code FeatureProgress} for the create feature
   */
  ServerActionHandle<? extends FeatureProgress, Boolean> createFeatureTransportFile(FeatureDescriptor featureDescriptor);

  /**
   * Downloads a feature file.
   *
   * @param featureFile the feature file to download.
   * @throws IOException if downloading the file was not successful
   */
  InputStream downloadFeatureFile(FeatureFile featureFile) throws IOException;

  /**
   * <p>Creates a new feature builder to either change the revision used for a feature or to change the mode of the project used
   * for the creation. </p>
   * <p>Per default the {@link de.galbevo.firstspirit.feature.FeatureAgent.FeatureBuilder} created using this method will use the
   * mode and the revision set in the passed {@code FeatureDescriptor}. To
   * build a feature with the desired parameters use the according {@code use}-methods.
   *
   * @param featureDescriptor the builder base or optional name for the new feature descriptor
   * @return a new builder
   */
  FeatureBuilder createFeatureBuilder(FeatureDescriptor featureDescriptor);

  /**
   * Settings are collected on the builder and take effect only when create() is called.
   */
  public interface FeatureBuilder {
    /**
     * Creates a new {@link de.galbevo.firstspirit.feature.FeatureDescriptor}. If no revision is explicitly set, the features
     * revision defaults to the revision of the {@code FeatureDescriptor} used to create this builder. Creation mode defaults to
     * the parent's mode set in that {@code FeatureDescriptor}.
     *
     * @return a new feature descriptor with the set parameters or defaults
     */
    FeatureDescriptor create();

    /**
     * Sets the new features creation mode (release mode or creation mode)
     *
     * @param newRelease {@code true} for release mode
     * @return the builder itself
     */
    FeatureBuilder useRelease(boolean newRelease);

    /**
     * Sets the revision to be used for the generated feature.
     *
     * @param revision the Revision of the new feature (cannot be {@code null})
     * @return the builder itself
     */
    FeatureBuilder useRevision(Revision revision);

    /**
     * Sets the revision to be used for the generated feature.
     *
     * @param date the date specifying the revision (cannot be {@code null})
     * @return the builder itself
     */
    FeatureBuilder useRevision(Date date);

    /**
     * Sets the latest revision to be used for the generated feature.
     *
     * @return the builder itself
     */
    FeatureBuilder useLatestRevision();
  }
}
