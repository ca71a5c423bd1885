package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.access.feature.FeatureParameters;

/**
 * Manager for handling FeatureParameters.
 *
 * @see FeatureParameters
 */
@PublicManager
public interface ServerFeatureManager extends FeatureManager {

  /**
   * Deliver {@link FeatureParameters}
   *
   * @param projectId the FS-project-id
   * @param userId    the user-id that want to access the features
   * @param  params to be returned
   *
   * @return {@link FeatureParameters}
   */
  FeatureParameters _setFeatureParameters(final long projectId, final long userId, final FeatureParameters params);

}
