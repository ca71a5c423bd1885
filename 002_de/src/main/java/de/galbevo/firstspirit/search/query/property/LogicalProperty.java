package de.galbevo.firstspirit.search.query.property;

import de.galbevo.firstspirit.search.query.common.TypedElements;

/**
 * A Property for concatenation of properties
 */
public class LogicalProperty extends TypedElements<DataProperty> implements DataProperty {

    private static final long serialVersionUID = 1L;

    public enum Logical {AND, OR, NOT}

    private final Logical _logic;

    /**
     * Private, so the and, or and not factories are the only way to build one.
     */
    private LogicalProperty(Logical logic, DataProperty... properties) {
        _logic = logic;
        // All given properties become children; the logic applies across all of them.
        add(properties);
    }

    /**
     * Creates a new And Property
     *
     * @param properties the properties to join
     * @return the created property
     */
    public static LogicalProperty and(DataProperty... properties) {
        return new LogicalProperty(Logical.AND, properties);
    }
    
    /**
     * Creates a new Or Property
     *
     * @param properties the properties to join
     * @return the created property
     */
    public static LogicalProperty or(DataProperty... properties) {
        return new LogicalProperty(Logical.OR, properties);
    }
    
    /**
     * Creates a new Not Property
     *
     * @param properties the properties to negate
     * @return the created property
     */
    public static LogicalProperty not(DataProperty... properties) {
        // Several properties given here are all held under a single NOT node.
        return new LogicalProperty(Logical.NOT, properties);
    }


    public Logical getLogic() {
        return _logic;
    }

    
}
