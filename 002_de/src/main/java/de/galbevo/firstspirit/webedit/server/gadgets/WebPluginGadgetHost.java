package de.galbevo.firstspirit.webedit.server.gadgets;

import com.google.common.annotations.GwtCompatible;

/**
 * Represents the FS running in the WebClient for some {@link WebPluginGadget}
 */
@GwtCompatible
public interface WebPluginGadgetHost {
    /**
     * returns the proxy wrapper of the DOM element with the given ID in the
     * DOM of the server-side {@link de.galbevo.firstspirit.webedit.html.HtmlView}.
     * The proxy wrapper is dynamically substitutable with any known DOM element type.
     *
     * Example:
     * <pre>
     *  SwingButton button = ((DocumentElement) webPluginGadgetHost.getElementById("shiny")).as(SwingButton.class);
     *  button.click();
     * </pre>
     *
     * @param id The ID of the element in the client side DOM.
     * @return The proxy wrapper element.
     */
    Object getElementById(String id);

    /**
     * Notifies FS that the {@link WebPluginGadget}'s SerializingValueHolder contents have changed.
     *
     * @see de.galbevo.firstspirit.webedit.server.gadgets.aspects.SerializingValueHolder
     */
    void onModification();
}
