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
 * Plug-in implementing the interface of {@link DataAccessPlugin} by wrapping a {@link ReportPlugin}.
 *
 * @param <D> The class of the data objects provided by this plug-in.
 */
public class ReportWrappingDataAccessPlugin<D> implements DataAccessPlugin<D>, Delegating
{
  private final ReportPlugin<D> _reportPlugin;
  private final DataAccessAspectMap _aspects;
  private final SessionBuilderAspectMap _builderAspects;
  private final SessionAspectMap _sessionAspects;
  /**
   * Only one stream is kept. getData and getIdentifier resolve through it and throw
   * IllegalStateException until createDataStream has run.
   */
  private DataProviderWrappingDataStream _latestDataStream;
  /**
   * Set by setUp. Image lookups read a broker from it, so resolving a non-null icon before setUp
   * fails.
   */
  private BaseContext _context;
  /**
   * Set only by the ReportingStartAware aspect and handed to every data provider. It stays null
   * until a session reports its start.
   */
  private SpecialistsBroker _feededBroker;

  /**
   * Wraps a given {@link ReportPlugin} and exposes is as {@link DataAccessPlugin}.
   * Note that any session started via a plugin returned from this method will be
   * affected by the state of the plug-in, i.e. of any called operations or setup / teardown.
   * Only the most recently created stream is kept.
   *
   * @param report The report plug-in to wrap.
   * @param <T>    The stream data object type.
   *
   * @return The wrapped {@link DataAccessPlugin}.
   */
  public static <T> DataAccessPlugin<T> from( ReportPlugin<T> report )
  {
    return new ReportWrappingDataAccessPlugin<>( report );
  }

  /**
   * Creates a new instance.
   *
   * @param reportPlugin The non-null wrapped plug-in.
   */
  private ReportWrappingDataAccessPlugin( final ReportPlugin<D> reportPlugin )
  {
    _reportPlugin = reportPlugin;
    // The aspect maps stay empty until setUp fills them.
    _aspects = new DataAccessAspectMap();
    _builderAspects = new SessionBuilderAspectMap();
    _sessionAspects = new SessionAspectMap();
  }

  @Override
  public void setUp( final BaseContext context )
  {
    // The wrapped plug-in is set up first because setUpAspects queries it for renderer, items and
    // transfer handler.
    _reportPlugin.setUp( context );
    _context = context;
    setUpAspects();
  }

  /**
   * Sets up all the aspects of the plugin as far as possible without the feeded server access
   * broker available in {@link ReportingStartAware#onStart(BaseContext)}.
   */
  private void setUpAspects()
  {
    // enable basic reporting capabilities
    _aspects.put( Reporting.TYPE, new Reporting()
    {
      @Override
      public Image<?> getReportIcon( final boolean active )
      {
        // The active flag selects the icon variant. The result is null when the report has no icon
        // or an unsupported image type.
        return getImage( _context, _reportPlugin.getIcon( active ) );
      }
    } );

    // always provide click item (may be null), even if no items are available
    _aspects.put( ReportItemsProviding.TYPE, new ReportItemsProviding.Adapter<D>()
    {
      @Override
      public ReportItem<D> getClickItem()
      {
        // This default entry is replaced further down when the report provides items.
        return _reportPlugin.getDefaultItem();
      }
    } );

    // add data rendering
    final DataRenderer<D> dataRenderer = _reportPlugin.createDataRenderer();
    // This renderer is created once and used for all templates. Snippet providers create their own
    // renderer.
    _sessionAspects.put( DataTemplating.TYPE, new DataTemplating<D>()
    {
      @Override
      public String getTemplate( final D object, final Language language )
      {
        return dataRenderer.getDetails( object );
      }

      // The template is built from the renderer's details alone, so neither parameters nor the
      // language are used.
      @Override
      public void registerParameters( final ParameterSet parameters, final D object,
                                      final Language language )
      {
        // do nothing
      }
    } );
    // Must run before createDataStream, otherwise the data provider is started with a null broker.
    _sessionAspects.put( ReportingStartAware.TYPE, new ReportingStartAware()
    {
      @Override
      public void onStart( final BaseContext context )
      {
        // Stored on the plug-in, not the session, so the most recent start applies to every
        // session.
        ReportWrappingDataAccessPlugin.this._feededBroker = context;
      }
    } );

    // add styling
    if( dataRenderer instanceof ReportPluginRendererWithStyling ) {
      // The type argument is not checked at runtime; the renderer's data type is assumed to be D.
      @SuppressWarnings( "unchecked" ) final ReportPluginRendererWithStyling<D> rendererWithStyling = (ReportPluginRendererWithStyling<D>)dataRenderer;
      _sessionAspects.put( DataStyling.TYPE, new DataStyling<D>()
      {
        @Override
        public int getTextFontStyle( final D d )
        {
          return rendererWithStyling.getTextFontStyle( d );
        }

        @Override
        public Color getTextColor( final D d )
        {
          return rendererWithStyling.getTextColor( d );
        }

        @Override
        public Color getBorderColor( D d )
        {
          return rendererWithStyling.getBorderColor( d );
        }

      } );
    }

    // in case items are provided, set up the corresponding aspect
    final Collection<? extends ReportItem<D>> items = _reportPlugin.getItems();
    // A null or empty item collection keeps the adapter with the report's default click item.
    if( items != null && !items.isEmpty() ) {
      // This overwrites the adapter for the same type; with items present, the click item stays
      // the report's default item.
      _aspects.put( ReportItemsProviding.TYPE, new ReportItemsProviding<D>()
      {
        @Override
        public ReportItem<D> getClickItem()
        {
          return _reportPlugin.getDefaultItem();
        }

        @Override
        public Collection<? extends ReportItem<D>> getItems()
        {
          return items;
        }
      } );
    }

    // add transfer capabilities
    final TransferHandler<D> transferHandler = _reportPlugin.createTransferHandler();
    // Transfer support is offered only when the report creates a handler.
    if( transferHandler != null )
    {
      _sessionAspects.put( TransferSupplying.TYPE, new ReportWrappingTransferSupplying<>( transferHandler ) );
    }
  }

