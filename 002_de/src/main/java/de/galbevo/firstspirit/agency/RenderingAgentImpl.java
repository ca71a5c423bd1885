/*
 * Renders a store node, or a template source tied to a media or page reference, into text outside
 * a normal generation run. The agent holds a thread-safe root variable map, and each renderer
 * copies it into its own additional context. A renderer collects its settings through fluent
 * calls. On render() or getResult() it builds a SimpleGenerationContext, or a
 * StrictModeGenerationContext for strict section rendering, that sets language, template set,
 * page, node, page parameters and URL creator, then pushes variable contexts and prints a template
 * document. getResult() also registers a CountingLogListener for the run to gather log text and
 * counts, and a thread-local flag rejects nested renders on the same thread.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.LogLevel;
import de.galbevo.common.base.LogListener;
import de.galbevo.common.base.LogListenerSupport;
import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.EmptyOutputStream;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.Previewables;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.globalstore.GCASection;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.StartNode;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateContentProvider;
import de.galbevo.firstspirit.access.template.Context;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.generate.EmptyWriter;
import de.galbevo.firstspirit.generate.ParserUtil;
import de.galbevo.firstspirit.generate.PreviewUrlCreator;
import de.galbevo.firstspirit.generate.UrlCreator;
import de.galbevo.firstspirit.generate.UrlCreatorSpecification;
import de.galbevo.firstspirit.generate.UrlFactory;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.MemoryFileSystem;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.TemporalIdentifier;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static java.util.Objects.requireNonNull;

/**
 * Implements {@link RenderingAgent}.
 */
public class RenderingAgentImpl implements RenderingAgent {

	/**
	 * Set to true for the duration of a render on the current thread and removed in a finally
	 * block, so a second render started from inside a template on the same thread is rejected
	 * instead of sharing generation state.
	 */
	private static final ThreadLocal<Boolean> RECURSIVE_CALL_CHECK = new ThreadLocal<Boolean>();
	/**
	 * Key under which the webedit subsession fragment sits in the root map; because the map is
	 * copied into every renderer's additional context, the fragment is also visible to templates
	 * under this key, and SimpleGenerationContext reads it back when it builds the preview URL
	 * creator.
	 */
	private static final String WEBEDIT_SUBSESSION_ID = "#webedit_subsession_id";
	/**
	 * Class passed to Logging as the source of the strict-mode mutation warnings in
	 * LogOnMutationContext.
	 */
	public static final Class<RenderingAgent> LOGGER = RenderingAgent.class;

	/**
	 * RendererImpl copies this map when it is constructed, so later changes here do not reach a
	 * renderer already created by createRenderer(node). RendererWithoutLinkRootImpl keeps a
	 * reference to this map instead, so its linkRoot calls see the state at that moment.
	 */
	private final Map<String, Object> _rootContext = CollectionUtil.createThreadSafeMap();

	RenderingAgentImpl() {
		this(Collections.<String, Object>emptyMap());
	}

	public RenderingAgentImpl(final Map<String, ?> rootContext) {
		_rootContext.putAll(rootContext);
	}

	/**
	 * Stores the fragment for later renderers; it only changes URLs when a renderer runs in
	 * webedit mode and no URL factory or URL creator specification was chosen.
	 */
	public RenderingAgentImpl webeditSubsessionFragment(final String value) {
		_rootContext.put(WEBEDIT_SUBSESSION_ID, value);
		return this;
	}

	@Override
	public RenderingAgent.Renderer createRenderer(final IDProvider node) {
		return new RendererImpl(_rootContext, requireNonNull(node));
	}

	@Override
	public RenderingAgent.RendererWithoutLinkRoot createRenderer(final String templateSource) throws ParsingError {
		return new RendererWithoutLinkRootImpl(_rootContext, templateSource);
	}

	<S> S requireSpecialist(final UserService userService, final SpecialistType<S> type) {
		// Looks up the specialist through a broker built over the given user service. For remote
		// projects this is the remote project's user service, not the local one.
		return UserServiceDelegatingSpecialistsBroker.from(userService).requireSpecialist(type);
	}

	/**
	 * Builds the preview base URL plus "/preview/"; the fragment is appended only in webedit mode.
	 * Example: base "B", webedit true, fragment "F" gives "BF/preview/"; with webedit false the
	 * same input gives "B/preview/".
	 */
	private static String getPreviewServletUrl(final PreviewAgent previewAgent, final boolean webedit, final String webeditSubsessionFragment) {
		String previewServletUrl = previewAgent.getPreviewBaseUrl(true, webedit);
		if (webedit && webeditSubsessionFragment != null) {
			previewServletUrl += webeditSubsessionFragment;
		}
		previewServletUrl += "/preview/";
		return previewServletUrl;
	}

