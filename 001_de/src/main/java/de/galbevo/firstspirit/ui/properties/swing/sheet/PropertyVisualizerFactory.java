/*
 * Maps node classes to generators that each build a fresh cell visualizer, and picks one for a
 * given node by an instance test. The constructor is private, so getDefaultFactory is the only way
 * to get an instance, and it fills the map with the built-in generators. register adds or replaces
 * entries, and create looks them up.
 */
package de.galbevo.firstspirit.ui.properties.swing.sheet;

import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides default PropertyVisualizers for all supported Property subclasses
 */
public class PropertyVisualizerFactory {
  /**
   * Keys are node classes and values produce a new visualizer on each invoke. A HashMap keeps no
   * registration order.
   */
  private final Map<Class<?>, Generator<?>> _factories = new HashMap<>();

  private PropertyVisualizerFactory() {
  }

  @SuppressWarnings("unchecked")
  public <P extends PropertiesModel.Node> PropertyCellVisualizer<? super P> create(Object node) {
    // Stays null when no registered class matches the node. When several registered classes match,
    // the first one met in map iteration wins.
    PropertyCellVisualizer<? super P> editor = null;
    for (Map.Entry<Class<?>, Generator<?>> entry : _factories.entrySet()) {
      Class<?> clazz = entry.getKey();
      if (clazz.isInstance(node)) {
        editor = (PropertyCellVisualizer) entry.getValue().invoke();
        break;
      }
    }
    return editor;
  }

  public <V extends PropertiesModel.Node> void register(Class<V> propertyType,
                                                        Generator<PropertyCellVisualizer<V>> factory) {
    // A second registration for the same class replaces the first.
    _factories.put(propertyType, factory);
  }

  static PropertyVisualizerFactory getDefaultFactory(SpecialistsBroker specialitsBroker) {
    PropertyVisualizerFactory factory = new PropertyVisualizerFactory();
    registerDefaultEditors(factory, specialitsBroker);
    return factory;
  }

  private static void registerDefaultEditors(PropertyVisualizerFactory factory, final SpecialistsBroker specialistsBroker) {
    factory.register(PropertiesModel.Section.class, SectionPropertyCellVisualizer::new);
    // The lambda captures the broker, so every text editor it creates gets that broker.
    factory.register(PropertiesModel.Text.class, () -> new TextPropertyCellEditor(specialistsBroker));
    factory.register(PropertiesModel.InfoText.class, InfoTextPropertyCellVisualizer::new);
    factory.register(PropertiesModel.Toggle.class, TogglePropertyCellEditor::new);
    factory.register(PropertiesModel.Time.class, TimePropertyCellEditor::new);
    factory.register(PropertiesModel.Tint.class, TintPropertyCellEditor::new);
    factory.register(PropertiesModel.Dialog.class, DialogPropertyCellEditor::new);
    factory.register(PropertiesModel.Option.class, OptionPropertyCellEditor::new);
  }
}
