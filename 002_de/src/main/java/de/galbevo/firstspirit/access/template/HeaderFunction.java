package de.galbevo.firstspirit.access.template;

import de.galbevo.firstspirit.parser.Printable;

import java.util.List;

/**
 * An Expression as well, so a header function can be evaluated through eval. The setters take a
 * line and column so that a ParsingError can report where a bad parameter was written.
 */
public interface HeaderFunction extends TemplateElement, Expression {
	/** Sets the current position in the source. */
	public void init(int sourceLine, int sourceColumn);

	/** Returns the name of the header function. */
	public String getFunctionName();

	/** Returns the name of the result variable set by this header function. */
	public String getResultVariableName();

	/** Sets the name of the result variable. */
	public void setResultVariableName(String resultVariableName);

	/** Sets the name of the function context to use. */
	public void setContextName(String contextName);

	/** Returns the name of the function context to use. */
	public String getContextName();

	/** Sets the parameter with the given name to the given value. */
	public void setParameter(String name, TemplateElement value, int line, int column) throws ParsingError;

	/** Returns the parameter with the given name. */
	public TemplateElement getParameter(String name);

	/** Sets the array parameter with the given name to the given value. */
	public void setArrayParameter(String name, List<Printable> values, int line, int column)
			throws ParsingError;

	/** Returns the array parameter with the given name. */
	@SuppressWarnings("unchecked")
	public List getArrayParameter(String name);

	/** Sets the node parameter with the given name to the given value. */
	public void setNodeParameter(String name, String nodeName, int line, int column)
			throws ParsingError;

	/** Returns the node parameter with the given name. */
	public String getNodeParameter(String name);

	/** Performs the parsing check on this element. */
	public void checkSyntax() throws ParsingError;
}
