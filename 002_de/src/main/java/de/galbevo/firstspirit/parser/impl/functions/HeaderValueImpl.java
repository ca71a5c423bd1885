/*
 * Holds one CMS_VALUE: a variable name and, per language code, a map from attribute name to
 * template document, with "*" as the language-independent entry. The parser fills it through
 * setValue, printSource writes it back as CMS_VALUE, LANG and ATTR markup, and print binds the
 * object itself to its variable in the evaluator's context.
 */
package de.galbevo.firstspirit.parser.impl.functions;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.HeaderValue;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.parser.impl.AbstractPrintable;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Hilfsklasse für das Parsen von CMS_VALUE Anweisungen
 */
public class HeaderValueImpl extends AbstractPrintable implements HeaderValue {
	private String _variableName;
	/**
	 * TreeMaps at both levels, so printSource emits languages and attribute names in sorted order.
	 */
	private final Map<String, Map<String, Object>> _lang2values;

	public HeaderValueImpl(final int line, final int col) {
		super(line, col);
		_lang2values = new TreeMap<String, Map<String, Object>>();
	}

	public String getVariableName() {
		return _variableName;
	}

	public void setVariableName(final String value) {
		_variableName = value;
	}

	/**
	 * A null value removes the entry instead of storing it, and a language map left empty is
	 * dropped.
	 */
	public void setValue(final String language, final String name, final TemplateDocument value) {
		final boolean create = value != null;
		final Map<String, Object> map = getLanguageMap(language, create);

		if (create) {
			map.put(name, value);
		} else { // remove
			if (map != null) {
				map.remove(name);
				if (map.size() == 0) {
					_lang2values.remove(language);
				}
			}
		}
	}

	/**
	 * Falls back to "*" only when no map exists for the language; if the language map exists but
	 * lacks name, the result is null. Example: with entries under "*" and "EN", getValue("DE",
	 * "x") reads "*", but getValue("EN", "y") with no y there gives null.
	 */
	public TemplateDocument getValue(final String language, final String name) {
		Map map;

		for (map = getLanguageMap(language, false); ; ) {
			if (map == null) {
				map = getLanguageMap("*", false);
				if (map == null) {
					return null;
				}
			} else {
				return (TemplateDocument) map.get(name);
			}
		}
	}

	/**
	 * With create false, an unknown language yields null and nothing is added.
	 */
	private Map<String, Object> getLanguageMap(final String language, final boolean create) {
		Map<String, Object> result = _lang2values.get(language);

		if (create && result == null) {
			result = new TreeMap<String, Object>();
			_lang2values.put(language, result);
		}

		return result;
	}

	public void printSource(final PrintWriter out) {
		try {
			out.print("\t<CMS_VALUE name=\"");
			out.print(_variableName);
			out.print("\">\n");

			// Every language, including "*", is written as its own LANG element.
			for (final Map.Entry<String, Map<String, Object>> langEntry : _lang2values.entrySet()) {
				out.print("\t\t<LANG id=\"");
				printNormalized(out, langEntry.getKey(), "&#xa;");
				out.print("\">\n");

				final Map<String, Object> values = langEntry.getValue();

				for (final Map.Entry<String, Object> valueEntry : values.entrySet()) {
					out.print("\t\t\t<ATTR name=\"");
					printNormalized(out, valueEntry.getKey(), "&#xa;");
					out.print("\">\n");
					// Values go through toString and keep real newlines, while keys use &#xa; so
					// line breaks survive inside attribute quotes.
					printNormalized(out, valueEntry.getValue().toString(), "\n");
					out.print("</ATTR>");
				}
				out.print("\n\t\t</LANG>\n");
			}
			out.print("\t</CMS_VALUE>\n");
		} catch (final IOException e) {
			// The IOException declared by printNormalized is rethrown as the unchecked IOError.
			throw new IOError(e);
		}
	}

	/**
	 * Escapes markup characters, writes \r as a character reference, and replaces characters that
	 * are invalid in XML with '?'. Newlines are written as lineBreak, so attribute values can keep
	 * them as &#xa;.
	 */
	public static void printNormalized(final Writer writer, final String value, final String lineBreak) throws IOException {
		for (int i = 0; i < value.length(); ++i) {
			final char ch = value.charAt(i);
			switch (ch) {
				case '\n':
					writer.write(lineBreak);
					break;
				case '&':
					writer.write("&amp;");
					break;
				case '<':
					writer.write("&lt;");
					break;
				case '>':
					writer.write("&gt;");
					break;
				case '\t':
					writer.write("\t");
					break;
				case '\r':
					writer.write("&#xd;");
					break;
				case 0xfffe:
				case 0xffff:
					writer.write('?');
					break;
				default:
					// Control characters below 0x20 other than those listed above, and the
					// surrogate range 0xd800 to 0xdfff, become '?', so a character outside the
					// Basic Multilingual Plane is written as two '?'.
					if (((ch >= 0x20) && (ch <= 0xd7ff)) || (ch >= 0xe000)) {
						writer.write(ch);
					} else {
						writer.write('?');
					}
					break;
			}
		}
	}


	public void print(final Evaluator evaluator) {
		// Printing emits no text; it stores this object as the value of its variable in the
		// evaluator's context.
		evaluator.getContext().setVariableValue(_variableName, this);
	}
}
