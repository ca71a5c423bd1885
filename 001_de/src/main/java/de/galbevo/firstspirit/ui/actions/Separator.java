package de.galbevo.firstspirit.ui.actions;

/**
 * Represents a separator item in an {@link ActionGroup}.
 */
public class Separator implements Item {
}
