package de.galbevo.firstspirit.access.packagepool;

import de.galbevo.firstspirit.access.Lockable;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface of a package in the package pool
 */
public interface Package extends Lockable, Comparable<Package> {

  /** Type constant for a content package, see {@link Type#CONTENT} */
  public static final int CONTENT_PACKAGE = 1;
  /** Type constant for a template package, see {@link Type#TEMPLATE} */
  public static final int TEMPLATE_PACKAGE = 2;

  /** Enumeration for the different types of pckages */
  public enum Type { CONTENT, TEMPLATE }

  /**
   * generates the unique id of the package
   * @return the id of this resource
   */
  long getId();
  
  /**
   * Returns the name of the package
   */
  String getName();

  /**
   * Set the name of the package
   */
  void setName(String pkgName);

	/**
	 * Returns the comment of the package
	 */
	String getComment();

  /**
   * Set the comment of the package
   */
  void setComment(String pkgComment);

  /**
   * Returns the type of the package (CONTENT_PACKAGE, TEMPLATE_PACKAGE)
   * @return type of the package
   */
  int getType();

  /**
   * Retrieves the Type of this package
   * @return package type
   */
  Type getPackageType();
	
	/**
	 * Checks if the given element is allowed under this package
	 */
	boolean isValidNodeType(de.galbevo.firstspirit.access.store.StoreElement element);

	/**
   * Returns the list of start nodes in this package
   * @return list of start nodes of the package
   */
	Collection<IDProvider> getStartNodes();

  /**
   * Checks whether a given node is a start node in the package
   * @param node the node to check
   * @return true if the given node is a start node in this package, false otherwise
   */
  boolean containsStartNode(IDProvider node);

  /**
   * Returns all Startnodes of the Package in the given Store
   * @param type the <code>Store.Type</code> to get the startnodes from
   * @return all package-startnodes of the given Store
   */
  Collection<IDProvider> getStartNodes(Store.Type type);

  /**
   * Adds a new start node to the package. This is only possible if there are
   * no subscriptions or dependencies to this package.
   * @param newStartNode the new start node
   */
  @Deprecated
  void addStartNode(IDProvider newStartNode);

	/**
	 * Removes a start node from the package. This is only possible if there are
	 * no subscriptions or dependencies to this package.
	 * @param removeStartNode the start node to be removed
	 */
	@Deprecated
	void removeStartNode(IDProvider removeStartNode);

	/**
	 * Number of the newest version of this package.
	 */
	int getVersion();

	/**
	 * All versions created for this package.
	 */
	List<PackageVersion> getVersions();

	/**
	 * Creates a full version; same as the three-argument form with isUpdateVersion false.
	 */
	PackageVersion createVersion(String label, String comment);

	/**
	 * With isUpdateVersion true an update version is created; it can fail with
	 * VersionCreationFailedException UPDATE_VERSION_MISSING_REFERENCES.
	 */
	PackageVersion createVersion(String label, String comment, boolean isUpdateVersion);

	/**
	 * Removes the given version from this package.
	 */
	void removeVersion(PackageVersion version);

	/**
	 * Registers a new Subscription to this package. This Subscription
	 * publishes to the previously set <code>PublishGroup</code>
	 * @param subscriber the <code>Project</code> to subscribe and publish this package to
	 * @return the newly created Subscription for this Project
	 */
	Subscription subscribePackage(Project subscriber);

  /**
   * Registers a new Subscription to this package. This Subscription
   * publishes to the given <code>PublishGroup</code>
   * @param subscriber the <code>Project</code> to subscribe and publish this package to
   * @param publishGroup the <code>PublishGroup</code> to use for the new Subscribtion
   * @return the newly created Subscription for this Project
   */
   Subscription subscribePackage(Project subscriber, PublishGroup publishGroup);
  
