package de.galbevo.firstspirit.client.plugin.dataaccess;

import de.galbevo.common.Delegating;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.ImageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.navigation.report.ReportPluginRendererWithStyling;
import de.galbevo.firstspirit.client.plugin.ConfigurableReportPlugin;
import de.galbevo.firstspirit.client.plugin.ReportPlugin;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataAccessAspectMap;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataAccessAspectType;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataStyling;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataTemplating;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Filterable;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ReportItemsProviding;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Reporting;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionAspectMap;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionAspectType;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionBuilderAspectMap;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionBuilderAspectType;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.StreamBuilderAspectType;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.client.plugin.report.DataProvider;
import de.galbevo.firstspirit.client.plugin.report.DataRenderer;
import de.galbevo.firstspirit.client.plugin.report.Parameter;
import de.galbevo.firstspirit.client.plugin.report.ParameterMap;
import de.galbevo.firstspirit.client.plugin.report.ReportItem;
import de.galbevo.firstspirit.client.plugin.report.TransferHandler;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.Icon;

/**
 * A {@link DataAccessPlugin} implementation wrapping a {@link ReportPlugin}.
 *
 * @param <D> the data type the wrapped plugin provides
 */
public class ReportWrappingDataAccessPlugin<D> implements DataAccessPlugin<D>, Delegating {

    /**
     * Create a {@code DataAccessPlugin} that wraps the specified {@code ReportPlugin}.
     *
     * @param report the wrapped plugin
     * @param <T> the data type the wrapped plugin provides
     * @return the {@code DataAccessPlugin}
     */
    public static <T> DataAccessPlugin<T> from(final ReportPlugin<T> report) {
        return new ReportWrappingDataAccessPlugin<T>(report);
    }

    private final ReportPlugin<D> _reportPlugin;
    private final DataAccessAspectMap _aspects;
    private final SessionBuilderAspectMap _builderAspects;
    private final SessionAspectMap _sessionAspects;
    private DataProviderWrappingDataStream _latestDataStream;
    private BaseContext _context;
    private SpecialistsBroker _feededBroker;

    /**
     * Constructor.
     *
     * @param reportPlugin the wrapped plug-in
     */
    private ReportWrappingDataAccessPlugin(final ReportPlugin<D> reportPlugin) {
        _reportPlugin = reportPlugin;
        _aspects = new DataAccessAspectMap();
        _builderAspects = new SessionBuilderAspectMap();
        _sessionAspects = new SessionAspectMap();
    }

    /**
     * Delegates method call to the wrapped report plug-in and sets up the aspects.
     * @param context the context
     */
    @Override
    public void setUp(final BaseContext context) {
        _reportPlugin.setUp(context);
        _context = context;

        setUpAspects();
    }

    private void setUpAspects() {
        // Implement Reporting aspect for report plug-in.
        _aspects.put(Reporting.TYPE, new Reporting() {
            @Override
            public Image<?> getReportIcon(final boolean selected) {
                // Resolved through the context on every call, so setUp must have run before the
                // icon is asked for.
                return getImage(_context, _reportPlugin.getIcon(selected));
            }
        });

        // Implement ReportItemsProviding aspect for report plug-in.
        _aspects.put(ReportItemsProviding.TYPE, new ReportItemsProviding.Adapter<D>() {
            @Override
            public ReportItem<D> getClickItem() {
                return _reportPlugin.getDefaultItem();
            }
        });

        // One renderer is created here and shared by the templating and styling aspects for the
        // plug-in's lifetime.
        final DataRenderer<D> dataRenderer = _reportPlugin.createDataRenderer();

        // Implement DataTemplating aspect based on report plug-in's data renderer.
        _sessionAspects.put(DataTemplating.TYPE, new DataTemplating<D>() {
            @Override
            public String getTemplate(final D object, final Language language) {
                return dataRenderer.getDetails(object);
            }

            @Override
            public void registerParameters(final ParameterSet parameters, final D value,
                                         final Language language) {
                // do nothing here
            }
        });

        // Keeps the context handed over at reporting start; createDataStream starts each data
        // provider with it, so a stream built before onStart passes null.
        _sessionAspects.put(ReportingStartAware.TYPE, new ReportingStartAware() {
            @Override
            public void onStart(final BaseContext feededBroker) {
                _feededBroker = feededBroker;
            }
        });

        // Map renderer stylings to DataStyling aspect.
        if (dataRenderer instanceof ReportPluginRendererWithStyling) {
            final ReportPluginRendererWithStyling<D> rendererWithStyling = (ReportPluginRendererWithStyling<D>) dataRenderer;
            _sessionAspects.put(DataStyling.TYPE, new DataStyling<D>() {
                @Override
                public int getTextFontStyle(D value) {
                    return rendererWithStyling.getTextFontStyle(value);
                }
                @Override
                public Color getTextColor(D value) {
                    return rendererWithStyling.getTextColor(value);
                }
                @Override
                public Color getBorderColor(D value) {
                    return rendererWithStyling.getBorderColor(value);
                }
            });
        }

        final Collection<? extends ReportItem<D>> items = _reportPlugin.getItems();
        // With items present, this entry overwrites the adapter above and also provides the items,
        // while a click still picks the default item; a null or empty collection keeps the
        // adapter.
        if (items != null && !items.isEmpty()) {
            _aspects.put(ReportItemsProviding.TYPE, new ReportItemsProviding<D>() {
                @Override
                public ReportItem<D> getClickItem() {
                    return _reportPlugin.getDefaultItem();
                }
                @Override
                public Collection<? extends ReportItem<D>> getItems() {
                    return items;
                }
            });
        }

        final TransferHandler<D> transferHandler = _reportPlugin.createTransferHandler();
        // Without a transfer handler no TransferSupplying aspect is registered, so sessions return
        // null for it.
        if (transferHandler != null) {
            _sessionAspects.put(TransferSupplying.TYPE, new ReportWrappingTransferSupplying<D>(transferHandler));
        }
    }

