/*
 * Collects the settings for a dataset data access session and passes them to a new session.
 * Through its aspect map the builder exposes itself as both the GOM-configurable and the
 * revision-configurable aspect. Callers therefore set the configuration, release flag and revision
 * on this same object and then call createSession, which hands the three current values to the
 * session.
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

public class DatasetDataAccessSessionBuilder implements DataAccessSessionBuilder<Dataset>, GomConfigurable, RevisionConfigurable {

	private final SessionBuilderAspectMap _aspects = new SessionBuilderAspectMap();
	private DatasetDataAccessConfiguration _configuration;
	/**
	 * Defaults to false until setRelease is called.
	 */
	private boolean _release;
	/**
	 * Stays null until setRevision is called.
	 */
	private Revision _revision;

	/**
	 * The broker parameter is not stored or used.
	 */
	public DatasetDataAccessSessionBuilder( final SpecialistsBroker broker ) {
		// Both aspect types map to this instance, so getAspect returns the builder itself for
		// either.
		_aspects.put( GomConfigurable.TYPE, this );
		_aspects.put( RevisionConfigurable.TYPE, this );
	}

	@Override
	public <A> A getAspect( final SessionBuilderAspectType<A> type ) {
		return _aspects.get( type );
	}

	@Override
	public DatasetDataAccessConfiguration createConfiguration() {
		return new DatasetDataAccessConfiguration();
	}

	@Override
	public void setConfiguration( final GomElement configuration ) {
		// Only configurations made by createConfiguration pass; any other element type, and also
		// null, throws.
		if( configuration instanceof DatasetDataAccessConfiguration ) {
			_configuration = (DatasetDataAccessConfiguration) configuration;
		} else {
			throw new IllegalArgumentException( "Must provide a valid configuration." );
		}
	}

	@Override
	public void setRelease( final boolean isRelease ) {
		_release = isRelease;
	}

	@Override
	public void setRevision( final Revision revision ) {
		_revision = revision;
	}

	@Override
	public DataAccessSession<Dataset> createSession( final BaseContext context ) {
		// Reads the fields at call time, so setConfiguration must come first or the session gets a
		// null configuration.
		return new DatasetDataAccessSession( context, _configuration, _release, _revision );
	}
}
