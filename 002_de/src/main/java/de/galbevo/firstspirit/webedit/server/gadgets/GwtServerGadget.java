package de.galbevo.firstspirit.webedit.server.gadgets;

import de.galbevo.common.base.ui.Gadget;
import de.galbevo.firstspirit.aspects.Aspectable;

import java.io.Serializable;

/**
 * The base interface for all widgets which can be rendered in a web client.
 * <p>Not all sub-interfaces of this class might be supported by the web client. Most of the time it is sufficient to
 * implement the {@link WebPluginGadget} interface.</p>
 *
 * @param <C> The widget configuration type. This is required to work around some GWT-RPC restrictions.
 */
@SuppressWarnings("UnusedDeclaration")
public interface GwtServerGadget<C extends Serializable> extends Gadget, Aspectable {
    /**
     * Returns the configuration object that describes this widget.
     *
     * @return The configuration.
     */
    C getWidgetConfiguration();
}