  @Override
  public <A> A getAspect( DataAccessAspectType<A> type )
  {
    // Visibility is checked on each call rather than during setUp, so a report that becomes
    // invisible stops exposing its reporting aspect.
    if( Reporting.TYPE.equals( type ) && !_reportPlugin.isVisible() )
    {
      return null;
    }
    return _aspects.get( type );
  }

  @Override
  public String getLabel()
  {
    return _reportPlugin.getTitle();
  }

  @Override
  public Image<?> getIcon()
  {
    // Always uses the inactive icon variant.
    return getImage( _context, _reportPlugin.getIcon( false ) );
  }

  /**
   * Extracts an image from the given client plugin image instance.
   *
   * @param broker        The broker to use.
   * @param imageInstance The image to extract.
   *
   * @return The extracted FirstSpirit image or <code>null</code> if the extraction did not succeed.
   */
  private Image<?> getImage( final SpecialistsBroker broker, final de.galbevo.firstspirit.client.plugin.report.Image<?> imageInstance )
  {
    // A String is treated as an image URL and an Icon is converted directly. Null and any other
    // type yield null.
    if( imageInstance != null ) {
      final ImageAgent imageAgent = broker.requireSpecialist( ImageAgent.TYPE );
      final Object internal = imageInstance.get();
      if( internal instanceof String ) {
        return imageAgent.getImageFromUrl( (String)internal );
      }
      else if( internal instanceof Icon ) {
        return imageAgent.getImageFromIcon( (Icon)internal );
      }
    }
    return null;
  }

  public D getData( final String identifier ) throws NoSuchElementException
  {
    if( _latestDataStream == null )
    {
      throw new IllegalStateException( "Report '" + getLabel() + "' does not have a corresponding stream." );
    }
    final D data = _latestDataStream.getData( identifier );
    // A null result from deserialization is reported as NoSuchElementException.
    if( data == null )
    {
      throw new NoSuchElementException( identifier );
    }
    return data;
  }

  public List<D> getData( final Collection<String> identifiers )
  {
    if( _latestDataStream == null )
    {
      throw new IllegalStateException( "Report '" + getLabel() + "' does not have a corresponding stream." );
    }
    // Identifiers that resolve to null are skipped, so the list may be shorter than the input and
    // positions need not match.
    final List<D> list = new ArrayList<>();
    for( String identifier : identifiers )
    {
      final D data = _latestDataStream.getData( identifier );
      if( data != null )
      {
        list.add( data );
      }
    }
    return list;
  }

  public String getIdentifier( final D object ) throws NoSuchElementException
  {
    if( _latestDataStream == null )
    {
      throw new IllegalStateException( "Report '" + getLabel() + "' does not have a corresponding stream." );
    }
    return _latestDataStream.getIdentifier( object );
  }

