/*
 * Reads a gadget's settings from a descriptor Property: the GOM class name, the value class name,
 * any number of factory class names, and the scope flags that limit which GomModule kinds the
 * gadget applies to. Each public getter parses its part on the first call and keeps the result in
 * a field, so later calls reuse it without reading the Property again. A null Property is accepted
 * and yields null types, an empty factory set and the default kinds DATA and CONTENT.
 */
package de.galbevo.firstspirit.module;

import de.galbevo.common.xml.Property;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.common.text.Classname;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The configuration of a Gadget in the module descriptor.
 *
 * @see GadgetSpecification
 * @see GadgetComponent
 * @see UnsupportedGadgetTypeException
 * @see Gadgets
 */
public class GadgetConfiguration {

    public static final String GOM = "gom";

    public static final String VALUE = "value";

    public static final String FACTORY = "factory";

    public static final String SCOPE = "scope";

    private final Property _configuration;

    private EnumSet<GomModule.Kind> _kinds;

    /**
     * Wrapped in an AtomicReference so that a missing entry, which loads as null, is still
     * remembered: a non-null field marks the lookup as done, whatever its result. The value type
     * below is cached the same way.
     */
    private AtomicReference<Classname> _gomType;

    private AtomicReference<Classname> _valueType;

    private Set<Classname> _gadgetFactoryTypes;

    public GadgetConfiguration(Property configuration) {
        _configuration = configuration;
    }

    public Classname getGomType() {
        if (_gomType == null) {
            _gomType = new AtomicReference<Classname>(loadType(GOM));
        }

        return _gomType.get();
    }

    public Classname getValueType() {
        if (_valueType == null) {
            _valueType = new AtomicReference<Classname>(loadType(VALUE));
        }

        return _valueType.get();
    }

    public Set<Classname> getGadgetFactoryTypes() {
        if (_gadgetFactoryTypes == null) {
            _gadgetFactoryTypes = loadGadgetFactories();
        }

        return _gadgetFactoryTypes;
    }

    public EnumSet<GomModule.Kind> getKinds() {
        if (_kinds == null) {
            _kinds = loadKinds();
        }

        return _kinds;
    }

    /**
     * Returns null when there is no configuration or no child with this key; otherwise the child's
     * text becomes a Classname.
     */
    private Classname loadType(String key) {
        if (_configuration != null) {
            final Property property = _configuration.getProperty(key);
            return property != null ? Classname.valueOf(property.getText()) : null;
        }
        return null;
    }

    /**
     * With no configuration or no scope child, the kinds default to DATA and CONTENT. If the scope
     * child's unrestricted value reads as yes, every kind is enabled. Otherwise a kind is enabled
     * only when a value named exactly like the enum constant reads as yes. For example, a scope
     * with DATA="yes" and CONTENT="no" yields just DATA, and a scope with no matching values
     * yields an empty set.
     */
    private EnumSet<GomModule.Kind> loadKinds() {
        if (_configuration != null) {
            final Property scope = _configuration.getProperty(SCOPE);
            if (scope != null) {
                if (parseYes(scope.getValue("unrestricted"))) {
                    return EnumSet.allOf(GomModule.Kind.class);
                }

                final EnumSet<GomModule.Kind> scopes = EnumSet.noneOf(GomModule.Kind.class);
                for (GomModule.Kind kind : GomModule.Kind.values()) {
                    if (parseYes(scope.getValue(kind.name()))) {
                        scopes.add(kind);
                    }
                }

                return scopes;
            }
        }

        return EnumSet.of(GomModule.Kind.DATA, GomModule.Kind.CONTENT);
    }

    /**
     * Collects the text of every factory child, and duplicates collapse in the set. With no
     * configuration the result is an empty set rather than null.
     */
    private Set<Classname> loadGadgetFactories() {
        final Set<Classname> factories = new HashSet<Classname>();
        if (_configuration != null) {
            final Collection<Property> gadgetProperties = _configuration.getProperties(FACTORY);
            for (Property property : gadgetProperties) {
                factories.add(Classname.valueOf(property.getText()));
            }
        }

        return factories;
    }

    /**
     * An absent value counts as no, and any present value other than NO, ignoring case, counts as
     * yes: "No" gives false, while "yes" or "true" give true.
     */
    private static boolean parseYes(final String value) {
        return value != null && !YesNo.NO.name().equalsIgnoreCase(value);
    }

}
