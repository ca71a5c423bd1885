/*
 * Contract for a source of one model type's current state and its changes.
 */
package de.galbevo.firstspirit.client.gui.model;

public interface ModelProvider<T> {
  ModelType<T> getModelType();

  void init(final ModelListener<T> notification);
  void close();

  T getModel();
}
