/*
 * Collects element type definitions by name and writes them out as DTD markup, encoded as UTF-8,
 * to a byte stream. getElementType creates a definition the first time a name is asked for and
 * returns that same instance afterwards, so settings from several callers add up on one entry. The
 * map keeps names in first-request order, and write follows that order. For each name, write emits
 * an ELEMENT declaration and then, if the element has attributes, an ATTLIST block.
 */
package de.galbevo.firstspirit.client.access.editor.translation.dtd;

import de.galbevo.firstspirit.common.IOError;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DTD {

	/**
	 * Element name -> element type definition
	 */
	private final Map<String, ElementType> _elementTypes;

	public DTD() {
		_elementTypes = new LinkedHashMap<String, ElementType>();
	}

	/**
	 * Obtains an element (type) according to a given element name.
	 *
	 * @param elementType
	 * 	The element name
	 * @return an element type for the given name
	 */
	public ElementType getElementType(String elementType) {
		// If the name is unknown, a new definition bound to this DTD is stored, so a later call
		// with the same name returns this instance.
		ElementType def = _elementTypes.get(elementType);
		if (def == null) {
			def = new ElementType(this, elementType);
			_elementTypes.put(elementType, def);
		}
		return def;
	}

	public void write(OutputStream out) {
		try {
			for (Map.Entry<String, ElementType> entry : _elementTypes.entrySet()) {
				ElementType elementType = entry.getValue();

				// Start the definition
				write("<!ELEMENT " + elementType.getName(), out);

				// Contents
				List<String> contents = new ArrayList<String>(elementType.getElementTypes());
				// With no allowed content the element is declared EMPTY. Otherwise, for example,
				// contents [B, A] with quantifier ANY give "<!ELEMENT X (A | B)*>".
				if (!contents.isEmpty()) {
					// Sorting works on the ArrayList copy because getElementTypes returns an
					// unmodifiable list. '#' sorts before letters, so #PCDATA comes first among
					// letter-initial names.
					Collections.sort(contents);

					write(" (", out);
					Iterator<String> it = contents.iterator();
					while (it.hasNext()) {
						String type = it.next();
						write(type, out);
						if (it.hasNext()) {
							write(" | ", out);
						}
					}
					write(")", out);

					// There is no "ZERO-OR-MORE" operator on a #PCDATA element. Switch between ONCE and ANY accordingly
					ElementType.Quantifier quantifier = elementType.getQuantifier();
					// Example: ["#PCDATA"] becomes ONCE, giving "(#PCDATA)". ["#PCDATA", "B"]
					// becomes ANY, giving "(#PCDATA | B)*". In both cases the element's own
					// quantifier is ignored.
					if (contents.contains(ElementType.TYPE_TEXT)) {
						if (contents.size() == 1) {
							quantifier = ElementType.Quantifier.ONCE;
						} else if (contents.size() > 1) {
							quantifier = ElementType.Quantifier.ANY;
						}
					}

					// A null quantifier adds no suffix, which has the same effect as ONCE with its
					// empty symbol.
					if (quantifier != null) {
						write(quantifier.toString(), out);
					}
				} else {
					write(" EMPTY", out);
				}
				write(">\n", out);

				// Attributes
				final Collection<Attribute> attributes = elementType.getAttributes();
				if (!attributes.isEmpty()) {
					write("<!ATTLIST " + elementType.getName() + '\n', out);
					for (Attribute att : attributes) {
						// Only the required flag chooses between the two keywords. Default values
						// are never written.
						final String needs = att.isRequired() ? "#REQUIRED" : "#IMPLIED";
						write('\t' + att.getName() + ' ' + att.getType().toString() + ' ' + needs + '\n', out);
					}
					write(">\n", out);
				}

				write("\n", out);
			}
		} catch (IOException e) {
			// Output already written stays in the stream when a later write fails.
			throw new IOError(e);
		}
	}

	private static void write(String string, OutputStream out) throws IOException {
		out.write(string.getBytes(StandardCharsets.UTF_8));
	}
}
