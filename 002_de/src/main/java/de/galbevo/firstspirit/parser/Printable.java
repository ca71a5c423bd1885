package de.galbevo.firstspirit.parser;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.io.IOException;

/**
 * Something, that can be printed (a template).
 */
public interface Printable extends TemplateElement {
	/**
	 * Print the core of the result.
	 *
	 * @param evaluator the {@link Evaluator}
	 * @throws java.io.IOException if writing the output fails
	 */
	void print(Evaluator evaluator) throws IOException;

	/**
	 * Returns the information about this {@link Printable} (like template name).
	 *
	 * @see TemplateDocument#setInfo(String)
	 * @return the information about this {@link Printable}
	 */
	String getInfo();

	/**
	 * Returns whether this {@link Printable} is an anonymous element or not.
	 *
	 * @return whether this {@link Printable} is an anonymous element or not
	 */
	boolean isAnonymous();
}
