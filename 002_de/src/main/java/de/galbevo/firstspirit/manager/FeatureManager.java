package de.galbevo.firstspirit.manager;

import de.galbevo.common.IOBuffer;
import de.galbevo.common.PublicManager;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.feature.FeatureMeta;
import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.feature.FeatureAnalyseResult;
import de.galbevo.firstspirit.feature.FeatureFile;
import de.galbevo.firstspirit.feature.FeatureInstallResult;
import de.galbevo.firstspirit.feature.FeatureProgress;
import de.galbevo.firstspirit.feature.FeatureStorageIdentifier;
import de.galbevo.firstspirit.transport.LayerMapper;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.List;
import java.util.UUID;

/**
 * Main interface of the feature management functionality. Provides methods to
 * maintain feature files.
 */
@PublicManager
public interface FeatureManager {

	/**
	 * Name under which this manager is registered and called remotely. FeatureManagerProxy passes
	 * it to RemoteManagerCaller.
	 */
	String NAME = "FeatureManager";

	/** Name of the directory to store Features in. */
	String FEATURES_DIR_NAME = "features";

	/**
	 * Returns a list with all available feature files from a project's feature directory.
	 * @param projectId The ID of the project to retrieve feature files from.
	 * @return A list (maybe empty) with all available feature files.
	 * @throws java.text.ParseException
	 *              Thrown, if one of the feature definitions does not contain valid data.
	 * @throws java.io.IOException
	 *              Thrown, if one of the feature files cannot be accessed.
	 */
	List<FeatureFile> getFeatureFiles(long projectId) throws ParseException, IOException;

	/**
	 * Deletes the given feature file.
	 *
	 * @param projectId The ID of the project the feature belongs to.
	 * @param featureFile The feature file to delete.
	 *
	 * @throws IOException May be thrown in case of errors.
	 */
	void deleteFeatureFile(long projectId, FeatureFile featureFile) throws IOException;

	/**
	 * Returns a feature parameters object containing information about all
	 * parameters set when the given feature file was created.
	 *
	 * @param projectId The id of the project to create the feature parameters.
	 * @param featureFile The feature file to extract the parameters from.
	 *
	 * @return The parameters used during feature creation.
	 * @throws IOException May be thrown, if the feature file cannot be read.
	 */
	FeatureParameters getFeatureParameters(long projectId, FeatureFile featureFile) throws IOException;

	/**
	 * Returns a feature file matching the given feature parameters.
	 *
	 * @param projectId The id of the project to search for the feature file.
	 * @param parameters The feature parameters describing the feature content.
	 *
	 * @return The feature file matching the parameters.
	 * @throws IOException May be thrown, if one of the feature files cannot be accessed.
	 */
	FeatureFile getFeatureFile(long projectId, FeatureParameters parameters) throws IOException;

	/**
	 * Starts a feature creation action which needs to be finished later. The returned action
	 * handle needs to be used to determine whether the action was already finished or not.
	 *
	 * @param projectId The id of the project to create the feature for
	 * @param featureParameters The feature parameters describing the content of the new Feature.
	 *
	 * @return The action handle used to monitor action progress and retrieve action result.
	 */
	ServerActionHandle<? extends FeatureProgress, Boolean> startFeatureCreation(long projectId,
																				FeatureParameters featureParameters);

	/**
	 * Starts a feature creation action which needs to be finished later. The returned action
	 * handle needs to be used to determine whether the action was already finished or not.
	 *
	 * @param projectId The id of the project to create the feature for
	 * @param featureParameters The feature parameters describing the content of the new Feature.
	 * @param storage The {@link FeatureStorageIdentifier storage}, where the new feature will be stored in.
	 *
	 * @return The action handle used to monitor action progress and retrieve action result.
	 */
	ServerActionHandle<? extends FeatureProgress, Boolean> startFeatureCreation(long projectId,
																				FeatureParameters featureParameters,
																				FeatureStorageIdentifier storage);

	/**
	 * Starts a feature analyse process which verifies that the contents stored in a feature is compatible
	 * with the current project's configuration.
	 * The result gets stored in a {@link FeatureAnalyseResult} instance
	 * which can be accessed from the returned action handle.
	 *
	 * @param projectId The id of the project to create the feature for.
	 * @param featureFile The {@link FeatureFile feature file} to analyse.
	 *
	 * @return The action handle used to monitor action progress and retrieve action result.
	 *
	 * @throws IOException May be thrown if the feature file cannot be read.
	 */
	ServerActionHandle<? extends FeatureProgress, FeatureAnalyseResult> startFeatureAnalyse(
			long projectId, long callerUserId, FeatureFile featureFile) throws IOException;

	/**
	 * Starts a feature install process which updates the contents stored in a feature to the
	 * features contents.
	 * The result gets stored in a FeatureInstallResult instance which can be accessed from the
	 * returned action handle.
	 *
	 * @param projectId The id of the project to create the feature for.
	 * @param featureFile The {@link FeatureFile feature file} to install.
	 * @param layerMapper A {@link LayerMapper layer mapper} describing how layers should be mapped.
	 *
	 * @return The action handle used to monitor action progress and retrieve action result.
	 *
	 * @throws IOException May be thrown if the feature file cannot be read.
	 */
	ServerActionHandle<? extends FeatureProgress, FeatureInstallResult> startFeatureInstall(
			long projectId, long callerUserId, FeatureFile featureFile, LayerMapper layerMapper) throws IOException;

