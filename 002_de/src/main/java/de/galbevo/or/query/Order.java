package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.StringUtil;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.StringComparator;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Defines the order of {@link de.galbevo.or.Record Record}s in a
 * collection (or result set).
 */
public class Order implements Cloneable, Serializable {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;



	/**
	 * Equality compares attribute names through this comparator, while hashCode hashes the raw
	 * string. Equal orders are therefore only guaranteed equal hashes when the comparator agrees
	 * with String.equals.
	 */
	private static final Comparator<String> ATTRIBUTE_COMPARATOR = new StringComparator();



	private String _attribute;
	private final boolean _ascending;



	/**
	 * Construktor with attribute of entity and ordering is ascending
	 *
	 */
	public Order(final String attribute) {
		this(attribute, true);
	}

	/**
	 * Construktor with  Name of the attribute of the entity in the collection
	 * to compare with and order specifies if the ordering is ascending.
	 *
	 * @param	attribute attribute to order by
	 * @param	ascending ordering
	 * @post	_attribute := attribute;
	 * @post	_ascending := ascending;
	 * @throws NullPointerException if attribute is <code>null</code>
	 * @throws IllegalArgumentException if <code>attribute.length() == 0</code>
	 */
	public Order(final String attribute, final boolean ascending) {

		if (attribute == null) {
			// Null and empty names are rejected up front, so _attribute is non-null after
			// construction.
			throw new NullPointerException("Order: Attribute missing");
		}

		if (attribute.length() == 0) {
			throw new IllegalArgumentException("Order: Invalid attribute name \"\"");
		}

		_attribute = attribute;
		_ascending = ascending;
	}


	@HideJavaDoc
	@Override
	public Order clone() throws CloneNotSupportedException {
		return (Order)super.clone();
	}


	@HideJavaDoc
	public void applyLanguage(final String languageAbbreviation) {
		if (_attribute != null && _attribute.indexOf(Constraint.LANGUAGE_TEMPLATE) != -1) {
			// Mutates this order in place, so clones taken earlier keep the placeholder.
			_attribute = StringUtil.replaceInString(_attribute, Constraint.LANGUAGE_TEMPLATE, languageAbbreviation);
		}
	}

	/**
	 * Returns the name of the attribute of the entity to sort the collection.
	 *
	 * @return attribute name
	 */
	public String getAttribute() {
		return _attribute;
	}



	/**
	 * Determines whether the order is ascending.
	 *
	 * @return <code>true</code> if the order is ascending, otherwise <code>false</code>
	 */
	public boolean isAscending() {
		return _ascending;
	}



	@HideJavaDoc
	@Override
	public String toString() {
		// Includes Object's identity string, e.g. "de.galbevo.or.query.Order@1a2b{name, asc}".
		return super.toString() + '{' + _attribute + (_ascending ? ", asc}" : ", desc}");
	}


	@HideJavaDoc
	@Override
	public boolean equals(final Object object) {

		if (object == null) {
			return false;
		}

		if (this == object) {
			return true;
		}

		// Requires the exact same class, so a subclass is never equal to a plain Order.
		if (object.getClass() == getClass()) {

			return ATTRIBUTE_COMPARATOR.compare(_attribute, ((Order)object)._attribute) == 0 &&
				   _ascending == ((Order)object)._ascending;
		}

		return false;
	}



	@HideJavaDoc
	@Override
	public int hashCode() {
		return new HashCodeBuilder()
			.append(_attribute)
			.append(_ascending)
			.toHashCode();
	}



}