	/**
	 * The renderer without a link root.
	 */
	class RendererWithoutLinkRootImpl implements RenderingAgent.RendererWithoutLinkRoot {
		/**
		 * Shared with the agent, not copied, so root variables set on the agent after
		 * createRenderer(String) are still picked up by linkRoot.
		 */
		private final Map<String, Object> _rootContext;
		private final TemplateDocument _templateDocument;

		/**
		 * Parses once; each linkRoot call creates a new RendererImpl over the same parsed
		 * document.
		 */
		RendererWithoutLinkRootImpl(final Map<String, Object> rootContext, final String templateSource) throws ParsingError {
			_rootContext = rootContext;
			_templateDocument = ParserUtil.parseTemplate(templateSource);
		}

		@Override
		public RenderingAgent.Renderer linkRoot(final Media media) {
			return new RendererImpl(_rootContext, requireNonNull(media), _templateDocument).navigationContext(media);
		}

		@Override
		public RenderingAgent.Renderer linkRoot(final PageRef pageRef) {
			return new RendererImpl(_rootContext, requireNonNull(pageRef), _templateDocument).navigationContext(pageRef)
					.context(pageRef.getParentFolder());
		}
	}

	/**
	 * The internal renderer.
	 * @see RenderingAgent.Renderer
	 */
	class RendererImpl implements RenderingAgent.Renderer {

		/**
		 * Form data rendered when no fixed template document is set. mode(STRICT) swaps it for the
		 * containing page's data and mode(DEFAULT) swaps it back.
		 */
		private FormData _data;
		private final IDProvider _node;
		private final Map<String, Object> _additionalContext;
		private final TemplateDocument _templateDocument;
		private Language _language;
		private TemplateSet _templateSet;
		private IDProvider _context;
		private UrlFactory _urlFactory;
		private UrlCreatorSpecification _urlCreatorSpecification;
		private Map<String, String> _urlFactorySettings;
		private LogListener _logListener;
		private boolean _preview;
		private boolean _webedit;
		private boolean _strictMode;
		private MediaLinkListener _mediaLinkListener;
		/**
		 * Dataset identifier used to choose page parameters for a PageRef node; dataset and
		 * pageIndex reset each other, so only the last one called applies.
		 */
		public Identifier _entityId;
		private int _pageIndex;
		private String _urlPrefix;
		private boolean _evaluateProjectProperties;
		private IDProvider _navigationContext;
		private boolean _redirectToDefaultLog;

		RendererImpl(final Map<String, ?> rootContext, final IDProvider node) {
			this(rootContext, node, null);
		}

		/**
		 * Chooses the form data by node type, in this order: a DataProvider gives its own data. A
		 * PageRef needs a page, otherwise requireNonNull fails with the reference id. Media
		 * without a template document must be a FILE marked for parsing, otherwise an
		 * IllegalArgumentException is thrown. A TemplateContentProvider gets empty data and its
		 * template is fetched at render time. Any other type is accepted only together with a
		 * template document.
		 */
		RendererImpl(final Map<String, ?> rootContext, final IDProvider node, final TemplateDocument templateDocument) {
			_node = node;
			_templateDocument = templateDocument;
			final Project project = node.getProject();
			_language = node.getProject().getMasterLanguage();
			_preview = false;
			if (node instanceof DataProvider) {
				_data = ((DataProvider) node).getFormData();
			} else if (node instanceof PageRef) {
				final Page page = requireNonNull(((PageRef) node).getPage(), "page not found for PageRef id=" + node.getId());
				_data = page.getFormData();
			} else if (node instanceof Media && templateDocument == null) {
				final Media media = (Media) node;
				if (media.getType() == Media.FILE && media.getParseFile()) {
					_data = FormDataImpl.EMPTY_FORMDATA;
				} else {
					throw new IllegalArgumentException("media node has not to be parsed");
				}
			} else if (node instanceof TemplateContentProvider) {
				_data = FormDataImpl.EMPTY_FORMDATA;
				//not dereferenced as long as requested
			} else if (templateDocument == null) {
				throw new IllegalArgumentException("unsupported node type " + node.getClass());
			} else {
				_data = FormDataImpl.EMPTY_FORMDATA;
			}
			// The project must have at least one template set; the first one is the default until
			// templateSet(...) is called.
			final List<TemplateSet> templateSets = node.getProject().getTemplateSets();
			if (templateSets.isEmpty()) {
				throw new IllegalStateException("project '" + node.getProject().getName() + "' (id=" + project.getId() + ") has not template sets");
			}
			// Default site store context: the parent folder of a PageRef, or else the site store
			// root in the same release state as the node's store.
			if (_node instanceof PageRef) {
				_context = ((PageRef) _node).getParentFolder();
			} else {
				_context = project.getUserService().getStore(Store.Type.SITESTORE, _node.getStore().isRelease());
			}
			_templateSet = templateSets.get(0);
			_additionalContext = CollectionUtil.createThreadSafeMap();
			// Copied so fluent additionalContext calls on this renderer never touch the agent's
			// root map.
			_additionalContext.putAll(rootContext);
			_urlFactorySettings = Collections.emptyMap();
			_urlPrefix = "";
			_evaluateProjectProperties = true;
		}

