/*
 * Base class for template generation runs: it is the template evaluator itself and holds the run's
 * state (project, release flag, language, template set, current node, page and section, page
 * params, URL creators, collected logs and closeables). Reference and include directives go
 * through resolveReference, evalRef and include, which look up store elements through the user
 * service, may fall back to the project's broken link page or media, and build URLs through a
 * UrlCreatorProvider. addDataToContext puts form and data values into the evaluator context, each
 * passed through preprocessFormValue. A language, a template set and a URL creator must be set
 * before references resolve.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.HideDeprecationWarning;
import de.galbevo.common.LogLevel;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.MappedDiagnosticContext;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.common.util.Objects;
import de.galbevo.common.xml.Property;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UrlCreatorProvider;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.AccessEditorHolder;
import de.galbevo.firstspirit.access.editor.ContextAwareValue;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.editor.value.ElementReference;
import de.galbevo.firstspirit.access.editor.value.GraphicalMedium;
import de.galbevo.firstspirit.access.editor.value.MappingMedium;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.SectionList;
import de.galbevo.firstspirit.access.editor.value.SectionListEntry;
import de.galbevo.firstspirit.access.editor.value.Table;
import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.link.Reference;
import de.galbevo.firstspirit.access.project.ConversionTable;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.PresentationChannel;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.sitestore.ContentMultiPageParams;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.StartNode;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.ConvertEntity;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.template.Context;
import de.galbevo.firstspirit.access.template.EmptyTemplateDocument;
import de.galbevo.firstspirit.access.template.EvaluationException;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.DelegatingSpecialistBroker;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UrlCreatorAgent;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.client.access.editor.lists.IndexAccessor;
import de.galbevo.firstspirit.client.common.text.CharacterReplacer;
import de.galbevo.firstspirit.client.common.text.DummyCharacterReplacer;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.generate.docgroup.ElementWrapper;
import de.galbevo.firstspirit.generate.functions.json.JsonSettings;
import de.galbevo.firstspirit.generate.values.ValueConverter;
import de.galbevo.firstspirit.generate.values.ValueConverters;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.logging.LogListener;
import de.galbevo.firstspirit.logging.MDCKey;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ScriptEngineManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.parser.EvaluatorImpl;
import de.galbevo.firstspirit.parser.Printable;
import de.galbevo.firstspirit.parser.eval.Invoker;
import de.galbevo.firstspirit.parser.eval.Undefined;
import de.galbevo.firstspirit.parser.impl.AbstractPrintable;
import de.galbevo.firstspirit.parser.impl.TemplateDocumentImpl;
import de.galbevo.firstspirit.parser.impl.TextImpl;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.script.ScriptPermissions;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.LanguageInfoImpl;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;

import java.awt.Font;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.w3c.dom.Element;

/**
 * Abstract baseclass for generation contexts.
 *
 */
