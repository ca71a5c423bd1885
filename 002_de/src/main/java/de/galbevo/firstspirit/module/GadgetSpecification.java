/*
 * Turns a gadget's descriptor entry into the runtime objects other code asks for. The constructor
 * reads the configuration, loads and test-instantiates the GOM class, and, when that class is a
 * form element, also builds the value mediator factory from the configured value class. Any load
 * failure surfaces as an IllegalStateException naming the gadget. Gadget factories are loaded only
 * on request: the configured factory class names are matched against the requested interface, and
 * the result is cached per interface. Nested classes supply the GOM type and two ways of creating
 * value mediators, from an EditorValue class or from a ValueEngineerFactory.
 */
package de.galbevo.firstspirit.module;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.xml.Property;
import de.galbevo.firstspirit.access.editor.BrokerEnabledEditorValue;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.agency.LegacyAgent;
import de.galbevo.firstspirit.client.access.editor.EditorValueImpl;
import de.galbevo.firstspirit.client.access.editor.ValueEngineerFactory;
import de.galbevo.firstspirit.common.text.Classname;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Gadget Specification in the module descriptor.
 *
 * @see UnsupportedGadgetTypeException
 * @see Gadgets
 * @see GadgetComponent
 */
public class GadgetSpecification implements GadgetComponent {

    /**
     * Cache of gadget factory instances, keyed by the interface the caller asked for, not by the
     * implementing class.
     */
    private final Map<Class<?>, GadgetFactory<?, ?, ?>> _gadgetFactories;

    private final GadgetConfiguration _configuration;

    private final ClassLoader _classLoader;

    private final String _name;

    private final GomTypeImpl _gomType;

    /**
     * Stays null for gadgets whose GOM is not a form element; getValueFactory and getValueType
     * then both return null.
     */
    private AbstractValueMediatorFactory _valueFactory;

    public GadgetSpecification(String name, ClassLoader classLoader, Property configuration) {
        _name = name;
        _classLoader = classLoader;
        _configuration = new GadgetConfiguration(configuration);
        _gadgetFactories = new HashMap<Class<?>, GadgetFactory<?, ?, ?>>();

        // The GOM type must be built first: its isValue decides whether a value factory is needed,
        // and createValueMediatorFactory reads _gomType.getType().
        try {
            _gomType = new GomTypeImpl(_configuration.getGomType(), _classLoader);
        } catch (ClassNotFoundException cnfe) {
            throw new IllegalStateException("GOM type of Gadget '" + name + "' is not available!", cnfe);
        } catch (IllegalAccessException iae) {
            throw new IllegalStateException("Invalid GOM type for Gadget '" + name + "'!", iae);
        } catch (InstantiationException iae) {
            throw new IllegalStateException("Invalid GOM type for Gadget '" + name + "'!", iae);
        }

        if (_gomType.isValue()) {
            try {
                _valueFactory = createValueMediatorFactory(_configuration.getValueType(), _classLoader);
            } catch (LinkageError cnfe) {
                throw new IllegalStateException("GOM type of Gadget '" + name + "' is not available!", cnfe);
            } catch (ClassNotFoundException cnfe) {
                throw new IllegalStateException("GOM type of Gadget '" + name + "' is not available!", cnfe);
            } catch (IllegalAccessException iae) {
                throw new IllegalStateException("Invalid GOM type for Gadget '" + name + "'!", iae);
            } catch (InstantiationException iae) {
                throw new IllegalStateException("Invalid GOM type for Gadget '" + name + "'!", iae);
            }
        }
    }

    /**
     * A missing value entry is rejected up front. A configured class that implements
     * ValueEngineerFactory is instantiated and wrapped together with the GOM class. Any other
     * class is taken as an EditorValue implementation; a class that is neither fails in asSubclass
     * with a ClassCastException, which the constructor does not catch.
     */
    private AbstractValueMediatorFactory createValueMediatorFactory(
        final Classname type, final ClassLoader classLoader) throws ClassNotFoundException, IllegalAccessException,
            InstantiationException {
        if (type == null) {
            throw new IllegalStateException("Value type gadgets must define a value container!");
        }

        final GenericClassFactory factory = FactoryRegistry.getFactory(GenericClassFactory.class);
        final Class<?> clazz = factory.loadClass(type.intern(), classLoader);
        if (ValueEngineerFactory.class.isAssignableFrom(clazz)) {
            return ValueEngineerBasedValueMediatorFactory.on(
                ValueEngineerFactory.class.cast(clazz.newInstance()),
                _gomType.getType());
        } else {
            return new ValueMediatorFactoryImpl(clazz.asSubclass(EditorValue.class));
        }
    }