		@Override
		public RenderingAgent.Renderer language(final Language language) {
			_language = requireNonNull(language);
			return this;
		}

		@Override
		public RenderingAgent.Renderer language(final String abbreviation) {
			// Resolved against the node's project; an unknown abbreviation fails right away, not
			// during rendering.
			final Language language = _node.getProject().getLanguage(abbreviation);
			if (language == null) {
				throw new IllegalStateException("unknown language: '" + abbreviation + '\'');
			}
			_language = language;
			return this;
		}

		@Override
		public RenderingAgent.Renderer templateSet(final TemplateSet templateSet) {
			_templateSet = requireNonNull(templateSet);
			return this;
		}

		@Override
		public RenderingAgent.Renderer templateSet(final String templateSetUid) {
			// Linear search by uid with the first match winning; a null uid fails with a
			// NullPointerException from equals.
			for (final TemplateSet templateSet : _node.getProject().getTemplateSets()) {
				if (templateSetUid.equals(templateSet.getUid())) {
					_templateSet = templateSet;
					return this;
				}
			}
			throw new IllegalStateException("unknoan template set: '" + templateSetUid + '\'');
		}

		@Override
		public RenderingAgent.Renderer context(final SiteStoreFolder folder) {
			_context = requireNonNull(folder);
			return this;
		}

		@Override
		public RenderingAgent.Renderer context(final PageRef pageRef) {
			_context = requireNonNull(pageRef);
			return this;
		}

		@Override
		public RenderingAgent.Renderer additionalContext(final Map<String, ?> additionalContext) {
			_additionalContext.putAll(requireNonNull(additionalContext));
			return this;
		}

		@Override
		public RenderingAgent.Renderer additionalContext(final String key, final Object value) {
			_additionalContext.put(key, value);
			return this;
		}

		@Override
		public RenderingAgent.Renderer preview() {
			return mode(RenderingAgent.RenderMode.PREVIEW);
		}

		@Override
		public RenderingAgent.Renderer webedit() {
			return mode(RenderingAgent.RenderMode.WEBEDIT);
		}

		@Override
		public RenderingAgent.Renderer strict() {
			return mode(RenderingAgent.RenderMode.STRICT);
		}

		/**
		 * STRICT only takes effect for a Section that has a containing page: the page's data is
		 * rendered and output is later limited to the section. DEFAULT undoes strict mode only
		 * when it is active, and then leaves the preview flags unchanged. Every other case sets
		 * the flags, WEBEDIT implying preview. Example: webedit() then preview() ends with
		 * _webedit false and _preview true. STRICT on a non-section node changes nothing.
		 */
		@Override
		public RenderingAgent.Renderer mode(final RenderingAgent.RenderMode mode) {
			requireNonNull(mode);

			if (mode == RenderingAgent.RenderMode.STRICT) {
				final Page page = Previewables.getPage(_node);
				if (_node instanceof Section && page != null) {
					_strictMode = true;
					_data = page.getFormData();
				}
			} else if (mode == RenderingAgent.RenderMode.DEFAULT && _node instanceof Section && _strictMode) {
				_strictMode = false;
				_data = ((Section) _node).getFormData();
			} else {
				_webedit = mode == RenderingAgent.RenderMode.WEBEDIT;
				_preview = mode == RenderingAgent.RenderMode.PREVIEW || _webedit;
			}

			return this;
		}

		@Override
		public RenderingAgent.Renderer urlFactory(final UrlFactory urlFactory) {
			// Clears any earlier specification; when the generation context is built, a factory
			// takes precedence over a specification anyway.
			_urlFactory = requireNonNull(urlFactory);
			_urlCreatorSpecification = null;
			return this;
		}

		@Override
		public RenderingAgent.Renderer urlFactory(final String publicName) {
			requireNonNull(publicName);
			// A public name is tried first as a URL factory and only if none resolves as a URL
			// creator specification; if neither resolves, the call fails here.
			final Connection connection = _node.getStore().getUserService().getConnection();
			_urlFactory = AccessImplUtil.createTypeForPublicName(UrlFactory.class, publicName, connection);
			if (_urlFactory == null) {
				_urlCreatorSpecification = new UrlCreatorAgentImpl(connection).getSpecificationByName(publicName);
				if (_urlCreatorSpecification == null) {
					throw new IllegalArgumentException("cannot resolve public name '" + publicName + '\'');
				}
			}
			return this;
		}

