package de.galbevo.firstspirit.client.gui.model;

import de.galbevo.common.lang.TypeToken;

/**
 * Represents a type of a model, which can have listeners. With the help of {@link ModelService} clients can subscribe
 * to every kind of {@link ModelType}s.
 *
 * New models can be added like this:
 *
 * ModelType<EditorialLanguageModel> EDITORIAL_LANGUAGE = new ModelType<EditorialLanguageModel>() {};
 */
public abstract class ModelType<T> extends TypeToken<T> {

}
