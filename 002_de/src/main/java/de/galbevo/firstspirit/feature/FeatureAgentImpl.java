/*
 * Implements the feature agent for one project on top of a FeatureManager. The constructor refuses
 * to build an agent without the packagepool license. Descriptors wrap FeatureParameters together
 * with a Revision, and parameters are written to the manager per project and per current user.
 * createFeatureModel links the model back to its descriptor, so createFeatureTransportFile can
 * prefer parameters built from edited model data over the descriptor's stored ones. Builders load
 * the server-side parameters and change revision and release before creating a new descriptor.
 */
package de.galbevo.firstspirit.feature;

import de.galbevo.firstspirit.access.LicenseException;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.license.LicenseService;
import de.galbevo.firstspirit.manager.FeatureManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * An implementation for the {@link de.galbevo.firstspirit.feature.FeatureAgent}.
 */
public class FeatureAgentImpl implements FeatureAgent {
  private final FeatureManager _featureManager;
  private final Project _project;

  /**
   * <p>The constructor method is responsible for all license checks for this class.</p>
   *
   * @param featureManager the feature manager
   * @param project        the project
   * @throws LicenseException If the feature {@code packagepool} is not supported by the license
   */
  public FeatureAgentImpl(final FeatureManager featureManager, final Project project) {
    // The license service comes from the connection of the project's user service.
    final LicenseService licenseService = project.getUserService().getConnection().getService(LicenseService.class);

    final boolean licensed = licenseService.isFeatureLicensed("packagepool");
    // The check throws before any field is assigned, so an unlicensed agent is never constructed.
    if (!licensed) {
      throw new LicenseException("feature agent not available", "packagepool");
    }

    _featureManager = featureManager;
    _project = project;
  }

  @Override
  public List<FeatureDescriptor> getFeatureDescriptors() {
    final List<FeatureParameters> listFeatureParameters = _featureManager.listFeatureParameters(_project.getId());
    final List<FeatureDescriptor> result = new ArrayList<FeatureDescriptor>(listFeatureParameters.size());

    // Each stored revision id is resolved within a range: from the first complete revision up to
    // the revision at the current time.
    final Revision firstCompleteRevision = _project.getFirstCompleteRevision();
    final Revision lastRevision = _project.getRevision(new Date());
    for (final FeatureParameters featureParameter : listFeatureParameters) {
      final Revision revision = FeatureUtil.findValidRevision(_project, featureParameter.getFeatureName(), firstCompleteRevision, lastRevision, featureParameter.getRevisionId());
      final FeatureDescriptorImpl descriptor = new FeatureDescriptorImpl(featureParameter, revision);
      result.add(descriptor);
    }
    return result;
  }

  @Override
  public FeatureDescriptor createFeature(final String name, final Revision revision, final boolean release) {
    // The parameters are persisted immediately, so the feature exists on the server before the
    // descriptor is returned.
    final FeatureParameters params = new FeatureParameters(_project.getId(), revision.getId(), release, name);
    _setFeatureParameters(params);
    return new FeatureDescriptorImpl(params, revision);
  }

  @Override
  public void deleteFeature(final FeatureDescriptor featureDescriptor) {
    // Removal is by feature name for this project and the current user. Only descriptors of this
    // implementation are marked deleted afterwards.
    _featureManager.removeFeatureParameters(_project.getId(), _project.getUserService().getUser().getId(), featureDescriptor.getFeatureName());
    if (featureDescriptor instanceof FeatureDescriptorImpl) {
      final FeatureDescriptorImpl impl = (FeatureDescriptorImpl) featureDescriptor;
      impl.markDeleted();
    }
  }

  /**
   * Stores the feature parameters for this project and the current user.
   *
   * @param featureParameters the parameters to store
   */
  private void _setFeatureParameters(final FeatureParameters featureParameters) {
    _featureManager.setFeatureParameters(_project.getId(), _project.getUserService().getUser().getId(), featureParameters);
  }

  @Override
  public FeatureModel createFeatureModel(final FeatureDescriptor featureDescriptor) {
    // A user service bound to the descriptor's revision lets the model see the project as it was
    // at that revision.
    final UserService revisionBasedUs = _project.getUserService(featureDescriptor.getRevision());
    // extract returns null for a descriptor of a foreign implementation, and that null is passed
    // to the model.
    final FeatureCreationModelImpl model = new FeatureCreationModelImpl(revisionBasedUs, FeatureApiDelegatesFactory.extract(featureDescriptor));
    // The descriptor keeps the model so a later transport file reflects its edits.
    if (featureDescriptor instanceof FeatureDescriptorImpl) {
      ((FeatureDescriptorImpl) featureDescriptor).setModel(model);
    }
    return FeatureApiDelegatesFactory.create(model);
  }

