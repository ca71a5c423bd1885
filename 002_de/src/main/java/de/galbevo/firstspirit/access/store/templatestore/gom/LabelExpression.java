package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * An expression is defined by a pattern how to root the phrase in the specified language.
 *
 * 
 */
public interface LabelExpression {
	/**
	 * The language abbreviation this expression associate to.
	 */
	String getLang();
	
	/**
	 * The expression for building an actual label.
	 */
	String getText();
}
