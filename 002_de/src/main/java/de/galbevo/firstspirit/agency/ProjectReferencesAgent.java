package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.List;

/**
 * Agents of this type provide access to the project reference data.
 *
 */
public interface ProjectReferencesAgent {

  /**
   * This method is used to determine which type of access does this agent provide.
   */
  SpecialistType<ProjectReferencesAgent> TYPE = new SpecialistType<ProjectReferencesAgent>() {
  };

  /**
   * Rebuilds all references in a project.
   *
   */
  void rebuildReferences();

  /**
   * @return true if a rebuild is running.
   */
  boolean isRebuildingReferences();

  /**
   * Rebuilds all references of a specific element (e.g. a page).
   *
   * @param element element of the project you want to rebuild
   */
  void rebuildReferences(IDProvider element);

  /**
   * Returns a list containing all broken {@link ReferenceEntry references} in this project.
   *
   * @param release true to return page links only for release mode, false for edit mode
   * @return a list containing the broken {@link ReferenceEntry references}, or an empty list if there are no broken {@link ReferenceEntry references}.
   */
  List<ReferenceEntry> getBrokenReferences(boolean release);

  /**
   * Returns a list containing all external references.
   *
   * @param category category of the references - or null if all categories are
   *               used
   * @param release true to return page links only for release mode, false for edit mode
   * @return a list containing all external references, or an empty list if there are no external
   * references.
   */
  List<ReferenceEntry> getExternalReferences(String category, boolean release);

}