    @Override
    public ValueMediatorFactory getValueFactory() {
        return _valueFactory;
    }

    /**
     * The same object serves as both the mediator factory and the value type.
     */
    @Override
    public ValueType getValueType() {
        return _valueFactory;
    }

    @Override
    public GomType getGomType() {
        return _gomType;
    }

    /**
     * On a cache miss, each configured factory class name is checked with ClassScanner against the
     * requested type's name. Each match is loaded, instantiated and stored under the requested
     * type, replacing any earlier match. When nothing matches, nothing is stored, so every later
     * call scans again and ends in an UnsupportedGadgetTypeException with no cause. Load or
     * instantiation errors stop the scan and are wrapped the same way.
     */
    @Override
    public <G extends GadgetFactory<?, ?, ?>> G getGadgetFactory(Class<G> gadgetFactoryType) throws UnsupportedGadgetTypeException {
        if (!_gadgetFactories.containsKey(gadgetFactoryType)) {
            final GenericClassFactory genericClassFactory = FactoryRegistry.getFactory(GenericClassFactory.class);
            try {
                for (Classname classname : getConfiguration().getGadgetFactoryTypes()) {
                    if (ClassScanner.implementsOrExtendsClass(_classLoader, classname.intern(), gadgetFactoryType.getName())) {
                        final Class<?> factoryClass = genericClassFactory.loadClass(classname.intern(), _classLoader);
                        _gadgetFactories.put(gadgetFactoryType, gadgetFactoryType.cast(factoryClass.newInstance()));
                    }
                }
            } catch (InstantiationException e) {
                throw unsupportedException(gadgetFactoryType, e);
            } catch (IllegalAccessException e) {
                throw unsupportedException(gadgetFactoryType, e);
            } catch (ClassNotFoundException e) {
                throw unsupportedException(gadgetFactoryType, e);
            }
        }

        // The unchecked cast holds because the put above stores only gadgetFactoryType.cast
        // results under this key.
        final G factory = (G) _gadgetFactories.get(gadgetFactoryType);
        if (factory == null) {
            throw unsupportedException(gadgetFactoryType, null);
        }

        return factory;
    }

    protected UnsupportedGadgetTypeException unsupportedException(Class<?> type, Exception e) {
        return new UnsupportedGadgetTypeException(_name, type, e);
    }

    /**
     * Delegates to the configuration, so with no scope entry the restrictions are DATA and
     * CONTENT.
     */
    @Override
    public EnumSet<GomModule.Kind> getRestrictions() {
        return getConfiguration().getKinds();
    }

    public GadgetConfiguration getConfiguration() {
        return _configuration;
    }

    @Override
    public String toString() {
        return super.toString() + '{' + _name + ',' + _classLoader + '}';
    }

    /**
     * The constructor loads the class, requires it to be a GomElement subtype, and creates one
     * throwaway instance. A class without an accessible no-argument constructor therefore fails
     * while the specification is built, not later in createElement.
     */
    private static class GomTypeImpl implements GomType {
        private final Class<? extends GomElement> _type;

        GomTypeImpl(Classname type,
            final ClassLoader classLoader) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
            if (type == null) {
                throw new IllegalStateException("Gadgets must define a GOM!");
            }
            final GenericClassFactory factory = FactoryRegistry.getFactory(GenericClassFactory.class);
            _type = factory.loadClass(type.intern(), classLoader).asSubclass(GomElement.class);
            _type.newInstance();
        }

        /**
         * A gadget is a value gadget exactly when its GOM class is a GomFormElement.
         */
        @Override
        public boolean isValue() {
            return GomFormElement.class.isAssignableFrom(_type);
        }

        @Override
        public Class<? extends GomElement> getType() {
            return _type;
        }

