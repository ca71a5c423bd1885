package de.galbevo.firstspirit.ui.gadgets;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;

import java.io.Serializable;

/**
 * Value object to identify any gadget or specific parts within that gadget in a gadget hierarchy of a form.
 *
 */
public final class GadgetIdentifier {

	/**
	 * Name for the form tag. Is used by {@link #from(GomFormElement)}.
	 */
	public static final String FORM_TAG = "_FORM_";

	/**
	 * Name and key must be non-null, because equals dereferences both without checking.
	 */
	private final String _name;
	private final Serializable _key;
	private final GadgetIdentifier _innerNode;
	private final Language _language;
	/**
	 * Lazily computed hash; zero means not yet computed, so a true hash of zero is recomputed on
	 * every call.
	 */
	private int _hashCode;

	/**
	 * Factory method to create an identifier for a form.
	 *
	 * @param form the form to identify.
	 *
	 * @return a new instance
	 */
	public static GadgetIdentifier from(final GomFormElement form) {
		// Forms use the constant tag as key, so two forms with the same name get equal
		// identifiers.
		return on(form.name(), FORM_TAG);
	}

	/**
	 * Factory method to create an identifier for a gadget. For nested gadgets use {@link #envelop(String, Serializable)}.
	 *
	 * @param name the property name related to value holding gadget
	 * @param key  the key of the gadget, will be used either a a long representing a count in a array or as a CID reference.
	 * @return a new instance.
	 */
	public static GadgetIdentifier on(final String name, final Serializable key) {
		return new GadgetIdentifier(name, key, /* inner   */ null, /* language */ null);
	}

	/**
	 * Method to create an identifier for a gadget which is inside another gadget.
	 *
	 * @param name the property name related to value holding gadget
	 * @param key  the key of the gadget
	 * @return a new instance.
	 */
	public GadgetIdentifier envelop(final String name, final Serializable key) {
		// The current identifier becomes the inner node, building a chain from the outer to the
		// innermost gadget.
		return new GadgetIdentifier(name, key, /* inner   */ this, /* language */ null);
	}

	/**
	 * For language editing this method creates a clone with a language.
	 *
	 * @param language the language to be tagged.
	 * @return a new instance.
	 */
	public GadgetIdentifier forLanguage(final Language language) {
		// Language is not part of equals or hashCode, so the copy stays equal to this identifier.
		return new GadgetIdentifier(getName(), getKey(), getInnerNode(), language);
	}

	private GadgetIdentifier(final String name, final Serializable key, final GadgetIdentifier innerNode, final Language language) {
		_name = name;
		_key = key;
		_innerNode = innerNode;
		_language = language;
	}

	/**
	 * Returns the name of the property bound by the gadget identified by this instance.
	 *
	 * @return name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Returns the key used for identify this gadget.
	 *
	 * @return the gadget key
	 */
	public Serializable getKey() {
		return _key;
	}

	/**
	 * Returns the language identified by this instance.
	 *
	 * @return the language
	 */
	public Language getLanguage() {
		return _language;
	}

	public GadgetIdentifier getInnerNode() {
		return _innerNode;
	}

	@Override
	@HideJavaDoc
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof GadgetIdentifier) {
			final GadgetIdentifier other = (GadgetIdentifier) obj;
			// The language is deliberately left out of the comparison.
			if (!_name.equals(other.getName())) {
				return false;
			}
			if (!_key.equals(other.getKey())) {
				return false;
			}
			// Inner nodes are compared recursively along the whole chain.
			if (_innerNode != null) {
				return _innerNode.equals(other.getInnerNode());
			} else {
				return other.getInnerNode() == null;
			}

		} else {
			return false;
		}
	}

	@Override
	@HideJavaDoc
	public int hashCode() {
		if (_hashCode == 0) {
			// Uses the same fields as equals, keeping equal identifiers with equal hashes.
			_hashCode = new HashCodeBuilder(759)
					.append(_name).append(_key).append(_innerNode)
					.toHashCode();
		}
		return _hashCode;
	}

	@Override
	@HideJavaDoc
	public String toString() {
		// Only name and key are shown; inner node and language are left out.
		return "GId{" + _name + "," + _key + "}";
	}

}
