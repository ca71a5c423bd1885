package de.galbevo.firstspirit.client.gui.model;

/**
 * Service to add and remove listeners for {@link ModelType}s.
 */
public interface ModelService {

	<T> void addModelListener( ModelType<T> modelType, ModelListener<T> modelListener );
	
	<T> void removeModelListener( ModelType<T> modelType, ModelListener<T> modelListener );
}
