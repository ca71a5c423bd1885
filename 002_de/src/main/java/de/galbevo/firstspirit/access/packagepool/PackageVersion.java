package de.galbevo.firstspirit.access.packagepool;

import java.util.Calendar;
import java.util.Set;

/**
 * Interface for a uniquely identifiable version of a <code>Package</code>. Enables the comparison of two packages' contents 
 * and the subscriber can use them for the import of a package.<br>
 */
public interface PackageVersion {

	/**
	 * The version number; PackageImportLogfile and Subscription refer to versions by this number.
	 */
	int getVersion();

	/**
	 * Free label of this version, settable at any time.
	 */
	String getTag();

	void setTag(String newTag);

	String getComment();

  void setComment(String newComment);
	
	/**
	 * True if created as an update version through createVersion with isUpdateVersion set.
	 */
	boolean isUpdate();
	
	/**
	 * Moment this version was created.
	 */
	Calendar getCreationDate();
	
	/**
	 * Publish groups this version is released to.
	 */
	Set<PublishGroup> getPublishGroups();

	/**
	 * Adds a publish group to this version.
	 */
	void addPublishGroup(PublishGroup group);

	/**
	 * Removes a publish group from this version.
	 */
	void removePublishGroup(PublishGroup group);

	/**
	 * Retrieves all script actions that are activated for this version
	 * @return set of strings that uniquely identify script actions
	 */
  @Deprecated
	Set<String> getActivatedCustomEvents();

	/**
	 * Activates a given script action for this version
	 * @param eventName id string of the script action
	 */
  @Deprecated
	void activateCustomEvent(String eventName);

	/**
	 * Deactivates a given script action for this version
	 * @param eventName id string of the script action
	 */
  @Deprecated
	void deactivateCustomEvent(String eventName);

	/**
	 * Adds a reference, that means this version and the referenced version depend on a
	 * proper content environment.
	 * 
	 * @param dependentPackage the package that is referenced
	 */
	void addDependentPackage(Package dependentPackage);

	
	/**
	 * Removes a reference. If no longer needed.
	 * 
	 * @param dependentPackage the reference that should be removed
	 */
	void removeDependentPackage(Package dependentPackage);

	/**
	 * Retrieves a list of all published references to this version.
	 */
	Set<Package> getDependentPackages();
}
