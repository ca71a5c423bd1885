package de.galbevo.firstspirit.feature;

import de.galbevo.firstspirit.storage.Revision;

import java.util.Map;

/**
 * Summary data of a feature: its name, the revision it was created for, the release flag, and
 * counts of its elements and records.
 */
public interface FeatureDescriptor {
  /**
   * Gets the name of the feature.
   *
   * @return the name of the feature
   */
  public String getFeatureName();

  /**
   * Sets the name of the feature.
   *
   * @param name of the feature
   */
  public void setFeatureName(final String name);

  /**
   * Gets the revision the feature was created for.
   *
   * @return the feature revision
   */
  public Revision getRevision();

  /**
   * Determines whether the feature was created from userservices with release
   * or development versions.
   *
   * @return true, if the userservices were requested with release versions
   */
  public boolean isRelease();


  /**
   * Get number of elements contained in this feature.
   *
   * @return number of elements
   */
  public int getElementCount();

  /**
   * Get the number of records for each relevant project table
   *
   * @return number of dataset per table
   */
  public Map<String, Integer> getDatarecordsCount();
}
