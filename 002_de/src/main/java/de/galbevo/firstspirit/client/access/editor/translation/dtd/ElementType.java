package de.galbevo.firstspirit.client.access.editor.translation.dtd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Definition of one DTD element: its name, its attributes, its allowed content names and how often
 * it may occur.
 */
public class ElementType {
	
	/* Value type for pure text nodes */
	public static final String TYPE_TEXT = "#PCDATA";

	private final DTD _dtd;

	/* The name of the element */
	private final String _name;

	/* The possible attributes for this element. attribute name -> attribute definition */
	private final Map<String, Attribute> _attributes;

	/* The possible content types for this element */
	private final List<String> _contentTypes;

	/* An optional modifier for this element to define how often the element can occur */
	private Quantifier _quantifier;

	/**
	 * toString returns the DTD occurrence symbol written directly after a content group.
	 */
	public enum Quantifier {
		/* Once */
		ONCE(""),

		/* One or more */
		AT_LEAST_ONCE("+"),

		/* Zero or once */
		AT_MOST_ONCE("?"),

		/* Zero or more */
		ANY("*");

		private final String _symbol;

		Quantifier(String symbol) {
			_symbol = symbol;
		}

		@Override
		public String toString() {
			return _symbol;
		}
	}

	/**
	 * Constructs an element type. Used by the parent DTD.
	 *
	 * @param dtd
	 * 	The parent DTD
	 * @param elementType
	 * 	The name of the element.
	 */
	ElementType(DTD dtd, String elementType) {
		_dtd = dtd;
		_name = elementType;
		_attributes = new LinkedHashMap<String, Attribute>();
		_contentTypes = new ArrayList<String>();
	}

	/**
	 * Obtains the name of this element type (definition)
	 *
	 * @return The name of this element type
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Obtains all attributes for this element type.
	 *
	 * @return all attributes for this element type.
	 */
	Collection<Attribute> getAttributes() {
		// The view is read-only but reflects attributes added afterwards.
		return Collections.unmodifiableCollection(_attributes.values());
	}

	/**
	 * Adds a new attribute to this element type.
	 *
	 * @param attributeName
	 * 	The name of the attribute
	 * @param type
	 * 	The type of the attribute
	 * @return the attribute
	 */
	public Attribute addAttribute(String attributeName, Attribute.Type type) {
		return addAttribute(attributeName, type, false);
	}

	/**
	 * Adds a new attribute to this element type.
	 *
	 * @param attributeName
	 * 	The name of the attribute
	 * @param type
	 * 	The type of the attribute
	 * @param required
	 * 	flag whether this attribute is mandatory or not
	 * @return the attribute
	 */
	public Attribute addAttribute(String attributeName, Attribute.Type type, boolean required) {
		// The first registration of a name wins; a later call with another type or required flag
		// returns the existing attribute unchanged.
		Attribute attribute = _attributes.get(attributeName);
		if (attribute == null) {
			attribute = new Attribute(attributeName, type, required);
			_attributes.put(attributeName, attribute);
		}
		return attribute;
	}

	/**
	 * Obtains the number-modifier for this element
	 *
	 * @return the number-modifier for this element
	 */
	Quantifier getQuantifier() {
		return _quantifier;
	}

	/**
	 * Defines the number-modifier for this element
	 *
	 * @param quantifier
	 * 	The quantifier
	 */
	public void setQuantifier(Quantifier quantifier) {
		this._quantifier = quantifier;
	}

	/**
	 * Obtains the element types (all content element names) as Strings.
	 *
	 * @return a collection of the element types of this element.
	 */
	Collection<String> getElementTypes() {
		return Collections.unmodifiableList(_contentTypes);
	}

	/**
	 * Adds the given (sub-) element types to the list of possible element types for this element
	 *
	 * @param elementTypes
	 * 	The element type (names)
	 */
	public void allowContentElementTypes(String... elementTypes) {
		// Duplicates are dropped and the first insertion order is kept, so each name appears once
		// in the content group.
		for (String elementType : elementTypes) {
			if (!_contentTypes.contains(elementType)) {
				this._contentTypes.add(elementType);
			}
		}
	}

	/**
	 * Obtains an element (type) according to a given element name.
	 *
	 * @param elementType
	 * 	The element name
	 * @return an element type for the given name
	 */
	public ElementType getElementType(String elementType) {
		// Creates or reuses the type in the shared DTD and also allows it as content of this
		// element, so nesting is declared in one call.
		ElementType def = _dtd.getElementType(elementType);
		allowContentElementTypes(elementType);
		return def;
	}
}
