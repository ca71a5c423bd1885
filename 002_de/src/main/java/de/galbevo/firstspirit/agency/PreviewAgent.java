package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Agent for project- and user-specific preview operations.
 * @see ProjectAgent
 */
public interface PreviewAgent {

	/** The singleton instance of the {@link SpecialistType} services of this agency. */
	SpecialistType<PreviewAgent> TYPE = new SpecialistType<PreviewAgent>() {/* empty */};

	/**
	 * Delivers the base url for previews of the user-project.
	 *
	 * @param fullQualified if the servername is to prepend to the path.
	 * @return the base url
	 */
	String getPreviewBaseUrl(final boolean fullQualified);


	/**
	 * Delivers the base url for previews of the user-project.
	 *
	 * @param fullQualified if the servername is to prepend to the path.
	 * @param forWebEdit whether the preview url is used within Web Edit.
	 * @return the base url
	 */
	String getPreviewBaseUrl(final boolean fullQualified, final boolean forWebEdit);


	/**
	 * Appends the appropriate login ticket to the given URL.
	 *
	 * @param url the URL for which the ticket is to append
	 * @return the new URL
	 */
	String appendLoginTicket(String url);


	/**
	 * Delivers a {@link IDProvider} for a given URL containing it's encoded uid.
	 * If it's a CSDataset-element {@link IDProvider} is the IDProvider of the
	 * the corresponding DataSet and not the one of the Page, Media or File store.
	 *
	 * @param previewURL The preview URL
	 *
	 * @return The id provider
	 */
	IDProvider getPreviewElement(final String previewURL);
}
