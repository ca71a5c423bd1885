package de.galbevo.firstspirit.generate;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.access.template.Text;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.parser.Printable;
import de.galbevo.firstspirit.parser.impl.Parser;
import de.galbevo.firstspirit.parser.impl.TextImpl;
import de.galbevo.firstspirit.parser.impl.functions.FunctionFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.regex.Pattern;

/**
 * Utility Methods for the FirstSpirit Expression Language (FSEL).
 */
public class ParserUtil {

	private ParserUtil() {
	}

	/**
	 * Parse a template from a reader.
	 *
	 * @param template The template to parse
	 * @return The template document
	 * @throws ParsingError Parsing error
	 * @throws IOException IOException
	 */
	public static TemplateDocument parseTemplate(final Reader template) throws ParsingError, IOException {
		return Parser.parseTemplate(template, FunctionFactoryHolder.FACTORY);
	}

	/**
	 * Parse a template.
	 *
	 * @param template The template to parse
	 * @return The template document
	 * @throws ParsingError Parse error
	 */
	public static TemplateDocument parseTemplate(final String template) throws ParsingError {
		return Parser.parseTemplate(template, FunctionFactoryHolder.FACTORY);
	}

	/**
	 * Parse a template in strict mode.
	 *
	 * @param template The template to parse
	 * @return The template document
	 * @throws ParsingError Parsing error
	 */
	public static TemplateDocument parseTemplateInStrictMode(final String template) throws ParsingError {
		return Parser.builder().functionFactory(FunctionFactoryHolder.FACTORY).strictMode().parseTemplate(template);
	}

	/**
	 * Parse an expression.
	 *
	 * @param expression The expression String
	 * @return The parsed Expression
	 * @throws ParsingError Parsing error.
	 */
	public static Expression parseExpression(final String expression) throws ParsingError {
		return Parser.parseExpression(expression, FunctionFactoryHolder.FACTORY);
	}

	/**
	 * Checks if the specified string is a valid identifier for a variable
	 * name.
	 *
	 * @param name The variable name
	 * @return True iff the name is a valid variable name
	 */
	public static boolean isValidIdentifier(String name) {
		// The literals true, false and null match the pattern but are reserved, so they are
		// rejected before the regex test.
		return !("false".equals(name)
				|| "true".equals(name)
				|| "null".equals(name))
				&& VALID_IDENTIFIER_PATTERN.matcher(name).matches();
	}

	/**
	 * Printing template documents to a String.
	 *
	 * @param evaluator A valid Evaluator
	 * @param doc       The Template
	 * @return The Template as String
	 */
	public static String printDocumentToString(final Evaluator evaluator,
											   final TemplateDocument doc) {
		final StringWriter out = new StringWriter();
		try {
			printDocument(evaluator, doc, out);
		} catch (IOException e) {
			// The checked IOException is wrapped unchecked; a StringWriter itself does not raise
			// one.
			throw new IOError(e);
		}
		return out.toString();
	}

	/**
	 * Printing a document.
	 *
	 * @param evaluator A valid Evaluator
	 * @param doc       The Template document
	 * @param out       An output Writer
	 * @throws IOException IOException
	 */
	public static void printDocument(Evaluator evaluator, TemplateDocument doc, Writer out) throws IOException {
		// The evaluator's writer is swapped only while printing; finally restores it even if
		// printing fails.
		Writer oldOut = evaluator.getOut();
		evaluator.setOut(out);
		try {
			evaluator.print(doc);
		} finally {
			evaluator.setOut(oldOut);
		}
	}