    /**
     * Provide aspects from internal map.
     * @param aspectType the type identifying the aspect to be provided
     * @param <A> the aspect type passed in
     * @return the aspect object
     * @see #setUpAspects()
     */
    @Override
    public <A> A getAspect(final DataAccessAspectType<A> aspectType) {
        // A hidden report yields no Reporting aspect, while every other aspect is still served
        // from the map.
        if (Reporting.TYPE.equals(aspectType) && !_reportPlugin.isVisible()) {
            return null;
        }

        return _aspects.get(aspectType);
    }

    /**
     * Delegates method call to the wrapped report plug-in.
     * @return the title of the wrapped plug-in
     */
    @Override
    public String getLabel() {
        return _reportPlugin.getTitle();
    }

    /**
     * @return the {@link Image} of the wrapped plug-in
     */
    @Override
    public Image<?> getIcon() {
        return getImage(_context, _reportPlugin.getIcon(false));
    }

    /**
     * Accepts only a String, treated as a URL, or a Swing Icon; any other payload, or a null
     * image, gives null.
     */
    private Image<?> getImage(final SpecialistsBroker broker, final de.galbevo.firstspirit.client.plugin.report.Image<?> pluginImage) {
        if (pluginImage != null) {
            final ImageAgent imageAgent = broker.requireSpecialist(ImageAgent.TYPE);
            final Object icon = pluginImage.get();

            if (icon instanceof String) {
                return imageAgent.getImageFromUrl((String) icon);
            } else if (icon instanceof Icon) {
                return imageAgent.getImageFromIcon((Icon) icon);
            }
        }

        return null;
    }

    /**
     * If a stream has been built with {@link #createDataStreamBuilder()}.{@link DataStreamBuilder#createDataStream()
     * createDataStream()}, resolves the identifier with the wrapped plug-in's data provider
     * {@code deserialize} method, otherwise throws an {@code IllegalStateException}.
     *
     * @param identifier the data item ID
     * @return the data item
     * @throws NoSuchElementException if no data can be found for the ID
     * @throws IllegalStateException if no stream has been built with
     *                          {@code createDataStreamBuilder().createDataStream()}
     */
    public D getData(final String identifier) throws NoSuchElementException {
        // Lookups need the provider of the stream most recently built, since they go through that
        // provider's deserialize.
        if (_latestDataStream == null) {
            throw new IllegalStateException("Report '" + getLabel() + "' does not have a corresponding stream.");
        }

        final D data = _latestDataStream.getData(identifier);

        // A null from deserialize is turned into NoSuchElementException carrying the identifier.
        if (data == null) {
            throw new NoSuchElementException(identifier);
        }

        return data;
    }

    /**
     * If a stream has been built with {@link #createDataStreamBuilder()}.{@link DataStreamBuilder#createDataStream()
     * createDataStream()}, resolves each identifier with the wrapped plug-in's data
     * provider's {@code deserialize} method, otherwise throws an {@code IllegalStateException}.
     *
     * @param identifiers list of data item IDs to return
     * @return list of all known data items. If an identifier cannot be resolved, it is omitted from the result.
     * @throws IllegalStateException if no stream has been built with
     *                          {@code createDataStreamBuilder().createDataStream()}
     */
    public List<D> getData(final Collection<String> identifiers) {
        if (_latestDataStream == null) {
            throw new IllegalStateException("Report '" + getLabel() + "' does not have a corresponding stream.");
        }

        final List<D> result = new ArrayList<D>();
        // Unresolved identifiers are skipped, so the result can be shorter than the input and
        // indexes need not match.
        for (String identifier : identifiers) {
            final D data = _latestDataStream.getData(identifier);
            if (data != null) {
                result.add(data);
            }
        }

        return result;
    }

