package de.galbevo.or.impl;

import de.galbevo.or.ConnectionManager;
import de.galbevo.or.Layer;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.query.And;
import de.galbevo.or.query.GreaterThan;
import de.galbevo.or.query.LessThanEqual;

/**
 * Session handler whose sessions stay open across commits and rollbacks.
 */
public class LocalSessionHandler extends AbstractSessionHandler {
  /**
   * Creates a new {@link LocalSessionHandler} instance.
   *
   */
  public LocalSessionHandler(final ConnectionManager connectionManager, final Layer layer, final SchemaImpl schema) {
    super(connectionManager, layer, schema);
  }


  /**
   * Returns whether the current session will be released after the next commit/rollback or not.
   *
   * @return always <code>false</code> since the {@link LocalSessionHandler} doesn't release sessions after commits
   */
  @Override
  public boolean isRelease() {
    return false;
  }


  /**
   * Creates the constraint selecting the records valid at the given time.
   *
   * @return an empty constraint for a time of <code>-1</code>, otherwise the validity constraint for the given time
   */
  @Override
  protected And createTemporalConstraint(final long time) {
    // -1 is the marker for no time restriction; the empty And adds no condition.
    if (time == -1L) {
      return new And();
    }
    // A record is valid at time t when FSVALIDFROM <= t < FSVALIDTO, so the end of validity is
    // exclusive.
    return new And(
        new GreaterThan(getSchema().getFSVALIDTO(), time),
        new LessThanEqual(getSchema().getFSVALIDFROM(), time));
  }
}
