/*
 * Adds a template method print to DomElement values. Method calls on DomElement instances reach
 * invokeMethod, and print writes the element's text form, produced by toText(false), to the
 * evaluator's output. Every other method name returns NO_SUCH_METHOD.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.parser.eval.Enhancer;

import java.io.IOException;
import java.util.List;

public class DomElementEnhancer implements Enhancer
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<?> getEnhancedClass()
	{
		return DomElement.class;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object invokeMethod(final String name, final Class clazz, final Object instance, final List argList, final Evaluator evaluator) throws Exception
	{
		final DomElement dom = (DomElement) instance;
		if ("print".equals(name)) {
			print(evaluator, dom);
			return null;
		}
		return NO_SUCH_METHOD;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object resolveAttribute(final String name, final Class clazz, final Object instance, final Evaluator evaluator) throws Exception
	{
		// Returns null for every attribute name.
		return null;
	}

	public void print(final Evaluator evaluator, final DomElement dom) throws IOException
	{
		evaluator.print(dom.toText(false));
	}
}