	/**
	 * Publishes this package to all or none of its subscribers. If a subscribers import fails no project gets updated.
	 * @param publishGroup if given, the package is only published to subscribers belongs to this publishgroup. If not set,
   * the default <code>PublishGroup</code> is used.
	 * @throws <code>PublishPackageException<code> if any of the subscriptions has an error
	 */
	void publishPackage(PublishGroup publishGroup);
  
  /**
   * Publishes this package to all or none of its subscribers; equal to the form <code>publishPackage(null)</code>
   * which means that the default <code>PublishGroup</code> should be used for publishing
   * @throws <code>PublishPackageException<code> if any of the subscriptions has an error
   */
	void publishPackage();

	/**
	 * The project that owns and publishes this package.
	 */
	Project getPublisher();

	/**
	 * A read-only package cannot be changed.
	 */
	boolean isReadOnly();

  /**
   * Sets whether this package can be changed.
   */
  void setReadOnly(boolean pkgReadOnly);
  
  /**
   * Checks if a published version of any subscriber
   * requires the presence of this package
   * @return true, if a published subscription exists,
   * false otherwise
   */
  boolean isAvailable();

  /**
   * Sets the flag read by isAvailable.
   */
  void setAvailable(boolean pkgAvailable);

	/**
	 * Retrieves all uses, which are allowed to publish this package
	 */
	List<User> getPublishUsers();

	/**
	 * Adds a publish user to this package
	 * @param u user to add
	 */
	void addPublishUser(User u);

	/**
	 * Removes a publish user from this package
	 * @param u user to remove
	 */
	void removePublishUser(User u);

	/**
	 * Retrieves all users, which are responsible for this package
	 */
	List<User> getResponsibleUsers();

	/**
	 * Adds a responsible user to this package
	 * @param u user to add
	 */
	void addResponsibleUser(User u);

	/**
	 * Removes a responsible user from this package
	 * @param u user to remove
	 */
	void removeResponsibleUser(User u);

	/**
	 * Retrieves all users, which are authorised for this package
	 */
	List<User> getAuthorisedUsers();

	/**
	 * Adds an authorised user to this package
	 * @param u user to add
	 */
	void addAuthorisedUser(User u);

	/**
	 * Removes an authorised user from this package
	 * @param u user to remove
	 */
	void removeAuthorisedUser(User u);

	/** Constant for a workflow action */
	byte WF_OK = 0;
	/** Constant for a workflow action */
  byte WF_ERROR = 1;
	/** Constant for a workflow action */
  byte WF_CONFLICT = 2;
	/** Constant for a workflow action */
  byte WF_RELEASE = 3;
	/** Constant for a workflow action */
  byte WF_ACTUALIZE = 4;

  /**
   * Retrieves the name of the workflow for the given action for this package
   */
  String getWorkflowName(byte action);

  /**
   * Sets the workflow for the given action for this package
   */
  void setWorkflow(byte action, Workflow name);

  /**
   * Retrieves a list of custom events that are included in this package
   * @return list of Strings that represent custom events
   */
  @Deprecated
  Set<String> getCustomEventNames();

  /**
   * Retrieves a list of all script action events that are currently activated
   * for the user
   * @return map with custom event names and corresponding script names
   */
  @Deprecated
  Map<String, String> getCustomEventScripts();

  /**
   * Sets the currently active script for a given custom event
   * @param evt code of the event
   * @param script name of the script
   */
  @Deprecated
  void setCustomScriptName(String evt, String script);

  /**
   * Removes a script for a given event
   * @param evt code of the event
   */
  @Deprecated
  void removeCustomEvent(String evt);

  /**
   * Returns the script associated with a given custom event
   * @param evt code of the event
   * @return name of the associated script
   */
  @Deprecated
  String getCustomEventScriptName(String evt);

	/**
	 * Throws UnableToDeletePackageException while subscriptions or dependencies exist;
	 * getCauseType tells which.
	 */
	void delete();
	
  /**
   * retrieves the flag that indicates whether the NamespaceEnhancement
   * is used for all elements for this <code>Package</code>
   * @return Returns the flag
   *          true, the nameSpaceEnhancement is used for all elements of this <code>Package</code>
   *          false, the nameSpaceEnhancement is not used for all elements of this <code>Package</code>
   */
  boolean useNameSpaceEnhancement();
  