    /**
     * If a stream has been built with {@link #createDataStreamBuilder()}.{@link DataStreamBuilder#createDataStream()
     * createDataStream()}, obtains the identifier from the wrapped plug-in's data provider
     * {@code serialize} method, otherwise throws an {@code IllegalStateException}.
     *
     * @param data the data item
     * @return the identifier for the data item
     * @throws IllegalArgumentException if the data provider provides no identifier for the data
     * @throws IllegalStateException if no stream has been built with
     *                          {@code createDataStreamBuilder().createDataStream()}
     */
    public String getIdentifier(final D data) throws NoSuchElementException {
        if (_latestDataStream == null) {
            throw new IllegalStateException("Report '" + getLabel() + "' does not have a corresponding stream.");
        }

        return _latestDataStream.getIdentifier(data);
    }

    /**
     * Returns a snippet provider that provides data snippets according to
     * wrapped report plug-in's data renderer.
     * <p>
     * <strong>Implementation note:</strong> This implementation of {@code createDataSnippetProvider}
     * creates a new {@link DataRenderer} from the wrapped report plug-in with every call!
     *
     * @return a data snippet provider for the data provided by the wrapped report plug-in
     */
    private DataSnippetProvider<D> createDataSnippetProvider() {
        return new DataRendererWrappingDataSnippetProvider(_reportPlugin.createDataRenderer());
    }

    @Override
    public DataStreamBuilder<D> createDataStreamBuilder() {
        // A new builder per call, so a filter set on one builder does not reach streams of another.
        return new DataStreamBuilderImpl();
    }

    @Override
    public DataAccessSessionBuilder<D> createSessionBuilder() {
        return new WrappingSessionBuilder();
    }

    /**
     * Closes the latest data stream, if any.
     *
     * @see ReportWrappingDataAccessPlugin.DataStreamBuilderImpl#createDataStream()
     */
    @Override
    public void tearDown() {
        // Only the latest stream is closed; it stays referenced, so lookups still go to the closed
        // provider afterwards.
        if (_latestDataStream != null) {
            _latestDataStream.close();
        }
    }

    @Override
    public Class<?> getDelegateType() {
        // For a configurable plug-in the type it delegates to is reported instead of its own
        // class.
        return _reportPlugin instanceof ConfigurableReportPlugin
            ? ((ConfigurableReportPlugin) _reportPlugin).getDelegateType()
            : _reportPlugin.getClass();
    }

    private class WrappingSessionBuilder implements DataAccessSessionBuilder<D> {

        @Override
        public <A> A getAspect(final SessionBuilderAspectType<A> aspectType) {
            return _builderAspects.get(aspectType);
        }

        @Override
        public DataAccessSession<D> createSession(final BaseContext baseContext) {
            // The context is ignored; every session shares the plug-in's aspect maps and latest
            // stream.
            return new WrappingSession();
        }
    }

    private class WrappingSession implements DataAccessSession<D> {

        @Override
        public <A> A getAspect(final SessionAspectType<A> aspectType) {
            return _sessionAspects.get(aspectType);
        }

        @Override
        public D getData(final String identifier) throws NoSuchElementException {
            return ReportWrappingDataAccessPlugin.this.getData(identifier);
        }

        @Override
        public List<D> getData(final Collection<String> identifiers) {
            return ReportWrappingDataAccessPlugin.this.getData(identifiers);
        }

        @Override
        public String getIdentifier(final D data) throws NoSuchElementException {
            return ReportWrappingDataAccessPlugin.this.getIdentifier(data);
        }

        @Override
        public DataSnippetProvider<D> createDataSnippetProvider() {
            return ReportWrappingDataAccessPlugin.this.createDataSnippetProvider();
        }

        @Override
        public DataStreamBuilder<D> createDataStreamBuilder() {
            return ReportWrappingDataAccessPlugin.this.createDataStreamBuilder();
        }
    }

    private class DataStreamBuilderImpl implements DataStreamBuilder<D>, Filterable {
        private ParameterMap _filter;

        @Override
        public <A> A getAspect(final StreamBuilderAspectType<A> aspectType) {
            // Filterable is the only stream builder aspect; the builder itself implements it.
            if (Filterable.TYPE.equals(aspectType)) {
                return aspectType.cast(this);
            } else {
                return null;
            }
        }

