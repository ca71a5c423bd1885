package de.galbevo.common.base.control;

/**
 * Marker interface with no methods; ActionProcessor registers and unregisters objects of this
 * type.
 */
public interface ActionProcessingComponent {
}
