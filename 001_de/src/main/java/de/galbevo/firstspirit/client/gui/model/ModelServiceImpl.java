/*
 * Central registry that connects model providers to listeners by ModelType. Each provider reports
 * changes through the listener it receives in init. Every delivery runs on one background thread,
 * so listeners see updates in submission order and never on the caller's thread. A new listener
 * receives the provider's current model right away, and only types whose provider was added can
 * take listeners.
 */
package de.galbevo.firstspirit.client.gui.model;

import de.galbevo.common.ConfigurableThreadFactory;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.firstspirit.client.gui.model.selection.SelectionModelProvider;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ModelServiceImpl implements ModelService {

  private final ConcurrentMap<ModelType<?>, Collection<ModelListener<?>>> _listeners = new ConcurrentHashMap<>();
  private final ConcurrentMap<ModelType<?>, ModelProvider<?>> _providers = new ConcurrentHashMap<>();
  /**
   * One worker thread runs every delivery task in submission order.
   */
  private final ExecutorService _executor = Executors.newSingleThreadExecutor(ConfigurableThreadFactory.create(ModelService.class.getSimpleName(), true));
  private final static Class<ModelServiceImpl> LOGGER = ModelServiceImpl.class;

  public ModelServiceImpl(final ActionProcessor processor) {
    initModelProvider(processor);
  }

  @Override
  public <T> void addModelListener(final ModelType<T> type, final ModelListener<T> listener) {
    // A type has a listener set only while its provider is registered; all other types are
    // rejected.
    final Collection<ModelListener<?>> listeners = _listeners.get(type);
    if(listeners == null) {
      throw new IllegalArgumentException("unknown model type: " + type);
    }
    listeners.add(listener);
    final ModelProvider<?> modelProvider = _providers.get(type);
    if(modelProvider != null) {
      // The current model is queued for this listener alone, behind any deliveries already queued.
      enqueueModelChange(modelProvider.getModel(), listener);
    }
  }

  @Override
  public <T> void removeModelListener(final ModelType<T> type, final ModelListener<T> listener) {
    final Collection<ModelListener<?>> listeners = _listeners.get(type);
    if(listeners == null) {
      throw new IllegalArgumentException("unknown model type: " + type);
    }
    listeners.remove(listener);
  }

  private void initModelProvider(final ActionProcessor processor) {
    addProvider(new SelectionModelProvider(processor));
    addProvider(new EditorialLanguageModelProvider(processor));
  }

  /**
   * Blocks until all notifications queued so far have been delivered.
   */
  void awaitExecution() {
    try {
      // The empty task finishes only after every earlier task on the single-thread executor;
      // failures and interrupts surface as RuntimeException.
      _executor.submit(new Runnable() {
        @Override
        public void run() {
        }
      }).get();
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  <T> void addProvider(final ModelProvider<T> provider) throws IllegalArgumentException {
    final Collection<ModelListener<?>> listeners = new ConcurrentHashSet<>();
    final ModelType<T> type = provider.getModelType();
    // putIfAbsent makes registration atomic: a second provider for the same type fails and leaves
    // the first one untouched.
    if(_listeners.putIfAbsent(type, listeners) != null) {
      throw new IllegalArgumentException("model-provider for type '" + type + "' already registered!");
    }
    _providers.put(type, provider);
    // The live listener set is looked up when a change is queued and iterated when the task runs,
    // so a listener added in between also receives that change.
    provider.init(new ModelListener<T>() {
      @Override
      public void modelChanged(final T model) {
        enqueueModelChange(type, model);
      }
    });
  }

  /**
   * After removal, addModelListener rejects the type, and any further change from the provider is
   * dropped because its listener set is gone.
   */
  void removeProvider(ModelProvider<?> provider) {
    provider.close();
    final ModelType<?> type = provider.getModelType();
    _providers.remove(type);
    _listeners.remove(type);
  }

  private <T> void enqueueModelChange(final ModelType<T> type, final T model) {
    final Collection<ModelListener<?>> listeners = _listeners.get(type);
    enqueueModelChange(model, listeners);
  }

  private <T> void enqueueModelChange(final T model, final ModelListener<?> listener) {
    // Wraps one listener in a private set so that only this listener receives the model.
    final Collection<ModelListener<?>> listeners = new HashSet<ModelListener<?>>();
    listeners.add(listener);
    enqueueModelChange(model, listeners);
  }

  private <T> void enqueueModelChange(final Object model, final Collection<ModelListener<?>> listeners) {
    // Nothing is queued when the type is unknown or has no listeners.
    if(listeners != null && !listeners.isEmpty()) {
      _executor.submit(new Runnable() {
        @Override
        @SuppressWarnings("unchecked")
        public void run() {
          for(final ModelListener listener : listeners) {
            // An error from one listener is logged and does not stop delivery to the others.
            try {
              listener.modelChanged(model);
            } catch(Exception e) {
              Logging.logError("error handling model changed event. listener=" + listener + ", model=" + model + " - " + e, e, LOGGER);
            }
          }
        }
      });
    }
  }
}
