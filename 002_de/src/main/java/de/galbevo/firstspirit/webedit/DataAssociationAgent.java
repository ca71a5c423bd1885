package de.galbevo.firstspirit.webedit;

import de.galbevo.firstspirit.agency.SpecialistType;

import java.util.Set;

/**
 * Looks up data association handlers either by their Type token or by their namespace string, and
 * converts associations to and from IDs.
 */
public interface DataAssociationAgent {
	/**
	 * The anonymous subclass keeps the generic argument, so brokers can tell this specialist type
	 * apart from others.
	 */
	SpecialistType<DataAssociationAgent> TYPE = new SpecialistType<DataAssociationAgent>() {};

	/**
	 * Associates objects of type T with objects of type A. The type T is specified by its namespace and provided as object.
	 * 
	 * @param namespace
	 *            the namespace for object T
	 * @param object
	 *            the object to associate
	 * @return the IDs of the associated objects
	 */
	Set<String> associate(String namespace, Object object);

	/**
	 * Returns the associated objects of type A as IDs as returned by {@link DataAssociationHandler#getId(Object)}.
	 * 
	 * @return the IDs of the associated object
	 * 
	 * @see #associate(Type, Object)
	 */
	<T, A> Set<String> associateIds(DataAssociationHandler.Type<? extends DataAssociationHandler<T, A>> type, T object);

	/**
	 * Associates objects of type T with objects of type A. The handler is specified by its type.
	 * 
	 * @param type
	 *            the handler-type to find the handler
	 * @param object
	 *            the object to associate
	 * @return the associated objects
	 */
	<T, A> Set<A> associate(DataAssociationHandler.Type<? extends DataAssociationHandler<T, A>> type, T object);

	/**
	 * Returns the id representing an association.
	 * 
	 * @param type
	 *            the handler-type to find the handler
	 * @param association
	 *            the association (of type A)
	 * @return a id that can be used to restore this association's object
	 */
	<T, A> String getId(DataAssociationHandler.Type<? extends DataAssociationHandler<T, A>> type, A association);

	/**
	 * Returns the id representing an association.
	 * 
	 * @param namespace
	 *            the namespace to find the handler
	 * @param association
	 *            the association
	 * @return a id that can be used to restore this association's object
	 */
	String getId(String namespace, Object association);

	/**
	 * Returns the association representing an ID.
	 * 
	 * @param type
	 *            the type to find the handler
	 * @param id
	 *            the ID that will be used to restore the association
	 * @return an association restored by its id
	 */
	<T, A> A getFromId(DataAssociationHandler.Type<? extends DataAssociationHandler<T, A>> type, String id);
}
