package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.WebServerConfiguration;

import java.io.Serializable;

/**
 * Simple POJO class for web server configuration.
 */
public class WebServerConfigurationDTO implements Cloneable, Serializable {
	// all fields have to be either serializable or transient
	private static final long serialVersionUID = 0;

	/**
	 * The path to deploy to.
	 */
	private String _path;

	/**
	 * The first alternative target directory, if the normal target directory is not available.
	 */
	private String _directory1;

	/**
	 * The second alternative target directory, if the normal target directory is not available.
	 */
	private String _directory2;

	/**
	 * Whether to use the project startpage.
	 */
	private boolean _useProjectStartpage;

	/**
	 * The startnode if to use an individual startpage.
	 */
	private long _startNodeId;

	/**
	 * Whether to use a custom access file.
	 */
	private boolean _useCustomAccessFile;

	/**
	 * A custom access file content.
	 */
	private String _accessFileContent;

	/**
	 * The type of the web server configuration.
	 * @see WebServerConfiguration.Type
	 */
	private int _type;

	/**
	 * Constructor for XML deserialization.
	 * SHOULD NEVER BE USED BY DEVELOPERS.
	 */
	WebServerConfigurationDTO() {
	}

	/**
	 * Creates a new WebServerConfigurationDTO object.
	 *
	 * @param type the type for this object
	 */
	public WebServerConfigurationDTO(final WebServerConfiguration.Type type) {
		// New configurations use the project start page and no custom access file. _startNodeId
		// stays 0 until set.
		_useProjectStartpage = true;
		_useCustomAccessFile = false;
		// Stored as the enum ordinal. Reordering WebServerConfiguration.Type would change the
		// meaning of values already persisted.
		_type = type.ordinal();
	}

	/**
	 * Returns the path to deploy to.
	 * @return the path to deploy to
	 */
	public String getPath() {
		return _path;
	}

	/**
	 * Sets the path to deploy to.
	 * @param value the new path to deploy to.
	 */
	public void setPath(final String value) {
		_path = value;
	}

	/**
	 * Returns the first alternative target directory, if the normal target directory is not available.
	 *
	 * @return the first alternative target directory
	 */
	public String getDirectory1() {
		return _directory1;
	}

	/**
	 * Sets the first alternative target directory, if the normal target directory is not available.
	 *
	 * @param value the new first alternative target directory
	 */
	public void setDirectory1(final String value) {
		_directory1 = value;
	}

	/**
	 * Returns the path of the second alternative target directory, if the normal target directory is not available.
	 *
	 * @return the path of the second alternative target directory, if the normal target directory is not available.
	 */
	public String getDirectory2() {
		return _directory2;
	}

	/**
	 * Sets the path of the second alternative target directory, if the normal target directory is not available.
	 *
	 * @param value the path of the second alternative target directory, if the normal target directory is not available.
	 */
	public void setDirectory2(final String value) {
		_directory2 = value;
	}

	/**
	 * Returns whether to use the project startpage.
	 * @return {@code true} if to use the project startpage
	 */
	public boolean getUseProjectStartpage() {
		return _useProjectStartpage;
	}

	/**
	 * Sets whether to use the project startpage.
	 * @param value {@code true} if to use the project startpage
	 */
	public void setUseProjectStartpage(final boolean value) {
		_useProjectStartpage = value;
	}

	/**
	 * Returns the startnode if to use an individual startpage.
	 * @return the startnode if to use an individual startpage
	 */
	public long getStartNodeId() {
		return _startNodeId;
	}

	/**
	 * Sets the startnode if to use an individual startpage.
	 *
	 * @param value the startnode if to use an individual startpage
	 */
	public void setStartNodeId(final long value) {
		_startNodeId = value;
	}

	/**
	 * Returns whether to use a custom access file.
	 *
	 * @return {@code true} if to use a custom access file
	 */
	public boolean getUseCustomAccessFile() {
		return _useCustomAccessFile;
	}

	/**
	 * Sets whether to use a custom access file.
	 *
	 * @param value {@code true} if to use a custom access file
	 */
	public void setUseCustomAccessFile(final boolean value) {
		_useCustomAccessFile = value;
	}

	/**
	 * Returns a custom access file content.
	 *
	 * @return the custom acces file if defined
	 */
	public String getAccessFileContent() {
		return _accessFileContent;
	}

	/**
	 * Defines a custom access file content.
	 *
	 * @param value a custom access file content
	 */
	public void setAccessFileContent(final String value) {
		_accessFileContent = value;
	}

	/**
	 * Returns the type of the configuration.
	 *
	 * @return the type of the configuration.
	 * @see de.galbevo.firstspirit.access.schedule.WebServerConfiguration.Type
	 */
	public int getType() {
		return _type;
	}

	/**
	 * Set the type of the configuration.
	 *
	 * @param type the type of the configuration.
	 * @see de.galbevo.firstspirit.access.schedule.WebServerConfiguration.Type
	 */
	public void setType(final int type) {
		// The int is not checked against the Type enum; it must be a valid ordinal for readers
		// that map it back.
		this._type = type;
	}

	/**
	 * All fields are primitives or Strings, so the field-by-field copy from super.clone is enough
	 * for an independent clone.
	 */
	@Override
	public WebServerConfigurationDTO clone() {
		try {
			return (WebServerConfigurationDTO) super.clone();
		} catch (CloneNotSupportedException e) {
			// can never occur
			throw new UnsupportedOperationException("clone", e);
		}
	}
}
