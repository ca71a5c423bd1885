/*
 * Template method guiDoc that takes a string expression as its first parameter. It returns the
 * documentation that a GomInspector, built from the generation context's user service, gives for
 * that element name. A named parameter is rejected in the first position by addParameter, and in
 * any position by checkParameter. checkSyntax requires at least one parameter.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomInspector;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;

import java.util.List;

public class GuiDocMethod extends MethodImpl
{
	//~ Static fields ----------------------------------------------------------------------------------------------------

	public static final String NAME = "guiDoc";

	//~ Constructors -----------------------------------------------------------------------------------------------------

	public GuiDocMethod(final int line, final int col)
	{
		super(NAME, line, col);
	}

	//~ Methods ----------------------------------------------------------------------------------------------------------

	@Override
	public void addParameter(final Expression param) throws ParsingError
	{
		// Only the first position is checked here; later named parameters go to checkParameter.
		if ((getParameters().size() == 0) && (param instanceof NamedParameter))
			throw new ParsingError("guiDoc: first parameter must be a string expression", param.getSourceLine(),
													 param.getSourceColumn());
		super.addParameter(param);
	}

	@Override
	protected void checkParameter(final NamedParameter param) throws ParsingError
	{
		throw new ParsingError("guiDoc: unsupported parameter name '" + param.getName() + "'", param.getSourceLine(),
													 param.getSourceColumn());
	}

	@Override
	public void checkSyntax() throws ParsingError
	{
		if (getParameters().size() == 0)
		{
			throw new ParsingError("guiDoc: needs at least one parameter string expression", getSourceLine(), getSourceColumn());
		}
	}

	@Override
	public Object eval(final Evaluator evaluator) throws Exception
	{
		final List<Object> arguments = getArguments(evaluator);

		// Only the first argument is used, converted with toString; a null argument throws a
		// NullPointerException here.
		final String elementName = arguments.get(0).toString();

		// The evaluator must be a GenerationContext, otherwise the cast throws a
		// ClassCastException.
		final UserService userService = ((GenerationContext) evaluator).getUserService();
		final GomInspector inspector = new GomInspector(UserServiceDelegatingSpecialistsBroker.from(userService));

		return inspector.getElementDocumentation(elementName);
	}
}