		@Override
		public RenderingAgent.Renderer urlFactorySettings(final Map<String, String> urlFactorySettings) {
			_urlFactorySettings = requireNonNull(urlFactorySettings);
			return this;
		}

		@Override
		public RenderingAgent.Renderer urlPrefix(final String urlPrefix) {
			_urlPrefix = requireNonNull(urlPrefix);
			return this;
		}

		@Override
		public RenderingAgent.Renderer logListener(final LogListener logListener) {
			_logListener = requireNonNull(logListener);
			return this;
		}

		@Override
		public RenderingAgent.Renderer redirectTemplateLogToDefaultLog() {
			_redirectToDefaultLog = true;
			return this;
		}

		@Override
		public RenderingAgent.Renderer mediaLinkListener(final MediaLinkListener mediaLinkListener) {
			_mediaLinkListener = requireNonNull(mediaLinkListener);
			return this;
		}

		@Override
		public RenderingAgent.Renderer dataset(final Dataset dataset) {
			// Only the entity identifier is kept; it is used when the node is a PageRef and the
			// identifier is a TemporalIdentifier.
			return datasetIdentifier(dataset.getEntity().getIdentifier());
		}

		@Override
		public RenderingAgent.Renderer datasetIdentifier(final Identifier identifier) {
			_entityId = identifier;
			_pageIndex = 0;
			return this;
		}

		@Override
		public RenderingAgent.Renderer pageIndex(final int index) {
			_entityId = null;
			_pageIndex = index;
			return this;
		}

		/**
		 * Package-private hook used by the link-root renderer; a navigation context set here
		 * overrides every default chosen in setNavigationContext.
		 */
		RenderingAgent.Renderer navigationContext(final IDProvider node) {
			_navigationContext = node;
			return this;
		}

		@Override
		public RenderingAgent.Renderer skipProjectProperties() {
			return evaluateProjectProperties(false);
		}

		@Override
		public RenderingAgent.Renderer evaluateProjectProperties(final boolean value) {
			_evaluateProjectProperties = value;
			return this;
		}

		@Override
		public String render() {
			// Error output goes to a writer over EmptyOutputStream and no counting listener is
			// registered, so log text and counts are dropped; use getResult() to keep them.
			final StringWriter contentOut = new StringWriter();
			render(contentOut, new OutputStreamWriter(EmptyOutputStream.INSTANCE));
			return contentOut.toString();
		}

		@Override
		public RenderingAgent.RenderResult getResult() {
			final StringWriter contentOut = new StringWriter();
			final StringWriter errorOut = new StringWriter();
			// Writes each global log event into errorOut as text and forwards it to the renderer's
			// own listener, if one is set.
			final CountingLogListener logger = new CountingLogListener(errorOut, _logListener);

			// The listener is registered only for this render and removed in finally, so a failing
			// render does not leave it attached. When no listener support exists, only the
			// context's own counts end up in the result.
			final LogListenerSupport logListenerSupport = Logging.getLogListenerSupport();
			if (logListenerSupport != null) {
				logListenerSupport.addLogListener(logger);
			}

			final SimpleGenerationContext gc;
			try {
				gc = render(contentOut, errorOut);
			} finally {
				if (logListenerSupport != null) {
					logListenerSupport.removeLogListener(logger);
				}
			}
			// Totals combine events seen through the global Logging listener with those the
			// generation context counted in _log. The context does not count when redirection to
			// the default log is on.
			return new RenderResultImpl(contentOut.toString(), errorOut.toString(), logger.getWarningCount() + gc.getWarningCount(),
					logger.getErrorCount() + gc.getErrorCount());
		}

		/**
		 * The order matters: outputs are set before anything is printed, and strict mode captures
		 * the first writer here and mutes it. Project properties are evaluated before the variable
		 * contexts are pushed. The navigation context is set just before the template is printed.
		 */
		private SimpleGenerationContext render(final Writer contentOut, final Writer errorOut) {
			final SimpleGenerationContext gc;
			if (_strictMode) {
				gc = new StrictModeGenerationContext(this);
			} else {
				gc = new SimpleGenerationContext(this);
			}
			gc.setOut(contentOut);
			gc.setErrorOut(errorOut);

			if (_evaluateProjectProperties) {
				gc.renderProjectPropertyPage();
			}

			initContext(gc);

			setNavigationContext(gc);

			render(gc);
			return gc;
		}

