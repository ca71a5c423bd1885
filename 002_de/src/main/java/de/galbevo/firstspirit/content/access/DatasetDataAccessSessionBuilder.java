/*
 * Collects the settings for a dataset data access session and passes them into a new
 * DatasetDataAccessSession. The builder registers itself as its own GomConfigurable and
 * RevisionConfigurable aspects, so callers set the configuration, release flag and revision
 * through those aspects. Any setting not made before createSession is passed as null, or false for
 * the release flag.
 */
package de.galbevo.firstspirit.content.access;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSessionBuilder;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.GomConfigurable;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.RevisionConfigurable;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionBuilderAspectMap;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionBuilderAspectType;
import de.galbevo.firstspirit.storage.Revision;

/**
 * Session builder for the dataset data access.
 */
public class DatasetDataAccessSessionBuilder implements DataAccessSessionBuilder<Dataset>, GomConfigurable, RevisionConfigurable {

  private final SessionBuilderAspectMap _aspects = new SessionBuilderAspectMap();
  private DatasetDataAccessConfiguration _configuration;
  private boolean _release;
  private Revision _revision;

  public DatasetDataAccessSessionBuilder(final SpecialistsBroker broker) {
    // The builder stores itself under both aspect types, so code that reaches it through getAspect
    // configures this same instance.
    _aspects.put(GomConfigurable.TYPE, this);
    _aspects.put(RevisionConfigurable.TYPE, this);
  }

  @Override
  public <A> A getAspect(final SessionBuilderAspectType<A> type) {
    return _aspects.get(type);
  }

  @Override
  public DatasetDataAccessConfiguration createConfiguration() {
    // Returns a new, empty configuration; its template must still be set, or verify and validate
    // will throw.
    return new DatasetDataAccessConfiguration();
  }

  @Override
  public void setConfiguration(final GomElement configuration) {
    // A null argument or any other GomElement type fails this check and causes an
    // IllegalArgumentException.
    if (configuration instanceof DatasetDataAccessConfiguration) {
      _configuration = (DatasetDataAccessConfiguration) configuration;
    } else {
      throw new IllegalArgumentException("Must provide a valid configuration.");
    }
  }

  @Override
  public void setRelease(final boolean isRelease) {
    _release = isRelease;
  }

  @Override 
  public void setRevision(final Revision revision) {
    _revision = revision;
  }

  @Override
  public DataAccessSession<Dataset> createSession(final BaseContext context) {
    // The current values are passed in, so later setter calls affect only sessions created
    // afterwards; the configuration object itself is still shared.
    return new DatasetDataAccessSession(context, _configuration, _release, _revision);
  }
}
