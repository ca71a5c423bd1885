package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.StringUtil;

/**
 * Super class for constraints which compares an attribute.
 */
public abstract class AbstractConstraint implements AttributeConstraint {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;

	private String _attributeName;



	/**
	 * @post _attributeName := attributeName;
	 *
	 * @param	attributeName name of the attribute
	 */
	@HideJavaDoc
	AbstractConstraint(final String attributeName) {
		_attributeName = attributeName;
	}



	@Override
	public abstract Type getType();



	//----------------------------------------------------------------------
	// Implementation of interface Constraint
	//----------------------------------------------------------------------
	@HideJavaDoc
	@Override
	public AbstractConstraint clone() throws CloneNotSupportedException {
		// The shallow copy shares the attribute name, which is harmless because strings are
		// immutable. Subclasses deep-copy any mutable state they hold.
		return (AbstractConstraint)super.clone();
	}



	/**
	 * Returns the name of the attribute.
	 *
	 * @return attribute name
	 */
	@Override
	public final String getAttributeName() {
		return _attributeName;
	}



	/**
	 * An attribute constraint always contributes a condition. In overrides this and reports empty
	 * when its value list is empty.
	 */
	public boolean isEmpty() {
		return false;
	}



	@HideJavaDoc
	@Override
	public String toString() {
		// Format is "TYPE, name", and Compare appends the value after it.
		return getType() + ", " + _attributeName;
	}



	@HideJavaDoc
	public void applyLanguage(final String languageAbbreviation) {
		// The placeholder is replaced in place, so a clone taken before this call keeps the
		// template. A null name or a name without the template is left unchanged.
		if(_attributeName != null && _attributeName.indexOf(LANGUAGE_TEMPLATE) != -1) {
			_attributeName = StringUtil.replaceInString(_attributeName, LANGUAGE_TEMPLATE, languageAbbreviation);
		}
	}


}