public abstract class AbstractGenerationContext extends EvaluatorImpl implements GenerationContext, LogListener,
		FormValuePreprocessor {

	/**
	 * Logging category for the static Logging calls in this class; instance logging goes through
	 * logError, logWarning and _log instead.
	 */
	private static final Class<?> LOGGER = AbstractGenerationContext.class;

	/**
	 * Template for the "DOM" format tag, built once in the static block and shared by all
	 * instances; getFormatTemplateDocument returns it for that tag in any letter case.
	 */
	private static final TemplateDocumentImpl ATTR_ELEMENT_TEMPLATE;

	/**
	 * Names of context frames pushed with pushContext; getContext(String) walks the parent chain
	 * comparing frame names against these, so getPageContext finds the frame named "PAGE" and
	 * print(Section) pushes a frame named "section".
	 */
	public static String CONTEXT_ADDITIONAL_CONTEXT = "ADDITIONAL_CONTEXT";
	public static String CONTEXT_DOCUMENT_GROUP = "DOCUMENT_GROUP";
	public static String CONTEXT_FORM_DATA = "formdata";
	public static String CONTEXT_FS_CATALOG = "FS-CATALOG";
	public static String CONTEXT_GCA = "GCA";
	public static String CONTEXT_PAGE = "PAGE";
	public static String CONTEXT_PAGEREF = "PAGE_REF";
	public static String CONTEXT_SECTION = "section";
	public static String CONTEXT_SECTION_LIST = "SECTION-LIST";
	public static String CONTEXT_SITE_STORE = "SITE-STORE";
	/**
	 * Context variable that always holds the current start date; setStartTime rewrites it together
	 * with _startDate, so templates see the same instant as getStartTime.
	 */
	static final String VARNAME_STARTDATE = "#startdate";
	/**
	 * Context variable that exists only while initContext evaluates the project properties
	 * template; the finally block there removes it again.
	 */
	private static 	final String VARNAME_PROJECT_PROPERTIES = "#projectProperties";

	/**
	 * Fallback for a format tag whose template is missing or fails to parse: it prints #content
	 * unchanged, so the formatted text still appears, only without the template's wrapping output.
	 */
	private static final TemplateDocument EMPTY_FORMAT_TEMPLATE = new EmptyTemplateDocument() {

		@Override
		public void print(Evaluator evaluator) throws IOException {
			// Reads #content through the evaluator's current context, so it prints whatever the
			// format tag placed there just before evaluation.
			evaluator.print(evaluator.getContext().getVariableValue("#content"));
		}

		@Override
		public String getInfo() {
			// Text returned by getInfo, so this fallback can be told apart from other template
			// documents, for example in messages.
			return "empty format template";
		}
	};

	static {
		// template used for the "DOM" format tag
		ATTR_ELEMENT_TEMPLATE = new TemplateDocumentImpl(-1, -1, true);
		// The printable reports itself as anonymous and prints no source text; at run time it
		// emits the evaluator's #content variable and nothing else.
		ATTR_ELEMENT_TEMPLATE.addPrintable(new AbstractPrintable(-1, -1) {

			@Override
			public boolean isAnonymous() {
				return true;
			}

			@Override
			public void printSource(PrintWriter out) {}

			@Override
			public void print(Evaluator evaluator) throws IOException {
				evaluator.print(evaluator.getVariableValue("#content"));
			}
		});

		// Registers the classes whose methods the template Invoker may call from templates. Any
		// failure is logged and rethrown as IllegalStateException, so class initialisation fails
		// instead of running with only part of the registry.
		try {
			Invoker.registerMethods(Global.class);
			Invoker.registerMethods(ElementRenderer.ChildPrinter.class);
			Invoker.registerMethods(AbstractGenerationContext.class);
			Invoker.registerMethods(Project.class);
			Invoker.registerMethods(User.class);
			Invoker.registerMethods(Group.class);
			Invoker.registerMethods(Resolution.class);
			Invoker.registerMethods(TemplateSet.class);
			Invoker.registerMethods(StoreElement.class);
			Invoker.registerMethods(IDProvider.class);
			Invoker.registerMethods(Permission.class);
			Invoker.registerMethods(Page.class);
			Invoker.registerMethods(Body.class);
			Invoker.registerMethods(Section.class);
			Invoker.registerMethods(PageRef.class);
			Invoker.registerMethods(PageRefFolder.class);
			Invoker.registerMethods(Data.class);
			Invoker.registerMethods(DataValue.class);
			Invoker.registerMethods(Element.class);
			Invoker.registerMethods(ElementWrapper.class);
			Invoker.registerMethods(BinaryMedium.class);
			Invoker.registerMethods(GraphicalMedium.class);
			Invoker.registerMethods(MappingMedium.class);
			Invoker.registerMethods(DomElement.class);
			Invoker.registerMethods(Entity.class);
			Invoker.registerMethods(Option.class);
			Invoker.registerMethods(PageRef.class);
			Invoker.registerMethods(Link.class);
			Invoker.registerMethods(Section.class);
			Invoker.registerMethods(SectionList.class);
			Invoker.registerMethods(SectionListEntry.class);
			Invoker.registerMethods(Table.class);
			Invoker.registerMethods(ElementReference.class);
			Invoker.registerMethods(Catalog.Card.class);
			Invoker.registerMethods(IndexAccessor.class);
			Invoker.registerMethods(SafeCharSequence.SafeCharSequenceEnhancer.class);
			// Also registers the single method LanguageInfoImpl.getDisplayName through the static
			// helper at the end of the class; its RuntimeException is caught here like the other
			// failures.
			activate_fix_for_ts_90024();
		} catch (final Exception e) {
			Logging.logError("Global.'static initializer' - " + e, e, Global.class);
			// An exception thrown from a static initializer surfaces as
			// ExceptionInInitializerError on first use, and later uses of the class fail with
			// NoClassDefFoundError.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Service of the project being generated; store lookups, conversion tables, remote user
	 * services and the connection all come from it.
	 */
	private final UserService _userService;
	private final Project _project;
	/**
	 * Whether stores are read in their released state; passed to every getStore call here and
	 * reported by the default URL creator provider's useRelease.
	 */
	private final boolean _release;
	/**
	 * Resources registered through addCloseable; close() closes all of them and then empties the
	 * list.
	 */
	private final List<Closeable> _closeables;
	private Language _language;
	private TemplateSet _templateSet;
	private ContentProducer _node;
	/**
	 * Stack of nested navigation contexts: getNavigationContext returns the last entry and falls
	 * back to _node when the stack is empty.
	 */
	private final LinkedList<IDProvider> _navigationContext;
	private Page _page;
	private Section<?> _section;
	/**
	 * Created lazily by getTag2conversionTable; maps conversion table names to tables looked up by
	 * getConversionTable.
	 */
	private Map<String, ConversionTable> _tag2conversionTable;
	/**
	 * Built on first use from the template set's conversion table, one for quoted and one for
	 * unquoted text; setTemplateSet drops both so they are rebuilt for the new set.
	 */
	private CharacterReplacer _replacer;
	private CharacterReplacer _replacerQuote;
	private UrlCreator _urlCreator;
	/**
	 * Non-null exactly while log collection is on; collectLogs() tests this field, and
	 * setCollectLogs sets it together with _collectLogLevel.
	 */
	private List<LogEntry> _collectedLogs;
	private LogLevel _collectLogLevel;
	/**
	 * Cached index of the current page; null means it has not yet been read from _pageParams, and
	 * setPageParams resets it to null.
	 */
	private Integer _pageIndex;
	private int _pageCount;
	/**
	 * Cached output encoding; setLanguage clears it when the language changes, so getEncoding
	 * derives it again for the new language.
	 */
	private String _encoding;
	private boolean _debug;
	private MultiPageParams _multiPageParams;
	private PageParams _pageParams;
	private Date _startDate;
	/**
	 * Created on first use by getContentProcessor and dropped by setTemplateSet and
	 * detachContentProcessor, because it depends on the template set's presentation channel.
	 */
	private ContentProcessor _contentProcessor;
	/**
	 * Volatile, so isClosed sees the flag written by close() even when called from another thread.
	 */
	private volatile boolean _closed;
	private boolean _useMasterLanguageForData;
	private boolean _forceSectionInclude;
	private UrlCreatorProvider _urlCreatorProvider;
	private final JsonSettings _json = JsonSettings.create();
	/**
	 * Base context built on the wrapped specialist broker; it serves requestSpecialist and
	 * environment checks, and ContextAgentImpl and ValueContext read it too.
	 */
	private final BaseContextImpl _baseContext;
	private boolean _htmlMode = true;
	private boolean _forceEditorIds;
	private boolean _previewRulesEvaluation = true;
	/**
	 * Created on first use by isDeprecated; maps an editor class name to whether that class counts
	 * as deprecated, so the interface scan runs once per class.
	 */
	private Map<String, Boolean> _deprecationCache;

	/**
	 * Creates a new baseclass for generation contexts, the userService is used
	 * for lowlevel access to the contentstore.
	 */
	protected AbstractGenerationContext(final UserService userService, final boolean release) {
		// The project is taken once from the user service and stays fixed for the lifetime of this
		// context.
		_userService = userService;
		_project = _userService.getProject();
		// When the connection can provide an ExecutionManager, the specialists broker runs its
		// calls through executionManager::execute; otherwise it is created from the user service
		// alone.
		Connection con = _userService.getConnection();
		ExecutionManager executionManager =
			con instanceof ManagerProvider ? ((ManagerProvider)con).getManager(ExecutionManager.class) : null;
		final SpecialistsBroker broker;
		if (executionManager == null) {
			broker = UserServiceDelegatingSpecialistsBroker.from(userService);
		}
		else {
			broker = UserServiceDelegatingSpecialistsBroker.from(userService, executionManager::execute);
		}
		// The broker is wrapped so that a ContextAgent request is answered with an agent backed by
		// this context's language and environment; _baseContext is assigned before any method that
		// reads it.
		_baseContext = BaseContextImpl.createContext(new GenerationContextSpecialistBroker(broker));
		_release = release;
		_navigationContext = new LinkedList<IDProvider>();
		_closeables = new ArrayList<Closeable>();
		// The start time is the creation time of the user service's revision when one is set, so
		// generating an older revision dates itself to that revision; without a revision the
		// current time is used.
		final Revision revision = getUserService().getRevision();
		if (revision == null) {
			setStartTime(new Date());
		}
		else {
			setStartTime(new Date(revision.getCreationTime()));
		}
		// Seeds the root context: #global exposes this object to templates,
		// inherit_format_conversion starts as false, and #classloader gives templates the
		// connection's class loader.
		final Context context = getContext();
		context.setVariableValue("#global", this);
		context.setVariableValue("inherit_format_conversion", Boolean.FALSE);
		context.setVariableValue("#classloader", getConnection().getClassLoader());

		// With this feature flag on, evaluation uses the access control context of the script
		// engine manager's script permissions; the cast assumes the connection is a
		// ServerConnection.
		if(TsFeatures.TS_212160.isEnabled()) {
			final ServerConnection serverConnection = (ServerConnection)userService.getConnection();
			final ScriptPermissions permissions = serverConnection.getManager(ScriptEngineManager.class).getScriptPermissions();
			setAccessControlContext(permissions.getContext());
		}
	}

	boolean isClosed() {
		return _closed;
	}

	/**
	 * The actual page index (for multi-pages e.g. for content-store base pages).
	 * Returns 0 if no page params are set.
	 *
	 * @return the actual page index
	 */
	@ApiDoc(comment = "The actual page index (for multi-pages e.g. for content-store base pages)", since = "4.0.0")
	@Override
	public final int getPageIndex() {
		// Read lazily: a cached index is returned first; with no page params the result is 0 and
		// nothing is cached; otherwise the params' index is stored until setPageParams clears it.
		if (_pageIndex != null) {
			return _pageIndex;
		}
		if (_pageParams == null) {
			return 0;
		}
		_pageIndex = _pageParams.getIndex();
		return _pageIndex;
	}

	public final int getPageCount() {
		return _pageCount;
	}

	/**
	 * Written by setNode, which sets 1 for a new node, and by setMultiPageParams, which sets the
	 * params' page count or 0 for null.
	 */
	final void setPageCount(final int value) {
		_pageCount = value;
	}

	/**
	 * Sets the given url factory in this context.
	 * The issued 'UrlCreator' depends on the url factory.
	 *
	 * @param factory the url factory
	 * @param settings the settings for the url factory
	 */
	public void setUrlFactory(final UrlFactory factory, final Map<String, String> settings) {
		// Wraps the factory and its settings in a PluggableUrlCreator and installs it through
		// setUrlCreator, which calls init(this) on it.
		final PluggableUrlCreator urlCreator = PluggableUrlCreator.from(factory, settings);
		setUrlCreator(urlCreator);
		// Only a remote-supporting factory installs a CaasUrlCreatorProvider, which returns the
		// same creator for every remote configuration; for other factories the lazily built
		// default provider stays in use.
		if (factory instanceof SiteProductionContext.RemoteSupportingUrlFactory) {
			setUrlCreatorProvider(new CaasUrlCreatorProvider(urlCreator, getUserService(), isRelease()));
		}
	}

	public final synchronized void setUrlCreator(final UrlCreator value) {
		// Setting the same creator again does nothing, so init is never called twice on one
		// instance; a non-null creator is initialised with this context before it is stored. Both
		// setter and getter synchronize on this object.
		if (Objects.equal(_urlCreator, value)) {
			return;
		}
		if (value != null) {
			value.init(this);
		}
		_urlCreator = value;
	}

	/**
	 * Get the UrlCreator for this context.
	 *
	 * @return the default UrlCreator for this context.
	 * @throws IllegalStateException if the UrlCreator wasn't set.
	 */
	@Override
	public final synchronized UrlCreator getUrlCreator() {
		// Fails fast when no creator has been installed, so a URL request made before setup ends
		// in IllegalStateException rather than a null creator.
		if (_urlCreator == null) {
			throw new IllegalStateException("url creator not set");
		}
		return _urlCreator;
	}

	/**
	 * Get the UrlCreator for this context.
	 *
	 * @param remote symbolic name of the remote-project
	 * @return if remote is set return corresponding urlCreator otherwise the local one
	 */
	public UrlCreator getUrlCreator(final String remote) {
		// A null or empty remote name means the local creator. Any other name must match one of
		// the project's remote configurations, else IllegalArgumentException; the creator then
		// comes from the provider for that configuration.
		if (remote == null || remote.isEmpty()) {
			return getUrlCreator();
		}
		final RemoteProjectConfiguration remoteProjectConfiguration = getProject().getRemoteProjectConfiguration(remote);
		if (remoteProjectConfiguration == null) {
			throw new IllegalArgumentException("illegal remote configuration name '" + remote + '\'');
		}
		return getUrlCreatorProvider().getUrlCreatorProvider(remoteProjectConfiguration).getUrlCreator();
	}

	/**
	 * Returns the 'UrlCreator' configured for the given remote configuration the given 'UserService'.
	 *
	 * @param remoteUserService the remote user service
	 * @param rpc               the remote configuration
	 * @return the UrlCreator
	 */
	@SuppressWarnings("WeakerAccess")
	protected UrlCreator createUrlCreator(final UserService remoteUserService, RemoteProjectConfiguration rpc) {
		// Looks up the named specification, or a default one, creates a fresh creator, sets the
		// remote configuration's URL prefix on it and wraps it in a RemoteUrlCreator bound to the
		// remote project, which is then initialised with this context.
		final UrlCreatorSpecification urlCreatorSpecification = getUrlCreatorSpecification(rpc.getUrlCreator());
		final UrlCreator urlCreator = urlCreatorSpecification.createUrlCreator();
		urlCreator.setUrlPrefix(rpc.getPrefix());
		final RemoteUrlCreator result = new RemoteUrlCreator(urlCreator, remoteUserService.getProject());
		result.init(this);
		return result;
	}

	/**
	 * Returns the 'UrlCreatorSpecification' for the given name. Creates a default one if none exists.
	 *
	 * @param name the name, may be {@code null}
	 * @return the specification, NEVER {@code null}
	 */
	@SuppressWarnings("WeakerAccess")
	protected UrlCreatorSpecification getUrlCreatorSpecification(final String name) {
		// The specification comes from the UrlCreatorAgent obtained through this context's
		// specialist broker.
		final UrlCreatorAgent urlCreatorAgent = requireSpecialist(UrlCreatorAgent.TYPE);
		final UrlCreatorSpecification specification = urlCreatorAgent.getSpecificationByName(name);
		if (specification != null) {
			return specification;
		}
		// When no specification has that name, one is built with that name, the connection's class
		// loader and an empty configuration element, so callers always get a result.
		return new UrlCreatorSpecificationImpl(name, getUserService().getConnection().getClassLoader(), new Property("<configuration/>"));
	}

	/**
	 * @return the user service bind to the project which is generated
	 */
	@Override
	@ApiDoc(comment = "user service bind to the project which is generated", since = "4.0.0")
	public UserService getUserService() {
		return _userService;
	}

	/**
	 * Returns the remote user service for a given project mapping name.
	 *
	 * @param remote the project mapping name
	 * @return the remote user service
	 * @throws IllegalArgumentException if remote doe not represent an existing project mapping name
	 */
	public UserService getRemoteUserService(final String remote) {
		// Turns a null from the user service into IllegalArgumentException, so callers of this
		// method never receive null.
		UserService result = getUserService().getRemoteUserService(remote);
		if (result == null) {
			throw new IllegalArgumentException("unknown remote configuration '" + remote + '\'');
		}
		return result;
	}

	/**
	 * @return 'true' if the current generation is based on the released version
	 */
	@Override
	@ApiDoc(comment = "returns 'true' if the current generation is based on the released version", since = "4.0.0")
	public final boolean isRelease() {
		return _release;
	}

	/**
	 * @return the language which is generated
	 */
	@Override
	@ApiDoc(comment = "the language which is generated", since = "4.0.0")
	public Language getLanguage() {
		return _language;
	}

	@ApiDoc(comment = "the current template, if any", since = "5.1.11")
	public Template getTemplate() {
		// Walks the printable stack from the top down and returns the source Template of the
		// innermost TemplateDocument that has one; returns null when no document on the stack
		// stems from a Template.
		List<Printable> stack = getPrintableStack();
		for(int i = stack.size() - 1; i >= 0; --i) {
			Printable printable = stack.get(i);
			if(printable instanceof TemplateDocument) {
				Object sourceObject = ((TemplateDocument)printable).getSourceObject();
				if(sourceObject instanceof Template) {
					return (Template)sourceObject;
				}
			}
		}
		return null;
	}

	@Override
	public Printable getTemplate(final String type, final String name, final Map<String, Object> params) throws IOException {
		// A null type goes to the base evaluator. For "template" and "script" the element is
		// looked up by uid in the template store of the current release state, and the template
		// set is derived from params by GenerateUtil.
		if (type == null) {
			return super.getTemplate(null, name, params);
		}
		final TemplateSet templateSet = GenerateUtil.getTemplateSet(this, params, false);
		final TemplateStoreRoot templateStore = (TemplateStoreRoot)getUserService().getStore(Store.Type.TEMPLATESTORE, isRelease());
		if ("template".equals(type)) {
			// An unknown format template name is logged as an error and yields the empty template
			// document, so the surrounding template keeps rendering.
			final FormatTemplate formatTemplate = (FormatTemplate)templateStore.getStoreElement(name, FormatTemplate.UID_TYPE);
			if (formatTemplate == null) {
				logError('\'' + name + "' is no valid template name");
				return EmptyTemplateDocument.INSTANCE;
			}
			return formatTemplate.getTemplateDocument(templateSet);
		}
		if ("script".equals(type)) {
			final Script script = (Script)templateStore.getStoreElement(name, Script.UID_TYPE);
			if (script == null) {
				logError('\'' + name + "' is no valid script name");
				return EmptyTemplateDocument.INSTANCE;
			}
			// Uninterpreted scripts are emitted as literal text of their channel source. Template
			// scripts, and after a warning scripts of any other type, run inside a ScriptWrapper
			// together with the params.
			if (script.getType() == Script.UNINTERPRETED) {
				return new TextImpl(script.getChannelSource(templateSet), -1, -1);
			}
			if (script.getType() != Script.TEMPLATE) {
				logWarning("script '" + script.getName() + "' (id=" + script.getId() + ") is not of type 'template'");
			}
			return new ScriptWrapper("Script '" + name + "' (id=" + script.getId() + ')', script.getExecutable(templateSet), params);
		}
		// Any type other than null, "template" and "script" is logged as an error and renders
		// nothing.
		logError("unsupported type '" + type + '\'');
		return EmptyTemplateDocument.INSTANCE;
	}

	/**
	 * @return {@code true}, if the data (pages) of the master language are generated
	 */
	@Override
	public boolean getUseMasterLanguageForData() {
		return _useMasterLanguageForData;
	}

	/**
	 * @param value {@code true}, if the data (pages) of the master language are generated
	 */
	@Override
	public void setUseMasterLanguageForData(final boolean value) {
		_useMasterLanguageForData = value;
	}

	/**
	 * @return {@code true}, if not translated sections are generates
	 */
	public boolean getForceSectionInclude() {
		return _forceSectionInclude;
	}

	/**
	 * @param value {@code true}, if not translated sections are generates
	 */
	public void setForceSectionInclude(final boolean value) {
		_forceSectionInclude = value;
	}

	/**
	 * @return the language to be used for fetching data, taking into account the useMasterLanguageForData switch
	 */
	protected Language getDataLanguage() {
		// With the master language switch on, section and form data are read in the master
		// language while the output language returned by getLanguage stays unchanged.
		if (getUseMasterLanguageForData()) {
			return getProject().getMasterLanguage();
		}
		return getLanguage();
	}

	/**
	 * Sets the language to generate and initialize locale and localeKey variables accordingly.
	 *
	 * @param value language
	 */
	@Override
	public void setLanguage(final Language value) {
		// The assert only checks with assertions enabled; otherwise a null value fails with
		// NullPointerException at the equals call.
		assert value != null;
		// The given language is replaced by the project's own instance with the same abbreviation,
		// and a change clears the cached encoding. Locale and locale key are set on every call,
		// even when the language is unchanged.
		if (!value.equals(_language)) {
			Language lang = getProject().getLanguage(value.getAbbreviation());
			if (lang == null) {
				throw new IllegalStateException("no valid language " + value);
			}
			_language = lang;
			_encoding = null;
		}

		setLocale(_language.getLocale());
		setLocaleKey(_language.getAbbreviation());
	}

	/**
	 * @return the template set which is generated
	 */
	@Override
	@ApiDoc(comment = "the template set which is generated", since = "4.0.0")
	public final TemplateSet getTemplateSet() {
		return _templateSet;
	}

	/**
	 * sets the template set which is generated
	 */
	public final void setTemplateSet(final TemplateSet value) {
		// Passing the current set does nothing. A new set is checked against the project, and the
		// replacers and content processor that depend on it are dropped so they are rebuilt
		// lazily.
		if (Objects.equal(value, _templateSet)) {
			return;
		}
		_templateSet = checkTemplateSet(value);
		_replacer = null;
		_replacerQuote = null;
		_contentProcessor = null;
	}

	protected TemplateSet checkTemplateSet(final TemplateSet templateSet) {
		// Returns the project's own instance that equals the given set; a set not in the project's
		// list, null included, throws IllegalArgumentException naming the project and its id.
		final List<TemplateSet> templateSets = getProject().getTemplateSets();
		final int index = templateSets.indexOf(templateSet);
		if (index < 0) {
			throw new IllegalArgumentException("invalid template set " + templateSet + " for project '" + getProject() + "' (id=" + getProject().getId() + ')');
		}
		return templateSets.get(index);
	}

	@Override
	public final Evaluator getEvaluator() {
		// This context is its own evaluator, so templates and callers share one output and one
		// context stack.
		return this;
	}

	/**
	 * Returns the reference of the given target.
	 *
	 * @param params     parameter: target and parameter, see below
	 * @param namedParam the named parameters
	 * @return a string representation of the given target
	 * @throws Exception if the reference cannot be resolved
	 */
	@Override
	public final String resolveReference(final List<Object> params, final Map<String, Object> namedParam) throws Exception {
		// With neither positional nor named params the reference is empty: a warning is logged and
		// the result is the empty string.
		if (params.isEmpty() && namedParam.isEmpty()) {
			logWarning("empty target for $CMS_REF()$");
			return "";
		}
		IDProvider target = null;

		// check for remote usage
		final Object remote = namedParam.get("remote");

		// Positional form: the type of the first param picks the branch. An IDProvider is used
		// directly, a string is parsed by its prefix, Linkable and AbstractReference build their
		// URL themselves, and medium, target and element references are unwrapped.
		if (!params.isEmpty()) {
			final Object firstParam = params.get(0);
			if (firstParam instanceof IDProvider) {
				target = (IDProvider)params.get(0);
			} else if (firstParam instanceof String) {
				// getResolvePostfix removes "postfix" from namedParam, so for string targets the
				// postfix is applied here and the second lookup before evalRef finds none.
				final String postfix = getResolvePostfix(namedParam);
				final String refName = (String)firstParam;
				// Prefix lengths are stripped by count: "media:" 6, "pageref:" 8, "docgroup:" 9,
				// "pagefolder:" 11. For media:"logo", substring(6) gives "\"logo\"" and
				// getTargetName drops the quotes to logo.
				if (refName.startsWith("media:")) {
					final String targetString = getTargetName(refName.substring(6));
					target = getMediaByUid(targetString, postfix, remote);
					// A missing media or page ref falls back to the project's broken link element
					// with a warning; only when none is configured does the null check below log
					// an error and return the empty string.
					if (target == null) {
						target = getBrokenLinkMedia();
						if (target != null) {
							logWarning("target for $CMS_REF()$ not found: " + refName + ", using broken link media");
						}
					}
				} else if (refName.startsWith("pageref:")) {
					final String targetString = getTargetName(refName.substring(8));
					target = getSitestoreLeafByUid(PageRef.UID_TYPE, targetString, postfix, remote);
					if (target == null) {
						target = getBrokenLinkPage();
						if (target != null) {
							logWarning("target for $CMS_REF()$ not found: " + refName + ", using broken link page");
						}
					}
				} else if (refName.startsWith("docgroup:")) {
					final String targetString = getTargetName(refName.substring(9));
					target = getSitestoreLeafByUid(DocumentGroup.UID_TYPE, targetString, postfix, remote);
					// Checks the type instead of null, so a site store leaf with that uid that is
					// not a DocumentGroup also falls back to the broken link page.
					if (!(target instanceof DocumentGroup)) {
						target = getBrokenLinkPage();
						if (target != null) {
							logWarning("target for $CMS_REF()$ not found: " + refName + ", using broken link page");
						}
					}
				} else if (refName.startsWith("pagefolder:")) {
					// A page folder target is chosen by the contentId and template params or by
					// the folder's start node; there is no broken link fallback for this prefix.
					final String name = getTargetName(refName.substring(11));
					target = getTargetForPagefolder(name, namedParam);
				} else if (refName.startsWith(ReferenceType.LINKTEMPLATE.prefix())) {
					final String name = getTargetName(ReferenceType.LINKTEMPLATE.strip(refName));
					target = getLinkTemplate(name);
				} else {
					logError("invalid target for $CMS_REF()$: " + refName);
					return "";
				}
				// Reached for page folder and link template misses, and for media, page ref and
				// document group misses when no broken link element is configured.
				if (target == null) {
					logError("target for $CMS_REF()$ not found: " + refName);
					return "";
				}
			} else if (firstParam instanceof Linkable) {
				return ((Linkable)firstParam).getLink(this, namedParam);
			} else if (firstParam instanceof BinaryMedium) {
				final BinaryMedium binaryMedium = (BinaryMedium)firstParam;
				// A medium without a selected element logs "no medium selected"; one with an
				// element name that does not resolve logs an invalid reference. Either way the
				// broken link media is used, or the result is empty if there is none.
				if (binaryMedium.getMedium() == null) {
					if (binaryMedium.getElementName() == null) {
						logError("no medium selected");
					} else {
						logError("invalid reference " + binaryMedium.getElementName());
					}
					target = getBrokenLinkMedia();
				} else {
					target = binaryMedium.getMedium();
					// A non-empty remote name of the medium overwrites any "remote" named param
					// already present.
					if (!StringUtil.isEmpty(binaryMedium.getRemoteName())) {
						namedParam.put("remote", binaryMedium.getRemoteName());
					}
				}
				if (target == null) {
					return "";
				}
			} else if (firstParam instanceof TargetReference) {
				final TargetReference targetReference = (TargetReference)firstParam;
				// An unresolved target reference falls back by uid type: media to the broken link
				// media, page refs and document groups to the broken link page; any other type, or
				// no fallback element, logs an error and yields the empty string.
				target = targetReference.get();
				if (target == null) {
					if (targetReference.getUidType() == Media.UID_TYPE) {
						target = getBrokenLinkMedia();
						if (target != null) {
							logWarning("target for $CMS_REF()$ not found: " + targetReference.getUid() + ", using broken link media");
						}
					} else if (targetReference.getUidType() == PageRef.UID_TYPE ||
							targetReference.getUidType() == DocumentGroup.UID_TYPE) {
						target = getBrokenLinkPage();
						if (target != null) {
							logWarning("target for $CMS_REF()$ not found: " + targetReference.getUid() + ", using broken link page");
						}
					}
					if (target == null) {
						logError("target for $CMS_REF()$ not found: " + targetReference.getUid());
						return "";
					}
				}
				// Unlike the BinaryMedium branch, an explicit "remote" param wins here over the
				// reference's own remote name.
				if (!namedParam.containsKey("remote") &&
						targetReference.getRemoteSymName() != null) {
					namedParam.put("remote", targetReference.getRemoteSymName());
				}
			} else if (firstParam instanceof AbstractReference) {
				@SuppressWarnings("unchecked")
				final AbstractReference<?> ref = (AbstractReference<?>)firstParam;
				return ref.getUrl(namedParam);
			} else if (firstParam instanceof ElementReference) {
				final ElementReference ref = (ElementReference)firstParam;
				target = ref.get();
				if (target == null) {
					logError("no target for $CMS_REF()$");
					return "";
				}
				// The referenced section's name is passed on as the "section" param, where the URL
				// creation can see it.
				if (ref.getSectionName() != null) {
					namedParam.put("section", ref.getSectionName());
				}
				if (!namedParam.containsKey("remote") &&
						ref.getRemote() != null) {
					namedParam.put("remote", ref.getRemote());
				}
			} else {
				// An Undefined value carries the evaluator's message about why the expression had
				// no value; it is added to the log line.
				if (firstParam == null) {
					logError("invalid target type for $CMS_REF()$: null");
				} else if (firstParam instanceof Undefined) {
					logError("invalid target type for $CMS_REF()$: null (" + ((Undefined)firstParam).getErrorMessage() + ')');
				} else {
					logError("invalid target type for $CMS_REF()$: " + firstParam + ", " + firstParam.getClass());
				}
				return "";
			}
		} else {

			// Named form: the first of the keys media, pageref, docgroup, pagefolder and the link
			// template type that has a non-null value, in that order, decides the target.
			// getTargetString removes that key and rejects Undefined or non-string values.
			final String postfix = getResolvePostfix(namedParam);

			if (namedParam.get("media") != null) {
				final String targetString = getTargetString("media", namedParam);
				if (targetString == null) {
					return "";
				}
				target = getMediaByUid(targetString, postfix, remote);
				if (target == null) {
					logError("target for $CMS_REF()$ not found: media:\"" + targetString + '"');
					return "";
				}
			} else if (namedParam.get("pageref") != null) {
				final String targetString = getTargetString("pageref", namedParam);
				if (targetString == null) {
					return "";
				}
				target = getSitestoreLeafByUid(PageRef.UID_TYPE, targetString, postfix, remote);
				if (target == null) {
					logError("target for $CMS_REF()$ not found: pageref:\"" + targetString + '"');
					return "";
				}
			} else if (namedParam.get("docgroup") != null) {
				final String targetString = getTargetString("docgroup", namedParam);
				if (targetString == null) {
					return "";
				}
				target = getSitestoreLeafByUid(DocumentGroup.UID_TYPE, targetString, postfix, remote);
				if (!(target instanceof DocumentGroup)) {
					logError("target for $CMS_REF()$ not found: docgroup:\"" + targetString + '"');
					return "";
				}
			} else if (namedParam.get("pagefolder") != null) {
				final String targetString = getTargetString("pagefolder", namedParam);
				if (targetString == null) {
					return "";
				}
				target = getTargetForPagefolder(targetString, namedParam);
				if (target == null) {
					return "";
				}
			} else if (namedParam.get(ReferenceType.LINKTEMPLATE.type()) != null) {
				final String targetString = getTargetString(ReferenceType.LINKTEMPLATE.type(), namedParam);
				if (targetString == null) {
					return "";
				}
				target = getLinkTemplate(targetString);
				if (target == null) {
					logError("target for $CMS_REF()$ not found: linktemplate:\"" + targetString + '"');
					return "";
				}
			} else {
				logError("missing target for $CMS_REF()$: " + namedParam);
				return "";
			}
		}

		// prefer the element with the postfix appended, if it exists
		final String postfix = getResolvePostfix(namedParam);
		// For IDProvider, medium, target and element references the postfix is still in
		// namedParam: a target uid "home" with postfix "_en" resolves to "home_en" in the same
		// store if that exists, otherwise "home" is used.
		if (!postfix.isEmpty()) {
			final IDProvider newTarget = target.getStore().getStoreElement(target.getUid() + postfix, target.getUidType());
			if (newTarget != null) {
				return evalRef(newTarget, namedParam);
			}
		}

		return evalRef(target, namedParam);
	}

	/**
	 * @return broken link page
	 */
	public IDProvider getBrokenLinkPage() {
		// The broken link page is a uid from the project settings; null or empty means none is
		// configured. It is looked up as a site store leaf of the local project in the current
		// release state.
		final String name = getProject().getBrokenLinkPage();
		if (name != null && name.length() > 0) {
			return getUserService().getStore(Store.Type.SITESTORE, isRelease()).getStoreElement(name, IDProvider.UidType.SITESTORE_LEAF);
		}
		return null;
	}

	/**
	 * @return broken link media
	 */
	public Media getBrokenLinkMedia() {
		// Same rule as getBrokenLinkPage, but looked up as a media store leaf and cast to Media.
		final String name = getProject().getBrokenLinkMedia();
		if (name != null && name.length() > 0) {
			return (Media)getUserService().getStore(Store.Type.MEDIASTORE, isRelease()).getStoreElement(name, IDProvider.UidType.MEDIASTORE_LEAF);
		}
		return null;
	}

	/**
	 * Returns the target string for the given type and params.
	 *
	 * @return the name or {@code null} if the grammar was wrong
	 */
	private String getTargetString(final String type, final Map<String, Object> map) {
		// Removes the key from the map, so the type name is not passed on to evalRef as a URL
		// parameter.
		final Object value = map.remove(type);
		if (value == null) {
			logError("target for $CMS_REF(" + type + ":)$ is <null>");
			return null;
		}
		if (value instanceof Undefined) {
			logError("target for $CMS_REF(" + type + ":)$ is <null> (" + ((Undefined)value).getErrorMessage() + ')');
			return null;
		}
		if (!(value instanceof String)) {
			logError("target for $CMS_REF(" + type + ":)$ is of wrong type (" + value.getClass().getName() + ')');
			return null;
		}
		return (String)value;
	}

	/**
	 * Return a target page/pageref for a page reference by pagefolder.
	 * The target can be determined by the content id and the content template.
	 *
	 * params:
	 *   contentId    optional. If present, a content producer matching the
	 *                content id will be returned.
	 *   template     optional. If present, a content producer matching the
	 *                content template will be returned.
	 *
	 * If no content id is set, the start node of the pagefolder will be returned.
	 *
	 * @param refName name of the pagefolder to be searched.
	 * @return a content producer or null
	 */
	public ContentProducer getTargetForPagefolder(final String refName, final Map<String, Object> params) {

		// A missing folder is logged at info level only and yields null, which callers treat as
		// "no target".
		final SiteStoreFolder startFolder = getPagefolder(refName, params);
		if (startFolder == null) {
			return null;
		}

		return getTargetForPagefolder(startFolder, params);
	}

	/**
	 * Return a target page/pageref for a page reference by pagefolder.
	 * The target can be determined by the content id and the content template.
	 *
	 * params:
	 *   contentId    optional. If present, a content producer matching the
	 *                content id will be returned.
	 *   template     optional. If present, a content producer matching the
	 *                content template will be returned.
	 *
	 * If no content id is set, the start node of the pagefolder will be returned.
	 *
	 * @param folder the pagefolder to be searched.
	 * @return a content producer or null
	 */
	public ContentProducer getTargetForPagefolder(final SiteStoreFolder folder, final Map<String, Object> params) {

		// With a contentId, every page ref below the folder is checked recursively; the first one
		// whose content params exist, whose table template uid matches "template" when given, and
		// whose multi-page params render the params is returned.
		final Object contentId = params.get("contentId");

		if (contentId != null) {

			// contentId was set, html template must be identified...
			final String templateUid = (String)params.get("template");
			// Language and template set are derived from the params by GenerateUtil and select the
			// multi-page params of each candidate page ref.
			final Language lang = GenerateUtil.getLanguage(this, getProject(), params);
			final TemplateSet templateSet = GenerateUtil.getTemplateSet(this, params);

			for (final PageRef pageRef : folder.getChildren(PageRef.class, true)) {
				Content2Params csParams = pageRef.getContent2Params();
				if (csParams != null &&
						(templateUid == null || templateUid.equals(csParams.getTableTemplate().getUid()))) {
					// The cast assumes that a page ref with content params always yields
					// ContentMultiPageParams for its multi-page params.
					ContentMultiPageParams multiPageParams = (ContentMultiPageParams)pageRef.getMultiPageParams(lang, templateSet);
					if (multiPageParams.renders(params)) {
						return pageRef;
					}
				}
			}
			if (templateUid != null) {
				logError("no match found in pagefolder '" + folder.getUid() + "' for template '" + templateUid + "' and content id '" + contentId + '\'');
			} else {
				logError("no match found in pagefolder '" + folder.getUid() + "' for content id '" + contentId + '\'');
			}
			return null;
		} else {
			// content id is unset, let's use the start node of the folder...
			final ContentProducer startNode = (ContentProducer)folder.findStartNode();
			if (startNode == null) {
				logError("cannot find start page in pagefolder '" + folder.getUid() + '\'');
			}
			return startNode;
		}
	}

	/**
	 * @param uid uid of the template
	 * @return linkTemplate with given uid
	 */
	public LinkTemplate getLinkTemplate(final String uid) {
		// Looked up by uid in the local template store of the current release state; a missing
		// template is logged as an error and yields null.
		final UserService us = getUserService();
		final Store ts = us.getStore(Store.Type.TEMPLATESTORE, isRelease());
		final LinkTemplate linkTemplate = (LinkTemplate)ts.getStoreElement(uid, LinkTemplate.UID_TYPE);
		if (linkTemplate == null) {
			logError("cannot find linkTemplate:\"" + uid + '"');
			return null;
		}
		return linkTemplate;
	}

	/**
	 * @param refName name of the pagefolder to be searched.
	 * @return sitestore folder by name
	 */
	public SiteStoreFolder getPagefolder(final String refName, final Map<String, Object> params) {
		// A "remote" param selects the user service of that remote project; an unknown name throws
		// IllegalArgumentException from getRemoteUserService.
		final Object remote = params.get("remote");
		final UserService us = remote != null ? getRemoteUserService(remote.toString()) : getUserService();
		final Store siteStore = us.getStore(Store.Type.SITESTORE, isRelease());
		final SiteStoreFolder startFolder = (SiteStoreFolder)siteStore.getStoreElement(refName, IDProvider.UidType.SITESTORE_FOLDER);
		if (startFolder == null) {
			logInfo("cannot find pagefolder:\"" + refName + '"');
			return null;
		}
		return startFolder;
	}

	/**
	 * @param uid uid of the sitestore element
	 * @return sitestore element with given uid and id type
	 */
	public final IDProvider getSitestoreLeafByUid(final IDProvider.UidType uidType, final String uid, final String postfix, final Object remote) {
		// Tries uid plus postfix first, then the plain uid: uid "news" with postfix "_de" looks up
		// "news_de" and, if absent, "news". With an empty postfix only one lookup runs.
		final UserService us = remote != null ? getRemoteUserService(remote.toString()) : getUserService();
		final SiteStoreRoot siteStoreRoot = (SiteStoreRoot)us.getStore(Store.Type.SITESTORE, isRelease());
		IDProvider result = siteStoreRoot.getStoreElement(uid + postfix, uidType);
		if (result == null && !postfix.isEmpty()) {
			// fall back to the uid without postfix
			result = siteStoreRoot.getStoreElement(uid, uidType);
		}
		return result;
	}

	/**
	 * @param targetString uid of the media
	 * @return existing media with given uid
	 */
	public final Media getMediaByUid(final String targetString, final String postfix, final Object remote) {
		// Same postfix rule as getSitestoreLeafByUid, applied to the media store of the local or
		// the named remote project.
		final UserService us = remote != null ? getRemoteUserService(remote.toString()) : getUserService();
		final MediaStoreRoot mediaStoreRoot = (MediaStoreRoot)us.getStore(Store.Type.MEDIASTORE, isRelease());
		Media result = mediaStoreRoot.getMediaByUid(targetString + postfix);
		if (result == null && !postfix.isEmpty()) {
			// fall back to the uid without postfix
			result = mediaStoreRoot.getMediaByUid(targetString);
		}
		return result;
	}

	/**
	 * Returns the resolve postfix from the params.
	 *
	 * @param namedParam the named parameter
	 * @return never {@code null}
	 */
	public final String getResolvePostfix(final Map<String, Object> namedParam) {
		// Removes the key, so only the first call per map sees the postfix. A non-string value is
		// warned about through _log, which also feeds the collected logs, and counts as no
		// postfix.
		final Object o = namedParam.remove("postfix");
		if (o instanceof String) {
			return ((String)o);
		}
		if (o != null) {
			_log(LogLevel.WARN, "illegal type for 'postfix': " + o.getClass(), null);
		}
		return "";
	}

	public final String getTargetName(final String s) {
		// Strips one pair of surrounding double quotes: "\"a\"" becomes "a", while a single quote
		// character (length 1) or unquoted text is returned unchanged.
		if (s.length() > 1 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	/**
	 * Returns the generated url for the given target.
	 *
	 * @param target     the reference target
	 * @param namedParam the parameter for creating the url
	 * @return the generated url for the given target
	 * @throws Exception if the url cannot be created
	 */
	public String evalRef(final IDProvider target, final Map<String, Object> namedParam) throws Exception {

		// A null target is reported as an EvaluationException rather than an empty string.
		if (target == null) {
			throw new EvaluationException("no target for reference");
		}

		// A target counts as remote when the store element is marked remote or belongs to another
		// project; remote targets default to absolute URLs, and a request for relative mode is
		// changed to absolute with a warning.
		final boolean remoteRef = StoreElements.isRemote(target) || !getProject().equals(target.getProject());
		// The URL mode comes from GenerateUtil.getAbs, which is given namedParam and whether the
		// target is remote or the project generates absolute links.
		int mode = GenerateUtil.getAbs(namedParam, remoteRef || getProject().generateAbsoluteLinks());
		if (remoteRef && mode == de.galbevo.firstspirit.access.UrlCreator.RELATIVE_URL) {
			logWarning("relative references to remote projects not supported");
			mode = de.galbevo.firstspirit.access.UrlCreator.ABSOLUTE_URL;
		}

		final UrlCreatorProvider urlCreatorProvider;
		// Only a remote target with an explicit "remote" name uses that configuration's provider;
		// an unknown name logs an error and returns null. A remote target without a name uses the
		// local provider.
		if (remoteRef && namedParam.get("remote") != null) {
			final String remote = Objects.toStringOrNull(namedParam.get("remote"));
			final RemoteProjectConfiguration remoteProjectConfiguration = getProject().getRemoteProjectConfiguration(remote);
			if (remoteProjectConfiguration == null) {
				logError("invalid remote project configuration '" + remote+ '\'');
				return null;
			}
			urlCreatorProvider = getUrlCreatorProvider().getUrlCreatorProvider(remoteProjectConfiguration);
		}
		else {
			urlCreatorProvider = getUrlCreatorProvider();
		}

		// The language is resolved against the target's own project, so a remote target is linked
		// in one of its own project's languages.
		final Language lang = GenerateUtil.getLanguage(this, target.getProject(), namedParam);

		if (target instanceof Media) {
			final Resolution res = GenerateUtil.getResolution(this, target.getProject(), namedParam);
			final Media media = (Media)target;
			try {
				// When the media data is missing, the BrokenMediaRefException is answered with the
				// broken link media's URL using the same language, resolution and mode; without a
				// broken link media the exception propagates.
				return urlCreatorProvider.getUrlCreator().getUrl(media, lang, res, mode);
			} catch (final BrokenMediaRefException e) {
				final Media brokenMedia = getBrokenLinkMedia();
				if (brokenMedia == null) {
					throw e;
				}
				Logging.logWarning("no data found for media '" + media.getUid() +
						"' (id= " + media.getId() + "), lang=" + lang +
						", res=" + res +
						", using broken link media '" + brokenMedia.getUid() + '\'', LOGGER);
				return urlCreatorProvider.getUrlCreator().getUrl(brokenMedia, lang, res, mode);
			}
		}

		final TemplateSet templateSet = GenerateUtil.getTemplateSet(this, namedParam);

		if (target instanceof ContentProducer) {
			final ContentProducer node = (ContentProducer)target;
			// A content producer builds its URL from the page params that its multi-page params
			// pick for namedParam, in the language and template set taken from the params.
			return node.getUrl(urlCreatorProvider, lang, templateSet, node.getMultiPageParams(lang, templateSet).getPageParams(namedParam), mode);
		}

		// for page folders we redirect reference calls to the start page
		if (target instanceof SiteStoreFolder) {
			final SiteStoreFolder folder = (SiteStoreFolder)target;
			// A page folder needs a start node that is a ContentProducer; otherwise an
			// EvaluationException names the folder and its id.
			final StartNode startNode = folder.findStartNode();
			if (startNode == null) {
				throw new EvaluationException("folder '" + target.getName() + "' (id=" + target.getId() + ") has no start node");
			}
			if (!(startNode instanceof ContentProducer)) {
				throw new EvaluationException("folder '" + target.getName() + "' (id=" + target.getId() + ") has no content producer as start node");
			}
			final ContentProducer contentProducer = (ContentProducer)startNode;
			final PageParams pageParams = contentProducer.getMultiPageParams(getLanguage(), getTemplateSet()).getPageParams(namedParam);
			return contentProducer.getUrl(urlCreatorProvider, lang, templateSet, pageParams, mode);
		}

		// Any target other than media, content producers and site store folders raises an
		// EvaluationException naming its class.
		throw new EvaluationException("unsupported target type: " + target.getClass());
	}

	@Override
	public void include(final String type, final Object toInclude, final Map<String, Object> params) throws IOException {
		// A BinaryMedium or a "media"/"file" uid includes a media file; a GCAPage object or a
		// "gca" name prints that page; everything else goes to the base evaluator. The name cases
		// cast toInclude to String.
		if (toInclude instanceof BinaryMedium) {
			final Media media = ((BinaryMedium)toInclude).getMedium();
			if (media == null) {
				logError("CMS_INCLUDE: no file set");
				return;
			}
			includeMedia(media, params);
		} else if ("media".equals(type) || "file".equals(type)) {
			final String name = (String)toInclude;
			// The uid is looked up only in the local media store of the current release state;
			// remote projects are not searched.
			final MediaStoreRoot ms = (MediaStoreRoot)getUserService().getStore(Store.Type.MEDIASTORE, isRelease());
			final Media media = ms.getMediaByUid(name);
			if (media == null) {
				logError("CMS_INCLUDE: media '" + name + "' not found");
				return;
			}
			includeMedia(media, params);
		} else if (toInclude instanceof GCAPage) {
				print(toInclude);
		} else if ("gca".equals(type)) {
				final String name = (String)toInclude;
				// Global content area pages are looked up by name in the global store; a missing
				// page is logged and nothing is printed.
				final GCAPage gca = ((GlobalStoreRoot)getUserService().getStore(Store.Type.GLOBALSTORE, isRelease())).getGcaByName(name);
				if (gca == null) {
					logError("CMS_INCLUDE: gca '" + name + "' not found");
					return;
				}
				print(gca);
		} else {
			super.include(type, toInclude, params);
		}
	}

	private void includeMedia(final Media media, final Map<String, Object> params) throws IOException {
		// Picture media cannot be included as text: the include is logged as an error and skipped.
		if (media.getType() == Media.PICTURE) {
			logError("CMS_INCLUDE: wrong type 'picture' (name=" + media.getUid() + ", id=" + media.getId() + ')');
			return;
		}

		// Language-dependent media use the "lang" or "language" param, falling back to the master
		// language; media without language dependence always use the master language's file.
		final Language language = media.isLanguageDependent() ? getLanguage(params) : getProject().getMasterLanguage();
		final File file = media.getFile(language);
		// A missing or zero-length file produces no output and no log entry.
		if (file == null || file.getSize() == 0) {
			return;
		}

		final boolean parseFile = media.getParseFile();
		// The "parse" param overrides the media's own flag: with the flag set the file is parsed
		// unless parse is FALSE; with it unset only parse TRUE parses. Flag true and no param
		// gives parsed output; flag true and parse false gives a raw copy.
		if ((parseFile && !Boolean.FALSE.equals(params.get("parse"))) ||
				(!parseFile && Boolean.TRUE.equals(params.get("parse")))) {
			print(file.getParsedFile());
		} else {
			// For a raw copy the file's own encoding wins over the "encoding" param; with neither,
			// UTF-8 is assumed with a warning. The reader is closed in finally even when copying
			// fails.
			String encoding = file.getEncoding() != null ? file.getEncoding() : (String)params.get("encoding");
			if (encoding == null) {
				logWarning("no encoding provided for media " + media.getUid() + " (id=" + media.getId() + ", lang=" + language.getAbbreviation() + ") - assume UTF-8");
				encoding = "UTF-8";
			}
			final Reader reader = new InputStreamReader(file.getInputStream(), encoding);
			try {
				copyToOut(reader);
			} finally {
				IoUtil.safeClose(reader);
			}
		}
	}

	/**
	 * Returns the language:
	 *    1. parameter named: 'lang' or 'language'
	 *    2. master language
	 *
	 * @return the language
	 */
	private Language getLanguage(final Map<String, Object> params) {
		// "lang" takes precedence over "language". A string is matched against the project
		// languages' abbreviations; an unmatched string falls back to the master language
		// silently, while other non-null types log an error first.
		Object value = params.get("lang") != null ? params.get("lang") : params.get("language");
		if (value instanceof String) {
			for (Language language : getProject().getLanguages()) {
				if (language.getAbbreviation().equals(value)) {
					return language;
				}
			}
		} else if (value instanceof Language) {
			return (Language)value;
		} else if (value != null) {
			Logging.logError("invalid language '" + value + "' (" + value.getClass() + ") in '" + getTopStackElement(), LOGGER);
		}
		return getProject().getMasterLanguage();
	}

	@Override
	public TemplateDocument parse(final String src) {
		// Both parse variants hand the source to ParserUtil.parseTemplate unchanged.
		return ParserUtil.parseTemplate(src);
	}

	@Override
	public TemplateDocument parse(final Reader source) throws IOException {
		return ParserUtil.parseTemplate(source);
	}

	/**
	 * @param name abbreviation of the language
	 * @return projekt language for given language abbreviation
	 */
	@ApiDoc(comment = "get the projcet language for the specified language abbreviation", since = "4.0.0")
	public Language getLanguage(final String name) {
		// Exact, case-sensitive match on the abbreviation across the project's languages; null
		// when no language matches.
		for (final Language lang : getUserService().getProject().getLanguages()) {
			if (name.equals(lang.getAbbreviation())) {
				return lang;
			}
		}
		return null;
	}

	/**
	 * @return the actual node (sitestore)
	 */
	@Override
	@ApiDoc(comment = "the actual node (sitestore)", since = "4.0.0")
	public final ContentProducer getNode() {
		return _node;
	}

	/**
	 * @param value set the actual node (used internal)
	 */
	public final void setNode(final ContentProducer value) {
		// A new node resets the page count to 1; setMultiPageParams later sets the real count for
		// multi-page nodes.
		_node = value;
		_pageCount = 1;
	}

	/**
	 * @return the actual generated reference
	 */
	@ApiDoc(comment = "the actual generated reference", since = "4.0.0")
	public Reference<?> getRef() {
		// Each call builds a new reference from the current node and the raw page params field,
		// which may still be null.
		return new ContentProducerReference(this, _node, _pageParams);
	}

	/**
	 * @return the actual navigation context
	 */
	@Override
	public IDProvider getNavigationContext() {
		// The innermost pushed navigation context wins; with none pushed the current node is
		// returned, which may be null.
		if (!_navigationContext.isEmpty()) {
			return _navigationContext.getLast();
		}
		if (_node == null) {
			return null;
		}
		return _node;
	}

	/**
	 * Sets a new (nested) navigation context.
	 *
	 * @param value the value to set
	 */
	protected void pushNavigationContext(final IDProvider value) {
		// Pushes and pops must be paired. popNavigationContext on an empty stack trips the assert
		// with assertions enabled, and otherwise removeLast throws NoSuchElementException.
		_navigationContext.add(value);
	}

	/**
	 * Resets the previous navigation context.
	 */
	protected void popNavigationContext() {
		assert !_navigationContext.isEmpty();
		_navigationContext.removeLast();
	}

	/**
	 * @return the actual page (pagestore)
	 */
	@Override
	@ApiDoc(comment = "the actual page (pagestore)", since = "4.0.0")
	public final Page getPage() {
		return _page;
	}

	@Override
	public final void setPage(final Page value) {
		// Keeps the logging diagnostic context in step with the current page's id, so log lines
		// written during generation carry it; null removes the key.
		if (value == null) {
			Logging.getMappedDiagnosticContext().removeMDC(MDCKey.MDC_GENERATED_NODE_ID.getKey());
		} else {
			Logging.getMappedDiagnosticContext().putMDC(MDCKey.MDC_GENERATED_NODE_ID.getKey(), Long.toString(value.getId()));
		}
		_page = value;
	}

	/**
	 * @return the actual section (used internal by format and sectionlist)
	 */
	public final Section<?> getSection() {
		return _section;
	}

	/**
	 * @param value set the actual section (used internal by format and sectionlist)
	 */
	public void setSection(final Section<?> value) {
		// Same diagnostic context handling as setPage, keyed by the section id.
		if (value == null) {
			Logging.getMappedDiagnosticContext().removeMDC(MDCKey.MDC_GENERATED_SECTION_ID.getKey());
		} else {
			Logging.getMappedDiagnosticContext().putMDC(MDCKey.MDC_GENERATED_SECTION_ID.getKey(), Long.toString(value.getId()));
		}
		_section = value;
	}

	/**
	 * @param quote {@code true} the character will be quote
	 * @return character replacer
	 */
	@Override
	public final CharacterReplacer getCharacterReplacer(final boolean quote) {
		// Each replacer is built once per template set from the set's conversion table and cached
		// in its own field, one for quoted and one for unquoted text.
		if (quote) {
			if (_replacerQuote == null) {
				_replacerQuote = getCharacterReplacer(getTemplateSet().getTemplateSetConversionTable(), true);
			}
			return _replacerQuote;
		}
		if (_replacer == null) {
			_replacer = getCharacterReplacer(getTemplateSet().getTemplateSetConversionTable(), false);
		}
		return _replacer;
	}

	protected void initContext() throws IOException {
		final Context context = getContext();
		// Runs only when project properties exist and define a template. Their data variables are
		// placed into the context and stay there; only #projectProperties is removed after
		// evaluation.
		final ProjectProperties projectProperties = ((GlobalStoreRoot)getUserService().getStore(Store.Type.GLOBALSTORE, isRelease())).getProjectProperties();
		if (projectProperties != null && projectProperties.isTemplateDefined()) {
			final Template template = projectProperties.getTemplate();
			context.setVariableValue(VARNAME_PROJECT_PROPERTIES, projectProperties);
			addDataToContext(projectProperties);
			final TemplateSet templateSet = getTemplateSet();
			if (templateSet != null) {
				Logging.logInfo("generating project properties page", LOGGER);
				//dummy print
				final Writer out = getOut();
				// The template is evaluated into EmptyWriter, so its text is discarded. The writer
				// is restored in finally; a GenerationStoppedException is logged and swallowed,
				// and other exceptions propagate after the restore.
				try {
					setOut(EmptyWriter.INSTANCE);
					print(template.getTemplateDocument(templateSet));
				} catch (GenerationStoppedException e) {
					Logging.logInfo("generate of project properties page stopped", LOGGER);
				} finally {
					setOut(out);
					context.removeVariable(VARNAME_PROJECT_PROPERTIES);
				}
			}
		}
	}

	/**
	 * Prints the specified section.
	 *
	 * @param section the section
	 * @throws IOException if some errors occur
	 */
	final void print(final Section<?> section) throws IOException {
		// A section is printed when force include is on or when it is included for the data
		// language; otherwise nothing happens. The previous section is restored afterwards, so
		// nested printing gets its outer section back.
		if (getForceSectionInclude() || section.isInOutputIncluded(getDataLanguage())) {
			final Section<?> oldSection = getSection();
			setSection(section);
			pushContext(CONTEXT_SECTION, section);
			try {
				addDataToContext(section);
				final TemplateDocument doc;
				try {
					doc = section.getTemplate().getTemplateDocument(getTemplateSet());
					print(doc);
				} catch (final ParsingError e) {
					// A ParsingError in the section's template is logged with its line and column,
					// and the section is skipped without aborting the page.
					logError(e.getLine(), e.getColumn(), e.getMessage());
				}
			} finally {
				popContext();
				setSection(oldSection);
			}
		}
	}

	/**
	 * print(Object) routes IdProvidingFormData here. Form data without a template logs an error;
	 * otherwise its form fields become variables of a "formdata" context frame that is popped in
	 * finally.
	 */
	final void print(final IdProvidingFormData formData) throws IOException {
		if (formData.getTemplate() == null) {
			logError("Template not found. " + formData.toString(), null);
		} else {
			pushContext(CONTEXT_FORM_DATA, formData);
			try {
				addDataToContext(formData.getForm(), formData);
				TemplateDocument doc = null;
				doc = formData.getTemplate().getTemplateDocument(getTemplateSet());
				print(doc);
			} catch (final ParsingError e) {
				logError(e.getLine(), e.getColumn(), e.getMessage());
			} finally {
				popContext();
			}
		}
	}

	protected void addDataToContext(final GomEditorProvider element, final FormData data) {
		Language language = getDataLanguage();
		// Recurses into nested editor providers, so every form element at any depth becomes a
		// context variable named after the element; a later element with the same name overwrites
		// an earlier one.
		for (final GomElement child : element) {
			if (child instanceof GomFormElement) {
				final GomFormElement form = (GomFormElement)child;
				final String name = form.name();
				Object value = data.get(language, name).get();
				value = preprocessFormValue(value, form, language);
				// In preview each value is wrapped by Identifiable.Wrap with the field name and,
				// when the data is Identifiable, with its identifiers.
				if(isPreview()) {
					if(data instanceof Identifiable) {
						value = Identifiable.Wrap.using(((Identifiable)data).getIdentifiers(), name, value,
								false);
					}
					else {
						value = Identifiable.Wrap.using(null, name, value, false);
					}
				}
				this.getContext().setVariableValue(name, value);
			}
			if (child instanceof GomEditorProvider) {
				addDataToContext((GomEditorProvider)child, data);
			}
		}
	}

	/**
	 * Preprocess form values of elements with the attribute 'convertEntities=true'. The attribute
	 * must be specified in the corresponding form element of the template model.
	 * <p><strong>Example:</strong></p>
	 * Template with project instructions and field 'projectInstructions' with 'convertEntities=true'
	 * <pre>
	 * {@code
	 *    ${projectInstructions}
	 * }
	 * </pre>
	 * will output escaped form values.
	 * <p><strong>Example:</strong></p>
	 * <pre>
	 * {@code
	 *    ${projectInstructions + ""} >
	 * }
	 * </pre>
	 * will output unescaped form values.
	 *
	 * @param value the original value
	 * @param form  the form element of the model
	 * @return the new flat string containing escape sequences
	 */
	@Override
	public Object preprocessFormValue(Object value, final GomFormElement form, final Language language) {
		// A null form means no entity conversion and no value converters. Strings of a form with
		// convertEntities other than NONE go through the template set's replacer, the quoting one
		// for QUOTE, and are returned at once without value converters.
		ConvertEntity convertEntities = form != null ? form.convertEntities() : ConvertEntity.NONE;
		if (value instanceof String && convertEntities != ConvertEntity.NONE) {
			final String replaced = getCharacterReplacer(convertEntities == ConvertEntity.QUOTE).processText((String)value);
			if (TsFeatures.TS_187753.isEnabled()) {
				// With this feature flag on, the converted text is wrapped in a SafeCharSequence
				// that carries the form element's name.
				return new SafeCharSequence(form.getName(), replaced);
			}
			return replaced;
		} else if (value instanceof AccessEditorHolder) {
			// An editor holder is resolved to its sub editor's value, with the current section as
			// owner, or the current page when no section is set; a null language falls back to the
			// data language.
			final EditorValue<?> subEditor = ((AccessEditorHolder)value).getAccessEditor(getUserService(), isRelease());
			final Language lang = language == null ? getDataLanguage() : language;
			// for non context aware sub editors the context doesn't matter
			value = getValueObject(subEditor, getSection() == null ? getPage() : getSection(), lang);
		}

		if (form != null) {
			// Value converters run last, with a ValueContext that exposes the form element and
			// reads release state, language and base context from this context.
			value = ValueConverters.convertIfApplicable(value, new ValueContext(form));
		}

		return value;
	}

	/**
	 * Prints a link.
	 *
	 * @param link the link
	 * @throws IOException if some errors occur
	 */
	final void print(final Link link) throws IOException {
		// Link rendering is delegated to a new LinkRenderer for this link, which prints through
		// this context.
		new LinkRenderer(this, link).print(this);
	}

	/**
	 * Prints a content-store section.
	 *
	 * @param section the section to print
	 * @throws IOException if some errors occur
	 */
	final void print(final Content2Section section) throws IOException {
		// A content store section is pushed as the "section" frame and set as the current section;
		// afterwards the current section is set to null rather than to a previous one.
		pushContext(CONTEXT_SECTION, section);
		setSection(section);
		try {
			final TableTemplate tableTemplate = section.getTableTemplate();
			printContent(tableTemplate);
		} catch (final ParsingError e) {
			logError(e.getLine(), e.getColumn(), e.getMessage());
		} finally {
			popContext();
			setSection(null);
		}
	}

	private void printContent(final TableTemplate template) throws IOException {
		// Only content page params produce output: the table template renders once per entity of
		// the current page, with the ContentContext moved to each row by setIndex. With any other
		// page params nothing is printed.
		final PageParams pageParams = getPageParams();
		if (pageParams instanceof ContentMultiPageParams.ContentPageParams) {
			final TemplateDocument doc = template.getTemplateDocument(getTemplateSet());
			final ContentMultiPageParams.ContentPageParams contentPageParams = (ContentMultiPageParams.ContentPageParams)pageParams;
			final List<Entity> list = contentPageParams.getData();
			final ContentContext context = new ContentContext(this, template, list, contentPageParams.getIndex());

			pushContext(context);
			final MappedDiagnosticContext mdc = Logging.getMappedDiagnosticContext();
			try {
				int size = list.size();
				for (int i = 0; i < size; i++) {
					context.setIndex(i);
					final Entity entity = context.getRow();
					final KeyValue keyValue = entity.getKeyValue();
					// Puts the entity's key into the diagnostic context for each row; an entity
					// without a key value is logged as its type name followed by "(?)". The key is
					// removed and the context popped in finally.
					mdc.putMDC(MDCKey.MDC_GENERATED_ENTITY_ID.getKey(), keyValue != null ? keyValue.debugString() : entity.getEntityType().getName() + "(?)");
					print(doc);
				}
			} finally {
				mdc.removeMDC(MDCKey.MDC_GENERATED_ENTITY_ID.getKey());
				popContext();
			}
		}
	}

	@Override
	public void addDataToContext(final DataProvider owner) {
		// Each non-null data value of the owner becomes a context variable: read through
		// getValueObject, with the owner passed to context-aware editors, then preprocessed and,
		// in preview, wrapped. A null owner or null data adds nothing.
		Language language = getDataLanguage();
		if (owner != null) {
			Data data = owner.getData();
			if (data != null) {
				List<String> vars = data.getVariableNames();
				for (int i = 0; i < vars.size(); i++) {
					DataValue dataValue = data.get(i);
					if (dataValue != null) {
						String name = vars.get(i);
						final EditorValue<?> editor = dataValue.getEditor();
						final GomFormElement form = editor.getForm();
						// A warning is written through the static logger for each variable whose
						// editor counts as deprecated, using the cached per-class check.
						if (form != null && isDeprecated(editor)) {
							Logging.logWarning("usage of deprecated form element " + form.getGomElementTag() + " for variable '" + name + '\'', LOGGER);
						}
						Object valueObject = getValueObject(editor, owner, language);
						valueObject = preprocessFormValue(valueObject, form, language);
						if(isPreview()) {
							valueObject = Identifiable.Wrap.using(null, name,
									valueObject, false);
						}
						getContext().setVariableValue(name, valueObject);
					}
				}
			}
		}
	}

	@Override
	public void print(final Object object) throws IOException {
		if (object instanceof IdProvidingFormData) {
			print((IdProvidingFormData)object);
		} else {
			super.print(object);
		}
	}

	/**
	 * Logs a warning for every form element of the project's templates that is of a deprecated
	 * kind (the same rule as for the values put into the context).
	 */
	public void processGomDeprecationCheck() {
		// Scans all templates in the template store recursively. Templates whose form fails to
		// load or that have no form are skipped; each form element whose class carries @Deprecated
		// is warned about, unless CORE_10319 is enabled and the class also carries
		// @HideDeprecationWarning.
		final Store templateStore = getUserService().getStore(Store.Type.TEMPLATESTORE, isRelease());
		for (final Template template : templateStore.getChildren(Template.class, true)) {
			final GomEditorProvider gom;
			try {
				gom = template.getGomProvider();
			} catch (final RuntimeException e) {
				// an invalid form is reported where the template is used
				continue;
			}
			if (gom == null) {
				continue;
			}
			for (final GomFormElement form : gom.forms()) {
				final Class<?> formClass = form.getClass();
				if (formClass.isAnnotationPresent(Deprecated.class)
						&& (TsFeatures.CORE_10319.isDisabled() || !formClass.isAnnotationPresent(HideDeprecationWarning.class))) {
					logWarning("template '" + template.getUid() + "' uses deprecated form element " + form.getGomElementTag()
							+ " ('" + form.name() + "')");
				}
			}
		}
	}

	private boolean isDeprecated(final EditorValue<?> editor) {
		// Results are cached by editor class name. Only interfaces implemented directly by the
		// editor's class are checked, not the class itself or interfaces of its superclasses.
		if(_deprecationCache == null) {
			_deprecationCache = new HashMap<String, Boolean>();
		}
		final String cacheKey = editor.getClass().getName();
		final Boolean value = _deprecationCache.get(cacheKey);
		if(value != null) {
			return value.booleanValue();
		}
		final Class<?>[] interfaces = editor.getClass().getInterfaces();
		for(final Class<?> i : interfaces) {
			if(i.isAnnotationPresent(Deprecated.class)) {
				// Same rule as processGomDeprecationCheck: an interface with
				// @HideDeprecationWarning only suppresses the warning while CORE_10319 is enabled,
				// and the result for that class is cached as false.
				if(TsFeatures.CORE_10319.isDisabled() || !i.isAnnotationPresent(HideDeprecationWarning.class)) {
					_deprecationCache.put(cacheKey, Boolean.TRUE);
					return true;
				}
			}
		}
		_deprecationCache.put(cacheKey, Boolean.FALSE);
		return false;
	}

	private Object getValueObject(final EditorValue<?> editor, final DataProvider owner, final Language language) {
		// Context-aware editors receive the owner as well as the language; a null editor yields
		// null.
		if (editor instanceof ContextAwareValue) {
			return ((ContextAwareValue<?>)editor).get(language, owner);
		} else if (editor != null) {
			return editor.get(language);
		}
		return null;
	}

	/**
	 * Get template for format.
	 *
	 * @param tagName tag of channel
	 * @return channel template
	 */
	TemplateDocument getFormatTemplateDocument(final String tagName) {
		// "DOM" in any letter case returns the shared ATTR template. Other tags are looked up as
		// format templates by uid and use the channel for the current template set; parse errors
		// and unknown tags log and return the empty format template.
		if ("DOM".equalsIgnoreCase(tagName)) {
			return ATTR_ELEMENT_TEMPLATE;
		}
		final FormatTemplate ft = getFormatTemplate(tagName);
		if (ft != null) {
			try {
				return ft.getChannel(getTemplateSet()).getTemplateDocument();
			} catch (final ParsingError e) {
				logError("Cannot parse format template '" + ft.getName() + "' (id=" + ft.getId() + "): " + e.getMessage());
				return EMPTY_FORMAT_TEMPLATE;
			}
		}
		logError("format template for tag '" + tagName + "' not found");
		return EMPTY_FORMAT_TEMPLATE;
	}

	/**
	 * @return filter writer
	 */
	Writer getFilterWriter(final String tagName) throws IOException {
		// Output for a format tag passes through the channel's conversion table when one is named,
		// quoting per the template's isQuote and passing !isCdata() to getWriter; otherwise the
		// plain output writer is returned.
		final FormatTemplate formatTemplate = getFormatTemplate(tagName);
		if (formatTemplate == null) {
			return getOut();
		}
		final ConversionTable conversionTable = getConversionTable(formatTemplate.getChannel(getTemplateSet()).getConversion());
		if (conversionTable != null) {
			return conversionTable.getCharacterReplacer(formatTemplate.isQuote()).getWriter(getOut(), !formatTemplate.isCdata());
		}
		return getOut();
	}

	/**
	 * Returns a character replacer for the given conversion name.
	 *
	 * @param conversionTableName the conversion table name, mey be {@code null}
	 * @param quote               {@code true} the character will be quote
	 * @return the conversion
	 */
	final CharacterReplacer getCharacterReplacer(final String conversionTableName, final boolean quote) {
		// A null name or an unknown table gives the shared DummyCharacterReplacer instance instead
		// of null, so callers can always process text.
		final ConversionTable conversionTable = getConversionTable(conversionTableName);
		if (conversionTable != null) {
			return conversionTable.getCharacterReplacer(quote);
		}
		return DummyCharacterReplacer.getInstance();
	}

	/**
	 * @param conversionTableName may be {@code null}
	 * @return the conversion table or {@code null} if not exists
	 */
	private ConversionTable getConversionTable(final String conversionTableName) {
		// A null name returns null without touching the cache.
		if (conversionTableName == null) {
			return null;
		}
		final Map<String, ConversionTable> tag2conversionTable = getTag2conversionTable();
		// On a cache miss the table is fetched from the user service and stored under its name.
		ConversionTable result = tag2conversionTable.get(conversionTableName);
		if (result == null) {
			result = getUserService().getConversionTable(conversionTableName);
			tag2conversionTable.put(conversionTableName, result);
		}
		return result;
	}

	Map<String, ConversionTable> getTag2conversionTable() {
		// Created on first use; a new context starts with no cached conversion tables.
		if (_tag2conversionTable == null) {
			_tag2conversionTable = new HashMap<String, ConversionTable>();
		}
		return _tag2conversionTable;
	}

	/**
	 * @param tagName format tag
	 * @return format template by format tag
	 */
	final FormatTemplate getFormatTemplate(final String tagName) {
		final Store templateStore = getUserService().getStore(Store.Type.TEMPLATESTORE, isRelease());
		// Looked up by uid in the template store of the current release state; null when no format
		// template has that tag.
		return (FormatTemplate)templateStore.getStoreElement(tagName, FormatTemplate.UID_TYPE);
	}

	protected void addSitestoreVariablesToContext(final StoreElement node) {
		if (node == null) {
			return;
		}
		// Recurses up to the root first, so ancestors' variables are set before their
		// descendants', and a variable on a page ref overwrites one of the same name on its
		// folder.
		addSitestoreVariablesToContext(node.getParent());
		if (node instanceof DataProvider) {
			addDataToContext((DataProvider)node);
		}
	}

	ContentProcessor getContentProcessorIfCreated() {
		return _contentProcessor;
	}

	/**
	 * Returns the content processor created so far, if any, and forgets it, so that a later run
	 * creates a new one.
	 */
	ContentProcessor detachContentProcessor() {
		// Returns the current processor, possibly null, and clears the field, so the next
		// getContentProcessor call creates a new one.
		final ContentProcessor contentProcessor = _contentProcessor;
		_contentProcessor = null;
		return contentProcessor;
	}

	ContentProcessor getContentProcessor() throws IOException {
		// Created on first use per template set; setTemplateSet and detachContentProcessor clear
		// the field.
		if (_contentProcessor == null) {
			_contentProcessor = createContentProcessor();
		}
		return _contentProcessor;
	}

	ContentProcessor createContentProcessor() {
		// Uses the public name configured in the template set's presentation channel. No channel
		// or no name gives an EmptyContentProcessor; an unknown name is logged and also gets one,
		// so generation continues.
		final PresentationChannel presentationChannel = getTemplateSet().getPresentationChannel();
		final String contentProcessor = presentationChannel != null ? presentationChannel.getContentProcessor() : null;
		if (contentProcessor == null) {
			return new EmptyContentProcessor();
		}
		final Connection connection = getConnection();
		final ContentProcessor cp = AccessImplUtil.createTypeForPublicName(ContentProcessor.class, contentProcessor, connection);
		if (cp != null) {
			return cp;
		}
		Logging.logError("invalid content processor '" + contentProcessor + "' for template set '" + getTemplateSet().getUid() + '\'', LOGGER);
		return new EmptyContentProcessor();
	}

	@Override
	public void addLogText(final LogLevel logLevel, final String source, final String message, final String[] stackTrace) {
		// LogListener callback: an entry is kept only while collection is on and
		// LogEntry.shouldLog accepts the level for the collect threshold.
		if (_collectedLogs != null && LogEntry.shouldLog(_collectLogLevel, logLevel)) {
			_collectedLogs.add(new LogEntry(logLevel, message));
		}
	}

	@ApiDoc(comment = "collect logs for a given log level and all log levels above", since = "3.1")
	public void setCollectLogs(final int level) {
		// A negative level switches collection off; other values are mapped through
		// LogLevel.fromIntLevel.
		setCollectLogs(level >= 0 ? LogLevel.fromIntLevel(level) : null);
	}

	@ApiDoc(comment = "collect logs for a given log level and all log levels above", since = "4.0")
	public void setCollectLogs(final LogLevel logLevel) {
		// The same level changes nothing. null discards the list and its entries; a non-null level
		// keeps an existing list, so entries survive a change of threshold.
		if (_collectLogLevel == logLevel) {
			return;
		}
		if (logLevel == null) {
			_collectedLogs = null;
		} else {
			// create if required
			if (_collectedLogs == null) {
				_collectedLogs = new LinkedList<LogEntry>();
			}
		}
		_collectLogLevel = logLevel;
	}

	@ApiDoc(comment = "reset collected logs (see 'collectLogs')", since = "3.1")
	public void resetLogs() {
		if (_collectedLogs != null) {
			_collectedLogs.clear();
		}
	}

	@ApiDoc(comment = "get all collected logs", since = "3.1")
	public List<LogEntry> getLogs() {
		if (_collectedLogs == null) {
			return Collections.emptyList();
		}
		// Returns an unmodifiable snapshot copy, so entries logged later do not show up in a list
		// already handed out.
		return Collections.unmodifiableList(new ArrayList<LogEntry>(_collectedLogs));
	}

	public final boolean collectLogs() {
		return _collectedLogs != null;
	}

	/**
	 * @return generation logs for the given log level
	 */
	@ApiDoc(comment = "get collected logs for the given log level (see 'collectLogs')", since = "3.1")
	public List<LogEntry> getLogs(final int level) {
		return getLogs(LogLevel.fromIntLevel(level));
	}

	/**
	 * @return generation logs for the given log level
	 */
	@ApiDoc(comment = "get collected logs for the given log level (see 'collectLogs'), valid arguments are \"TRACE\", \"DEBUG\", \"INFO\", \"WARN\", \"ERROR\", \"FATAL\", \"SYSTEM\"", since = "4.0")
	public List<LogEntry> getLogs(final String level) {
		// The name is upper-cased with the English locale, so "warn" becomes WARN whatever the
		// default locale is; unknown names throw IllegalArgumentException from valueOf.
		return getLogs(LogLevel.valueOf(level.toUpperCase(Locale.ENGLISH)));
	}

	/**
	 * @return generation logs for the given log level
	 */
	@ApiDoc(comment = "get collected logs for the given log level (see 'collectLogs')", since = "4.0")
	public List<LogEntry> getLogs(final LogLevel level) {
		// Filters by exact level, not by the collect threshold, and returns a new modifiable list;
		// empty when collection is off.
		if (_collectedLogs == null) {
			return Collections.emptyList();
		}
		ArrayList<LogEntry> entries = new ArrayList<LogEntry>(_collectedLogs.size());
		for (LogEntry entry : _collectedLogs) {
			if (entry.getLogLevel() == level) {
				entries.add(entry);
			}
		}
		return entries;
	}

	/**
	 * See 'CMS_LOG' for more details!
	 */
	@Override
	protected void _log(final LogLevel logLevel, final String message, final Throwable throwable) {
		// Every message logged by the evaluator is also offered to the collected logs.
		super._log(logLevel, message, throwable);
		fireLoggingEvent(logLevel, message);
	}

	/**
	 * Adds the message to the collected logs, if logs are collected for the given level.
	 *
	 * @param logLevel the log-level
	 * @param message  the message
	 */
	void fireLoggingEvent(final LogLevel logLevel, final String message) {
		// Uses implies on the threshold; _collectLogLevel is never null while _collectedLogs is
		// non-null, because setCollectLogs sets both together.
		if (_collectedLogs != null && _collectLogLevel.implies(logLevel)) {
			_collectedLogs.add(new LogEntry(logLevel, message));
		}
	}

	@Override
	public Connection getConnection() {
		return _userService.getConnection();
	}

	@Override
	public Object getProperty(final String name) {
		// Properties are plain variables of the current evaluator context; setProperty writes to
		// the same context.
		final Object value = getContext().getVariableValue(name);
		if (value instanceof Undefined) { //direct access to boolean variables returns an Undefined wrapper
			return null;
		} else {
			return value;
		}
	}

	@Override
	public void setProperty(final String name, final Object value) {
		getContext().setVariableValue(name, value);
	}

	@Override
	public void removeProperty(final String name) {
		// Removing a property is not supported; setProperty is the only way to change one.
		throw new UnsupportedOperationException();
	}

	@Override
	public String[] getProperties() {
		// Copies the variable names reported by the current context into a new array.
		final Set<String> variableNames = getContext().getVariableNames();
		return variableNames.toArray(new String[variableNames.size()]);
	}

	@Override
	public GenerationContext getGenerationContext() {
		return this;
	}

	@Override
	public Project getProject() {
		return _project;
	}

	/**
	 * Returns the encoding to use when generating.<br/>
	 * <br/>
	 * The encoding is determined in the following order:
	 * <br/>
	 * 1. The HTML encoding set in the user language <br/>
	 * 2. The VM encoding (see <code>System.getProperty("file.encoding")</code>)<br/>
	 *
	 * @return The encoding
	 */
	@Override
	public String getEncoding() {
		// already determined?
		if (_encoding == null) {
			// encoding has not yet been set, so let's
			// check the language's HTML encoding

			if (getLanguage().getHTMLEncoding() != null) {
				// Requires a language to be set; the result is cached until setLanguage switches
				// to another language.
				_encoding = getLanguage().getHTMLEncoding();
			} else {
				// nothing there ... let's take the jvm default!
				_encoding = System.getProperty("file.encoding");
			}
		}

		// ok, return the result
		return _encoding;
	}

	@Override
	public void setDebugMode(final boolean value) {
		_debug = value;
	}

	@Override
	public boolean getDebugMode() {
		return _debug;
	}

	@Override
	public void setHtmlMode(final boolean value) {
		_htmlMode = value;
	}

	@Override
	public boolean isHtmlMode() {
		return _htmlMode;
	}

	@Override
	public void setForceEditorIds(final boolean value) {
		_forceEditorIds = value;
	}

	@Override
	public boolean isForceEditorIds() {
		return _forceEditorIds;
	}

	@Override
	public void setPreviewRulesEvaluation(final boolean value) {
		_previewRulesEvaluation = value;
	}

	@Override
	public boolean isPreviewRulesEvaluation() {
		return _previewRulesEvaluation;
	}

	@Override
	public boolean isDebugging() {
		return getDebugMode();
	}

	@Override
	public void mediaReferenced(final Media media, final Language language, final Resolution resolution) throws IOException {
		// nothing to do
	}

	@Override
	public Font getFont(final String name) {
		// Fonts come from the admin service's font storage first. Otherwise a plain 12 point AWT
		// font is made; AWT substitutes another family for an unknown name, which the name
		// comparison detects and logs.
		Font font = _userService.getConnection().getService(AdminService.class).getFontStorage().getFont(name);
		if (font != null) {
			return font;
		} else {
			font = new Font(name, Font.PLAIN, 12);
			if (!font.getName().equals(name)) {
				Logging.logError("font '" + name + "' not found, using system font '" + font.getName() + '\'', LOGGER);
			}
			return font;
		}
	}

	@Override
	public String toString(final Object object) throws Exception {
		// Strings are returned as they are. Other objects are rendered by invoking their "print"
		// attribute with output redirected to a StringWriter; the original writer is restored even
		// when rendering fails.
		if (object instanceof String) {
			return (String)object;
		}
		final Writer oldOut = getOut();
		final StringWriter out = new StringWriter();
		setOut(out);
		try {
			getAttribute(object, "print");
		} finally {
			setOut(oldOut);
		}
		return out.toString();
	}

	public void stopGenerate() throws IOException {
		// This class cannot stop a generation; subclasses that can must override this method.
		throw new UnsupportedOperationException(getClass().getName() + "#stopGenerate");
	}

	public MultiPageParams getMultiPageParams() {
		return _multiPageParams;
	}

	public void setMultiPageParams(final MultiPageParams multiPageParams) {
		_multiPageParams = multiPageParams;
		// null multi-page params set the page count to 0.
		setPageCount(_multiPageParams != null ? _multiPageParams.getPageCount() : 0);
	}

	@Override
	public PageParams getPageParams() {
		// Never returns null: without page params the shared SINGLE_PAGE_PARAMS stands in.
		if (_pageParams == null) {
			return PageParams.SINGLE_PAGE_PARAMS;
		}
		return _pageParams;
	}

	@Override
	public Dataset getDataset() {
		final PageParams pageParams = getPageParams();
		// A dataset exists only for content page params on a page ref that has content params and
		// a table template; it is built from the first entity of the current page,
		// contentPP.get(0). In all other cases the result is null.
		if (pageParams instanceof ContentMultiPageParams.ContentPageParams) {
			final ContentMultiPageParams.ContentPageParams contentPP = (ContentMultiPageParams.ContentPageParams)pageParams;
			final ContentProducer node = getNode();
			if (node instanceof PageRef) {
				Content2Params content2Params = ((PageRef)node).getContent2Params();
				final TableTemplate tableTemplate = content2Params != null ? content2Params.getTableTemplate() : null;
				return tableTemplate != null ? tableTemplate.getDataset(contentPP.get(0)) : null;
			}
		}
		return null;
	}

	public void setPageParams(final PageParams pageParams) {
		_pageParams = pageParams;
		// Clears the cached index, so getPageIndex reads it from the new params.
		_pageIndex = null;
	}

	@Override
	public Context getPageContext() {
		return getContext(CONTEXT_PAGE);
	}

	@Override
	public Context getContext(final String name) {
		Context context = getContext();
		// Walks from the current context through its parents until a frame name matches; null if
		// none does. Inside a "section" frame, getContext("PAGE") climbs to the page frame.
		while (context != null && !name.equals(context.getName())) {
			context = context.getParentContext();
		}
		return context;
	}

	@ApiDoc(comment = "Get the full qulified webedit url for the current project", since = "4.0")
	public String getWebeditUrl() {
		// Casts the connection to ServerConnection and combines the trimmed server base URL with
		// the WebServerManager prefix for the project's webedit scope.
		final ServerConnection serverConnection = (ServerConnection)getUserService().getConnection();
		final String trimmedBaseUrl = AccessImplUtil.getTrimmedBaseUrl(serverConnection.getManager(ServerManager.class));
		final WebServerManager moduleManager = serverConnection.getManager(WebServerManager.class);
		return moduleManager.getUrlPrefix(getProject().getId(), WebEnvironment.WebScope.WEBEDIT, trimmedBaseUrl);
	}

	@Override
	public boolean getDeleteDirectory(){
		return false;
	}

	@Override
	public void addCloseable(final Closeable closeable) {
		// Registered resources stay open until close() is called on this context.
		_closeables.add(closeable);
	}

	@Override
	public void close() throws IOException {
		// Closes every registered resource, empties the list and only then marks the context
		// closed.
		IoUtil.safeClose(_closeables);
		_closeables.clear();
		_closed = true;
	}

	/**
	 * Find the correct page for the combination of requested
	 * language and project settings.
	 *
	 * @param  page The master page.
	 * @return The page which matches the project settings.
	 */
	@Override
	public Page getLanguageSpecificPage(final Page page) {
		// Resets the master language switch on each call, so a fallback chosen for an earlier page
		// does not carry over. The project strategy then decides for an untranslated page: 1 uses
		// master language data, 2 the broken link page, 3 the configured substitute page ref.
		setUseMasterLanguageForData(false);

		// check if we found a page in our language
		if (!page.isTranslated(getLanguage())) {
			Logging.logInfo("page not translated (id=" + page.getId() + ')', LOGGER);
			switch (getProject().getNotTranslatedPageStrategy()) {
				case 1:
					setUseMasterLanguageForData(true);
					break; // we use the master language
				case 2: {
					// Strategy 2 casts the broken link element to PageRef; when none is configured
					// an error is logged and the original page is returned.
					final PageRef brokenLinkPageRef = (PageRef)getBrokenLinkPage();
					if (brokenLinkPageRef == null) {
						logError("no broken link page");
						break;
					}
					return brokenLinkPageRef.getPage();
				}
				case 3: {
					// Strategy 3 needs a substitute page ref uid and a matching site store leaf; a
					// missing setting or element is logged and the original page is returned. Any
					// other strategy value keeps the original page.
					final String alternativePageRefName = getProject().getNotTranslatedAlternativePage();
					if (alternativePageRefName == null || alternativePageRefName.isEmpty()) {
						logError("no language substitution page set");
						break;
					}
					final PageRef alternativePageRef = (PageRef)getUserService().getStore(Store.Type.SITESTORE, isRelease()).getStoreElement(alternativePageRefName, IDProvider.UidType.SITESTORE_LEAF);
					if (alternativePageRef == null) {
						logError("language substitution page not found: '" + alternativePageRefName + '\'');
						break;
					}
					return alternativePageRef.getPage();
				}
				default:
					break;
			}
		}

		return page;
	}

	/**
	 * @return start date of generation
	 */
	public Date getStartDate() {
		// Delegates to getStartTime, so it also returns a copy.
		return getStartTime();
	}

	/**
	 * @return starttime of generation
	 */
	@Override
	public Date getStartTime() {
		// Returns a copy, so callers cannot change the stored start date.
		return (Date)_startDate.clone();
	}

	public void setStartTime(Date startTime) {
		// Stores a copy of the given date, then publishes it under #startdate.
		_startDate = new Date(startTime.getTime());
		getContext().setVariableValue(VARNAME_STARTDATE, _startDate);
	}

	long startTimeMillis() {
		// Millisecond value of the stored start date, read without creating a copy.
		return _startDate.getTime();
	}

	@Override
	public JsonSettings getJson() {
		return _json;
	}

	/**
	 * Returns the UrlCreatorProvider for this context.
	 *
	 * @return the UrlCreatorProvider for this context.
	 */
	@Override
	public final synchronized UrlCreatorProvider getUrlCreatorProvider() {
		// The default provider is built lazily with this::getUrlCreator as supplier, so it always
		// hands out the currently installed creator and caches creators for remote configurations.
		if (_urlCreatorProvider == null) {
			_urlCreatorProvider = new DefaultUrlCreatorProvider(this::getUrlCreator, getUserService());
		}
		return _urlCreatorProvider;
	}

	private final synchronized void setUrlCreatorProvider(final UrlCreatorProvider value) {
		_urlCreatorProvider = value;
	}

	@Override
	@Deprecated
	public boolean showWebeditButtons() {
		return false;
	}

	@Override
	public ScheduleContext getScheduleContext() {
		return null;
	}

	@Override
	public <S> S requestSpecialist(final SpecialistType<S> type) {
		// Specialists are served by the base context, which consults the
		// GenerationContextSpecialistBroker built in the constructor.
		return _baseContext.requestSpecialist(type);
	}

	@Override
	public boolean is(final BaseContext.Env env) {
		return _baseContext.is(env);
	}

	protected void addEnv(final BaseContext.Env... env) {
		// A null varargs array is ignored; otherwise the environments are added to the base
		// context.
		if (env != null) {
			_baseContext.addEnv(env);
		}
	}

	/**
	 * Used to interrupt a generation; initContext catches it while evaluating the project
	 * properties template and only logs it.
	 */
	static final class GenerationStoppedException extends InterruptedIOException {

		private static final long serialVersionUID = 0L;

		@Override
		public String getMessage() {
			return super.getMessage();
		}
	}

	/**
	 * The {@code UrlCreatorProvider} for CaaS requests. It always provides the same url creator.
	 *
	 * @see UrlCreatorProvider
	 */
	private static class CaasUrlCreatorProvider implements UrlCreatorProvider {

		/**
		 * This provider's creator, user service and release flag are fixed when it is built in
		 * setUrlFactory.
		 */
		private final UrlCreator _urlCreator;
		private final UserService _userService;
		private final boolean _useRelease;

		CaasUrlCreatorProvider(final UrlCreator urlCreator, final UserService userService, final boolean useRelease) {
			_urlCreator = urlCreator;
			_userService = userService;
			_useRelease = useRelease;
		}

		@Override
		public UrlCreator getUrlCreator() {
			return _urlCreator;
		}

		@Override
		public UserService getUserService() {
			return _userService;
		}

		@Override
		public boolean useRelease() {
			return _useRelease;
		}

		/**
		 * Ignores the configuration and returns itself, so remote references use the same creator
		 * and user service as local ones.
		 */
		@Override
		public UrlCreatorProvider getUrlCreatorProvider(final RemoteProjectConfiguration config) {
			return this;
		}
	}

	/**
	 * The default {@link UrlCreatorProvider}. It's calling {@link #createUrlCreator(UserService, RemoteProjectConfiguration)}
	 * to provide instances of UrlCreator for a specified remote and caches them.
	 *
	 * @see UrlCreatorProvider
	 */
	private class DefaultUrlCreatorProvider implements UrlCreatorProvider {

		/**
		 * Supplier consulted on each getUrlCreator call; for the top-level provider it reads the
		 * context's current creator.
		 */
		private final Supplier<UrlCreator> _urlCreatorProvider;
		private final UserService _userService;
		private final Map<String, UrlCreatorProvider> _cache;

		/**
		 * Instantiates the {@code DefaultUrlCreatorProvider}.
		 *
		 * @param urlCreatorSupplier the supplier that provides the main url creator
		 * @param userService        the user service
		 */
		DefaultUrlCreatorProvider(final Supplier<UrlCreator> urlCreatorSupplier, final UserService userService) {
			_urlCreatorProvider = urlCreatorSupplier;
			_userService = userService;
			// The map from remote symbolic name to nested provider is created by
			// CollectionUtil.createThreadSafeMap.
			_cache = CollectionUtil.createThreadSafeMap();
		}

		@Override
		public UrlCreator getUrlCreator() {
			return _urlCreatorProvider.get();
		}

		@Override
		public UserService getUserService() {
			return _userService;
		}

		@Override
		public boolean useRelease() {
			// Inner class, so the release flag is always read from the enclosing context,
			// including for nested remote providers.
			return isRelease();
		}

		@Override
		public UrlCreatorProvider getUrlCreatorProvider(final RemoteProjectConfiguration config) {
			// On the first request for a symbolic name, the remote user service's creator is built
			// through createUrlCreator and wrapped in a nested provider whose supplier always
			// returns it; later requests reuse the cached provider.
			UrlCreatorProvider result = _cache.get(config.getSymbolicName());
			if (result == null) {
				final UserService remoteUserService = _userService.getRemoteUserService(config.getSymbolicName());
				final UrlCreator remoteUrlCreator = createUrlCreator(remoteUserService, config);
				result = new DefaultUrlCreatorProvider(() -> remoteUrlCreator, remoteUserService);
				_cache.put(config.getSymbolicName(), result);
			}
			return result;
		}
	}

	/**
	 * Registers LanguageInfoImpl.getDisplayName with the Invoker; a missing method is rethrown as
	 * RuntimeException, which the static block turns into IllegalStateException.
	 */
	public static void activate_fix_for_ts_90024() {
		try {
			Invoker.registerMethod(LanguageInfoImpl.class.getMethod("getDisplayName"));
		} catch(NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}

	private class GenerationContextSpecialistBroker extends DelegatingSpecialistBroker {

		GenerationContextSpecialistBroker(final SpecialistsBroker delegate) {
			super(delegate);
		}

		@Override
		public <S> S requestLocalSpecialist(final SpecialistType<S> type) {
			// Only ContextAgent is answered locally, with a new agent on each request; every other
			// type yields null here.
			if (ContextAgent.TYPE.equals(type)) {
				return type.cast(new ContextAgentImpl());
			}
			return null;
		}
	}

	private class ContextAgentImpl implements ContextAgent {
		@Override
		public Language getLanguage() {
			return AbstractGenerationContext.this.getLanguage();
		}

		@Override
		public EnumSet<BaseContext.Env> getEnvironment() {
			// Exactly one environment is reported, the first match in the order WEBEDIT,
			// GENERATION, PREVIEW, else HEADLESS; a context marked both GENERATION and PREVIEW
			// reports only GENERATION.
			final EnumSet<BaseContext.Env> envs = EnumSet.noneOf(BaseContext.Env.class);
			if (_baseContext.is(BaseContext.Env.WEBEDIT)) {
				envs.add(BaseContext.Env.WEBEDIT);
			} else if (_baseContext.is(BaseContext.Env.GENERATION)) {
				envs.add(BaseContext.Env.GENERATION);
			} else if (_baseContext.is(BaseContext.Env.PREVIEW)) {
				envs.add(BaseContext.Env.PREVIEW);
			} else {
				envs.add(BaseContext.Env.HEADLESS);
			}
			return envs;
		}
	}

	/**
	 * Context handed to value converters; each getter reads the enclosing context's state at call
	 * time rather than copying it.
	 */
	private class ValueContext implements ValueConverter.Context {

		private final GomFormElement _form;

		ValueContext(final GomFormElement form) {
			this._form = form;
		}

		@Override
		public GomFormElement getForm() {
			return _form;
		}

		@Override
		public boolean isRelease() {
			return AbstractGenerationContext.this.isRelease();
		}

		@Override
		public Language getLanguage() {
			return AbstractGenerationContext.this.getLanguage();
		}

		@Override
		public Store.Type getStoreType() {
			// Needs a current node: the store type is taken from the store of the node being
			// generated.
			return AbstractGenerationContext.this.getNode().getStore().getType();
		}

		@Override
		public BaseContext getBaseContext() {
			return AbstractGenerationContext.this._baseContext;
		}

		@Override
		public boolean is(final BaseContext.Env env) {
			return AbstractGenerationContext.this._baseContext.is(env);
		}
	}
}
