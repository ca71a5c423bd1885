package de.galbevo.firstspirit.access.store;

import de.galbevo.common.text.ValueOfContractor;
import de.galbevo.firstspirit.storage.Revision;

import java.util.List;

/**
 * A theoretical not yet existing or already deleted Element from a store tree. The elements properties can only be read from serialized and
 * deserialized instances. The serialization support is meant to be used between <i>de.galbevo.firstspirit.module.ProjectView-WebApp</i> components
 * and is quite likely incompatible between FS versions.
 *
 * @noimplement
 */
public interface ElementInfo extends BasicElementInfo, Comparable<ElementInfo>, ValueOfContractor {

  /**
   * Absolute path of static identifiers. The list is from the root to this element.
   * 
   * @return list of identifiers
   */
	public List<Long> getParentPath();

  /**
   * Absolute path of unique identifiers. The list is from the root to this element. Elements without unique identifiers result in
   * {@code null} values in the list.
   * 
   * @return list of identifiers
   */
	public List<String> getUidPath();

  /**
   * Referenced revision of this properties. Can be {@code null} in case an
   * {@link de.galbevo.firstspirit.access.store.templatestore.TemplateManagerEntry} is deleted, but it was never added or changed in the
   * revisioned store.
   *
   * @return properties referenced with this instance
   */
	public Revision getRevision();

  /**
   * Login name of the {@link de.galbevo.firstspirit.access.User} who added, changed or deleted the referenced element, based on the
   * {@linkplain #getRevision() revision} referenced with this properties.
   *
   * @return login name of the editor
   */
  public String getEditor();

  /**
   * Property of the revision referenced with this properties.
   *
   * @return user specified revision comment
   */
  public String getComment();

  /**
   * Modification time in milliseconds since January 1, 1970, midnight UTC of the revision referenced
   * with this properties.
   *
   * @return modification time in milliseconds
   */
  public long getTime();

}