        /**
         * Returns a fresh GOM instance on each call; the constructor's probe instance has already
         * shown that the class can be instantiated.
         */
        @Override
        public GomElement createElement() {
            try {
                return _type.newInstance();
            } catch (InstantiationException e) {
                throw new IllegalStateException("You just encountered a time paradoxon!");
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("You just encountered a time paradoxon!");
            }
        }
    }

    /**
     * Builds editor values from an EditorValue class. _instance is a prototype made once and used
     * only to answer getType and getElementType.
     */
    private static class ValueMediatorFactoryImpl extends AbstractValueMediatorFactory {
        private final Class<? extends EditorValue> _type;
        private final EditorValue<?> _instance;

        ValueMediatorFactoryImpl(Class<? extends EditorValue> type) throws IllegalAccessException, InstantiationException {
            _type = type;
            _instance = _type.newInstance();
        }

        /**
         * Each call creates a new value. A BrokerEnabledEditorValue is initialised with the
         * context's broker; any other value gets the user service obtained from the broker's
         * LegacyAgent specialist. Both kinds receive the container, value and GOM from the
         * context, and the tag name is then taken from the GOM.
         */
        @Override
        public EditorValueMediator createValue(ValueContext<?> context) {
            try {
                final EditorValue<?> value = _type.newInstance();
                if (value instanceof BrokerEnabledEditorValue) {
                    ((BrokerEnabledEditorValue) value)
                        .initialize(context.getBroker(),
                            context.getContainer(),
                            context.getValue(),
                            context.getGom());
                } else {
                    value
                        .initialize(context.getBroker().
                                requireSpecialist(LegacyAgent.TYPE).
                                getUserService(),
                            context.getContainer(),
                            context.getValue(),
                            context.getGom());
                }
                value.setTagName(context.getGom().getGomElementTag());
                return new EditorValueMediator(value);
            } catch (InstantiationException e) {
                throw new IllegalStateException("You just encountered a time anomaly!");
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("You just encountered a time anomaly!");
            }
        }

        @Override
        public Class<?> getType() {
            return _instance.getValueType();
        }

        @Override
        public Class<?> getElementType() {
            return _instance.getContentType();
        }
    }

    /**
     * Builds mediators whose editor values are EditorValueImpl instances driven by a
     * ValueEngineerFactory, and accepts only contexts whose GOM is an instance of the configured
     * GOM class.
     */
    private static class ValueEngineerBasedValueMediatorFactory<T, F extends GomFormElement>
            extends AbstractValueMediatorFactory
            implements ValueEngineerBased<F> {

        private final ValueEngineerFactory<T, F> _factory;

        private final Class<? extends GomElement> _type;

        ValueEngineerBasedValueMediatorFactory(ValueEngineerFactory<T, F> factory, Class<? extends GomElement> type) {
            _factory = factory;
            _type = type;
        }

        @Override
        public ValueMediator<?> createValue(ValueContext<?> context) {
            // This check is what backs the unchecked cast to ValueContext<F> below. A context
            // whose GOM has another class is rejected, with the factory class and the GOM class in
            // the message.
            if (!_type.isInstance(context.getGom())) {
                throw new IllegalArgumentException("GOM type mismatch for engineer creation. Factory '"
                    + _factory.getClass()
                    + "' does not understand GOM of type '"
                    + context.getGom().getClass()
                    + "'!");
            }

            return new EditorValueMediator(createEditorValue(_factory, (ValueContext<F>) context));
        }

        private EditorValue<?> createEditorValue(ValueEngineerFactory<T, F> factory, ValueContext<F> context) {
            return new EditorValueImpl<T, F>(factory, context);
        }

        @Override
        public Class<?> getType() {
            return _factory.getType();
        }

        /**
         * Engineer-based values report no content type.
         */
        @Override
        public Class<?> getElementType() {
            return null;
        }

        @Override
        public ValueEngineerFactory<T, F> getEngineerFactory() {
            return _factory;
        }

        /**
         * Helper that captures the wildcard type arguments from the public on method as T and F,
         * so the generic constructor can be called.
         */
        private static <T, F extends GomFormElement> ValueEngineerBasedValueMediatorFactory<T, F> _on(final ValueEngineerFactory<T, F> factory,
                final Class<? extends GomElement> type) {
            return new ValueEngineerBasedValueMediatorFactory<T, F>(factory, type);
        }

        /**
         * Accepts a factory with unknown type arguments, as produced by the reflective cast in
         * createValueMediatorFactory.
         */
        public static ValueEngineerBasedValueMediatorFactory<?, ?> on(final ValueEngineerFactory<?, ?> factory,
                final Class<? extends GomElement> type) {
            return _on(factory, type);
        }
    }

}
