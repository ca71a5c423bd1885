/*
 * Pairs a variable name with a one-argument evaluation returning an object.
 */
package de.galbevo.firstspirit.parser;

public interface Lambda {
	String getVariableName();

	Object eval(Object arg);
}
