/*
 * Wraps an embedded browser engine that shows previews of store elements. It turns page loads into
 * an injected client API, marked editor elements and button markup, and turns clicks or navigation
 * inside the page into focus events for the surrounding tab. Callers get a preview producer for a
 * node, language and mode; running it calls update, which opens the URL only when it differs from
 * the page shown or a reload is forced. Each completed document rebuilds a lookup from editor
 * identifiers to DOM elements under objectModelLock, which highlightEditors queries through a
 * single-thread executor with a six second timeout. Until createBrowser has produced a browser,
 * the injections, highlighting and update all return early.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.util.AlikenessComparator;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.util.OrderedMap;
import de.galbevo.common.util.PausableExecutorService;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.PreviewableProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.base.FsHtmlBorder;
import de.galbevo.firstspirit.base.UrlProducer;
import de.galbevo.firstspirit.base.store.PreviewPathModel;
import de.galbevo.firstspirit.base.store.PreviewUrl;
import de.galbevo.firstspirit.client.CommandBindings;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.FsButtonIdentifier;
import de.galbevo.firstspirit.client.control.ApplicationEvents;
import de.galbevo.firstspirit.client.control.GuiPropertiesHandler;
import de.galbevo.firstspirit.client.gui.JavaClientApiImpl;
import de.galbevo.firstspirit.client.gui.applications.fsbutton.FsButtonUtil;
import de.galbevo.firstspirit.client.gui.applications.fsbutton.FsPreviewUtil;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.UrlProducers;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.ui.views.controls.templatestore.ChannelIdentifier;

import java.awt.Component;
import java.awt.Container;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.w3c.dom.Element;

public class FsEnhancedBrowser implements Browser.Listener
{
	/**
	 * The class object serves as the logging category passed to every Logging call here.
	 */
	private final static Class<FsEnhancedBrowser> LOGGER = FsEnhancedBrowser.class;
	/**
	 * Fallback page used when the element is unreadable or its preview URL cannot be determined;
	 * because hasUrl compares against it, a repeated blank request yields no producer.
	 */
	public final static UrlProducer BLANK_URL = UrlProducers.create("about:blank");

	/**
	 * elementAccessLock guards _previousElements and the class changes made for highlighting;
	 * objectModelLock guards _editorIds, which updateObjectModel replaces and the lookup code
	 * reads.
	 */
	private final Object elementAccessLock = new Object();
	private final Object objectModelLock = new Object();
	private final SpecialistsBroker _broker;
	private final AlikenessComparator<UrlProducer> _fsUrlComparator;
	private final GuiPropertiesHandler.GuiPropertyHandler _propertyHandler;
	/**
	 * Runs the editor lookup of awaitGetFocusElement on its only thread so the caller can bound
	 * the wait; shut down in destroy.
	 */
	private final PausableExecutorService _executorService;

	private final BrowserAccessor _browser;
	/**
	 * Set once a lookup times out; this class never resets it, so every later lookup returns null
	 * at once.
	 */
	private final AtomicBoolean _browserEngineNotResponsive;
	/**
	 * Maps a focus id to its element and the class string it had before highlighting, so the class
	 * can be written back; emptied when a new document starts loading.
	 */
	private final OrderedMap<String, HighlightElement> _previousElements;
	private final BrowserNodeHandlerFsElements _nodeHandler;
	/**
	 * Null until the first document completes, then replaced by a new map on every completion
	 * rather than changed in place.
	 */
	private Map<EditorIdentifier, Element> _editorIds;
	/**
	 * Holds the last loaded or navigated URL only when it carries an external URL; while set,
	 * hasUrl compares against it instead of _url.
	 */
	private UrlProducer _externalUrl;
	private TabContext _context;
	/**
	 * Last URL opened through update; refresh reopens it.
	 */
	private UrlProducer _url;
	private TemplateSet _templateSet;

	public FsEnhancedBrowser(final SpecialistsBroker broker, final BrowserFactory browserEngine,
		final AlikenessComparator<UrlProducer> fsUrlComparator, final GuiPropertiesHandler.GuiPropertyHandler propertyHandler)
	{
		_broker = broker;
		_fsUrlComparator = fsUrlComparator;
		_propertyHandler = propertyHandler;
		_executorService = PausableExecutorService.Executors.newSingleThreadExecutor();
		_browser = new BrowserAccessor(browserEngine);
		_previousElements = new OrderDecoratingMap<String, HighlightElement>();
		_browserEngineNotResponsive = new AtomicBoolean( false );
		_nodeHandler = new BrowserNodeHandlerFsElements();
	}

	public void setTemplateSet( final TemplateSet templateSet )
	{
		_templateSet = templateSet;
	}

	/**
	 * Falls back to the project's first template set when none was set and keeps it for later
	 * calls.
	 */
	public TemplateSet getTemplateSet()
	{
		if ( _templateSet == null )
		{
			_templateSet = _broker.requireSpecialist( ProjectAgent.TYPE ).getTemplateSets().get( 0 );
		}

		return _templateSet;
	}

	public void setContext( final TabContext context )
	{
		_context = context;
	}

	/**
	 * Returns null when the computed URL is already shown and neither forceRefresh nor reload is
	 * set; otherwise returns a producer that calls update later. An unreadable node yields the
	 * blank URL with no forcing, so if the blank page is already shown the result is null.
	 */
	public HighlightProcessor.PreviewProducer getPreviewProducer( final IDProvider node, final IDProvider subNode,
		final Language language, final long revisionId, final Boolean isRelease, final boolean forceRefresh,
		final boolean reload, final EnumSet<FocusEvents.PreviewMode> modes, final String queryString )
	{
		final UrlProducer finalUrl;
		final boolean forceUpdate;

		final Previewable element = FsEnhancedBrowser.getPreviewable( node, subNode );

		if ( element != null && element.getPermission().canRead() )
		{
			final TemplateSet templateSet = getTemplateSet();
			final int mode = getPreviewUrlMode( forceRefresh, modes, templateSet );
			final Map<String, Object> params = getPreviewUrlParameter( subNode );

			// -1 means no specific revision, so only other values add a revision parameter.
			if ( revisionId != -1 )
			{
				params.put( "revision", revisionId );
			}

			if ( queryString != null )
			{
				params.put( "queryString", queryString );
			}

			final Language lang;

			// The sole-language marker is passed to getPreviewUrlObject as a null language.
			if ( EditorValue.SOLE_LANGUAGE.equals( language ) )
			{
				lang = null;
			}
			else
			{
				lang = language;
			}

			UrlProducer previewUrl;
			boolean update;

			try
			{
				previewUrl = element.getPreviewUrlObject( lang, templateSet, isRelease, mode, params );
				// Either flag forces reopening; the catch branch below falls back to the blank
				// page and never forces.
				update = forceRefresh || reload;
			}
			catch ( final AccessSecurityException e )
			{
				Logging.logInfo( "Failed to determine preview url: " + e.getMessage(), LOGGER );
				previewUrl = FsEnhancedBrowser.BLANK_URL;
				update = false;
			}

			finalUrl = previewUrl;
			forceUpdate = update;
		}
		else
		{
			finalUrl = FsEnhancedBrowser.BLANK_URL;
			forceUpdate = false;
		}

		// hasUrl uses the alike comparator, so a URL that differs only in ways the comparator
		// ignores also counts as already shown.
		if ( !forceUpdate && hasUrl( finalUrl ) )
		{
			return null;
		}
		else
		{
			return new HighlightProcessor.PreviewProducer()
			{
				@Override
				public boolean make()
				{
					return FsEnhancedBrowser.this.update( finalUrl, forceUpdate );
				}
			};
		}
	}

	/**
	 * ORs together the code of every requested mode, then the force-refresh and
	 * template-inspection flags. Example: empty modes, forceRefresh true and inspection disabled
	 * give just PREVIEWMODE_FORCE_REFRESH; empty modes with both off give 0.
	 */
	public static int getPreviewUrlMode( final boolean forceRefresh, final EnumSet<FocusEvents.PreviewMode> modes,
		final TemplateSet templateSet )
	{
		int mode = 0;

		for ( final FocusEvents.PreviewMode previewMode : modes )
		{
			mode |= previewMode.getModeCode();
		}

		if ( forceRefresh )
		{
			mode |= Previewable.PREVIEWMODE_FORCE_REFRESH;
		}

		if ( templateSet.isTemplateInspectionEnabled() )
		{
			mode |= Previewable.PREVIEWMODE_TEMPLATE_INSPECTION;
		}

		return mode;
	}

	/**
	 * Always sets guiLanguage from the JVM default locale and the noEvent key, which HashMap
	 * stores with a null value, so the key's presence is the marker; contentId is added only for
	 * datasets.
	 */
	public static Map<String, Object> getPreviewUrlParameter( final IDProvider subNode )
	{
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put( "guiLanguage", Locale.getDefault().getLanguage() );

		if ( subNode instanceof Dataset )
		{
			params.put( "contentId", ContentUtil.getTechnicalId( ( ( Dataset ) subNode ).getEntity() ) );
		}

		// mark the preview request to not be interpreted as event
		params.put( "noEvent", null );

		return params;
	}

	/**
	 * A readable node decides alone: if it is neither a provider nor previewable, the result is
	 * null and subNode is not checked. subNode is consulted only when node is unreadable, and only
	 * if it is a readable PreviewableProvider. node must not be null.
	 */
	public static Previewable getPreviewable( final IDProvider node, final IDProvider subNode )
	{
		if ( node.getPermission().canRead() )
		{
			if ( node instanceof PreviewableProvider )
			{
				return ( ( PreviewableProvider ) node ).getPreviewable();
			}
			if ( node instanceof Previewable )
			{
				return ( Previewable ) node;
			}
		}
		else
		{
			if ( subNode instanceof PreviewableProvider && subNode.getPermission().canRead() )
			{
				return ( ( PreviewableProvider ) subNode ).getPreviewable();
			}
		}

		return null;
	}

	/**
	 * Returns null until createBrowser succeeds and again after destroy.
	 */
	public Browser getBrowser()
	{
		return _browser.getBrowser();
	}

	/**
	 * The accessor returns the existing browser on later calls, so each call that yields a browser
	 * runs the node handler's init and the listener registration again.
	 */
	public Browser createBrowser()
	{
		final Browser browser = _browser.createBrowser();

		if ( browser != null )
		{
			_nodeHandler.init( browser, _broker );
			browser.addBrowserListener( this );
		}

		return browser;
	}

	/**
	 * Called on each document completion, before the page's elements are collected.
	 */
	private void injectFsApi()
	{
		final Browser browser = getBrowser();

		if ( browser != null )
		{
			JavaClientApiImpl.inject( browser, _broker, _propertyHandler );
		}
	}

	/**
	 * Injects the preview CSS once per call, then appends the preview border class to each editor
	 * element whose class has no preview marker yet. Timing is measured only when trace logging is
	 * on, and any failure is caught and logged at trace level, leaving the elements already
	 * changed as they are.
	 */
	private void injectFsEditors( final List<FsElementCollection.FsElementEntry> editorEntries )
	{
		long nanoStartTime = 0;

		if ( Logging.isTraceEnabled( LOGGER ) )
		{
			Logging.logTrace( "starting injection of fs editors", LOGGER );
			nanoStartTime = System.nanoTime();
		}

		if ( !editorEntries.isEmpty() )
		{
			final Browser browser = getBrowser();

			if ( browser == null )
			{
				return;
			}

			try
			{
				browser.injectCSS( FsPreviewUtil.getCSS() );

				for ( final FsElementCollection.FsElementEntry entry : editorEntries )
				{
					final Element element = entry.getElement();
					final String css = getClassName( element );

					// Skipping already marked elements keeps a repeated completion from appending
					// the style a second time.
					if ( css != null && FsHtmlBorder.detectPreview( css ) )
					{
						continue;
					}

					// Example: class "teaser" becomes "teaser " plus the style; an element without
					// a class gets only the style, and trim drops stray spaces.
					final String className = ( css != null ? css + ' ' : "" ) + FsHtmlBorder.PREVIEW.style( false );

					FsEnhancedBrowser.setClassName( element, className.trim() );
				}

				if ( Logging.isTraceEnabled( LOGGER ) )
				{
					final long duration = System.nanoTime() - nanoStartTime;
					Logging.logTrace( "fs editor injection finished in " + TimeUnit.NANOSECONDS.toMillis( duration ) +
						" ms", LOGGER );
				}
			}
			catch ( final Throwable e )
			{
				Logging.logTrace( "fs editor injection failed: " + e.toString(), LOGGER );
			}
		}
	}

	/**
	 * Same pattern as injectFsEditors: the button CSS goes in once, then only BrowserNode elements
	 * with a button identifier get their inner HTML replaced, and only when FsButtonUtil produces
	 * markup.
	 */
	private void injectFsButtons( final List<FsElementCollection.FsElementEntry> buttonEntries )
	{
		long nanoStartTime = 0;

		if ( Logging.isTraceEnabled( LOGGER ) )
		{
			Logging.logTrace( "starting injection of fs buttons", LOGGER );
			nanoStartTime = System.nanoTime();
		}

		final Browser browser = getBrowser();

		if ( browser == null )
		{
			return;
		}

		try
		{
			if ( !buttonEntries.isEmpty() )
			{
				if ( Logging.isTraceEnabled( LOGGER ) )
				{
					Logging.logTrace( "found '" + buttonEntries.size() + "' button ids to inject", LOGGER );
				}

				browser.injectCSS( FsButtonUtil.getCSS() );

				for ( final FsElementCollection.FsElementEntry entry : buttonEntries )
				{
					final Element element = entry.getElement();

					if ( element instanceof BrowserNode )
					{
						final FsButtonIdentifier buttonIdentifier = entry.getButtonIdentifier();

						if ( buttonIdentifier != null )
						{
							final String html = FsButtonUtil.createHtml( buttonIdentifier, _broker );

							if ( html != null )
							{
								( ( BrowserNode ) element ).setInnerHTML( html );
							}
						}
					}
				}

				if ( Logging.isTraceEnabled( LOGGER ) )
				{
					final long duration = System.nanoTime() - nanoStartTime;
					Logging.logTrace( "fs button injection finished in " + TimeUnit.NANOSECONDS.toMillis( duration ) +
						" ms", LOGGER );
				}
			}
		}
		catch ( final Throwable e )
		{
			Logging.logTrace( "fs button injection failed: " + e.toString(), LOGGER );
		}
	}

	/**
	 * Collects the page's editor and button elements and rebuilds _editorIds from the editors;
	 * returns null when no browser exists.
	 */
	private FsElementCollection updateObjectModel()
	{
		final Browser browser = getBrowser();

		if ( browser != null )
		{
			// update the object model
			final FsElementCollection collection = browser.collectFsElements();

			// update the tab editor elements lookup table
			synchronized ( objectModelLock )
			{
				// A duplicate editor identifier keeps the element put last. If the document goes
				// away mid-loop, the entries added so far remain and the collection is still
				// returned.
				_editorIds = new HashMap<EditorIdentifier, Element>();

				try
				{
					for ( final FsElementCollection.FsElementEntry entry : collection.getEditors() )
					{
						_editorIds.put( entry.getEditorIdentifier(), entry.getElement() );
					}
				}
				catch ( final DocumentGoneException e )
				{
				}
			}

			return collection;
		}

		return null;
	}

	/**
	 * Prefers the "className" attribute and falls back to "class"; returns null when both are
	 * empty, so callers can tell an element without a class apart.
	 */
	private static String getClassName( final Element element )
	{
		String className = element.getAttribute( "className" );

		if ( StringUtil.isEmpty( className ) )
		{
			className = element.getAttribute( "class" );

			if ( StringUtil.isEmpty( className ) )
			{
				return null;
			}
		}

		return className;
	}

	/**
	 * Writes both attribute names so they stay in step; a null class becomes an empty string,
	 * which is how an element that had no class is restored.
	 */
	private static void setClassName( final Element element, final String className )
	{
		element.setAttribute( "className", NullSafe.nvl( className, "" ) );
		element.setAttribute( "class", NullSafe.nvl( className, "" ) );
	}

	/**
	 * Events are dropped when no tab context is set.
	 */
	private void notifyContentChange( final ActionEvent event )
	{
		if ( _context != null )
		{
			_context.contentStateChanged( event );
		}
	}

	/**
	 * After this, getBrowser returns null, so updates, injections and highlighting become no-ops.
	 */
	public void destroy()
	{
		_browser.destroy();
		_executorService.shutdown();
	}

	/**
	 * Returns the identifiers whose elements were found. Each highlight key is mapped to a focus
	 * id; the first key for a focus id wins, its element is fetched with a timeout, and its
	 * current class is recorded. With on false, every remembered highlight is reverted. setContext
	 * must have been called once a browser exists, as _context is read here without a null check.
	 */
	public Set<EditorIdentifier> highlightEditors( final Map<EditorIdentifier, FsHtmlBorder> highlights,
		final boolean on )
	{
		final Browser browser = _browser.getBrowser();

		// While the context marks the page as loading, nothing is touched, since the lookup table
		// may belong to the old document.
		if ( browser == null || Boolean.TRUE.equals( _context.getProperty( "loading" ) ) )
		{
			return Collections.emptySet();
		}
		else if ( highlights == null || highlights.isEmpty() )
		{
			revertHighlightsExceptOf( Collections.<String, HighlightElement> emptyMap() );
			return Collections.<EditorIdentifier> emptySet();
		}
		else
		{
			final OrderedMap<String, HighlightElement> editorHighlights = new OrderDecoratingMap<String, HighlightElement>(
				highlights.size() );

			// collect all elements to modify
			final HashMap<String, EditorIdentifier> editorIdentifiers = new HashMap<String, EditorIdentifier>();

			for ( final Map.Entry<EditorIdentifier, FsHtmlBorder> highlight : highlights.entrySet() )
			{
				final EditorIdentifier key = highlight.getKey();

				final String focusId = findMatchingEditorId( key );
				// findMatchingEditorId may return null; awaitGetFocusElement then returns null, so
				// nothing is recorded for that key.
				if ( !editorIdentifiers.containsKey( focusId ) )
				{
					try
					{
						final Element element = awaitGetFocusElement( focusId );

						if ( element != null )
						{
							editorIdentifiers.put( focusId, key );
							editorHighlights.put( focusId, new HighlightElement( element, getClassName( element ) ) );
						}
					}
					catch ( final DocumentGoneException e )
					{
					}
				}
			}

			if ( !on )
			{
				revertHighlightsExceptOf( Collections.<String, HighlightElement> emptyMap() );
				return new HashSet<EditorIdentifier>( editorIdentifiers.values() );
			}

			// Only the first newly highlighted element the loop reaches is scrolled into view.
			boolean scrollIntoView = true;

			synchronized ( elementAccessLock )
			{
				final Iterator<Map.Entry<String, HighlightElement>> iterator = editorHighlights.entrySet()
					.iterator();

				while ( iterator.hasNext() )
				{
					final Map.Entry<String, HighlightElement> entry = iterator.next();
					final String focusId = entry.getKey();
					final HighlightElement highlightElement = entry.getValue();
					final FsHtmlBorder highlight = highlights.get( editorIdentifiers.get( focusId ) );

					if ( _previousElements.containsKey( focusId ) )
					{
						final HighlightElement oldHighlight = _previousElements.get( focusId );
						// The element is still highlighted, so its current class already holds the
						// active style; keeping the class recorded earlier lets a later revert
						// restore the unhighlighted state.
						entry.setValue( new HighlightElement( highlightElement.element, oldHighlight.css ) );
					}
					else
					{
						// Swaps the inactive style variant for the active one within the element's
						// own class string.
						final String value = StringUtil.replaceInString( highlightElement.css,
							highlight.style( false ), highlight.style( true ) );

						try
						{
							FsEnhancedBrowser.setClassName( highlightElement.element, value );

							if ( scrollIntoView )
							{
								scrollIntoView = false;
								if ( highlightElement.element instanceof BrowserNode )
								{
									( ( BrowserNode ) highlightElement.element ).scrollIntoView();
								}
							}
						}
						catch ( final DocumentGoneException e )
						{
						}
					}
				}

				// Reverting also empties _previousElements, so after putAll it holds exactly the
				// elements highlighted now.
				revertHighlightsExceptOf( editorHighlights );

				_previousElements.putAll( editorHighlights );
				return new HashSet<EditorIdentifier>( editorIdentifiers.values() );
			}
		}
	}

	/**
	 * Writes back the recorded class of every remembered element not in elementsToKeep, then
	 * empties the map, kept entries included, so callers must put back what they keep. If the
	 * document goes away, the remaining elements are skipped but the map is still cleared.
	 * Re-entering elementAccessLock from highlightEditors works because Java monitors are
	 * reentrant.
	 */
	private void revertHighlightsExceptOf( final Map<String, HighlightElement> elementsToKeep )
	{
		final Browser browser = getBrowser();

		if ( browser == null )
		{
			return;
		}

		synchronized ( elementAccessLock )
		{
			if ( !_previousElements.isEmpty() )
			{
				try
				{
					for ( final Map.Entry<String, HighlightElement> entry : _previousElements.entrySet() )
					{
						if ( !elementsToKeep.containsKey( entry.getKey() ) )
						{
							final HighlightElement highlightElement = entry.getValue();

							FsEnhancedBrowser.setClassName( highlightElement.element, highlightElement.css );
						}
					}
				}
				catch ( final DocumentGoneException e )
				{
				}

				_previousElements.clear();
			}
		}
	}

	/**
	 * The lookup must take objectModelLock, which updateObjectModel holds while it walks the
	 * collected editors, so it runs on the executor and the caller waits at most 6000 ms. It
	 * returns the first entry whose id equals focusId, and null before any document has completed.
	 * A timeout marks the engine as unresponsive and offers the user a restart.
	 */
	private Element awaitGetFocusElement( final String focusId )
	{
		if ( _browserEngineNotResponsive.get() )
		{
			return null;
		}

		Element result = null;
		final Browser browser = getBrowser();

		if ( browser == null )
		{
			return null;
		}
		try
		{
			if ( focusId != null )
			{
				final FutureTask<Element> task = new FutureTask<Element>( new Callable<Element>()
				{
					@Override
					public Element call()
					{
						synchronized ( objectModelLock )
						{
							if ( _editorIds != null )
							{
								for ( final Map.Entry<EditorIdentifier, Element> entry : _editorIds.entrySet() )
								{
									if ( entry.getKey().getId().equals( focusId ) )
									{
										return entry.getValue();
									}
								}

								// Logged only when a lookup table exists but has no entry with
								// this id.
								Logging.logWarning( "No element found " + focusId, LOGGER );
							}
						}

						return null;
					}
				} );

				_executorService.execute( task );
				result = task.get( 6000L, TimeUnit.MILLISECONDS );
			}
		}
		catch ( final InterruptedException e )
		{
			Logging.logDebug( "Waiting for navigate progress to complete interrupted.", e, LOGGER );
		}
		catch ( final ExecutionException e )
		{
			Logging.logDebug( "Waiting for navigate progress to complete interrupted.", e, LOGGER );
		}
		catch ( final TimeoutException e )
		{
			// From now on every lookup returns null immediately, so highlighting finds no
			// elements.
			_browserEngineNotResponsive.set( true );

			Logging.logDebug( "An unexpected error occurred. the internal browser engine is not responding. " +
				"waiting(6000ms) for focused elementId takes too long.", e, LOGGER );

			final LocalizationAgent localization = _broker.requireSpecialist( LocalizationAgent.TYPE );

			final String title = localization
				.getMessage( "fs-resource.fs.common.gui.RestoreDeletedDialog_UnexpectedError" );

			final String message = localization
					.getMessage( "fs-resource.fs.client.gui.BrowserTabConfiguration_InternalBrowserTimeout" );
			@SuppressWarnings("deprecation")
			final int yesNo = CMSDialog.showYesNoDialog( null, UIManager.getIcon( "OptionPane.warningIcon" ),
					title, message, 1 );

			// Only a yes answer sends the exit-and-reopen event; otherwise the session continues
			// without highlighting.
			if ( yesNo == CMSDialog.YES )
			{
				final ActionEventsAgent agent = _broker.requireSpecialist( ActionEventsAgent.TYPE );
				agent.process( ApplicationEvents.exitAndReopen(), null );
			}
		}

		return result;
	}

	/**
	 * An identifier that compares equal is returned at once. Otherwise, when the focused
	 * identifier has an entity id, entries with the same entity id and type are candidates: one
	 * with the same editor name wins, else the first candidate is kept unless a later one has no
	 * editor name. Example: focus (42, "title") against (42, "teaser") then (42, no name) yields
	 * the nameless one's id. Which candidate is seen first follows HashMap order.
	 */
	private String findMatchingEditorId( final EditorIdentifier focusedEditor )
	{
		synchronized ( objectModelLock )
		{
			if ( _editorIds == null )
			{
				// Before the first document completes there is nothing to match, so the focused id
				// is used as it is.
				return focusedEditor.getId();
			}

			final Long focusedEntityId = focusedEditor.getEntityId();
			final boolean focusHasEditor = focusedEditor.getEditorName() != null;
			String minimumId = null;

			for ( final EditorIdentifier editorId : _editorIds.keySet() )
			{
				final int editorsCompared = editorId.compareTo( focusedEditor );

				if ( editorsCompared == 0 )
				{
					return editorId.getId();
				}
				else if ( focusedEntityId != -1 )
				{
					final Long otherEntityId = editorId.getEntityId();

					if ( focusedEntityId.equals( otherEntityId ) &&
						Objects.equal( focusedEditor.getEntityType(), editorId.getEntityType() ) )
					{
						final String editorName = editorId.getEditorName();

						if ( focusHasEditor && Objects.equal( focusedEditor.getEditorName(), editorName ) )
						{
							return editorId.getId();
						}
						else if ( minimumId == null || editorName == null )
						{
							minimumId = editorId.getId();
						}
					}
				}
			}

			return minimumId;
		}
	}

	/**
	 * Does nothing before the first update has set _url.
	 */
	public void refresh()
	{
		if ( _url != null )
		{
			update( _url, true );
		}
	}

	/**
	 * Returns false only when no browser exists; returns true even when the URL is already shown
	 * and nothing is opened.
	 */
	public boolean update( final UrlProducer url, final boolean force )
	{
		final Browser browser = getBrowser();

		if ( browser == null )
		{
			return false;
		}

		if ( force || !hasUrl( url ) )
		{
			_url = url;
			browser.openUrl( url.toUrl(), null );
		}

		return true;
	}

	/**
	 * The old side is the external URL if the last page had one, else _url; the new side is
	 * replaced by its external URL when it has one. Before anything is loaded, oldUrl is null and
	 * the result is up to the comparator.
	 */
	public boolean hasUrl( final UrlProducer url )
	{
		final UrlProducer oldUrl;

		if ( _externalUrl == null )
		{
			oldUrl = _url;
		}
		else
		{
			oldUrl = _externalUrl;
		}

		final UrlProducer newUrl;

		if ( url.getExternalUrl() != null )
		{
			newUrl = UrlProducers.create( url.getExternalUrl() );
		}
		else
		{
			newUrl = url;
		}

		return _fsUrlComparator.alike( newUrl, oldUrl );
	}

	/**
	 * Marks the context as loading so highlightEditors stays idle, and forgets remembered
	 * highlights without restoring them, as their elements belong to the document being replaced.
	 */
	@Override
	public void onDocumentLoad( final String url )
	{
		Logging.logDebug( "browser document loading", LOGGER );

		if ( _context != null )
		{
			_context.setProperty( "loading", Boolean.TRUE );
		}

		synchronized ( elementAccessLock )
		{
			_previousElements.clear();
		}
	}

	/**
	 * Steps run in order: record the external URL, inject the client API, rebuild the editor
	 * lookup, mark editors, inject buttons, run the node handler, then clear the loading flag.
	 * Highlighting therefore resumes only after all of this.
	 */
	@Override
	public void onDocumentComplete( final String url )
	{
		Logging.logDebug( "browser document complete: " + url, LOGGER );
		final UrlProducer urlProducer = UrlProducers.create( url );
		// Null when the URL has no external part, so hasUrl falls back to _url.
		_externalUrl = urlProducer.getExternalUrl() == null ? null : urlProducer;

		injectFsApi();

		final FsElementCollection collection = updateObjectModel();

		if ( collection != null )
		{
			injectFsEditors( collection.getEditors() );
			injectFsButtons( collection.getButtons() );
			try
			{
				_nodeHandler.process( collection );
			}
			catch ( final DocumentGoneException e )
			{
			}
		}

		if ( _context != null )
		{
			// A null property counts as not loading, because highlightEditors checks for
			// Boolean.TRUE.
			_context.setProperty( "loading", null );
		}
	}

	/**
	 * Reports a location change only when the new URL is not alike the one shown.
	 */
	@Override
	public void onLocationChange( final String url )
	{
		final UrlProducer urlProducer = UrlProducers.create( url );
		if ( !hasUrl( urlProducer ) )
		{
			_externalUrl = urlProducer.getExternalUrl() == null ? null : urlProducer;
			Logging.logDebug( "browser location changed: " + url, LOGGER );

			if ( _context != null )
			{
				_context.contentStateChanged( "location" );
			}
		}
	}

	/**
	 * Builds a focus request from the clicked element's data-fs-id and data-fs-attrs attributes.
	 * Shift locks the focus and adds MUST_FOLLOW; the menu modifier adds only MUST_FOLLOW. The
	 * revision is retained in every case.
	 */
	@Override
	public void onFocusChange( final EnumSet<Browser.Modifier> modifiers, final Map<String, String> attributes )
	{
		final boolean isMenu = modifiers.contains( Browser.Modifier.MENU );
		final String fsId = attributes.get( "data-fs-id" );
		assert fsId != null;
		final String fsAttributes = attributes.get( "data-fs-attrs" );
		EditorIdentifier editorId = new EditorIdentifier( fsId, fsAttributes );
		FocusEvents.RequestBuilder focus = FocusEvents.requestOn( editorId, FocusEvents.Source.PREVIEW ).focus( true );

		final boolean isShift = modifiers.contains( Browser.Modifier.SHIFT );
		if ( isShift )
		{
			focus.lock();
		}
		if ( isShift || isMenu )
		{
			focus.qualifiers( EnumSet.of( FocusEvents.Qualifier.MUST_FOLLOW ) );
		}

		focus.retainRevision();

		notifyContentChange( focus.toEvent() );
	}

	/**
	 * Returns true only for navigation to a different internal preview URL of a content producer
	 * node, after sending a focus request for that node; every other URL returns false.
	 */
	@Override
	public boolean onBeforeLocationChange( final String url )
	{
		final UrlProducer urlProducer = UrlProducers.create( url );

		if ( urlProducer instanceof PreviewPathModel && !_fsUrlComparator.alike( urlProducer, _url ) )
		{
			final PreviewPathModel previewPathModel = ( PreviewPathModel ) urlProducer;
			final PreviewPathModel.TypeParameter parameters = previewPathModel.getParameter();

			if ( previewPathModel.isFsUrl() )
			{
				if ( parameters instanceof PreviewPathModel.ContentProducerNodeParameter )
				{
					// A site preview maps to the site store, every other type to the page store.
					final boolean siteStore = PreviewUrl.Type.SITE == previewPathModel.getType();
					final Store.Type storeType = siteStore ? Store.Type.SITESTORE : Store.Type.PAGESTORE;
					final PreviewPathModel.ContentProducerNodeParameter contentParameters = ( PreviewPathModel.ContentProducerNodeParameter ) parameters;
					final long elementId = contentParameters.getNodeId();
					final String languageAbbreviation = contentParameters.getLanguageAbbreviation();
					final long templateSetId = contentParameters.getTemplateSetId();
					ChannelIdentifier templateSetIdentifier = null;
					final List<TemplateSet> templateSets = _broker.requireSpecialist( ProjectAgent.TYPE )
						.getTemplateSets();

					// If no template set has the id from the URL, the identifier stays null and
					// the request gets a null tab.
					for ( final TemplateSet templateSet : templateSets )
					{
						if ( ( templateSet.getId() == templateSetId ) )
						{
							UIViewAgent uiViewAgent = _broker.requireSpecialist( UIViewAgent.TYPE );
							templateSetIdentifier = uiViewAgent.getIdentifier( templateSet );

							break;
						}
					}

					final long entityId = contentParameters.getEntityId();
					EditorIdentifier.Builder idBuilder = EditorIdentifier.on( elementId, storeType ).entity( entityId );
					// The language is looked up by its abbreviation among the project languages.
					EditorIdentifier.Attachments.LANGUAGE.attach( idBuilder,
						_broker.requireSpecialist( LanguageAgent.TYPE ).getProjectLanguages( false )
							.get( languageAbbreviation ) );
					EditorIdentifier.Attachments.CHANNEL.attach( idBuilder, templateSetId );

					final long revision = contentParameters.getRevision();
					// Revisions of -1 or below are left off, so the current state is meant.
					if ( revision > -1 )
					{
						EditorIdentifier.Attachments.REVISION.attach( idBuilder, revision );
					}

					// The query string is attached only when present and non-empty; a malformed
					// URL skips only this step.
					try
					{
						final URL u = new URL( url );
						final String queryString = u.getQuery();
						if ( queryString != null && !queryString.isEmpty() )
						{
							EditorIdentifier.Attachments.URL_QUERY_STRING.attach( idBuilder, queryString );
						}
					}
					catch ( final MalformedURLException e )
					{
						// unusual case -> pass
					}

					final EnumSet<FocusEvents.Qualifier> qualifiers = EnumSet.of( FocusEvents.Qualifier.TREAT_INTERNAL );
					final EnumSet<FocusEvents.PreviewMode> modes = EnumSet.of( FocusEvents.PreviewMode.FULL_QUALIFIED,
						FocusEvents.PreviewMode.SINGLE_SIGN_ON );

					final CommandBindings bindings = CommandBindings.browser().create();

					FocusEvents.RequestBuilder requestBuilder = FocusEvents.requestOn( idBuilder.build(), FocusEvents.Source.PREVIEW )
						.focus( true ).tab( templateSetIdentifier ).qualifiers( qualifiers ).modes( modes ).bindings(
							bindings ).demandElement().doNotDiscard().retainRevision();

					notifyContentChange( requestBuilder.toEvent() );

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Creates the engine's browser at most once and guards the reference with createBrowserLock. A
	 * failed creation sets _browserInavailable, so later calls return null without retrying.
	 * destroy clears only the browser, not the flag, so createBrowser can make a new one
	 * afterwards.
	 */
	private static class BrowserAccessor
	{
		private final Object createBrowserLock = new Object();
		private final BrowserFactory _factory;
		private Browser _browser;
		private boolean _browserInavailable;

		BrowserAccessor( final BrowserFactory factory )
		{
			_factory = factory;
		}

		public Browser createBrowser()
		{
			synchronized ( createBrowserLock )
			{
				if ( _browser == null && !_browserInavailable )
				{
					try
					{
						_browser = _factory.create();
					}
					catch ( final Throwable e )
					{
						_browserInavailable = true;
						Logging.logWarning( "Could not create browser!", e, LOGGER );
					}
				}

				return _browser;
			}
		}

		public Browser getBrowser()
		{
			synchronized ( createBrowserLock )
			{
				return _browser;
			}
		}

		/**
		 * The engine is shut down at once, while removing its component from the parent is
		 * deferred to the Swing event thread, where component trees are changed. The field is
		 * cleared right away, so getBrowser returns null before that removal runs.
		 */
		public void destroy()
		{
			synchronized ( createBrowserLock )
			{
				final Browser browser = _browser;

				if ( browser != null )
				{
					browser.shutDown();

					SwingUtilities.invokeLater( new Runnable()
					{
						@Override
						public void run()
						{
							final Component component = browser.getBrowserComponent();
							final Container parent = component.getParent();

							if ( parent != null )
							{
								parent.remove( component );
							}
						}
					} );
				}

				_browser = null;
			}
		}
	}

	/**
	 * Pairs a DOM element with the class string it had before highlighting, null when it had none;
	 * reverting writes this back.
	 */
	private static class HighlightElement
	{
		final Element element;
		final String css;

		HighlightElement( final Element element, final String css )
		{
			this.element = element;
			this.css = css;
		}
	}
}