	/**
	 * Splits all text nodes of the given element (deep) into single line nodes.
	 * <p><code>Text("foo\nbar\nbaz")</code> is replaced by
	 * <code>Text("foo\n"), Text("bar\n"), Text("baz")</code>
	 * </p>
	 *
	 * @param element The root element
	 */
	public static void splitTextNodes(TemplateElement element) {
		int len = element.getChildCount();
		for (int i = 0; i < len; i++) {
			TemplateElement child = element.getChildAt(i);
			if (child instanceof Text) {
				Text text = (Text) child;
				String value = text.getText();
				// split drops trailing empty strings, so "a\n" gives one element and is left
				// alone, while "a\nb\n" gives two.
				String[] arr = value.split("\n");
				if (arr.length > 1) {
					text.setText(arr[0] + '\n');
					// Every part but the last gets its newline back; the last gets one only if the
					// original text ended with a newline.
					for (int j = 1, l = arr.length - 1; j <= l; j++) {

						// New nodes take the source line of the original plus their offset, and
						// column 1.
						child = new TextImpl(j == l && !value.endsWith("\n")
								? arr[j] : (arr[j] + '\n'), text.getSourceLine() + j, 1);

						// Inserting at ++i moves the loop index past the new nodes so they are not
						// split again.
						element.insertChild(++i, (Printable) child);
					}
					// The loop bound grows by the number of inserted nodes so the children after
					// them are still visited.
					len += arr.length - 1;
				}
			} else {
				// Non-text children are split recursively, so the split reaches all depths.
				splitTextNodes(child);
			}
		}
	}

	/**
	 * Creates a dummy Template document for the specified source code.
	 *
	 * @param source  The source code
	 * @param message A message explaining why the template cannot be evaluated
	 * @return A Template document
	 */
	public static TemplateDocument getDummyDocument(final String source, final String message) {
		return new TemplateDocument() {
			@Override
			public void setInfo(String s) {
			}

			@Override
			public int getCurrentSourceColumn() {
				return 0;
			}

			@Override
			public int getCurrentSourceLine() {
				return 0;
			}

			@Override
			public int getSourceColumn() {
				return 0;
			}

			@Override
			public int getSourceLine() {
				return 0;
			}

			@Override
			public void setSourceObject(Object o) {
			}

			@Override
			public Object getSourceObject() {
				return null;
			}

			@Override
			public void removeChild(int index) {
				throw new IndexOutOfBoundsException(Integer.toString(index));
			}

			@Override
			public void insertChild(int index, Printable printable) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean isEmpty() {
				return false;
			}

			@Override
			public String getInfo() {
				return message;
			}

			@Override
			public void printSource(PrintWriter out) {
				out.print(source);
			}

			@Override
			public boolean isAnonymous() {
				// A document counts as anonymous only when a message is given.
				return message != null;
			}

			@Override
			public int getChildCount() {
				return 0;
			}

			@Override
			public TemplateElement getChildAt(int index) {
				throw new IndexOutOfBoundsException(Integer.toString(index));
			}

			@Override
			public void print(Evaluator evaluator) throws IOException {
				// Printing logs the message as an error and writes the raw source unchanged
				// instead of evaluating it.
				evaluator.logError(message);
				evaluator.getOut().write(source);
			}
		};
	}

	/**
	 * A holder class loads the factory lazily on first use, with thread safety from class
	 * initialization.
	 */
	private static class FunctionFactoryHolder {
		private static final FunctionFactory FACTORY;

		static {
			FunctionFactory _factory = null;
			try {
				GenericClassFactory classFactory = FactoryRegistry.getFactory(GenericClassFactory.class);
				Class<?> clazz = classFactory.loadClass(FUNCTION_FACTORY_CLASS, ParserUtil.class.getClassLoader());
				// Any failure is logged and leaves FACTORY null, which is then passed on to every
				// parse call.
				_factory = (FunctionFactory) clazz.newInstance();
			} catch (Exception e) {
				Logging.logError("cannot create '" + FUNCTION_FACTORY_CLASS + "' - " + e, e, ParserUtil.class);
			}
			FACTORY = _factory;
		}
	}

	/**
	 * Pattern for valid identifiers.
	 */
	private static final Pattern VALID_IDENTIFIER_PATTERN = Pattern.compile("[a-zA-Z_]+[a-zA-Z_0-9]*");

	private static final String FUNCTION_FACTORY_CLASS = "de.galbevo.firstspirit.generate.functions.FunctionFactoryImpl";
}
