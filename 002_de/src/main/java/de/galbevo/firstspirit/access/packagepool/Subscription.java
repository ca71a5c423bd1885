package de.galbevo.firstspirit.access.packagepool;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;

import java.util.Calendar;
import java.util.Collection;

/**
 * Represents the connection between a project and a package. Each subscription has a current version and an uptodate-status.
 * A subscription can be activated and deactivated, so the project will be updated using
 * {@link Package#publishPackage()} only, if the subscription in active.<br>
 * It also holds a notion of which subscriber has already pulled an update that was pushed (published) and which
 * version is expected to be pulled from the next push.
 */
public interface Subscription {

	/** Constant for subscription update behaviour */
	public static final byte MODE_AUTOMATIC = 0;
	/** Constant for subscription update behaviour */
	public static final byte MODE_MANUAL    = 1;
	/**
	 * Constant indicating that relase-values for elements introduced with
	 * this subscription shall be taken automatically from the content type
	 * containing the element.
	 */
	public static final byte RELEASE_MODE_AUTO = 0;
	/**
   * Constant indicating that relase-values for elements introduced with
	 * this subscription shall be taken automatically from the process subscriptions workflow.
	 */
	public static final byte RELEASE_MODE_WORKFLOW = 1;
	/** Constant for conflict resolution strategy */
	public static final byte STRATEGY_OVERRIDE = 0;
	/** Constant for conflict resolution strategy */
	public static final byte STRATEGY_ERROR = 1;
	/** Constant for conflict resolution strategy */
	public static final byte STRATEGY_COPY = 2;

  /**
   * retrieves the associated publish group of this <code>Subscription</code>
   * @return the associated publish group
   */
  PublishGroup getPublishGroup();

  /**
   * sets the associated <code>PublishGroup</code>
   * @param publishGroup the new <code>PublishGroup</code> of this <code>Subscription</code>
   */
  void setPublishGroup(PublishGroup publishGroup);

  /**
	 * Returns the subscribed package.
	 * @return the subscribed package
	 */
	Package getPackage();

	/**
	 * Returns the subscriber project.
	 * @return the subscriber project
	 */
	Project getSubscriber();

	/**
	 * Returns the date and time of the last import.
	 * @return the date and time of the last import
	 */
	Calendar getLastImport();

	/**
	 * Log of the most recent import into this subscription.
	 */
	PackageImportLogfile getLastImportLogfile();

	/**
	 * Returns the version, which was lastly imported
	 * @return the version, which was lastly imported
	 */
	int getPackageVersion();

  /**
   * Checks, if the latest finished importprocess was completed successfully,
   * so no errors have occured
   * @return true, if the latest finished import was running successfully and
   * false, if an error occured during latest finished package-import
   */
  boolean isUptoDate();

  /**
   * Checks if are errors during the import that lead to an state which is
   * faulty regarding referential integrity.
   * @return true if errors are present, false otherwise
   */
  boolean hasImportErrors();
  
	/**
	 * Checks, if the current subscription is in a published state, so it can
	 * be used to push a complete master to the subscriber. Contents
	 * from a not published subscription do not get published together
	 * with a published subscription.
	 * @see #setActive(boolean) for setting the state 
	 * @return true, if the subscriotion is in a published state
	 */
	boolean isActive();
	
	/**
	 * Sets the subscription regarding its use in the master
	 * @param active indicates whether to subscription is used or not
	 */
	void setActive(boolean active);
  
	/**
	 * Retrieves whether the subscription content can be modified
	 * @return true if content can be modified, false otherwise
	 */
	boolean isChangeable();
	
	/**
	 * Sets whether the subscription content can be modified
	 */
	void setChangeable(boolean changeable);

  /**
   * Retrieves the list of all Sitestore vars that will be overriden by the package.
   * For details see {@link Subscription#addSitestoreVariableToOverride(String)}.
   * @return the set of all sitestore vars that are set for this package.
   */
  @Deprecated
  Collection<String> getSiteStoreVariablesToOverride();

  /**
	 * Sets a sitestore-siteStoreElement to override. During an package import
	 * the sitestoreElement named <code>name</code> may be overridden.
	 * The source value is taken from the publisher, the destination is
	 * the sitestore element in this project.
	 * @param name the name of the sitestore element to override
	 */
  @Deprecated
  void addSitestoreVariableToOverride(String name);
  
