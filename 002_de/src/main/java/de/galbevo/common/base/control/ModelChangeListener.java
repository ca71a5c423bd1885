/*
 * Component that names the model types it follows and is told of changes to them within a process.
 */
package de.galbevo.common.base.control;

import java.util.Collection;

public interface ModelChangeListener extends ActionProcessingComponent {

    Collection<ModelType> getModelTypes();

    void onModelChange(ActionProcess process, ModelChangeEvent event);
}
