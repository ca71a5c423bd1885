package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.ui.views.View;

/**
 * <p>
 *   A <code>ViewFocus</code> represents the focused object in a view.
 *   Implementations of this interface must have a defined mapping to an object in the GUI
 *   to provide the necessary functionality.
 * </p>
 * <p>
 *   <i>This interface is not designated for client implementation.</i>
 * </p>
 */
public interface ViewFocus {

    /**
     * Returns the unique identifier of the view this instance is focused for.
     *
     * @return the identifier of the view
     */
    View.Identifier getViewIdentifier();

    /**
     * Returns the focused object.
     *
     * @return the focused object
     */
    Object getFocus();

}
