/*
 * Contract for copying one source attribute value onto a destination element.
 */
package jalnevia.editor.imp;

import org.w3c.dom.Element;

public interface AttributeHandler
{
    String getSrcName();
    boolean hasDefault();
    void importValue(Element dst, String value);
}
