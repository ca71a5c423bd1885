/*
 * Holds one gadget's identifier, display label and the differences found for it; all three are set
 * in the constructor and returned as given.
 */
package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.client.access.editor.Difference;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

import java.util.Collection;

public class DifferencesContainer {
    private final GadgetIdentifier _identifier;
    private final String _label;
    /**
     * Kept as passed, not copied, so later changes to the caller's collection show through
     * getDifferences.
     */
    private final Collection<Difference> _differences;

    public DifferencesContainer(final GadgetIdentifier gadgetIdentifier, final String label, final Collection<Difference> differences) {
        _identifier = gadgetIdentifier;
        _label = label;
        _differences = differences;
    }

    public GadgetIdentifier getIdentifier() {
        return _identifier;
    }

    public String getLabel() {
        return _label;
    }

    public Collection<Difference> getDifferences() {
        return _differences;
    }
}
