package de.galbevo.firstspirit.agency;

import de.galbevo.common.HideJavaDoc;

/**
 * Unparsable ids and unresolved elements are signalled by IllegalArgumentException, not by a null
 * descriptor.
 */
@HideJavaDoc
public interface PreviewIdAgent {
	/** The singleton instance of the {@link SpecialistType} services of this agency. */
	SpecialistType<PreviewIdAgent> TYPE = new SpecialistType<PreviewIdAgent>() {};


	/**
	 * Obtain a descriptor that provides access to data associated with the given previewId.
	 *
	 * @param previewId the previewId to describe
	 *
	 * @return PreviewIdDescription
	 *
	 * @throws IllegalArgumentException if no elements are found for given parameters
	 */
	PreviewIdDescriptor getDescriptor(String previewId);
}
