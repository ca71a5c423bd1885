/*
 * Component that holds a model and names its type; ActionProcess.markChanged takes one.
 */
package de.galbevo.common.base.control;

public interface ModelOwner extends ActionProcessingComponent {

    ModelType getModelType();

    Object getModel();
}