	/**
	 * Removes a sitestore.element to be taken from the publishing package.
	 */
	@Deprecated
	void removeSitestoreVariable(String elementName);

	/**
	 * Excludes an node from beeing pulled from the referenced package.
	 * This is intended to reduce content duplication.
	 * @param node the node that should be excluded
	 */
	void excludeNode(IDProvider node);
	
	/**
	 * Removes a previously set exclusion for a node.
	 * The node will no longer be excluded from beeing pulled from the referenced package. 
	 *
	 * @param node the node that should be included
	 */
	void includeNode(IDProvider node);
	
  /**
	 * Returns all excluded nodes
	 * @return The excluded nodes
	 */
	Collection<IDProvider> getExclusionNodeList();
	
	/**
	 * Retrieves the behaviour of the subscription on every published version.
	 */
	byte getUpdateMode();

	/**
	 * Sets the mode (automatic, manual) of whether the subscription
	 * automatically performes updates with pushed versions.
	 */
	void setUpdateMode(byte mode);
	
	/**
   * Defines the behaviour to set the release attributes of all content-elements before
   * the initial or actualisation import is performed.
   * 
   * @see Subscription#setReleaseMode(byte)
   */
  byte getReleaseMode();

	/**
   * Defines the behaviour to set the release attributes of all content-elements before
   * the initial or actualisation import is performed.
   * @param mode can take the following values: <br>
   * <ul>
   * <li><code>RELEASE_MODE_AUTO</code>:<br>
   * If this subscription is specified to {@link Subscription#RELEASE_MODE_AUTO},
   * all the contained content will automatically adopt their respective
   * release attributes from the content type during the initial run and also
   * the yearly actualisation.
   * </li>
   * <li>
   * <code>RELEASE_MODE_WORKFLOW</code>:
   * 
   * The Method getWorkflow(byte) will be used.
   * 
   * If Package.WF_ACTUALIZE is not set, an exception will be thrown when
   * this method is called.

   * During the initial of this subscription, 
   * all the contained content will be released
   * 
   * During the actualisation of this subscription,
   * all the contained content will adopt their respective
   * release attributes from the content type. 
   * 
   * At the end of the actualisation, an evaluation will take place:
   *  All elements that have not been touched during the actualisation
   *  will be set to workflow complete.
   *  All elements that were present prior to the actualisation but not anymore
   *  will be marked "deleted".
   * 
   * All conflicting elements that have not been resolved will be set to workflow conflict
   * and will be marked "deleted".
   * </li>
   * </ul>
   * @see Subscription#getReleaseMode()
   */
  void setReleaseMode(byte mode);

	/**
	 * sets the behaviour (Override, Error, Copy) of the subscription
	 * concerning differences during import
	 */
	void setConflictMode(byte mode);

	/**
	 * retrieves the behaviour (Override, Error, Copy) of the subscription
	 * concerning differences during import
	 */
	byte getConflictMode();
	
  /**
   * Retrieves the workflow for the given action
   */
	Workflow getWorkflow(byte action);

	/**
	 * Retrieves the name of the workflow for the given action
	 * @param action
	 * @return workflowname associated with the given action of this subscription
	 */
	String getWorkflowName(byte action);

	/**
   * Sets the workflow for the given action for this subscription
   */
  void setWorkflow(byte action, Workflow workflow);

  /**
   * With this method it is possible to import a specified
   * <code>PackageVersion</code> of the subscribed package to the child
   * project.
   */
  void pullImport();

  /**
   * saves this subscription regarding all changes that have been made to it
   */
  void save();

  /**
   * Deletes this subscription from the database. This will lead to 
   * the fact, that the subscribed package and the subscriber are not any longer 
   * associated.
   */
	boolean delete();
  
  /**
   * refreshes this subscription
   */
  void refresh();

  /**
   * retrieves an IdTranslator for the contents of the subscribed <code>Package</code>
   */
  IdTranslator getElementIdTranslator();
  
  /**
   * retrieves an IdTranslator for the templates of the subscribed <code>Package</code>
   */
  IdTranslator getTemplateIdTranslator();
}
