package de.galbevo.firstspirit.access.template;

/**
 * A method is an element that can be evaluated to an object.
 */
public interface Method extends TemplateElement, Expression {
	/**
	 * Returns the name of the method.
	 *
	 * @return the name of the method
	 */
	String getName();

	/** Sets the current position in the source. */
	void setSourceLine(int sourceLine);

	/** Sets the current position in the source. */
	void setSourceColumn(int sourceColumn);

	/** Adds a new parameter to this method. */
	void addParameter(Expression argument);

	/** Performs the parsing check on this method. */
	void checkSyntax() throws ParsingError;

	/** Returns the parameter with the given name. */
	Expression getParameter(String name);
}