	/**
	 * Downloads a single feature file.
	 *
	 * @param projectId The id of the project to download the feature for.
	 * @param featureFile The feature file to download.
	 * @param deleteAfterDownload If set to true, the feature file will get deleted after transmission.
	 *
	 * @return An input stream containing the zipped file content.
	 */
	@IOBuffer(size = 768 * 1024)
	@ServerCallCompression(
			parameters = ServerCallCompression.Compression.CONNECTION,
			result = ServerCallCompression.Compression.NONE
	)
	InputStream downloadFeatureFile(long projectId, FeatureFile featureFile, boolean deleteAfterDownload) throws IOException;

	/**
	 * Tests a given feature storage. Throws an exception, if any errors occur.
	 *
	 * @param storageIdentifier The storage to be tested.
	 * @param projectId The project id of the creator project.
	 * @param callerUserId The uid of the creator user.
	 *
	 * @throws Exception An exception will be thrown, if there are any errors in the storage configuration.
	 */
	void testFeatureStorage(FeatureStorageIdentifier storageIdentifier, long projectId, long callerUserId) throws Exception;

	/**
	 * Uploads a single feature file.
	 *
	 * @param projectId The id of the project to upload the feature to.
	 * @param inputStream A input stream containing the zipped feature file data.
	 *
	 * @return The feature file described by the stream.
	 */
	@IOBuffer(size = 768 * 1024)
	@ServerCallCompression(
			parameters = ServerCallCompression.Compression.NONE,
			result = ServerCallCompression.Compression.CONNECTION
	)
	FeatureFile uploadFeatureFile(long projectId, InputStream inputStream) throws IOException;

	/**
	 * Gets the feature parameter object saved with the given name, or null,
	 * if no parameters with this name have been stored.
	 *
	 * @param projectId The project ID of the parameter's context
	 * @param name Name of the parameter object to get.
	 *
	 * @return The feature parameter with the given name, if found. Otherwise null.
	 */
	FeatureParameters getFeatureParameters(long projectId, String name);

	/**
	 * Saves a Feature parameter object with the given name.
	 *
	 * @param projectId The project ID of the parameter's context
	 * @param callerUserId The ID of the user calling this method. Optional.
	 * @param featureParameters The Feature parameters to store.
	 */
	void setFeatureParameters(long projectId, long callerUserId, FeatureParameters featureParameters);

	/**
	 * Removes feature parameters with the given name.
	 *
	 * @param projectId The project ID of the parameter's context
	 * @param callerUserId The ID of the user calling this method. Optional.
	 * @param name Name of the feature parameters.
	 */
	void removeFeatureParameters(long projectId, long callerUserId, String name);

	/**
	 * Returns a list of {@link FeatureMeta} representing all features in the given featureStorage.
	 *
	 * @param projectId The project ID of the storage. Either local or the project owning the master table.
	 * @param target The {@link FeatureStorageIdentifier storage} where to search in.
	 *
	 * @return A list of the features found in the storage.
	 *
	 * @throws IOException May be thrown, if there is a problem accessing one or more features in storage.
	 */
	List<FeatureMeta> listFeatures(long projectId, FeatureStorageIdentifier target) throws IOException;

	/**
	 * Returns the feature with the given {@link UUID uuid} from the given storage.
	 *
	 * @param projectId The project ID of the storage. Either local or the project owning the master table.
	 * @param uid The feature's {@link UUID uuid}.
	 * @param target The {@link FeatureStorageIdentifier storage} to be searched for the feature.
	 *
	 * @return The feature with matching UUID, if found. Otherwise null.
	 *
	 * @throws IOException May be thrown, if there is a problem accessing this feature in storage.
	 */
	FeatureFile getFeature(long projectId, UUID uid, FeatureStorageIdentifier target) throws IOException;

	/**
	 * Provides access to a specific  feature's meta data
	 *
	 * @param projectId The project ID of the storage. Either local or the project owning the master table.
	 * @param name The name of the feature.
	 * @param storage The storage to be searched for the feature.
	 *
	 * @return The {@link FeatureMeta meta data} of the requested feature.
	 *
	 * @throws IOException May be thrown, if the feature cannot be read from storage.
	 */
	FeatureMeta getFeatureMeta(long projectId, String name, FeatureStorageIdentifier storage) throws IOException;

	/**
	 * Returns a list with all stored Feature parameters for the given project.
	 *
	 * @param projectId The ID of the project to retrieve Feature parameters for.
	 * @return A List (maybe empty) with all available Feature parameters of the project.
	 */
	List<FeatureParameters> listFeatureParameters(long projectId);

	/**
	 * Returns a list with all available feature storages.
	 *
	 * @param projectId The ID of the project to retrieve feature storages from.
	 * @return A list (maybe empty) with all available feature storages.
	 */
	List<FeatureStorageIdentifier> getFeatureStorages(long projectId);
}
