package de.galbevo.firstspirit.module;

import de.galbevo.common.base.ui.Gadget;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.EnumSet;

import org.w3c.dom.Element;

/**
 * Interface for an extended version of the {@link Gadget} interface. Gadget components not only provide UI elements but
 * are capable of actually manipulating persistence.<br>
 * According to this fact the viewing and editing capabilities of the interface are implemented using mediator objects.
 * There won't be any direct access to gadgets themselves though. Rather objects of type {@link ValueMediator} are
 * responsible for converting from and to intrinsic classes and for applying the values on low level style.
 * <p>By implementing this interface the component developer may support different kinds of GOM elements and tell
 * the framework how to interact with persistence.<br>
 * Basically, a gadget component is strongly tied to such a type as the processing environment of each
 * gadget is determined by the latter. For instance there are different kinds of element values or dedicated
 * properties subject to model the content types. The value restricting property of <tt>DesignElements</tt>
 * would be a representative for the latter.
 * <p><b>NOTE: </b> no factory methods specific for elements are defined in this interface, so it is neither possible
 * to inspect the exact type nor to make sure that the gadget object for a certain factory remains compatible to it.
 * In other words, it is up to the framework to ensure that only gadgets of the correct type are passed up to the
 * mediator and a gadget component must at most react on types of gadgets.
 */
public interface GadgetComponent
{
	/**
	 * Query the value mediator factory income from this component.<br>
	 * <b>Note:</b> The exact value mediator implementation must not be expected, so it is not recommended to
	 * cast the result to a more specific type. On the other hand some hints about the concrete class may be gained by
	 * examining the latter.
	 *
	 * @return the {@link ValueMediatorFactory} object associated with this component.
	 */
	ValueMediatorFactory getValueFactory();

	/**
	 * Query meta information about the value handled by this component.
	 * @return value type description
	 *
	 * @see ValueType
	 */
	ValueType getValueType();

	/**
	 * Query meta information about the content handled by this component.
	 * @return GOM type information, or <code>null</code> if no dedicated GOM element is handled by this component.
	 *
	 * @see GomType
	 */
	GomType getGomType();

	/**
	 * Probes the component if support for a certain UI "dialect" is reported. The annotation classes implementing the
	 * {@link GadgetFactory} interface describe the supported dialects.<br>
	 * In order to receive a factory object both sides must the same interface definitions.
	 *
	 * @param interf interface class implemented by the requested factory
	 * @return a factory object
	 * @throws UnsupportedGadgetTypeException if the required type is not supported
	 */
	<G extends GadgetFactory<?, ?, ?>> G getGadgetFactory( Class<G> interf ) throws UnsupportedGadgetTypeException;

	/**
	 * Query the restrictions attached to the content of this component. Note that only value related information is
	 * represented by this object. Context dependent restrictions are determined by the value mediator.
	 *
	 * @return Restrictions or <code>null</code> if none where defined.
	 *
	 * @see GomModule.Kind
	 */
	EnumSet<GomModule.Kind> getRestrictions();

	/**
	 * Basic interface for a factory class, providing the ability to instantiate dedicated gadget objects.
	 *
	 * @param <G> the gadget class that implements {@link Gadget}
	 * @param <E> the GOM element to that is linked to a related value mediator
	 * @param <C> type of the context interface that is bound to the mediator
	 *
	 * @see Gadget
	 */
	interface GadgetFactory<G extends Gadget, E extends GomElement, C extends GadgetContext<? extends E>>
	{
		/**
		 * Make a UI gadget.
		 *
		 * @param context the context related to this gadget object
		 * @return gadget element
		 */
		G create( C context );
	}

	/**
	 * Contextual value object for the communication between gadget component and value mediator.
	 *
	 * <P><I>Note</I>: This interface is intended to be implemented only by FirstSpirit and must
	 * therefore not be implemented by module developers.</P>
	 *
	 * @param <F> type of the related element
	 */
	interface ValueContext<F extends GomFormElement>
	{
		/**
		 * Query the GOM element object associated with this call.
		 *
		 * @return element object to be mediated
		 */
		F getGom();

		/**
		 * Query the specialists broker for this element.
		 *
		 * @return broker
		 */
		SpecialistsBroker getBroker();

		/**
		 * Query the container value which may be used a landing zone for complex structures.
		 *
		 * @return complex data value as a container element or <code>null</code>. If <code>null</code> is returned, no
		 * container is provided by the framework. In this case it is up to the mediator to figure out a way to store
		 * the value.
		 */
		DataValue getContainer();

		/**
		 * Query the raw value of the related element, if present.
		 *
		 * @return the element value in document representation or <code>null</code>.
		 */
		Element getValue();
	}

	/**
	 * Interface describing the ability to instantiate mediator objects for the element attached to this value
	 * factory.
	 *
	 * <P><I>Note</I>: This interface is intended to be implemented only by FirstSpirit and must
	 * therefore not be implemented by module developers.</P>
	 */
	interface ValueMediatorFactory
	{
		/**
		 * Instantiate the related value mediator on base of the given context.
		 *
		 * @param context valid context
		 * @return mediator bound to the context
		 */
		ValueMediator<?> createValue( ValueContext<?> context );
	}

	/**
	 * Extension interface for factory objects which are able to create correct GOM elements in a data store.
	 *
	 * <P><I>Note</I>: This interface is intended to be implemented only by FirstSpirit and must
	 * therefore not be implemented by module developers.</P>
	 */
	interface GomType
	{
		/**
		 * Indicates whether an element produced by this factory object represents a value, e.g. element value
		 * or (only in case of a container type) and attribute.
		 *
		 * @return <code>true</code> if the element object is a value reference.
		 */
		boolean isValue();

		/**
		 * Query the class type of this factory's elements.
		 *
		 * @return a representive of the element class. The related object is extension of the interface
		 * {@link GomElement}.
		 */
		Class<? extends GomElement> getType();

		/**
		 * Create an element contained by the related store.
		 *
		 * @return newly created element.
		 */
		GomElement createElement();
	}

	/**
	 * Basic interface for all value factories determining the value type of an element.
	 *
	 * <P><I>Note</I>: This interface is intended to be implemented only by FirstSpirit and must
	 * therefore not be implemented by module developers.</P>
	 */
	interface ValueType
	{
		/**
		 * Indicates whether an element of this type is kind of a container type. This, like {@link #getType()} may be
		 * evaluated in order to get a sufficient indication about the type of the related element. The exact type,
		 * however, must only be inspected by respecting the type of the container.
		 *
		 * @return <code>true</code> if the element can hold complex content.
		 */
		boolean isContainer();

		/**
		 * Returns the type associated with the related GOM element, i.e. an attribute value for a container type element
		 * (data or page reference form element), a simple Java type (e.g. <code>Boolean</code> or <code>Integer</code>)
		 * in case of atomic value elements or <code>Element</code>'s in case of ordered resp.
		 * hierarchically organized content. If a more concrete value interface is implemented by an element,
		 * an instance of this interface could be attached to it as a value wrapper.
		 * If the given return value equals <code>String</code> per se, consider this value. If on the other hand hold
		 * the greatest common denominator to all element types used as an attribute, you might receive the class of
		 * the {@link org.w3c.dom.Attr} class, or if no attributes are allowed <code>Object.class</code>.
		 *
		 * @return Java element type
		 */
		Class<?> getType();

		/**
		 * In case of a container element return the super interface shared by all the element types
		 * contained by that element.
		 *
		 * @return element type in document
		 */
		Class<?> getElementType();
	}
}
