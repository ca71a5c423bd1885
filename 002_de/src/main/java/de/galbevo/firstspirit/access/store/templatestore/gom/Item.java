/*
 * Base for named enumeration-like values. Each item's name must match a public method "is" + name
 * returning primitive boolean on the concrete class. That method is resolved on construction and
 * again after deserialization, and its annotations serve as the item's metadata. Equality and
 * hashing use only the name.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.text.ValueOfContractor;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.IllegalValueArgumentException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * The basic for values defined by an enumeration.
 *
 *
 */
public abstract class Item implements Serializable, ValueOfContractor {
	private static final long serialVersionUID = 1L;

	private final String _name;
	private int _hashCode;
	/**
	 * This field is transient and is restored by readObject through checkValid.
	 */
	private transient Method _method;

	protected Item(String name) {
		_name = name;
		checkValid();
	}

	private void checkValid() {
		try {
			// For example, the name "Created" requires an isCreated() method. getMethod also finds
			// inherited public methods.
			_method = this.getClass().getMethod("is" + _name);
			// Only a primitive boolean return type passes; Boolean does not.
			if (boolean.class.isAssignableFrom(_method.getReturnType())) {
				return;
			} else {
				throw new IllegalArgumentException(_name + " must return boolean!");
			}
		} catch (NoSuchMethodException e) {
			// A missing method becomes an IllegalValueArgumentException that carries the rejected
			// name.
			throw new IllegalValueArgumentException(_name + " is no valid item for " + this.getClass(), _name);
		}
	}
	

	public String getName() {
		return _name;
	}

	@Override
	public boolean equals(Object obj) {
		// Only names are compared, so items of different subclasses with the same name are equal.
		return obj instanceof Item && _name.equals(((Item) obj)._name);
	}

	@Override
	public int hashCode() {
		// Zero marks "not yet computed", so a hash that really is zero is recomputed on every
		// call.
		if (_hashCode == 0) {
			_hashCode = new HashCodeBuilder(9).append(_name).toHashCode();
		}
		return _hashCode;
	}

	@Override
	public String toString() {
		return _name;
	}

	public final <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
		return _method.getAnnotation(annotationClass);
	}

	/**
	 * Upper-cases the first character and lower-cases the rest.
	 *
	 * @param name
	 *            a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	protected static String camelize(String name) {
		StringBuilder camel = new StringBuilder();
		// "created" and "CREATED" both become "Created". An empty string throws at substring(0,
		// 1).
		camel.append(name.substring(0, 1).toUpperCase(Locale.ENGLISH));
		if (name.length() > 1) {
			camel.append(name.substring(1).toLowerCase(Locale.ENGLISH));
		}
		return camel.toString();
	}

	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		// Re-resolves the transient method and re-checks that the name is valid for the class.
		checkValid();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
}