  private DataSnippetProvider<D> createDataSnippetProvider()
  {
    // Each call creates a new renderer for the provider.
    return new DataRendererWrappingDataSnippetProvider( _reportPlugin.createDataRenderer() );
  }

  public DataStreamBuilder<D> createDataStreamBuilder()
  {
    // A new builder per call, so a filter set on one builder does not reach streams of another.
    return new DataStreamBuilderImpl();
  }

  @Override
  public DataAccessSessionBuilder<D> createSessionBuilder()
  {
    // Every builder and session works on this plug-in's shared state.
    return new WrappingSessionBuilder();
  }

  @Override
  public void tearDown()
  {
    // Only the most recent stream is closed. Earlier streams were closed when createDataStream
    // replaced them.
    if( _latestDataStream != null )
    {
      _latestDataStream.close();
    }
  }

  @Override
  public Class<?> getDelegateType()
  {
    // A configurable report reports its own delegate type; otherwise the wrapped plug-in's class
    // is used.
    return _reportPlugin instanceof ConfigurableReportPlugin ? ( (ConfigurableReportPlugin)_reportPlugin ).getDelegateType() : _reportPlugin.getClass();
  }

  /**
   * Implementation of the {@link de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSessionBuilder} for this
   * already configured plug-in; the given context is not used for the created session.
   */
  private class WrappingSessionBuilder implements DataAccessSessionBuilder<D>
  {

    @Override
    public <A> A getAspect( final SessionBuilderAspectType<A> type )
    {
      return _builderAspects.get( type );
    }

    @Override
    public DataAccessSession<D> createSession( final BaseContext context )
    {
      // The context is ignored. The session works on the plug-in's state set by setUp and onStart.
      return new WrappingSession();
    }
  }

  /**
   * {@link de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession} implementation that delegates operations to
   * the encapsulate class.
   */
  private class WrappingSession implements DataAccessSession<D>
  {
    @Override
    public <A> A getAspect( final SessionAspectType<A> type )
    {
      return _sessionAspects.get( type );
    }

    @Override
    public D getData( final String identifier ) throws NoSuchElementException
    {
      return ReportWrappingDataAccessPlugin.this.getData( identifier );
    }

    @Override
    public List<D> getData( final Collection<String> identifiers )
    {
      return ReportWrappingDataAccessPlugin.this.getData( identifiers );
    }

    @Override
    public String getIdentifier( final D object ) throws NoSuchElementException
    {
      return ReportWrappingDataAccessPlugin.this.getIdentifier( object );
    }

    @Override
    public DataSnippetProvider<D> createDataSnippetProvider()
    {
      return ReportWrappingDataAccessPlugin.this.createDataSnippetProvider();
    }

    @Override
    public DataStreamBuilder<D> createDataStreamBuilder()
    {
      return ReportWrappingDataAccessPlugin.this.createDataStreamBuilder();
    }

  }

  /**
   * {@link DataStreamBuilder} implementation which returns itself as a filter
   * and starts the  (single) underlying data provider.
   */
  private class DataStreamBuilderImpl implements DataStreamBuilder<D>, Filterable
  {
    private ParameterMap _filter;

    @Override
    public <A> A getAspect( final StreamBuilderAspectType<A> type )
    {
      // Only Filterable is supported; the builder itself is the filter. Every other aspect type
      // yields null.
      if( Filterable.TYPE.equals( type ) )
      {
        return type.cast( this );
      }
      return null;
    }

    @Override
    public DataStream<D> createDataStream()
    {
      // ensure that no dirty state is left from previous operations
      tearDown();

      final DataProvider<D> dataProvider = _reportPlugin.createDataProvider();
      // The broker is null when no session has started yet. The filter is null when setFilter was
      // never called.
      dataProvider.start( _feededBroker, _filter );

      // Replacing the reference makes getData and getIdentifier resolve through the new provider
      // from now on.
      _latestDataStream = new DataProviderWrappingDataStream( dataProvider );

      return _latestDataStream;
    }

    @Override
    public List<Parameter<?>> getDefinedParameters()
    {
      return _reportPlugin.getParameter();
    }

    @Override
    public void setFilter( final ParameterMap filter )
    {
      // The filter is kept for all later streams until it is replaced.
      _filter = filter;
    }
  }

