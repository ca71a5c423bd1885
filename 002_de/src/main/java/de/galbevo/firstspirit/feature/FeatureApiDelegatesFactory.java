/*
 * Converts between public feature API types and their internal forms. It extracts parameters from
 * descriptors or the creation model from models, returning null for foreign implementations, and
 * wraps a creation model as a FeatureModel.
 */
package de.galbevo.firstspirit.feature;

import de.galbevo.firstspirit.access.feature.FeatureParameters;

public class FeatureApiDelegatesFactory {

  public static FeatureParameters extract(final FeatureDescriptor featureDescriptor) {
    if (featureDescriptor instanceof FeatureDescriptorImpl) {
      return ((FeatureDescriptorImpl) featureDescriptor).getFeatureParameter();
    }
    return null;
  }

  public static FeatureModel create(final FeatureCreationModelImpl featureCreationModel) {
    return new FeatureModelImpl(featureCreationModel);
  }

  public static FeatureCreationModelImpl extract(final FeatureModel featureModel) {
    if (featureModel instanceof FeatureModelImpl) {
      // The creation model field is read directly, without an accessor.
      return ((FeatureModelImpl) featureModel)._creationModel;
    }
    return null;
  }
}
