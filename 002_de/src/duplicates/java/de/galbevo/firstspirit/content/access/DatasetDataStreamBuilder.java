/*
 * Builds data streams of datasets for one template, configuration and query, and offers a single
 * filter aspect that captures a free-text search term. The broker, release flag, configuration and
 * query parameters stay fixed. The only changing state is the filter map that the filter aspect
 * receives. createDataStream reads the current term when it is called, so setFilter must come
 * first for the term to reach the stream.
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

    DatasetDataStreamBuilder(final SpecialistsBroker broker, final boolean release,
                             final DatasetDataAccessConfiguration configuration,
                             final QueryParams queryParameters) {
        _broker = broker;
        _release = release;
        _configuration = configuration;
        _queryParameters = queryParameters;

        // The aspect map is filled once, here. getAspect only looks types up in it, and its one
        // entry is the filter under Filterable.TYPE.
        _aspects = new StreamBuilderAspectMap();
        // This must run after _broker is assigned, because the inner filter's constructor reads
        // _broker to fetch its placeholder text.
        _filterable = new DatasetDataStreamFilterable();
        _aspects.put(Filterable.TYPE, _filterable);
    }

    @Override
    public <A> A getAspect(final StreamBuilderAspectType<A> type) {
        return _aspects.<A>get(type);
    }

    @Override
    public DataStream<Dataset> createDataStream() {
        // The term is null when no filter has been set, and then the stream runs the plain query
        // instead of a search.
        return new DatasetDataStream(_broker, _release, _configuration, _queryParameters, _filterable.getTerms());
    }


    private class DatasetDataStreamFilterable implements Filterable {
        private final ParameterText _terms;
        private ParameterMap _filter;

        private DatasetDataStreamFilterable() {
            // Placeholder text for the empty search field, resolved through the localization
            // agent.
            final String placeHolder = _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.CMSExplorer_EnterSearchWord");
            _terms = Parameter.Factory.createText("terms", placeHolder, null);
        }

        @Override
        public List<Parameter<?>> getDefinedParameters() {
            return Arrays.<Parameter<?>>asList(_terms);
        }

        @Override
        public void setFilter(final ParameterMap filter) {
            _filter = filter;
        }

        public String getTerms() {
            // Until setFilter is called there is no map, so there is no term.
            if (_filter == null) {
                return null;
            }
            return _filter.get(_terms);
        }
    }
}