  /**
   * Wraps a given {@link de.galbevo.firstspirit.client.plugin.report.DataProvider} and exposes it as {@link DataStream}.
   */
  private class DataProviderWrappingDataStream implements DataStream<D>
  {
    private final DataProvider<D> _dataProvider;

    // remembers whether the data provider is still running; once false, it stays false
    private boolean _running = true;

    DataProviderWrappingDataStream( DataProvider<D> dataProvider )
    {
      _dataProvider = dataProvider;
    }

    @Override
    public List<D> getNext( final int count )
    {
      return _dataProvider.getNext( count );
    }

    @Override
    public boolean hasNext()
    {
      // every call of hasNext does keep the running state up to date:
      if( _running )
      {
        _running = _dataProvider.isRunning();
      }
      return _running;
    }

    @Override
    public int getTotal()
    {
      // Passes -1 through unchanged for an unknown or approximate total.
      return _dataProvider.getTotal();
    }

    @Override
    public void close()
    {
      _dataProvider.close();
    }

    private String getIdentifier( D object )
    {
      final String serialize = _dataProvider.serialize( object );
      // A provider that cannot serialize an object triggers IllegalArgumentException, not
      // NoSuchElementException.
      if( serialize == null )
      {
        throw new IllegalArgumentException( "Plug-in '" + getLabel() + "' does not provide identifier for objects." );
      }
      return serialize;
    }

    private D getData( final String identifier )
    {
      return _dataProvider.deserialize( identifier );
    }

  }

  /**
   * {@link de.galbevo.firstspirit.client.plugin.dataaccess.DataSnippetProvider} implementation that delegates to the
   * wrapped {@link de.galbevo.firstspirit.client.plugin.report.DataRenderer}; the {@link Language} is not used.
   */
  private class DataRendererWrappingDataSnippetProvider implements DataSnippetProvider<D>
  {
    private final DataRenderer<D> _dataRenderer;

    DataRendererWrappingDataSnippetProvider( DataRenderer<D> dataRenderer )
    {
      _dataRenderer = dataRenderer;
    }

    @Override
    public Image<?> getIcon( D object )
    {
      // Images are resolved through the context from setUp.
      return getImage( _context, _dataRenderer.getIcon( object ) );
    }

    @Override
    public Image<?> getThumbnail( D object, Language language )
    {
      return getImage( _context, _dataRenderer.getThumbnail( object ) );
    }

    @Override
    public String getHeader( D object, Language language )
    {
      // the render methods are already localized so a language parameter is not necessary
      return _dataRenderer.getTitle( object );
    }

    @Override
    public String getExtract( D object, Language language )
    {
      // the render methods are already localized so a language parameter is not necessary
      return _dataRenderer.getDescription( object );
    }
  }

  /**
   * Adapts the report's TransferHandler to TransferSupplying by wrapping the host and each
   * supplier.
   */
  private static class ReportWrappingTransferSupplying<D> implements TransferSupplying<D>
  {
    private final TransferHandler<D> _transferHandler;

    ReportWrappingTransferSupplying( final TransferHandler<D> transferHandler )
    {
      _transferHandler = transferHandler;
    }

    @Override
    public void registerSuppliers( SupplierHost<D> host )
    {
      // The handler registers against the wrapper, which forwards each registration to the data
      // access host.
      _transferHandler.registerSuppliers( new ReportWrappingSupplierHost( host ) );
    }

    private class ReportWrappingSupplierHost implements TransferHandler.SupplierHost<D>
    {
      private final SupplierHost<D> _host;

      ReportWrappingSupplierHost( SupplierHost<D> host )
      {
        _host = host;
      }

      @Override
      public <A> void registerSupplier( final TransferType<A> transferType, final TransferHandler.SupplierHost.Supplier<D, A> supplier )
      {
        // The supplier is wrapped so the host receives its own Supplier type; supply delegates
        // unchanged.
        _host.registerSupplier( transferType, new ReportWrappingSupplier<>( supplier ) );
      }
    }

    private class ReportWrappingSupplier<A> implements SupplierHost.Supplier<D, A>
    {

      private final TransferHandler.SupplierHost.Supplier<D, A> _supplier;

      ReportWrappingSupplier( final TransferHandler.SupplierHost.Supplier<D, A> supplier )
      {
        _supplier = supplier;
      }

      @Override
      public List<A> supply( final D object )
      {
        return _supplier.supply( object );
      }

    }

  }

}
