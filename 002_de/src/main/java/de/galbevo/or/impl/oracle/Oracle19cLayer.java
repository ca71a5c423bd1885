package de.galbevo.or.impl.oracle;

import de.galbevo.or.SchemaSynchronizer;

/**
 * Layer implementation for Oracle Database 19c.
 */
public class Oracle19cLayer extends OracleLayer {
    /** id of this layer */
    public static final String ID = "Oracle Database 19c";

    /**
     * Returns the id of this layer.
     *
     * @return The id of this layer.
     */
    @Override
    public String getId() {
        return ID;
    }

    /**
     * Replaces the generic Oracle synchronizer so that tables are synchronized by the 19c specific
     * table synchronizer.
     */
    @Override
    public SchemaSynchronizer createSchemaSynchronizer() {
        return new Oracle19cSchemaSynchronizer(getCatalog(), getParameters());
    }
}