  @Override
  public void saveFeature(final FeatureModel featureModel) {
    // Parameters are rebuilt from the model's internal creation model. extract yields null for a
    // model of a foreign implementation.
    final FeatureParameters featureParameters = FeatureUtil.createFeatureParameters(_project, FeatureApiDelegatesFactory.extract(featureModel));
    _setFeatureParameters(featureParameters);
  }

  @Override
  public ServerActionHandle<? extends FeatureProgress, Boolean> createFeatureTransportFile(final FeatureDescriptor featureDescriptor) {
    FeatureParameters params = null;
    // Parameters built from an attached model take priority. Without a model, the descriptor's
    // stored parameters are used.
    if (featureDescriptor instanceof FeatureDescriptorImpl) {
      final FeatureCreationModelImpl model = ((FeatureDescriptorImpl) featureDescriptor).getModel();
      if (model != null) {
        params = FeatureUtil.createFeatureParameters(_project, model);
      }
    }

    if (params == null) {
      params = FeatureApiDelegatesFactory.extract(featureDescriptor);
    }

    // Parameters stay null only for a descriptor of a foreign implementation, and that case throws
    // IllegalArgumentException.
    if (params != null) {
      // The project is cast to PublicAccess to get the session id needed to start creation.
      final PublicAccess access = (PublicAccess) _project;
      return _featureManager.startFeatureCreation(access.getSessionId(), params);
    } else {
      throw new IllegalArgumentException("no feature with name '" + featureDescriptor.getFeatureName()
              + "' found in project '" + _project.getName() + "' on the server");
    }
  }

  @Override
  public InputStream downloadFeatureFile(final FeatureFile featureFile) throws IOException {
    return _featureManager.downloadFeatureFile(_project.getId(), featureFile, true);
  }

  @Override
  public FeatureBuilder createFeatureBuilder(final FeatureDescriptor descriptor) {

    final String featureName = descriptor.getFeatureName();
    // Parameters are fetched from the server by name, so a feature removed from the server yields
    // null and the exception below.
    final FeatureParameters featureParameters = _featureManager.getFeatureParameters(_project.getId(), featureName);

    if (featureParameters == null) {
      throw new IllegalArgumentException("invalid feature descriptor '" + featureName
              + "' for project '" + _project.getName() + "' (id=" + _project.getId() + ')');
    }

    // The builder starts from the server's parameters but from the descriptor's revision.
    return new FeatureBuilderImpl(featureParameters, descriptor.getRevision());
  }

  /**
   * Default implementation of {@link de.galbevo.firstspirit.feature.FeatureAgent.FeatureBuilder}.
   */
  private class FeatureBuilderImpl implements FeatureBuilder {

    private final FeatureParameters _parameters;
    private Revision _revision;
    private boolean _release;

    FeatureBuilderImpl(final FeatureParameters parameters, final Revision revision) {
      _parameters = parameters;
      _revision = revision;
      // The release flag defaults to the stored parameters; the revision defaults to the value
      // given by the constructor.
      _release = parameters.isRelease();
    }

    @Override
    public FeatureDescriptor create() {
      // create changes the shared parameters object in place, so descriptors from repeated create
      // calls on one builder hold the same FeatureParameters instance.
      _parameters.setRevisionId(_revision.getId());
      _parameters.initRevision(_revision);
      _parameters.setRelease(_release);
      return new FeatureDescriptorImpl(_parameters, _revision);
    }

    @Override
    public FeatureBuilder useRelease(final boolean newRelease) {
      _release = newRelease;
      return this;
    }

    @Override
    public FeatureBuilder useRevision(final Revision revision) {
      // A null revision throws NullPointerException here, not at create.
      _revision = Objects.requireNonNull(revision);
      return this;
    }

    @Override
    public FeatureBuilder useRevision(final Date date) {
      // The date is resolved to a revision through the project.
      return useRevision(_project.getRevision(date));
    }

    @Override
    public FeatureBuilder useLatestRevision() {
      // The latest revision means the project revision at the current time.
      return useRevision(new Date());
    }

  }

}
