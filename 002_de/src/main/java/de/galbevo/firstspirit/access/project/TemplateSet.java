package de.galbevo.firstspirit.access.project;

import de.galbevo.firstspirit.access.Language;

/**
 * Diese Schnittstelle bietet Methoden zum Abfragen der
 * elementaren Einstellungen einzelner Vorlagensätze an.
 */
public interface TemplateSet {

	/** Linefeed as newline used by dos (0x0D 0x0A) */
	String DOS_LINEFEED = "\r\n";

	/** Linefeed as newline used by unix (0x0A) */
	String UNIX_LINEFEED = "\n";

	/** Linefeed as newline used by macintosh (0x0A) */
	String MAC_LINEFEED = "\n";


	/**
	 * Returns the uid of this TemplateSet. The uid defines the TemplateSet in
	 * the context of its scope which can either be the projects or the
	 * ServerManager.
	 *
	 * @return the uid of this TemplateSet
	 */
	String getUid();

	/**
	 * Sets the uid of this Templateset.
	 *
	 * @param id the uid for this TemplateSet; has no effect if this is a
	 *        readonly instance
	 */
	void setUid(String id);

	/**
	 * Returns the name of this TemplateSet in the specified language.
	 *
	 * @param lang the language of the returned name
	 * @return the name of this TemplateSet in a given language
	 */
	String getDisplayName(Language lang);

	/**
	 * Sets the name of this TemplateSet for a specified language.
	 *
	 * @param lang the language of the new name
	 * @param displayName the new display name
	 */
	void setDisplayName(Language lang, String displayName);

	/**
	 * Returns the description of this TemplateSet in the specified language.
	 *
	 * @param lang the language of the returned description
	 * @return the description of this TemplateSet in the specified language
	 */
	String getDescription(Language lang);

	/**
	 * Sets the description of this TemplateSet for a specified language.
	 *
	 * @param lang the language of the new description
	 * @param description the new description
	 */
	void setDescription(Language lang, String description);

	/**
	 * Returns the default file extension of this TemplateSet.
	 *
	 * @return the default file extension
	 */
	String getExtension();

	/**
	 * Sets the default file extension for this TemplateSet.
	 *
	 * @param extension the new default file extension
	 */
	void setExtension(String extension);

	/**
	 * Returns the name of the PresentationChannel to which this TemplateSet is
	 * assigned.
	 *
	 * @return the name of the PresentationChannel that is assigned to this
	 *         TemplateSet
	 */
	String getPresentationChannelName();

	/**
	 * Sets a new PresentationChannel, identified by its name, for this
	 * TemplateSet.
	 *
	 * @param channelName the name of the new PresentationChannel for this
	 *        TemplateSet
	 */
	void setPresentationChannel(String channelName);

	/**
	 * Returns the PresentationChannel that is currently assigned this TemplateSet.
	 *
	 * @return the PresentationChannel that is currently assigned to this
	 *         TemplateSet
	 */
	PresentationChannel getPresentationChannel();

	/**
	 * Sets a new PresentationChannel, identified by its id, for this
	 * TemplateSet.
	 *
	 * @param channelId the id of the new PresentationChannel for this TemplateSet
	 */
	void setPresentationChannelId(long channelId);

	/**
	 * Returns whether or not this TemplateSet is active for any Pages.
	 *
	 * @return whether this TemplateSet is active for any Pages or not
	 */
	boolean isActive();

	/**
	 * Sets whether this TemplateSet shall be activated or deactivated for
	 * generation.
	 *
	 * @param active whether to activate this TemplateSet or not
	 */
	void setActive(boolean active);

	/**
	 * Sets the Template ConversionTable that is to be assigned to this TemplateSet.
	 *
	 * @param tableUid the uid of the ConversionTable that is to be assigned to
	 *        this TemplateSet
	 */
	void setConversionTable(String tableUid);

	/**
	 * Assigns a ConversionTable to this TemplateSet.
	 *
	 * @param table the ConversionTable that is to be assigned to this TemplateSet
	 */
	void setConversionTable(ConversionTable table);

	/**
	 * Returns the former read ConversionTable for the generation.
	 *
	 * @return the former read ConversionTable for the generation
	 */
	ConversionTable getConversionTable();

	/**
	 * Returns the Template ConversionTable that is assigned to this TemplateSet.
	 *
	 * @return the Template ConversionTable that is assigned to this TemplateSet
	 */
	String getTemplateSetConversionTable();

	/**
	 * Returns the identification of this TemplateSet within the current project.
	 *
	 * @return the identification of this TemplateSet
	 */
	long getId();

	/**
	 * Returns the type of linefeed that has been defined in this TemplateSet.
	 *
	 * @return the linefeed type that has been defined in this TemplateSet
	 * @see #DOS_LINEFEED
	 * @see #UNIX_LINEFEED
	 * @see #MAC_LINEFEED
	 */
	String getLinefeed();

	/**
	 * Sets the type of linefeed that shall be used for this TemplateSet.
	 *
	 * @param linefeed the type of linefeed that shall be used for this
	 *        TemplateSet
	 * @see #DOS_LINEFEED
	 * @see #UNIX_LINEFEED
	 * @see #MAC_LINEFEED
	 */
	void setLinefeed(final String linefeed);

	/**
	 * Sets whether the webedit based preview should be used.
	 *
	 * @param useWebeditForPreview true if webedit based preview should be used.
	 * @deprecated no longer used
	 */
	@Deprecated
	void setUseWebeditForPreview(boolean useWebeditForPreview);

	/**
	 * Returns whether the webedit based preview should be used.
	 *
	 * @return whether the webedit based preview should be used
	 * @deprecated no longer used
	 */
	@Deprecated
	boolean isUseWebeditForPreview();

	/**
	 * Returns whether template inspection is enabled for this TemplateSet.
	 *
	 * @return whether template inspection is enabled
	 */
	boolean isTemplateInspectionEnabled();

	/**
	 * Enables or disables template inspection for this TemplateSet.
	 *
	 * @param enabled whether template inspection should be enabled
	 */
	void setTemplateInspectionEnabled(boolean enabled);
}