  /**
   * sets the flag that indicates whether the nameSpaceEnhancement
   * is used for all elements for this <code>Package</code>
   * @param enable
   *               true, the nameSpaceEnhancement is used for all elements of this <code>Package</code>
   *               false, the nameSpaceEnhancement is not used for all elements of this <code>Package</code>
   */
  void setUseNameSpaceEnhancement(boolean enable);

  /**
   * retrieves the flag that indicates whether the <code>NamespaceEnhancement</code>
   * is used for the given element type. If the specific element type is not
   * available the flag is searched in its super class element type
   * @param itemClass the class of the corresponding <code>PackagePoolItem</code>,
   *                  e.g. <code>ContentPoolItem.class</code>. 
   * @return Returns the flag
   *         true, the nameSpaceEnhancement is used for the given element type
   *         false, the nameSpaceEnhancement is not used for the given element type
   */
  boolean useNameSpaceEnhancement(Class<? extends PackagePoolItem> itemClass);

  /**
   * sets the flag indicating, that the NamespaceEhancement should be used for elements of the given type
   * @param enable Flag to indicate whether the NamespaceEhancement should be used for elements of the given type
   * @param itemClasses the classes of the corresponding <code>PackagePoolItem</code>s
   *                    for which the given flag should be set, 
   *                    e.g. <code>ContentPoolItem.class</code>. 
   */
  void setUseNameSpaceEnhancement(boolean enable, Class<? extends PackagePoolItem>... itemClasses);

  /**
   * retrieves a map containing the settings of the
   * NameSpaceEnhancement functionality for all available package pool items
   * key: the class of the corresponding <code>PackagePoolItem</code>,
   *      e.g. <code>ContentPoolItem.class</code>
   * value: true, NamespaceEnhancement is enabled
   *        false, NamespaceEnhancement is not enabled
   */
  Map<Class<? extends PackagePoolItem>,Boolean> getAllNameSpaceEnhancements();
  
  /**
   * retrieves the flag indicating whether to overwrite 
   * existing items during import of this <code>Package</code>
   * e.g. all <code>ContentPoolItem</code>s
   * @return
   *  true, elements should be overwritten
   *  false, elements should not be overwritten
   */
  boolean overwriteDuringImport();
  
  /**
   * sets the flag indicating whether to overwrite existing items during import 
   * @param overwrite the flag to set
   */
  void setOverwriteDuringImport(boolean overwrite);

  /**
   * retrieves the flag indicating whether to overwrite 
   * existing items during import of the given type (<code>ContentPoolItem</code>,...)
   * @param itemClass the class of the corresponding <code>PackagePoolItem</code>,
                      e.g. <code>ContentPoolItem.class</code>. 
   * @return
   *  true, elements of type <code>itemClass</code>should be overwritten
   *  false, elements from type <code>itemClass</code> should not be overwritten
   */
  boolean overwriteDuringImport(Class<? extends PackagePoolItem> itemClass);
  
  /**
   * sets the flag indicating whether to overwrite existing items
   * of the given type (<code>ContentPoolItem</code>, ...) during import
   * @param overwrite the flag to set
   * @param itemClasses the classes of the corresponding <code>PackagePoolItem</code>s,
                      e.g. <code>ContentPoolItem.class</code>. 
   */
  void setOverwriteDuringImport(boolean overwrite, Class<? extends PackagePoolItem>... itemClasses);

  /**
   * retrieves a map containing the available OverwriteDuringImport settings
   * for all existing package pool items
   * key: the class of the corresponding <code>PackagePoolItem</code>,
   *      e.g. <code>ContentPoolItem.class</code>
   * value: true, elements should be overwritten
   *        false, elements should not be overwritten
   */
  Map<Class<? extends PackagePoolItem>,Boolean> getAllOverwriteDuringImportSettings();
}
