/*
 * Calls a method on an instance, given the evaluator and argument list.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Evaluator;

import java.util.List;

public interface MethodInvoker {
  public Object invoke(Evaluator evaluator, Object instance, List<Object> argList) throws Exception;
}