		private void initContext(final SimpleGenerationContext gc) {
			// Pushed first, so the caller's variables form the outermost layer below the
			// node-specific contexts.
			final Context additionalContext = gc.pushContext(AbstractGenerationContext.CONTEXT_ADDITIONAL_CONTEXT);
			for (final Map.Entry<String, Object> entry : _additionalContext.entrySet()) {
				additionalContext.setVariableValue(entry.getKey(), entry.getValue());
			}

			if (_node instanceof GCAPage || _node instanceof GCASection) {
				gc.pushContext(AbstractGenerationContext.CONTEXT_GCA);
			} else if (_node instanceof Page || _node instanceof Section) {
				gc.pushContext(AbstractGenerationContext.CONTEXT_PAGE);
			}

			// Skipped in strict mode because the page's form data is rendered instead of the
			// section's.
			if (!_strictMode && _node instanceof Section) {
				gc.pushContext(AbstractGenerationContext.CONTEXT_SECTION);
			}
		}

		/**
		 * Branch order decides what is printed: a fixed template document wins, then a media's
		 * parsed file in the renderer language or without one for language-independent media, then
		 * a template content provider's document for the current template set, and finally the
		 * form data with its own template. A media without a file prints nothing.
		 */
		private void render(final SimpleGenerationContext gc) {
			// HACK: Detect recursion
			final boolean recursiveCall = RECURSIVE_CALL_CHECK.get() != null;
			if (recursiveCall) {
				throw new IllegalStateException("recursive use of RenderAgent not supported");
			}
			RECURSIVE_CALL_CHECK.set(true);

			try {
				if (_templateDocument != null) {
					// use fixed template document (link root)
					gc.print(_templateDocument);
				} else if (_node instanceof Media) {
					final Media media = (Media) _node;
					final File file = media.getFile(media.isLanguageDependent() ? _language : null);
					if (file != null) {
						final TemplateDocument templateDocument = file.getParsedFile();
						gc.print(templateDocument);
					}
				} else if (_node instanceof TemplateContentProvider) {
					//access template and template document on demand
					final TemplateDocument templateDocument = ((TemplateContentProvider) _node).getTemplateDocument(_templateSet);
					gc.print(templateDocument);
				} else {
					// render form data using element's template
					gc.render(_data);
				}
			} catch (final IOException e) {
				// IOException is wrapped because the Renderer methods declare no checked
				// exceptions.
				throw new IllegalStateException(e);
			} finally {
				RECURSIVE_CALL_CHECK.remove();
			}
		}

		/**
		 * Precedence: an explicit navigation context, then the node itself for Media and
		 * ContentProducer, then the start node of the folder context when that is a PageRef, else
		 * the PageRef context. A folder whose start node is not a PageRef pushes nothing.
		 */
		private void setNavigationContext(final SimpleGenerationContext gc) {
			if (_navigationContext != null) {
				gc.pushNavigationContext(_navigationContext);
			} else if (_node instanceof Media || _node instanceof ContentProducer) {
				gc.pushNavigationContext(_node);
			} else if (_context instanceof SiteStoreFolder) {
				final StartNode startNode = ((SiteStoreFolder) _context).findStartNode();
				if (startNode instanceof PageRef) {
					gc.pushNavigationContext(startNode);
				}
			} else if (_context instanceof PageRef) {
				gc.pushNavigationContext(_context);
			}
		}
	}

	/**
	 * The concrete {@link AbstractGenerationContext} instance to be used by the renderer.
	 */
	class SimpleGenerationContext extends AbstractGenerationContext {
		private final boolean _preview;
		private final LogListener _logListener;
		private final boolean _redirectToDefaultLog;
		private int _warnings;
		private int _errors;
		private final MediaLinkListener _mediaLinkListener;
		private MemoryFileSystem _fileSystem;

