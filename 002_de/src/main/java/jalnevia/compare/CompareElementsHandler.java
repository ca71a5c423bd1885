/*
 * A per-tag comparison hook; UNKNOWN leaves the decision to generic comparison.
 */
package jalnevia.compare;

import org.w3c.dom.Element;

public interface CompareElementsHandler {
	enum Difference { EQUAL, DIFFERENT, UNKNOWN }
	Difference compare(Element e1, Element e2);
}
