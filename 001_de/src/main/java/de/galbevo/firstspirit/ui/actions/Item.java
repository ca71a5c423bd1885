package de.galbevo.firstspirit.ui.actions;

/**
 * Represents an item of an {@link ActionGroup}.
 *
 * Note that this interface does not declare any methods.
 */
public interface Item {
}
