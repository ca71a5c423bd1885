/*
 * Maps node classes to generators of card editors. For a given node it returns an editor from a
 * registered class the node is an instance of, or null when none matches. The default factory
 * holds one entry per standard node type, and register may add or replace entries afterwards.
 */
package de.galbevo.firstspirit.ui.properties.swing.card;

import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import java.util.HashMap;
import java.util.Map;

public class PropertyCardEditorFactory {
    /**
     * Keyed by node class, so registering the same class again replaces its generator.
     */
    private final HashMap<Class<?>, Generator<?>> _factories = new HashMap<Class<?>,Generator<?>>();

    private PropertyCardEditorFactory() {}

    /**
     * Gets a {@link PropertyCardEditor} instance responsible for rendering the {@link PropertiesModel.Node} model.
     */
    @SuppressWarnings("unchecked")
    public <P extends PropertiesModel.Node> PropertyCardEditor<? super P> create(final Object forInstance) {
        // Matching uses isInstance, so a subclass node also hits its superclass entry; if several
        // entries match, the HashMap iteration order decides which one wins.
        for (Map.Entry<Class<?>, Generator<?>> entry : _factories.entrySet()) {
            final Class<?> aClass = entry.getKey();
            if (aClass.isInstance(forInstance)) {
                // The editor comes from invoking the matching generator for this call; the cast to
                // the caller's node type is unchecked.
                return (PropertyCardEditor<? super P>) entry.getValue().invoke();
            }
        }
        // The card compiler treats null as "no editor" and shows a fallback label instead.
        return null;
    }

    /**
     * Registers a specialized factory for the given {@link PropertiesModel.Node} instance.
     */
    public <P extends PropertiesModel.Node> void register(final Class<P> type, final Generator<PropertyCardEditor<P>> editor) {
        _factories.put(type, editor);
    }

    static PropertyCardEditorFactory getDefaultFactory(final SpecialistsBroker broker) {
        PropertyCardEditorFactory factory = new PropertyCardEditorFactory();
        registerDefaultEditors(factory, broker);
        return factory;
    }

    @SuppressWarnings("unchecked")
    private static void registerDefaultEditors(final PropertyCardEditorFactory factory, final SpecialistsBroker broker) {
        // register standard editors
        factory.register(PropertiesModel.Text.class,         TextPropertyCardEditor::new);
        factory.register(PropertiesModel.InfoText.class,     InfoTextPropertyCardEditor::new);
        factory.register(PropertiesModel.Toggle.class,       TogglePropertyCardEditor::new);
        factory.register(PropertiesModel.Option.class,       OptionPropertyCardEditor::new);
        factory.register(PropertiesModel.Tint.class,         TintPropertyCardEditor::new);
        factory.register(PropertiesModel.Time.class,         TimePropertCardEditor::new);
        factory.register(PropertiesModel.Dialog.class,       DialogPropertyCardEditor::new);
    }
}
