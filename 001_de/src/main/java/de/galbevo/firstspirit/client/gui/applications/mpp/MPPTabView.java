package de.galbevo.firstspirit.client.gui.applications.mpp;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.AlikenessComparator;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.ApiDelegatesFactory;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ModuleAgent;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.project.PreviewViewport;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.PreviewableProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LegacyAgent;
import de.galbevo.firstspirit.agency.PreviewAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.base.UrlProducer;
import de.galbevo.firstspirit.base.store.PreviewPathModel;
import de.galbevo.firstspirit.client.control.GuiPropertiesHandler;
import de.galbevo.firstspirit.client.gui.FormModificationListener;
import de.galbevo.firstspirit.client.gui.SwingFormView;
import de.galbevo.firstspirit.client.gui.applications.Browser;
import de.galbevo.firstspirit.client.gui.applications.BrowserFactory;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.applications.FsEnhancedBrowser;
import de.galbevo.firstspirit.client.gui.applications.HighlightProcessor;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabView;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.mpp.MPPWebControl;
import de.galbevo.firstspirit.client.mpp.PreviewParameterImpl;
import de.galbevo.firstspirit.client.plugin.timeline.FutureTimelineProvider;
import de.galbevo.firstspirit.client.plugin.timeline.HistoryTimelineProvider;
import de.galbevo.firstspirit.client.plugin.timeline.ReleaseRevisionTimelineProvider;
import de.galbevo.firstspirit.client.plugin.timeline.SectionLifespanTimelineProvider;
import de.galbevo.firstspirit.client.plugin.timeline.TimelineEntry;
import de.galbevo.firstspirit.client.plugin.timeline.TimelineEntryProvider;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.forms.RemoteFormData;
import de.galbevo.firstspirit.forms.RemoteFormField;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingFormViewMode;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Tab view previewing elements with viewport, timeline and MPP parameter selection.
 */
