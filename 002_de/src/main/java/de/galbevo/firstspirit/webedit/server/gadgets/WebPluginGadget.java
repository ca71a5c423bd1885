package de.galbevo.firstspirit.webedit.server.gadgets;

import java.io.Serializable;

/**
 * A server gadget optimized for injecting into simple UI widgets in webclient.
 * These widgets are created on demand by the controller named by {@link WebPluginGadgetFactory#getControllerName()}.
 *
 * @param <C> The widget configuration type.
 */
public interface WebPluginGadget<C extends Serializable> extends GwtServerGadget<C> {

    /**
     * Returns a HTML content snippet which will be injected into the plain webclient DOM. The content snippet has to
     * contain at least two ids:
     * <dl>
     *   <dt><code>id="self"</code></dt>
     *   <dd>
     *     This is the ID of the enclosing element of the html snippet (for instance a div). It must contain all
     *     dependencies of the content not described by {@link WebPluginGadgetFactory#getControllerName()} or
     *     {@link WebPluginGadgetFactory#getScriptUrls()}.
     *     It should contain all CSS classes required for the main element. It should *not* contain any value-holders
     *     containing variable input.
     *   </dd>
     *   <dt><code>id="value-holder"</code></dt>
     *   <dd>
     *   This element is the size-defining container for the content. Its maximum width and height defines the size of
     *   the complete content including all labels and decorators. It will be used as input (text-area, dropdown, ...)
     *   of the rendered content, so if you have some additional labels/headers for your main content additional elements
     *   have to be created by the controller.
     *   </dd>
     * </dl>
     *
     * @return The HTML content. Will not be <code>null</code>
     */
    String getView();
}
