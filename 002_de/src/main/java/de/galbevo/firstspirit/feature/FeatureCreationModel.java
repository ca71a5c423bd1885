package de.galbevo.firstspirit.feature;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;

/**
 * FEATURE Creation Model (internal representation of the {@link de.galbevo.firstspirit.feature.FeatureModel}).
 */
public interface FeatureCreationModel {

  /**
   * @return Name of the feature.
   */
  String getFeatureName();

  /**
   * Returns a map of store entries that have been added to this library.
   *
   * @return A map holding a collection of store entry IDs for each store category.
   */
  EnumMap<Store.Type, Collection<Long>> getStoreEntries();

  boolean containsStoreNode(IDProvider element);

  /**
   * Returns whether or not this library has been changed after its creation.
   *
   * @return {@code true} if this library contains changes, {@code false} otherwise.
   */
  boolean isChanged();

  /**
   * Maps entity ids to collections of UUIDs, the same shape as getContent2EntityGids.
   */
  Map<Long, Collection<UUID>> getEntitySourceGids();

  boolean isMissingReference(IDProvider element);

  FeatureModel.FeatureReferencesType hasMissingReferences(IDProvider element, boolean checkDependingOnENV);

  /**
   * Overload for a Content2 entity, narrowed by a collection of property gids.
   */
  FeatureModel.FeatureReferencesType hasMissingReferences(Content2 content, Collection<UUID> propertiesGids, boolean checkDependingOnENV);

  /**
   * Returns a Pair of two reference collections. The split between first and second is set by the
   * implementation.
   */
  Pair<Collection<FeatureModel.FeatureReference<?>>, Collection<FeatureModel.FeatureReference<?>>>
  getOutgoingReferences(IDProvider element, Language language, boolean needsLayer, boolean needsSchema);

  /**
   * Takes a Content2 entity with its property gids, and includeExternal widens the result.
   */
  Pair<Collection<FeatureModel.FeatureReference<?>>, Collection<FeatureModel.FeatureReference<?>>> getOutgoingMissingReferences(Content2 content, Language languageId, Collection<UUID> propertiesGids, boolean includeExternal);

  /**
   * Uses the same Pair-of-collections shape as the other reference queries, but covers the whole
   * model instead of one element.
   */
  Pair<Collection<FeatureModel.FeatureReference<?>>, Collection<FeatureModel.FeatureReference<?>>> getMissingReferences();

  /**
   * Returns the project property types selected for export with the feature.
   */
  EnumSet<PropertiesTransportOptions.ProjectPropertyType> getGlobalExports();

  /**
   * Returns a mapping from content2 entity IDs to a list of property group GIDs per entity.
   *
   * @return A mapping from content2 entity IDs to a list of property group GIDs.
   */
  Map<Long, Collection<UUID>> getContent2EntityGids();

  /**
   * Indicates whether or not the feature is a release.
   *
   * @return {@code true} if the feature is a release, {@code false} otherwise.
   */
  boolean getRelease();

  /**
   * @return The underlying project revision Id
   * @see #getRevision()
   */
  long getRevisionId();

  /**
   * The underlying project revision.
   *
   * @return The underlying project revision
   * @see #getRevisionId()
   */
  Revision getRevision();

}
