package de.galbevo.firstspirit.access.packagepool;

import java.util.Collection;

/**
 * Interface for a group of subscription definition. This group defines, 
 * which <code>Subscription</code>s participate in this <code>PublishGroup</code>.
 * <code>Package</code>s belonging to a specific <code>PublishGroup</code> can
 * only be published to its <code>Subscription</code>s which are a member 
 * of the corresponding <code>PublishGroup</code>.
 */
public interface PublishGroup {

  /**
   * retrieves the id of this <code>PublishGroup</code>
   * @return the id of this <code>PublishGroup</code>
   */
  long getId();
	
	/**
   * retrieves the name of this <code>PublishGroup</code>
   * @return the name of this <code>PublishGroup</code>
   */
  String getName();

  /**
   * renames this <code>PublishGroup</code>
   * @param newName the new name of this <code>PublishGroup</code>
   * @throws IllegalStateException if the new name already exists for another <code>PublishGroup</code> or the roject
   * @throws IllegalArgumentException if the new name is null or empty
   */
  void setName(String newName);

  /**
   * returns the description of this <code>PublishGroup</code>
   * @return the decsription of this <code>PublishGroup</code>
   */
  String getDescription();

  /**
   * This method gives an <b>description of the content</b> of this
   * <code>PublishGroup</code>. It does not necessarily provide a good overview
   * because of the fact that it is the only way to specify the <i>content of
   * the package</i>. Other solutions like the {@link #getName() name} would
   * be possible as well, but there my be problems to give the name a sematic
   * relation to the package-content, so a <b>dedicated description</b> can be
   * set here.
   *
   * @param newDescription
   *            An description providing an overview about the content of this
   *            package e.g. <tt>Pictures of Spring 2011</tt>.
   */
  void setDescription(String newDescription);

  /**
	 * retrieves all subscriptions that are associated with this <code>PublishGroup</code>
	 * @return set of references to all subscriptions of this <code>PublishGroup</code>
	 */
	Collection<Subscription> getSubscriptions();  

  /**
   * Saves this <code>PublishGroup</code>. New publish groups are only saved to the 
   * database during a call of this method. Without such call, a new <code>PublishGroup</code> 
   * exists only temporarily in memory, but is not stored to the database.
   * Use this method to establish modification at <code>PublishGroup</code>s to the database.
   * @throws IllegalStateException if the current changes on the <code>PublishGroup</code> cannot be made persistent. 
   *         (i.e. the name is not unique) 
   */
  void save();

  /**
	 * Deletes this <code>PublishGroup</code>. If this publish group is the <code>getDefaultPublishgroup</code>,
	 * an arbitrary other publish group will be set as default.
	 */
	void delete();
}