        /**
         * Closes the latest stream, creates a new data provider, starts it with the fed broker and the
         * current filter, and finally returns a new wrapped data stream instance.
         * <p>
         * <b>note</b> that the data access plugin stores an internal reference of the stream created in this method.
         * That way method {@link #getData(String)} may resolve data items
         * from the respective data provider.
         *
         * @return the wrapped data stream
         * @see ReportWrappingDataAccessPlugin#getData(String)
         */
        @Override
        public DataStream<D> createDataStream() {
            // Closes the previous stream first, because the plug-in tracks one stream only and
            // this call replaces it.
            tearDown();
            final DataProvider<D> dataProvider = _reportPlugin.createDataProvider();
            // The filter is whatever was set last and may be null if setFilter was never called.
            dataProvider.start(_feededBroker, _filter);

            _latestDataStream = new DataProviderWrappingDataStream(dataProvider);

            return _latestDataStream;
        }

        /**
         * Delegates method call to wrapped plug-in.
         *
         * @return a list of defined {@link Filterable Filters}
         */
        @Override
        public List<Parameter<?>> getDefinedParameters() {
            return _reportPlugin.getParameter();
        }

        @Override
        public void setFilter(final ParameterMap filter) {
            _filter = filter;
        }
    }

    private class DataProviderWrappingDataStream implements DataStream<D> {

        private final DataProvider<D> _dataProvider;
        private boolean _running;

        DataProviderWrappingDataStream(final DataProvider<D> dataProvider) {
            _running = true;
            _dataProvider = dataProvider;
        }

        @Override
        public List<D> getNext(final int maxCount) {
            return _dataProvider.getNext(maxCount);
        }

        /**
         * Asks the data provider's {@code isRunning()} as long as it has reported to be running.
         *
         * @return whether this stream has a next item
         */
        @Override
        public boolean hasNext() {
            // Once the provider reports not running, the provider is not asked again and this
            // stays false.
            if (_running) {
                _running = _dataProvider.isRunning();
            }
            return _running;
        }

        @Override
        public int getTotal() {
            return _dataProvider.getTotal();
        }

        @Override
        public void close() {
            _dataProvider.close();
        }

        private String getIdentifier(final D data) {
            final String identifier = _dataProvider.serialize(data);

            // Identifiers are mandatory for lookups; a provider without serialization rejects
            // every object here.
            if (identifier == null) {
                throw new IllegalArgumentException("Plug-in '" + getLabel() + "' does not provide identifier for objects.");
            }

            return identifier;
        }

        private D getData(final String identifier) {
            return _dataProvider.deserialize(identifier);
        }
    }

    private class DataRendererWrappingDataSnippetProvider implements DataSnippetProvider<D> {

        private final DataRenderer<D> _dataRenderer;

        DataRendererWrappingDataSnippetProvider(final DataRenderer<D> dataRenderer) {
            _dataRenderer = dataRenderer;
        }

        @Override
        public Image<?> getIcon(D data) {
            return getImage(_context, _dataRenderer.getIcon(data));
        }

        @Override
        public Image<?> getThumbnail(D data, Language language) {
            return getImage(_context, _dataRenderer.getThumbnail(data));
        }

        @Override
        public String getHeader(D data, Language language) {
            return _dataRenderer.getTitle(data);
        }

        @Override
        public String getExtract(D data, Language language) {
            return _dataRenderer.getDescription(data);
        }
    }

    /**
     * Adapts report TransferHandler suppliers to the data-access SupplierHost, passing supply
     * calls straight through.
     */
    private static class ReportWrappingTransferSupplying<D> implements TransferSupplying<D> {
        private final TransferHandler<D> _transferHandler;

        ReportWrappingTransferSupplying(TransferHandler<D> transferHandler) {
            _transferHandler = transferHandler;
        }

        @Override
        public void registerSuppliers(final SupplierHost<D> supplierHost) {
            _transferHandler.registerSuppliers(new ReportWrappingSupplierHost(supplierHost));
        }

        private class ReportWrappingSupplierHost implements TransferHandler.SupplierHost<D> {
            private final SupplierHost<D> _host;

            ReportWrappingSupplierHost(SupplierHost<D> host) {
                _host = host;
            }

            @Override
            public <A> void registerSupplier(TransferType<A> transferType, Supplier<D, A> supplier) {
                _host.registerSupplier(transferType, new ReportWrappingSupplier<A>(supplier));
            }
        }

        private class ReportWrappingSupplier<A> implements SupplierHost.Supplier<D, A> {
            private final TransferHandler.SupplierHost.Supplier<D, A> _supplier;

            ReportWrappingSupplier(TransferHandler.SupplierHost.Supplier<D, A> supplier) {
                _supplier = supplier;
            }

            @Override
            public List<A> supply(D value) {
                return _supplier.supply(value);
            }
        }
    }
}
