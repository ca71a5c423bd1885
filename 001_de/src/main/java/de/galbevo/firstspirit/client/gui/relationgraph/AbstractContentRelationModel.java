package de.galbevo.firstspirit.client.gui.relationgraph;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Abstract content specific implementation for the relation model.
 * There are content operations, that can be used by all implementations.
 *
 * @param <T> all convertible objects of this model
 */
public abstract class AbstractContentRelationModel<T> implements RelationModel<T>, ModelChangeListener {

  /**
   * Processor to be informed about changes.
   */
  protected final ActionProcessor _processor;

  /**
   * Creates a new abstract model.
   *
   * @param processor processor to be started if the model has changed
   */
  public AbstractContentRelationModel(final ActionProcessor processor) {
    // The processor is stored but not registered here; dispose() unregisters this model, so
    // registration is left to the subclasses.
    _processor = processor;
  }

  /**
   * Call this when the graph is discarded so the processor stops sending changes to a dead model.
   */
  public void dispose() {
    _processor.unregister(this);
  }

  /**
   * Checks, if this object is a reference and the target object of the reference is missing.
   *
   * @param object object to check
   * @return <code>true</code> if missing, otherwise <code>false</code>
   */
  public abstract boolean isMissingReference(T object);

  /**
   * Every concrete model must react to editorial changes of an element itself; this base class
   * gives no default.
   */
  public abstract void editorialModelChanged(IDProvider element);

}
