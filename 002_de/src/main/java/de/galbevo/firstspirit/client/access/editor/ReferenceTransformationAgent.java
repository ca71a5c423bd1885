package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.SpecialistType;

/**
 * Converts reference holders to and from XML nodes; implementations are looked up through TYPE in
 * a specialists broker.
 */
public interface ReferenceTransformationAgent {
	final SpecialistType<ReferenceTransformationAgent> TYPE = new SpecialistType<ReferenceTransformationAgent>() {};

	/**
	 * reads the reference from xml.
	 *
	 * @param data data block
	 * @param language language of the reference
	 * @param release release flag passed to the created reference holder
	 *
	 * @return the reference holder
	 */
	ReferenceHolder read(Node data, Language language, boolean release);

	/**
	 * writes the reference to xml
	 *
	 * @param tag node name
	 * @param referenceHolder holds the reference
	 *
	 * @return dom node object containing the reference
	 */
	Node write(String tag, ReferenceHolder referenceHolder);
}
