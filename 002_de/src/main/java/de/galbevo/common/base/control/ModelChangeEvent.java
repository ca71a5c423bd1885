/*
 * Pairs the type of a changed model, used for routing, with the model itself.
 */
package de.galbevo.common.base.control;

public interface ModelChangeEvent {

    ModelType getType();

    Object getModel();
}