		/**
		 * HEADLESS is always added. PREVIEW and WEBEDIT are added by flag, and GENERATION only
		 * when neither is set. Debug mode is enabled exactly when the renderer has a log listener.
		 */
		SimpleGenerationContext(final RendererImpl renderer) {
			super(renderer._node.getStore().getUserService(), renderer._node.getStore().isRelease());
			addEnv(BaseContext.Env.HEADLESS);
			if (renderer._preview || renderer._webedit) {
				if (renderer._preview) {
					addEnv(BaseContext.Env.PREVIEW);
				}
				if (renderer._webedit) {
					addEnv(BaseContext.Env.WEBEDIT);
				}
			} else {
				addEnv(BaseContext.Env.GENERATION);
			}

			final IDProvider node = renderer._node;
			_preview = renderer._preview;
			_logListener = renderer._logListener;
			_redirectToDefaultLog = renderer._redirectToDefaultLog;
			_mediaLinkListener = renderer._mediaLinkListener;
			setDebugMode(_logListener != null);

			setLanguage(renderer._language);
			setTemplateSet(renderer._templateSet);
			// For a PageRef the page is taken from the reference, which is also the node. For a
			// Section the page is found by walking up its parents. Both paths then initialize the
			// site store variables from the renderer's context.
			if (node instanceof PageRef) {
				setPage(((PageRef) node).getPage());
				setNode((PageRef) node);
				init(renderer._context);
			} else {
				if (node instanceof Page) {
					setPage((Page) node);
				} else if (node instanceof Section) {
					setSection((Section) node);
					setPage(getPage(node));
				}
				init(renderer._context);
			}

			if (node instanceof PageRef) {
				final PageRef pageRef = (PageRef) node;
				// Multi-page parameters depend on language and template set, so they are read
				// after both are set. A temporal dataset identifier selects parameters by content
				// id; otherwise the page index, 0 by default, is used.
				final MultiPageParams multiPageParams = pageRef.getMultiPageParams(renderer._language, renderer._templateSet);
				setMultiPageParams(multiPageParams);
				if (renderer._entityId instanceof TemporalIdentifier) {
					setPageParamsFromIdentifier(multiPageParams, (TemporalIdentifier) renderer._entityId);
				} else {
					setPageParams(multiPageParams.getPageParams(renderer._pageIndex));
				}
			}

			// URL creation, first match wins: an explicit URL factory with its settings and
			// prefix, then a specification from urlFactory(publicName), and otherwise a preview
			// URL creator. The last one is used even outside preview mode and needs a
			// PreviewAgent. A non-String value under the subsession key would fail the cast.
			if (renderer._urlFactory != null) {
				setUrlFactory(renderer._urlFactory, renderer._urlFactorySettings);
				getUrlCreator().setUrlPrefix(renderer._urlPrefix);
			} else if (renderer._urlCreatorSpecification != null) {
				final UrlCreator urlCreator = renderer._urlCreatorSpecification.createUrlCreator(renderer._urlFactorySettings);
				urlCreator.setUrlPrefix(renderer._urlPrefix);
				setUrlCreator(urlCreator);
			} else {
				final PreviewUrlCreator previewUrlCreator = createPreviewUrlCreator(renderer._webedit, (String) renderer._additionalContext.get(WEBEDIT_SUBSESSION_ID));
				setUrlCreator(previewUrlCreator);
			}

		}

		/**
		 * The base URL comes from the local user service's PreviewAgent, passed through
		 * getPreviewServletUrl.
		 */
		private PreviewUrlCreator createPreviewUrlCreator(final boolean webedit, final String webeditSubsessionFragment) {
			final PreviewAgent previewAgent = RenderingAgentImpl.this.requireSpecialist(getUserService(), PreviewAgent.TYPE);
			final String previewBaseUrl = getPreviewServletUrl(previewAgent, webedit, webeditSubsessionFragment);
			return new PreviewUrlCreator(previewBaseUrl);
		}

		/**
		 * The form data must be IdProvidingFormData to reach its template. "#this" and the form's
		 * fields are set in the current context before the template document for the context's
		 * template set is printed.
		 */
		private void render(final FormData formData) throws IOException {
			final Template template = ((IdProvidingFormData) formData).getTemplate();
			getContext().setVariableValue("#this", formData);
			addDataToContext(formData.getForm(), formData);
			final TemplateDocument doc = template.getTemplateDocument(getTemplateSet());
			print(doc);
		}

		private void setPageParamsFromIdentifier(final MultiPageParams multiPageParams, final TemporalIdentifier identifier) {
			final long id = identifier.getId();
			// Looks up the page parameters whose "contentId" equals the identifier's numeric id.
			final PageParams pageParams = multiPageParams.getPageParams(Collections.<String, Object>singletonMap("contentId", id));
			setPageParams(pageParams);
		}

		/**
		 * A null context is replaced by the site store root of the same release state. A folder
		 * adds the variables of itself and its ancestor folders, and sets the node to its start
		 * page only if no node is set yet. A PageRef context adds its parent folder's variables
		 * and becomes the node.
		 */
		private void init(final IDProvider sitestoreContext) {
			if (sitestoreContext == null) {
				init(getUserService().getStore(Store.Type.SITESTORE, isRelease()));
			}
			if (sitestoreContext instanceof SiteStoreFolder) {
				addSitestoreVariablesToContext(sitestoreContext);
				if (getNode() == null) {
					initNode((SiteStoreFolder) sitestoreContext);
				}
			} else if (sitestoreContext instanceof PageRef) {
				addSitestoreVariablesToContext(((PageRef) sitestoreContext).getParentFolder());
				setNode((PageRef) sitestoreContext);
			}
		}