class MPPTabView
	implements TabView, Browser.Listener, TimelineModel.SelectionListener<TimelineEntry>, FormModificationListener, ViewportModel.SelectionListener
{
	/** The FsEnhancedBrowser instance */
	private final FsEnhancedBrowser _browser;

	/** The {@link de.galbevo.firstspirit.agency.SpecialistsBroker} */
	private final SpecialistsBroker _broker;

	/** The {@link TimelineModelImpl} representing the preview history/past/timeline */
	private final TimelineModelImpl<TimelineEntry> _timelineModel;

	/** The history entry provider used for creating the history/past section of the timeline */
	private HistoryTimelineProvider _history;

	/** The future entry provider used for creating the future section of the timeline */
	private FutureTimelineProvider _future;

	/** The history/past/timeline component, associated with the internal _timelineModel instance */
	private TimelineComponent<TimelineEntry> _timeline;

	/** The form instance (if any) used for displaying the MPP input parameters */
	private SwingFormView _parameterForm;

	/** The container panel for the parameter fields */
	private ParameterComponent _parameter;

	/** The form data instance backing the parameter form */
	private DataWrappingFormData _parameterFormData;

	/** The IDProvider the current preview refers to */
	private IDProvider _element;

	/** The language for the current preview */
	private Language _language;

	/** The viewport model instance used for providing the previews with a target viewport for previewing */
	private final ViewportModelImpl _viewportModel;

	/** Component as lazily initialized root component */
	private JPanel _component;

	/** Timer instance used for delaying a preview refresh during input field changes */
	private Timer _updateTimer;

	/**
	 * @param browser A BrowserFactory suited for creating an appropriate Browser instance.
	 * @param broker  The SpecialistsBroker
	 */
	MPPTabView( final BrowserFactory browser,
	            final SpecialistsBroker broker,
	            final AlikenessComparator <UrlProducer> fsUrlComparator,
	            final GuiPropertiesHandler.GuiPropertyHandler propertyHandler )
	{
		// Creates an FsEnhancedBrowser instance, enhancing the result from the browser factory
		_browser = new FsEnhancedBrowser( broker, browser, fsUrlComparator, propertyHandler );
		_broker = broker;

		// The project is read from the legacy user service and cast to ProjectImpl below to reach
		// the configured timeline provider class names.
		UserService userService = broker.requireSpecialist( LegacyAgent.TYPE ).getUserService();
		Project project = userService.getProject();

		// Determines the history/past provider via module access
		_history = getTimelineEntryProvider( ( (ProjectImpl) project ).getHistoryTimelineProvider(), HistoryTimelineProvider.class );
		// A null result means no provider class name is configured or the module class could not
		// be resolved or instantiated; the release revision provider is then the default.
		if ( _history == null )
		{
			_history = new ReleaseRevisionTimelineProvider();
		}

		// Determines the future provider via module access
		_future = getTimelineEntryProvider( ( (ProjectImpl) project ).getFutureTimelineProvider(), FutureTimelineProvider.class );
		if ( _future == null )
		{
			_future = new SectionLifespanTimelineProvider();
		}

		// Initializes the viewport model and selection listening
		_viewportModel = new ViewportModelImpl();
		// The viewport model is filled before this view registers, so initialization triggers no
		// preview update here.
		_viewportModel.init( project.getPreviewViewports() );
		_viewportModel.addSelectionListener( this );

		// Initializes the timeline model and selection listening
		final TimelineEntryKnowledge knowledge = new TimelineEntryKnowledge();
		_timelineModel = new TimelineModelImpl<TimelineEntry>( knowledge );
		_timelineModel.addSelectionListener( this );

		// Initializes the form providing the runtime mpp parameters, if a template is available
		final long templateId = project.getPreviewParameterTemplate();
		// A template id of -1 means no preview parameter template is configured; _parameterForm
		// and _parameterFormData then stay null and every later use checks _parameterForm first.
		if ( templateId != -1 )
		{
			final Store templatestore = _broker.requireSpecialist( StoreAgent.TYPE ).getStore( Store.Type.TEMPLATESTORE, false );
			final Template template = ( (TemplateStoreRoot) templatestore ).getTemplateById( templateId );
			if ( template != null )
			{
				final GomEditorProvider gom = template.getGomProvider();
				// A template without any form element gets no parameter form, the same as having
				// no template at all.
				if ( gom.forms().iterator().hasNext() )
				{
					// The form is editable but neither validated nor released, since its values
					// only feed preview URLs. Its remote data resolves fields through
					// _parameterForm itself, so it serves only the sole language.
					_parameterForm = SwingFormView.Builder.on( _broker, gom, EditorValue.SOLE_LANGUAGE, Store.Type.GLOBALSTORE )
					                                      .editable( true )
					                                      .modifiable( true )
					                                      .validate( false )
					                                      .release( false )
					                                      .elementFormData( ApiDelegatesFactory.createRemoteFormData( new RemoteParameterFormData( gom ) ) )
					                                      .displayLanguage( _broker.requireSpecialist( UIAgent.TYPE ).getDisplayLanguage() )
					                                      .viewMode( SwingFormViewMode.TOOLBAR )
					                                      .toView();
					// Registered before loading, so a modification reported during load also goes
					// through the delayed update.
					_parameterForm.addModificationListener( this );

					// Form data is built from the template defaults and then loaded;
					// getPreviewUrlParameter reads the form definition from this object.
					_parameterFormData = new DataWrappingFormData( new DataBuilder( broker ).basedOn( gom ).forDefault( false ).toData() );
					_parameterForm.load( _parameterFormData );
				}
			}
		}
	}

	/**
	 * Provides access to the FsEnhancedBrowser instance.
	 *
	 * @return The FsEnhancedBrowser instance.
	 */
	public FsEnhancedBrowser getBrowser()
	{
		return _browser;
	}

	@Override
	public void onSelect( final PreviewViewport viewport )
	{
		updatePreview();
	}

	@Override
	public void onSelect( final TimelineModel.TimelinePoint<TimelineEntry> selection )
	{
		updatePreview();
	}

	@Override
	public void onFormModification( final boolean changed )
	{
		// Any pending delayed update is cancelled on every modification, so only the last change
		// in a burst refreshes the preview.
		if ( _updateTimer != null )
		{
			_updateTimer.cancel();
			_updateTimer = null;
		}

		// Delay the preview update slightly after the last form manipulation
		if ( changed )
		{
			// One second after the last change the preview refreshes on the timer thread. Several
			// quick edits therefore cause a single reload.
			_updateTimer = new Timer();
			_updateTimer.schedule( new TimerTask()
			{
				@Override
				public void run()
				{
					// Cleared before updating so updatePreview does not cancel the timer that is
					// running it.
					_updateTimer = null;
					updatePreview();
				}
			}, 1000 );
		}
	}

	/**
	 * Generates a preview url considering the current preview viewport selection, timeline selection, and form data, and
	 * navigates the internal browser to said url.
	 */
	private void updatePreview()
	{
		// If we're on the EDT, we hand the update over to GuiUtil.execute instead of calculating it here.
		if ( SwingUtilities.isEventDispatchThread() )
		{
			// URL generation may call remote services, so it is moved off the event dispatch
			// thread. The re-entrant call then takes the else branch.
			GuiUtil.execute( new Runnable()
			{
				@Override
				public void run()
				{
					updatePreview();
				}
			} );
		}
		else
		{
			// A direct update makes any pending delayed update redundant.
			if ( _updateTimer != null )
			{
				_updateTimer.cancel();
				_updateTimer = null;
			}

			// Elements that provide no previewable, or a null one, leave the browser on its
			// current page.
			if ( _element instanceof PreviewableProvider )
			{
				final Previewable previewable = ( (PreviewableProvider) _element ).getPreviewable();
				if ( previewable != null )
				{
					// The fixed mode value 4 is passed here; getPreviewProducer derives its mode
					// through FsEnhancedBrowser instead.
					final int mode = Previewable.PREVIEWMODE_FULL_QUALIFIED;
					final Map<String, Object> parameter = getPreviewUrlParameter( _element );
					final String previewUrl = previewable.getPreviewUrl( getLanguage(), getTemplateSet(), false, mode, parameter );

					final Browser browser = _browser.getBrowser();
					if ( browser != null )
					{
						browser.openUrl( previewUrl, null );
					}
				}
			}
		}
	}

	/**
	 * Helper method responsible for providing the given element with previewing parameter: the content id for datasets,
	 * the timeline selection and the values of the MPP parameter form.
	 *
	 * @param element
	 * 		The element for which to obtain previewing parameter.
	 *
	 * @return The map of parameter to consider when generating the preview url object.
	 */
	Map<String, Object> getPreviewUrlParameter( final IDProvider element )
	{
		final Map<String, Object> parameter = new HashMap<String, Object>();

		if ( element instanceof Dataset )
		{
			// Datasets are previewed through their producing page, so the entity's technical id
			// identifies which record to show.
			parameter.put( "contentId", ContentUtil.getTechnicalId( ( (Dataset) element ).getEntity() ) );
		}

		final PreviewParameterImpl previewParameter = new PreviewParameterImpl();

		// Timeline parameters are applied only to the element bound to this view, or to any
		// element while none is bound yet, so another element's preview is never shifted in time
		// by this timeline.
		if ( _element == null || _element.getId() == element.getId() )
		{
			{
				final TimelineModel.TimelinePoint<TimelineEntry> timelineSelection = _timelineModel.getSelection();
				final TimelineModel.TimelinePoint<TimelineEntry> present = _timelineModel.getPresent();
				// Selecting the present adds no time parameter at all, so present previews keep
				// their plain URL.
				if ( !NullSafe.equal( timelineSelection, present ) )
				{
					// We use the attached revision if any
					final TimelineEntry entry = timelineSelection.getObject();
					final Revision revision = entry != null ? entry.getRevision() : null;
					// A revision attached to the entry takes precedence over its timestamp.
					if ( revision != null )
					{
						parameter.put( "revision", revision.getId() );
					}
					else if ( present.getTimestamp().compareTo( timelineSelection.getTimestamp() ) < 0 )
					{
						// The selection lies in the future
						parameter.put( "timestamp", timelineSelection.getTimestamp().getTime() );
					}
					else if ( present.getTimestamp().compareTo( timelineSelection.getTimestamp() ) > 0 )
					{
						// The selection lies in the past, so we use the project revision at that time
						parameter.put( "revision", element.getProject().getRevision( timelineSelection.getTimestamp() ).getId() );
					}

					// The MPP time parameter is set for every non-present selection, even when a
					// revision was already added.
					previewParameter.setTimeParameter( timelineSelection.getTimestamp() );
				}
			}
		}

		if ( _parameterForm != null )
		{
			final GomEditorProvider form = _parameterFormData.getForm();
			// Every top-level form element is copied by name into the MPP parameter, including
			// null values.
			for ( final GomFormElement gom : form.forms() )
			{
				final String name = gom.name();
				final Object value = _parameterForm.getFormField( name ).get();
				previewParameter.adoptParameter( name, value );
			}
		}

		// The "mpp" entry is added only when there is a time selection or at least one form value,
		// keeping URLs without MPP state unchanged.
		if ( !previewParameter.isEmpty() )
		{
			parameter.put( "mpp", previewParameter.serialize() );
		}

		return parameter;
	}

	/**
	 * Invoked by the HighlightProcessor whenever the underlying UI may cause a preview update.
	 *
	 * @param node
	 * 		The IDProvider representing the session's currently active FrameContainer node.
	 * @param subNode
	 * 		The IDProvider representing the session's currently active tree node, which may be a sub node
	 * 		of the frame container node.
	 * @param language
	 * 		The language which presently is relevant for previewing.
	 * @param revisionId
	 * 		A revision id.
	 * @param isRelease
	 *    Flag, if preview is working on release data
	 * @param forceRefresh
	 * 		Whether the preview is meant to be forced into refreshing or not.
	 * @param reload
	 * 		Whether the preview shall be reloaded or not.
	 * @param modes
	 * 		The different previewing modes to consider.
	 * @param queryString An optional query string to apply (if any).
	 *
	 * @return A PreviewProducer used to update the preview with the given parameter, or {@code null} in case
	 * the current preview section is active already and refreshing the preview is unnecessary.
	 */
	public HighlightProcessor.PreviewProducer getPreviewProducer( final IDProvider node,
	                                                              final IDProvider subNode,
	                                                              final Language language,
	                                                              final long revisionId,
	                                                              final Boolean isRelease,
	                                                              final boolean forceRefresh,
	                                                              final boolean reload,
	                                                              final EnumSet<FocusEvents.PreviewMode> modes,
	                                                              final String queryString )
	{
		/*
		 * Triggers a preview update. Depending on the passed values, we:
		 * - either refresh the valid previewable (found via the node & subNode)
		 * - or we navigate to the blank url if no previewable can be resolved
		 * Furthermore we consider the current language, and the flags telling us whether to force the update.
		 */

		final UrlProducer url;
		final boolean forceUpdate;

		final Previewable element = FsEnhancedBrowser.getPreviewable( node, subNode );
		if ( element != null )
		{
			final TemplateSet templateSet = getTemplateSet();
			final int mode = FsEnhancedBrowser.getPreviewUrlMode( forceRefresh, modes, templateSet );
			final Map<String, Object> params = FsEnhancedBrowser.getPreviewUrlParameter( subNode );

			// Local parameters are merged after the browser's own, so keys such as "revision" or
			// "contentId" from this view override those of the same name.
			final Map<String, Object> tmp = getPreviewUrlParameter( element );

			params.putAll( tmp );

			if ( queryString != null )
			{
				params.put( "queryString", queryString );
			}

			// The sole-language marker maps to null, since it is no real project language.
			final Language l = EditorValue.SOLE_LANGUAGE.equals( language ) ? null : language;
			url = element.getPreviewUrlObject( l, templateSet, isRelease, mode, params );
			forceUpdate = forceRefresh || reload;
		}
		else
		{
			url = FsEnhancedBrowser.BLANK_URL;
			forceUpdate = false;
		}

		// Returning null when the browser already shows the URL avoids a reload. A forced refresh
		// or a reload always yields a producer.
		if ( !forceUpdate && getBrowser().hasUrl( url ) )
		{
			return null;
		}

		return new HighlightProcessor.PreviewProducer()
		{
			@Override
			public boolean make()
			{
				return getBrowser().update( url, forceUpdate );
			}
		};
	}

	/**
	 * Provides the element for which the current preview is bound to.
	 * NOTE: You may or may not want to use {@link #getElementCurrent()} instead!
	 *
	 * @return The Element.
	 */
	private IDProvider getElement()
	{
		return _element;
	}

	/**
	 * Provides the element the current preview is bound to. If that element belongs to a release store or to a
	 * store bound to a revision, it is looked up again in the current store of the same type.
	 */
	private IDProvider getElementCurrent()
	{
		IDProvider element = getElement();
		// Elements read from a release store or a revision-bound store are looked up again in the
		// current store, so timeline providers see the live element. The lookup may return null if
		// the element no longer exists there.
		if ( element != null && ( element.getStore().isRelease() || element.getStore().getUserService().getRevision() != null ) )
		{
			element = _broker.requireSpecialist( StoreAgent.TYPE ).getStore( element.getStore().getType(), false ).getStoreElement( element.getId() );
		}

		return element;
	}

	/**
	 * Provides to the currently active language.
	 *
	 * @return The currently active Language instance. (Never null!)
	 */
	private Language getLanguage()
	{
		Language language = _language;
		if ( language == null )
		{
			// Before any page has loaded, or when the URL's language abbreviation is unknown, the
			// master language is used.
			language = _broker.requireSpecialist( LanguageAgent.TYPE ).getMasterLanguage();
		}

		return language;
	}

	/**
	 * Provides the active {@link TemplateSet} in a implementation suited for nonexistence.
	 *
	 * @return The TemplateSet. (Never null!)
	 */
	private TemplateSet getTemplateSet()
	{
		final PreviewViewport viewport = _viewportModel.getSelection();
		TemplateSet templateSet = null;
		if ( viewport != null )
		{
			templateSet = viewport.getTemplateSet();
		}

		if ( templateSet == null )
		{
			// The first template set of the project is used when no viewport is selected or the
			// viewport names none. An empty template set list would throw here.
			templateSet = _broker.requireSpecialist( ProjectAgent.TYPE ).getTemplateSets().get( 0 );
		}

		return templateSet;
	}

	/**
	 * Tries to create a {@link de.galbevo.firstspirit.client.plugin.timeline.TimelineEntryProvider} from an expected full qualified class name.
	 *
	 * @param name
	 * 		The name of the class. It must implement the given type, and define a publicly accessible, parameterless constructur. (May be null!)
	 * @param expectedType
	 * 		The type of the providers. (Must not be null!)
	 *
	 * @return An instance of the given provider type. (May be null!)
	 */
	private <T extends TimelineEntryProvider> T getTimelineEntryProvider( final String name, final Class<? extends T> expectedType )
	{
		if ( name != null )
		{
			final ModuleAgent moduleAgent = _broker.requireSpecialist( ModuleAgent.TYPE );
			// The class is resolved through the module agent, so provider classes from modules can
			// be loaded. A null type means the name is unknown or not of the expected type.
			final Class<? extends T> historyType = moduleAgent.getTypeForName( name, expectedType );
			if ( historyType != null )
			{
				try
				{
					return historyType.newInstance();
				}
				catch ( final InstantiationException e )
				{
					// Instantiation failures are logged and yield null, so the caller uses its
					// default provider.
					Logging.logError( "Failed to instantiate HistoryTimelineProvider of type '" + historyType.getName() + "'!", e, MPPTabView.class );
				}
				catch ( final IllegalAccessException e )
				{
					Logging.logError( "Failed to access HistoryTimelineProvider of type '" + historyType.getName() + "'!", e, MPPTabView.class );
				}
			}
		}

		return null;
	}

	/**
	 * Updates the timeline section to represent the history and future entries available for the current element.
	 */
	private void updateTimeline()
	{
		final IDProvider element = getElementCurrent();
		if ( element != null )
		{
			final Language language = getLanguage();
			final Collection<TimelineEntry> historyEntries = _history != null ? _history.getEntries( element, language ) : Collections.<TimelineEntry>emptyList();
			final long historyRange = _history != null ? _history.getRange() : 0;
			final Collection<TimelineEntry> futureEntries = _future != null ? _future.getEntries( element, language ) : Collections.<TimelineEntry>emptyList();
			final long futureRange = _future != null ? _future.getRange() : 0;
			_timelineModel.init( historyEntries, historyRange, futureEntries, futureRange );

			// Called only after getViewComponent has created _timeline; an earlier call would fail
			// on the null component.
			_timeline.repaint();
		}
	}

	@Override
	public void setContext( final TabContext context )
	{
		_browser.setContext( context );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getViewComponent()
	{
		if ( _component == null )
		{
			_component = new JPanel( new BorderLayout() );

			// Adds a configuration panel at the bottom representing viewports, history/timeline
			final JPanel configuration = new JPanel();
			configuration.setLayout( new BoxLayout( configuration, BoxLayout.X_AXIS ) );
			configuration.add( new ViewportComponent( _viewportModel, _broker ) );
			_timeline = new TimelineComponent<TimelineEntry>( _broker, _timelineModel );
			configuration.add( _timeline );

			// In case the MPP form was initialized properly (because of a template being available), we add
			// the MPP input parameter component, hiding it behind the timeline component at first (till activated)
			if ( _parameterForm != null )
			{
				_parameter = new ParameterComponent( _broker, _parameterForm.getComponent() );
				// The parameter panel starts collapsed, so the timeline is shown first. The two
				// click handlers keep exactly one of both panels expanded.
				_parameter.setCollapsed( true );

				_timeline.addMouseListener( new MouseAdapter()
				{
					@Override
					public void mouseClicked( final MouseEvent e )
					{
						if ( _timeline.isCollapsed() )
						{
							_timeline.setCollapsed( false );
							_parameter.setCollapsed( true );

							configuration.revalidate();
							configuration.repaint();
						}
					}
				} );
				_parameter.addMouseListener( new MouseAdapter()
				{
					@Override
					public void mouseClicked( final MouseEvent e )
					{
						if ( _parameter.isCollapsed() )
						{
							_parameter.setCollapsed( false );
							_timeline.setCollapsed( true );

							configuration.revalidate();
							configuration.repaint();
						}
					}
				} );

				configuration.add( _parameter );
			}

			_component.add( configuration, BorderLayout.SOUTH );

			// The browser is created lazily with the component. If it cannot be created, the tab
			// shows only the configuration panel.
			final Browser browser = _browser.createBrowser();
			if ( browser != null )
			{
				browser.addBrowserListener( this );

				final PreviewComponent preview = new PreviewComponent( _broker, browser, _viewportModel );
				_component.add( preview, BorderLayout.CENTER );
			}
		}

		return _component;
	}

	@Override
	public JComponent getStatusComponent()
	{
		return null;
	}

	@Override
	public void tearDown()
	{
		_browser.destroy();
	}

	@Override
	public void onDocumentLoad( final String url )
	{
	}

	@Override
	public void onDocumentComplete( final String url )
	{
		final Browser browser = _browser.getBrowser();

		// Injects the mpp control into the loaded page
		if ( browser != null )
		{
			try
			{ // Exceptions can be thrown by the browser integration (in case there is no proper support for javascript integration)
				// A fresh control is injected on every completed document, because each loaded
				// page needs its own script binding.
				final MPPWebControlImpl control = new MPPWebControlImpl( _timelineModel, _parameterForm, _parameterFormData );
				browser.inject( control, MPPWebControl.class, "MPP_API" );
			}
			catch ( final Exception e )
			{
				// So there's no java<->javascript integration.
			}
		}

		// Updates the element as well as the language according to the URL, ensuring we continue to provide the correct data to the form
		final PreviewPathModel model = PreviewPathModel.from( url );
		if ( model != null )
		{
			final IDProvider element = _broker.requireSpecialist( PreviewAgent.TYPE ).getPreviewElement( url );
			if ( element != null )
			{
				_element = element;
				// The language is taken from the URL's abbreviation and may be null when the
				// abbreviation is not a project language.
				_language = _broker.requireSpecialist( LanguageAgent.TYPE ).getProjectLanguages( false ).get( model.getLanguageAbbreviation() );

				if ( _element != null )
				{ // Updates the timeline selection from the revision or the timestamp of the loaded page
					Date timestamp = null;
					final Revision revision = _element.getStore().getUserService().getRevision();
					if ( revision != null )
					{
						// A revision-bound store has precedence over any timestamp in the URL.
						timestamp = new Date( revision.getCommitOrCreationTime() );
					}
					else
					{
						final PreviewPathModel.TypeParameter parameter = model.getParameter();
						// Only content producer node parameters carry a timestamp
						if ( parameter instanceof PreviewPathModel.ContentProducerNodeParameter )
						{
							timestamp = ( (PreviewPathModel.ContentProducerNodeParameter) parameter ).getTimestamp();
						}
					}

					final TimelineModel.TimelinePoint<TimelineEntry> present = _timelineModel.getPresent();
					// The timeline cursor follows the loaded page: present when no timestamp is
					// known, otherwise a point in the future or past section.
					if ( timestamp == null )
					{
						_timeline.setCurrent( present );
					}
					else if ( present.getTimestamp().compareTo( timestamp ) < 0 )
					{
						// The timestamp lies in the future
						_timeline.setCurrent( _timelineModel.getFuture().getPoint( timestamp ) );
					}
					else
					{
						// The timestamp lies in the past
						_timeline.setCurrent( _timelineModel.getPast().getPoint( timestamp ) );
					}
				}

				// NOTE: Since _element is now updated, we can safely call this!
				updateTimeline();
			}
		}
	}

	@Override
	public void onLocationChange( final String url )
	{
	}

	@Override
	public void onFocusChange( final EnumSet<Browser.Modifier> modifiers, final Map<String, String> attributes )
	{
	}

	@Override
	public boolean onBeforeLocationChange( final String url )
	{
		// Returns false for every URL and so does not intercept any navigation.
		return false;
	}

	private static class TimelineEntryKnowledge implements TimelineModel.ObjectKnowledge<TimelineEntry>
	{
		@Override
		public Date getTimestamp( final TimelineEntry timelineEntry )
		{
			return timelineEntry.getTimestamp();
		}
	}

	private class RemoteParameterFormData implements RemoteFormData
	{
		private final GomEditorProvider _form;

		RemoteParameterFormData( final GomEditorProvider form )
		{
			_form = form;
		}

		@Override
		public RemoteFormField<?> get( final Language language, final String fieldName ) throws NoSuchFormFieldException, InaccessibleException
		{
			if ( _parameterForm == null || language != null && !EditorValue.SOLE_LANGUAGE.equals( language ) )
			{
				throw new InaccessibleException();
			}

			return _parameterForm.getFormField( fieldName );
		}

		@Override
		public GomEditorProvider getForm()
		{
			return _form;
		}
	}
}
