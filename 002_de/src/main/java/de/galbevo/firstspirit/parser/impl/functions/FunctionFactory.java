/*
 * Creates header functions and template methods by name; CmsHeaderImpl passes it to HeaderParser.
 */
package de.galbevo.firstspirit.parser.impl.functions;

import de.galbevo.firstspirit.access.template.HeaderFunction;
import de.galbevo.firstspirit.access.template.Method;

public interface FunctionFactory
{
  public HeaderFunction createHeaderFunction(String name);

  public Method createFunction(String name);
}