		/**
		 * Walks up the parents until a Page is found or the parent is null; a section two levels
		 * below a page takes two steps.
		 */
		private Page getPage(final IDProvider node) {
			if (node instanceof Page || node == null) {
				return (Page) node;
			}
			return getPage(node.getParent());
		}

		/**
		 * Falls back to the site store root once when the folder's start node is not a PageRef.
		 * The identity check stops the recursion, because the root is never retried from itself.
		 */
		private void initNode(final SiteStoreFolder sitestoreContext) {
			final StartNode startNode = sitestoreContext.findStartNode();
			if (startNode instanceof PageRef) {
				setNode((PageRef) startNode);
			} else {
				final Store store = getUserService().getStore(Store.Type.SITESTORE, isRelease());
				if (store instanceof SiteStoreFolder && store != sitestoreContext) {
					initNode((SiteStoreFolder) store);
				}
			}
		}

		@Override
		protected void _log(final LogLevel logType, final String message, final Throwable throwable) {
			super._log(logType, message, throwable);

			if (_redirectToDefaultLog) {
				Logging.log(logType.convert(), message, throwable, RenderingAgentImpl.class, false);
			} else {
				if (logType == LogLevel.WARN) {
					_warnings++;
				} else if (logType == LogLevel.ERROR || logType == LogLevel.FATAL) {
					_errors++;
				}
			}

			if (_logListener != null) {
				_logListener.onLogEvent(RenderingAgent.class, Logger.LogLevel.valueOf(logType.name()), message, throwable);
			}
		}

		@Override
		public void mediaReferenced(final Media media, final Language language, final Resolution resolution) {
			if (_mediaLinkListener != null) {
				_mediaLinkListener.mediaLinked(media, language, resolution);
			}
		}

		@Override
		public boolean isPreview() {
			return _preview;
		}

		@Override
		public String getBasePath() {
			return "/";
		}

		@Override
		public FileHandle getFileHandle(final String path) throws IOException {
			if (_fileSystem == null) {
				_fileSystem = new MemoryFileSystem();
			}
			_log(LogLevel.WARN, "no file handle support, returning dummy file handle for path " + path, null);
			return _fileSystem.obtain(path);
		}

		@Override
		public Context getContext(final String name) {
			final Context context = super.getContext(name);
			if (context != null) {
				return context;
			}

			_log(LogLevel.WARN, "no context '" + name + "', returning root context", null);
			Context result = getContext();
			while (result.getParentContext() != null) {
				result = result.getParentContext();
			}
			return result;
		}

		@Override
		protected void addSitestoreVariablesToContext(final StoreElement node) {
			if (node instanceof SiteStoreFolder) {
				addSitestoreVariablesToContext(node.getParent());
				final FormData formData = ((DataProvider) node).getFormData();
				addDataToContext(formData.getForm(), formData);
			}
		}

		@Override
		public void addDataToContext(final DataProvider owner) {
			final FormData formData = owner.getFormData();
			addDataToContext(formData.getForm(), formData);
		}

