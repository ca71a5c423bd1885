/*
 * Adapts the template parser to the ScriptEngine interface. getExecutable parses the source,
 * dropping a leading shebang line, and wraps the resulting TemplateDocument in a
 * TemplateExecutable. checkSyntax runs the same parse and discards the result. Each execution
 * prints the template through its own new EvaluatorImpl, so the engine holds no state between
 * calls, and setClassLoader ignores its argument.
 */
package de.galbevo.firstspirit.server.script;

import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.script.ExecutionException;
import de.galbevo.firstspirit.access.script.ScriptEngine;
import de.galbevo.firstspirit.access.script.SyntaxError;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.generate.EmptyWriter;
import de.galbevo.firstspirit.parser.EvaluatorImpl;
import de.galbevo.firstspirit.parser.impl.Parser;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class TemplateEngine implements ScriptEngine {

	public static final String ENGINE_NAME = "FirstSpirit";

	@Override
	public void setClassLoader(final ClassLoader scriptClassLoader) {
		// not needed
	}

	@Override
	public String getScriptEngineName() {
		return ENGINE_NAME;
	}

	@Override
	public Executable getExecutable(final String scriptSource) throws SyntaxError {
		try {
			// a leading shebang line ("#!" or "//!") is skipped before parsing
			final int newLineAt = scriptSource.indexOf('\n') + 1;
			final TemplateDocument document;
			if(newLineAt > 0 && (scriptSource.startsWith("#!") || scriptSource.startsWith("//!"))) {
				document = Parser.parseTemplate(scriptSource.substring(newLineAt));
			} else {
				document = Parser.parseTemplate(scriptSource);
			}
			return new TemplateExecutable(document);
		} catch(ParsingError e) {
			// The parser's line and column are carried into the SyntaxError. When a shebang was
			// stripped, the parsed text begins at the second source line.
			throw new SyntaxError(e, e.getLine(), e.getColumn());
		}
	}

	@Override
	public void checkSyntax(final String scriptSource) throws SyntaxError {
		// will throw a SyntaxError on error parsing the template
		getExecutable(scriptSource);
	}

	private static class TemplateExecutable implements Executable {
		private final TemplateDocument _template;

		TemplateExecutable(final TemplateDocument template) {
			_template = template;
		}

		@Override
		public Object execute(final Map<String, Object> context) throws ExecutionException {
			final StringWriter out = new StringWriter();
			execute(context, out, EmptyWriter.INSTANCE);
			return out.toString();
		}

		public Object execute(final Map<String, Object> context, final Writer out, final Writer err) throws ExecutionException {
			try {
				// The context entries are copied into a new HashMap, so entries the template adds
				// or replaces do not change the caller's map.
				final EvaluatorImpl evaluator = new EvaluatorImpl(new HashMap<>(context));
				evaluator.setErrorOut(err);
				evaluator.setOut(out);
				// Printing writes through the evaluator's writers; an IOException there surfaces
				// as an ExecutionException.
				_template.print(evaluator);
				return null;
			} catch(IOException e) {
				throw new ExecutionException(e);
			}
		}
	}
}
