package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

/**
 * This interface provides methods that are in relation with the {@link de.galbevo.firstspirit.persistence.PersistencyConverter PersistencyConverter}
 * concept (see {@link de.galbevo.firstspirit.persistence.PersistencyConversionSupport#activate(de.galbevo.firstspirit.persistence.PersistencyConverter) activation}).
 * In the context of the (de-)serialization of complex data object structures, it may be of interest to identify to
 * serialized fragments by an particular string representation and to embed it into the serialized of the entire
 * structure. Thus it is possible to either query or obtain specific serialized string as usual.
 *
 */
public interface PersistencyConverting
{
	/**
	 * The session aspect for the persistency conversion of data specific elements.
	 *
	 * @see de.galbevo.firstspirit.persistence.PersistencyConversionSupport#activate(de.galbevo.firstspirit.persistence.PersistencyConverter)
	 */
	static final SessionAspectType<PersistencyConverting> TYPE = SessionAspectType.create( PersistencyConverting.class );

	/**
	 * <p>Returns the identifiers of the {@link de.galbevo.firstspirit.persistence.PersistencyLeaf PersistencyLeaves}
	 * and {@link de.galbevo.firstspirit.persistence.PersistencyNode PersistencyNodes} the element consists of. This list
	 * contains the identifiers of the current element plus all its children. Moreover, if the element has a parent the parents
	 * identifiers must be contained in the list as well. This list of identifiers defines a build report and minimizes the
	 * graph of the surrounding structure, i.e. hides any nodes from siblings or recitations.</p>
	 * <p/>
	 * <p>The identifiers must not be unique, but null- and empty strings are not allowed. When passing null to this method,
	 * the implementation should return null. It is recommended to retrieve the build report based on the node document, thus
	 * it can identify the document more flexibly. But if this is not possible this method provides full access to the
	 * implementation object. The provided list must be a copy of the inner referenced structure.</p>
	 *
	 * @param elements the map variable to store the serialized elements in
	 * @return the named identifiers which are attributed to the serialized elements or {@link java.util.Collections#EMPTY_LIST} when no identifier is found
	 * @see de.galbevo.firstspirit.persistence.PersistencyConversionSupport#getNamedSerializedElements(Element)
	 */
	List<String> fetchIdentifiers(HashMap<String, Element> elements );
}