		/**
		 * Wraps the base initContext, which evaluates the project property page, so its
		 * IOException surfaces unchecked like other render failures.
		 */
		void renderProjectPropertyPage() {
			try {
				initContext();
			} catch (final IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		protected void pushNavigationContext(final IDProvider navigationContext) {
			super.pushNavigationContext(navigationContext);
		}

		@Override
		protected UrlCreator createUrlCreator(final UserService remoteUserService, final RemoteProjectConfiguration rpc) {
			final UrlCreator urlCreator = getUrlCreator();
			if (urlCreator instanceof PreviewUrlCreator) {
				final PreviewAgent previewAgent = RenderingAgentImpl.this.requireSpecialist(remoteUserService, PreviewAgent.TYPE);
				final String previewServletUrl = getPreviewServletUrl(previewAgent, false, null);
				return ((PreviewUrlCreator) urlCreator).createRemoteUrlCreator(previewServletUrl);
			}
			return super.createUrlCreator(remoteUserService, rpc);
		}

		@Override
		protected UrlCreatorSpecification getUrlCreatorSpecification(final String name) {
			final UrlCreatorAgent urlCreatorAgent = RenderingAgentImpl.this.requireSpecialist(getUserService(), UrlCreatorAgent.TYPE);
			final UrlCreatorSpecification specification = urlCreatorAgent.getSpecificationByName(name);
			if (specification == null) {
				throw new IllegalArgumentException("cannot resolve url creator specification '" + name + '\'');
			}
			return specification;
		}

		int getWarningCount() {
			return _warnings;
		}

		int getErrorCount() {
			return _errors;
		}
	}

	/**
	 * The generation context used for strict mode rendering.
	 */
	class StrictModeGenerationContext extends SimpleGenerationContext {
		/**
		 * The section being rendered; only context pushes targeting this object switch output on.
		 */
		private final Section<?> _strictModeSection;
		/**
		 * Context pushed for the section, remembered so that popContext can recognize it and undo
		 * the changes.
		 */
		private Context _strictModeContext;
		/**
		 * The real content writer, held back while the rest of the page renders into EmptyWriter.
		 */
		private Writer _out;

		StrictModeGenerationContext(final RendererImpl renderer) {
			super(renderer);
			_strictModeSection = (Section) renderer._node;
		}

		@Override
		public Context pushContext(final String name, final Object target) {
			final Context context = super.pushContext(name, target);
			if (target == _strictModeSection) {
				_strictModeContext = context;

				//restore out for strict mode context
				super.setOut(_out);

				//replace parent context by logging context
				context.setParentContext(new LogOnMutationContext(context.getParentContext()));
			}
			return context;
		}

		@Override
		public Context popContext() {
			final Context currentContext = getContext();
			if (currentContext == _strictModeContext) {
				//restore parent context and hide out
				final Context originalParentContext = ((LogOnMutationContext) _strictModeContext.getParentContext())._delegate;
				_strictModeContext.setParentContext(originalParentContext);
				super.setOut(EmptyWriter.INSTANCE);
			}
			return super.popContext();
		}

		@Override
		public void setOut(final Writer out) {
			if (_out == null) {
				_out = out;
				super.setOut(EmptyWriter.INSTANCE);
			} else {
				super.setOut(out);
			}
		}
	}

	/**
	 * A log listener implementation counting log levels and generating logs.
	 */
	private static class CountingLogListener implements LogListener {

		private int _warnings;
		private int _errors;
		private final LogListener _listener;
		private final PrintWriter _errorOut;

		private CountingLogListener(final StringWriter errorOut, final LogListener logListener) {
			_listener = logListener;
			_errorOut = new PrintWriter(errorOut);
		}

		@Override
		public void onLogEvent(final Class<?> logger, final Logger.LogLevel level, final String message, final Throwable throwable) {
			if (level == Logger.LogLevel.WARN) {
				_warnings++;
			} else if (level == Logger.LogLevel.ERROR || level == Logger.LogLevel.FATAL) {
				_errors++;
			}
			_errorOut.print(level.name());
			_errorOut.print(" (");
			_errorOut.print(logger.getName());
			_errorOut.print(") ");
			_errorOut.print(message);
			_errorOut.print('\n');
			if (throwable != null) {
				throwable.printStackTrace(_errorOut);
			}

			if (_listener != null) {
				_listener.onLogEvent(logger, level, message, throwable);
			}
		}

		public int getErrorCount() {
			return _errors;
		}

		public int getWarningCount() {
			return _warnings;
		}
	}

	/**
	 * The render result implementation.
	 */
	private static class RenderResultImpl implements RenderResult {

		private final String _content;
		private final String _log;
		private final int _warnings;
		private final int _errors;

		RenderResultImpl(final String content, final String log, final int warnings, final int errors) {
			_content = content;
			_log = log;
			_warnings = warnings;
			_errors = errors;
		}

		@Override
		public String getContent() {
			return _content;
		}

		@Override
		public String getLog() {
			return _log;
		}

		@Override
		public int getWarningCount() {
			return _warnings + _errors;
		}

		@Override
		public int getErrorCount() {
			return _errors;
		}
	}

	/**
	 * The context implementation (logging mutations).
	 */
	private static class LogOnMutationContext implements Context {
		private final Context _delegate;

		LogOnMutationContext(final Context delegate) {
			_delegate = delegate;
		}

		@Override
		public String getName() {
			return _delegate.getName();
		}

		@Override
		public Object getVariableValue(final String variableName) {
			return _delegate.getVariableValue(variableName);
		}

		@Override
		public Object getDefinedVariableValue(final String variableName) {
			return _delegate.getDefinedVariableValue(variableName);
		}

		@Override
		public void setVariableValue(final String variableName, final Object value) {
			Logging.logWarning("context mutation detected in STRICT mode, setting of variable '" + variableName + "' in context " + getName(), LOGGER);
			_delegate.setVariableValue(variableName, value);
		}

		@Override
		public Object removeVariable(final String variableName) {
			Logging.logWarning("context mutation detected in STRICT mode, clearing of variable '" + variableName + "' from context " + getName(), LOGGER);
			return _delegate.removeVariable(variableName);
		}

		@Override
		public void setParentContext(final Context superContext) {
			_delegate.setParentContext(superContext);
		}

		@Override
		public Context getParentContext() {
			final Context parentContext = _delegate.getParentContext();
			return parentContext == null ? null : new LogOnMutationContext(parentContext);
		}

		@Override
		public Set<String> getVariableNames() {
			return _delegate.getVariableNames();
		}
	}
}
