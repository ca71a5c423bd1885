package de.galbevo.firstspirit.access.store.templatestore;

import org.w3c.dom.Element;

/**
 * An instance of this interface will be provided by a GuiDefinition.
 *
 * @see GuiDefinition
 */
public interface EditorDefinition {
    /**
     * Constant entityConversion
     * no entity conversion will be performed
     * value: "none"
     */
    int CONVERSION_NONE = 0;

    /**
     * Constant entityConversion
     * Default behaviour: All characters above 127, &lt;, &gt;, &quot; and &apos; will be replaced
     * value: "default"
     */
    int CONVERSION_DEFAULT = 1;

    /**
     * Constant entityConversion
     * quote will be converted, this is used if you use quoting for the attribute.
     * nothing else will be converted.
     * value: "quote"
     */
    int CONVERSION_QUOTE = 2;

    /**
     * Returns the name of the component which has to be displayed on that page.
     *
     * @return a String containing the assigned name
     */
    String getName();

    /**
     * entity conversion can be:
     * <ul>
     * <li>none - no conversion at all</li>
     * <li>default - all characters above 127, &lt;,&gt;,',&#34; will be substituted</li>
     * <li>quote - quote, will be substituted with &amp;quot;</li>
     * </ul>
     *
     * @return the entity conversion, one of the {@code CONVERSION_*} constants
     */
    int getEntityConversion();

    /**
     * Returns an W3C DOM Element that contains the XML defintion of the editor.
     *
     * @return an Element
     */
    Element getElement();

}
