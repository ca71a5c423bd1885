package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.HideJavaDoc;

import java.awt.Point;
import java.util.Map;

/**
 * A browser node represents an element within the embedded browser's DOM tree.
 */
public interface BrowserNode {

    /**
     * Allows to set css style attributes on this node.
     *
     * @param styleId id
     * @param styleValue value
     * @throws DocumentGoneException When the referenced browser does no longer exist.
     */
    void setStyleAttribute(String styleId, String styleValue) throws DocumentGoneException;

    /**
     * Allows to set multiple CSS style attributes on this node at once
     *
     * @param styles style id to style value map
     * @throws DocumentGoneException When the referenced browser does no longer exist.
     */
    void setStyleAttributes(Map<String, String> styles) throws DocumentGoneException;

    /**
     * Replaces this node's content with the given markup; throws DocumentGoneException once the
     * browser document no longer exists.
     */
    void setInnerHTML(String html) throws DocumentGoneException;

    /**
     * Scrolls the element so that it becomes visible on the browser view port.
     *
     * @throws DocumentGoneException When the referenced browser does no longer exist.
     */
    void scrollIntoView() throws DocumentGoneException;

    /**
     * Returns the location of the browser element
     * represented by this instance on screen (if it is available).
     *
     * @return the location of the node element or null.
     * @throws DocumentGoneException When the referenced browser does no longer exist.
     */
    @HideJavaDoc
    Point getLocationOnScreen() throws DocumentGoneException;

}
