package de.galbevo.firstspirit.storage;

import java.io.Serializable;
import java.util.List;

public interface Tag extends Serializable, Comparable<Tag>
{
	/**
	 * Returns a unique identifier for this tag.<br />
	 *
	 * @return the id
	 */
	long getId();

	/**
	 * Getter for the name of this tag. The name can identify tags partially. Therefore {@code 4.1} and at the same time
	 * {@code 4.1.2.3} are valid tag names.
	 *
	 * @return the tag name
	 */
	String getName();

	/**
	 * Getter for the revision, where this tag is attached to.
	 *
	 * @return the revision
	 */
	Revision getRevision();

	/**
	 * Returns the comment for this tag.
	 *
	 * @return the tag comment
	 */
	String getComment();

	/**
	 * Returns the name of the editor which created this tag.<br />
	 *
	 * @return the editor name
	 */
	String getEditor();

	/**
	 * Returns the date when the edited marked with the tag. Identical to the revision creation date.
	 *
	 * @return the date
	 */
	long getCreationTime();

	/**
	 * Returns the names of all properties of this tag.
	 *
	 * @return list of names for this tag
	 */
	List<String> getPropertyNames();

	/**
	 * Searches for any property with the given name.
	 *
	 * @param name  the name of the property
	 * @return a property value for the search string or {@code null} if no property could be found
	 */
	String getProperty( String name );

	/**
	 * Sets the property with the given name.
	 *
	 * @param name  the name of the property
	 * @param value  the property value
	 */
	void setProperty( String name, String value );

	/**
	 * Removes the property with the given name.
	 *
	 * @param name  the name of the property
	 */
	void removeProperty( String name );
}
