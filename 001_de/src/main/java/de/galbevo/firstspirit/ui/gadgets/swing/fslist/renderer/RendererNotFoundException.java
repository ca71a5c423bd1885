package de.galbevo.firstspirit.ui.gadgets.swing.fslist.renderer;

import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ListDataFactory;

/**
 * Thrown if no renderer is found for the configuration of a list data factory.
 */
public class RendererNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RendererNotFoundException(final ListDataFactory<?, ?> dataFactory, final int column, final Object value) {
        // The message names the configuration's simple class name, the value and the column.
        super("Render not found for configuration='" + dataFactory.getConfiguration().getClass().getSimpleName()
                + "' - value='" + value
                + "' -  column= '" + column + "'");
    }


}
