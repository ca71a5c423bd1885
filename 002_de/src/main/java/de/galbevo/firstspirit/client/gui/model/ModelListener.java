package de.galbevo.firstspirit.client.gui.model;

/**
 * ModelListener can be used to subscribe to models defined in {@link de.galbevo.firstspirit.client.gui.model}.
 * To get values for specific keys of the models see their supported keys there.
 */
public interface ModelListener<T> {

	/**
	 * Receives the model instance of the ModelType the listener was registered for.
	 */
	void modelChanged( T model );
}
