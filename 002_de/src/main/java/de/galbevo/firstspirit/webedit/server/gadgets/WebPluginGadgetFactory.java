package de.galbevo.firstspirit.webedit.server.gadgets;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.module.GadgetComponent;
import de.galbevo.firstspirit.module.GadgetContext;

import java.io.Serializable;
import java.util.List;

/**
 * A factory for creating {@link WebPluginGadget} instances.
 *
 * @param <G> Type of the GOM element the gadget is used for
 * @param <C> The widget configuration type of the created gadgets
 */
public interface WebPluginGadgetFactory<G extends GomElement, C extends Serializable> extends GadgetComponent.GadgetFactory<WebPluginGadget<C>, G, GadgetContext<G>> {
    /**
     * The id of the controller class responsible for creating/handling instances of gadgets provided by this factory.
     *
     * @return The controller class name.
     */
    String getControllerName();

    /**
     * Returns urls of javascript files that should be loaded into the web client.
     *
     * @return The resource urls. The list is allowed to be empty, but must not be <code>null</code>
     */
    List<String> getScriptUrls();

    /**
     * Returns urls of stylesheet files that should be loaded into the web client.
     *
     * @return The resource urls. The list is allowed to be empty, but must not be <code>null</code>
     */
    List<String> getStylesheetUrls();

    /**
     * Narrows the inherited factory method so callers get a WebPluginGadget typed with this
     * factory's configuration type C, with no cast needed. The context carries the same GOM
     * element type G that the factory is declared for.
     */
    @Override
    WebPluginGadget<C> create(GadgetContext<G> context);
}
