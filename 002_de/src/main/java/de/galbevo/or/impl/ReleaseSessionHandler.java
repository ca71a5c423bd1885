/*
 * Session handler that reports itself as a release handler and narrows queries by a temporal
 * constraint on FSRELEASETO and FSVALIDFROM; the connection manager, layer and schema go unchanged
 * to the base handler.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ConnectionManager;
import de.galbevo.or.Layer;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.query.And;
import de.galbevo.or.query.GreaterThan;
import de.galbevo.or.query.LessThanEqual;

/**
 * Session-Handler für freigegebene Entity-Objekte.
 */
public class ReleaseSessionHandler extends AbstractSessionHandler {

    /**
     * Erzeugt eine neue Instanz der Klasse <code>ReleaseSessionHandler</code>.
     *
     * @param cm     Connection-Manager.
     * @param layer  Layer.
     * @param schema Schema.
     */
    public ReleaseSessionHandler(final ConnectionManager cm, final Layer layer, final SchemaImpl schema) {
        super(cm, layer, schema);
    }

    @Override
    public boolean isRelease() {
        return true;
    }

    @Override
    protected And createTemporalConstraint(final long time) {
        // A time of -1 drops the time window and only requires FSRELEASETO above 0; for time 500,
        // a row matches when FSVALIDFROM is at most 500 and FSRELEASETO exceeds 500.
        if (time == -1) {
            return new And(new GreaterThan(getSchema().getFSRELEASETO(), 0));
        } else {
            return new And(new GreaterThan(getSchema().getFSRELEASETO(), time),
                    new LessThanEqual(getSchema().getFSVALIDFROM(), time));
        }
    }
}
