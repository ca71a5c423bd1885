package de.galbevo.firstspirit.client.dialog.create.control;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.ui.views.ControlFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The {@link CreateControlFactoryRegistry} is responsible for providing
 * {@link IDProviderControlFactory}s representing the content of the create dialog.
 * Users of the registry must take care to provide data in accordance
 * with the type the factory expects.
 */
public class CreateControlFactoryRegistry {
  /**
   * Insertion order is kept so lookup tries types in registration order; the first type the model
   * is an instance of wins, so a more specific type must be registered before a broader one.
   */
  private final Map<Class<?>, ControlFactory<?>> _registry = new LinkedHashMap<Class<?>, ControlFactory<?>>();

  /**
   * Only these two model types get dedicated factories; any other IDProvider falls through to the
   * fallback.
   */
  public CreateControlFactoryRegistry() {
    register(MasterTemplate.class, new MasterTemplateControlFactory());
    register(DataProvider.class, new DataProviderControlFactory());
  }

  /**
   * Returns an {@link IDProviderControlFactory} for the given model.
   * The returned factory might be a {@link FallbackControlFactory}
   * if the registry doesn't contain a proper factory for the given model.
   *
   * @param model The model to find a factory for.
   * @return The factory. Never null.
   */
  @SuppressWarnings("unchecked")
  public <M extends IDProvider> ControlFactory<M> getFactory(final M model) {
    // Matching uses isInstance, so subtypes of a registered type also match; a null model matches
    // nothing and gets the fallback.
    for (final Map.Entry<Class<?>, ControlFactory<?>> entry : _registry.entrySet()) {
      Class<?> factoryModelType = entry.getKey();
      if (factoryModelType.isInstance(model)) {
        ControlFactory<?> factory = entry.getValue();
        return (ControlFactory<M>) factory;
      }
    }

    // A new fallback is created on each miss, so callers never get null.
    return new FallbackControlFactory<M>();
  }

  /**
   * The shared type parameter ties each key class to a factory for that same type, which is what
   * makes the unchecked cast in getFactory hold.
   */
  private <M> void register(final Class<M> modelType, final ControlFactory<M> factory) {
    _registry.put(modelType, factory);
  }
}
