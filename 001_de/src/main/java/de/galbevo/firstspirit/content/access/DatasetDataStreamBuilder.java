/*
 * Builds dataset data streams from fixed settings plus user search terms. The constructor stores
 * the broker, release flag, configuration and query parameters, and registers an inner filterable
 * as the Filterable aspect. A caller reads that aspect, offers its single text parameter, and
 * passes the filled parameter map to setFilter. createDataStream then builds a new
 * DatasetDataStream with the current terms, which stay null until a filter is set.
 */
package de.galbevo.firstspirit.content.access;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.QueryParams;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataStream;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataStreamBuilder;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Filterable;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.StreamBuilderAspectMap;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.StreamBuilderAspectType;
import de.galbevo.firstspirit.client.plugin.report.Parameter;
import de.galbevo.firstspirit.client.plugin.report.ParameterMap;
import de.galbevo.firstspirit.client.plugin.report.ParameterText;

import java.util.Arrays;
import java.util.List;

class DatasetDataStreamBuilder implements DataStreamBuilder<Dataset> {

	private final StreamBuilderAspectMap _aspects;
	private final DatasetDataStreamFilterable _filterable;
	private final SpecialistsBroker _broker;
	private final boolean _release;
	private final DatasetDataAccessConfiguration _configuration;
	private final QueryParams _queryParameters;

	DatasetDataStreamBuilder( final SpecialistsBroker broker, boolean release, final DatasetDataAccessConfiguration configuration, final QueryParams queryParameters ) {
		_broker = broker;
		_release = release;
		_configuration = configuration;
		_queryParameters = queryParameters;

		_aspects = new StreamBuilderAspectMap();

		// Must come after _broker is assigned, because the inner constructor reads _broker to get
		// the placeholder text.
		_filterable = new DatasetDataStreamFilterable();
		_aspects.put( Filterable.TYPE, _filterable );
	}

	@Override
	public <A> A getAspect( final StreamBuilderAspectType<A> type ) {
		return _aspects.get( type );
	}

	@Override
	public DataStream<Dataset> createDataStream() {
		// Each call gives a new stream, and the terms are read now, so a filter set later affects
		// only later streams.
		return new DatasetDataStream( _broker, _release, _configuration, _queryParameters, _filterable.getTerms() );
	}

	/**
	 * Implements the filterable aspect.
	 */
	private class DatasetDataStreamFilterable implements Filterable {

		private final ParameterText _terms;
		private ParameterMap _filter;

		private DatasetDataStreamFilterable() {
			final LocalizationAgent locAgent = _broker.requireSpecialist( LocalizationAgent.TYPE );
			final String placeHolder = locAgent.getMessage( "fs-resource.fs.client.CMSExplorer_EnterSearchWord" );
			// The only parameter offered, named terms, with a localized placeholder.
			_terms = Parameter.Factory.createText( "terms", placeHolder, null );
		}

		@Override
		public List<Parameter<?>> getDefinedParameters() {
			return Arrays.asList( (Parameter<?>) _terms );
		}

		@Override
		public void setFilter( final ParameterMap filter ) {
			_filter = filter;
		}

		public String getTerms() {
			// Null without a filter, which makes the stream skip the search service; with a filter
			// the text value is returned, and even an empty one sends the stream through the
			// search.
			if( _filter == null ) {
				return null;
			} else {
				return _filter.get( _terms );
			}
		}
	}
}
