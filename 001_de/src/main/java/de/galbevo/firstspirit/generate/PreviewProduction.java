/*
 * Renders a preview of one pagestore page or sitestore node into a caller-supplied stream, acting
 * as the generation context that templates run against. A caller builds it with the element,
 * language and template set, then calls calculate. calculate reads the request parameters, sets up
 * logging and the preview URL creator in init and picks page parameters. It then either lets the
 * node create its content or evaluates the page template directly. Log messages pass through _log
 * and addLogText, which count warnings and errors and echo text to the error writer; with
 * showLog=profile, a Profiler bound to one thread collects timings printed as HTML tables.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.LogLevel;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.link.Reference;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.StartNode;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.agency.PreviewAgent;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.io.IoStatistic;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.logging.ServerLogging;
import de.galbevo.firstspirit.parser.Printable;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * GenerationContext for the execution of the preview servlet.
 */
public class PreviewProduction extends AbstractGenerationContext {
	private static final Class<?> LOGGER = PreviewProduction.class;
	/**
	 * Matches each '<' so addLogText can escape it as "&lt;" when log text is written as HTML.
	 */
	private static final Pattern PATTERN_GREATER = Pattern.compile("<");

	/**
	 * Per-tag cache of filter writers; it is built lazily by getFilterWriter and dropped by
	 * setOut, so writers tied to an old output target are not reused.
	 */
	private Map<String, Writer> _tag2writer;

	private final File _dir;
	/**
	 * Set in init when showLog is "1" or "txt"; it decides whether _log forwards messages and
	 * whether the deprecation check runs.
	 */
	private boolean _doLog;
	/**
	 * True only for showLog "1", meaning log lines go into HTML and need escaping.
	 */
	private boolean _error2html;
	private Profiler _profiler;
	/**
	 * True only when the constructor received a Page; it selects the page-parameter logic in
	 * _calculate and what getPreviewNode returns.
	 */
	private final boolean _pagestorePreview;
	private FileSystem<?> _fileSystem;

	/**
	 * Both counters grow in _log for every WARN, ERROR or FATAL message, even when the message
	 * itself is not forwarded.
	 */
	private int _warningCounter;
	private int _errorCounter;

	/**
	 * The previewed page, kept only for pagestore previews; getRef falls back to it when the
	 * chosen node does not show this page.
	 */
	private ContentProducer _previewPage;
	private final String _contextName;
	private boolean _templateInspection;
	/**
	 * Created in init; createUrlCreator relies on it, so init must have run before remote URL
	 * creators are requested.
	 */
	private PreviewUrlCreator _previewUrlCreator;
	private boolean _suppressEvent;

	/**
	 * Constructor.
	 *
	 * @param dir default location for generated files
	 * @param userService context user service
	 * @param release mode
	 * @param language language
	 * @param templateSet template set
	 * @param element pagestore page or sitestore node for the preview
	 * @param contextName base context name for preview urls, may be <code>null</code>
	 * @param startTime if not <code>null</code> and the user service has no revision, used as start time
	 */
	public PreviewProduction(final File dir, final UserService userService, final boolean release, final Language language, final TemplateSet templateSet, final StoreElement element, final String contextName, final Date startTime) {
		super(userService, release);
		// The given start time is used only when the user service is not bound to a revision;
		// otherwise it is ignored.
		if (userService.getRevision() == null) {
			if (startTime != null) {
				setStartTime(startTime);
			}
		}
		addEnv(new BaseContext.Env[]{BaseContext.Env.HEADLESS, BaseContext.Env.PREVIEW});
		_dir = dir;
		_contextName = contextName;

		setLanguage(language);
		setTemplateSet(templateSet);

		// Page is tested before the general ContentProducer case, so a page always becomes a
		// pagestore preview and never the node.
		if (element instanceof Page) {
			_pagestorePreview = true;
			_previewPage = (ContentProducer) element;
			setPage((Page) element);
		}
		else if (element instanceof ContentProducer) {
			_pagestorePreview = false;
			setNode((ContentProducer) element);
		}
		else if (element != null) {
			// Any other non-null element type is rejected; a null element leaves both page and
			// node unset.
			throw new IllegalArgumentException("unsupported element type " + element.getElementType() + " for preview");
		}
		else {
			_pagestorePreview = false;
		}
	}

	/**
	 * @param out out stream
	 * @param errorOut error out stream
	 * @param params parameter
	 * @param webedit flag
	 * @throws java.io.IOException
	 */
	public void calculate(final OutputStream out, final Writer errorOut, final Map<String, ?> params, final boolean webedit) throws IOException {
		// Profiling takes its own path: it does not register as a log listener and uses errorOut
		// for the statistics tables instead.
		if ("profile".equals(params.get("showLog"))) {
			profile(out, errorOut, params, webedit);
		} else {
			try {
				// The comparison is by identity, so only the shared NullWriter instance skips
				// listener registration; the finally block repeats the same test to remove exactly
				// what was added.
				if (errorOut != NullWriter.INSTANCE) {
					ServerLogging.addLogListener(this);
				}

				ServerLogging.setProjectInfo(getUserService().getProject().getId());

				_calculate(out, errorOut, params, webedit);
			}
			finally {
				if (errorOut != NullWriter.INSTANCE) {
					ServerLogging.removeLogListener(this);
				}
				ServerLogging.resetProjectInfo();
			}
		}
	}

	private void profile(OutputStream out, Writer errorOut, Map<String, ?> params, boolean webedit) throws IOException {
		registerProfiler();

		long startTime = System.currentTimeMillis();
		try {
			// Log output is discarded during profiling, leaving errorOut free for the timing
			// tables written in the finally block.
			_calculate(out, NullWriter.INSTANCE, params, webedit);
		} finally {
			// Printing and unregistering run in finally, so statistics still appear and the trace
			// listener is removed when generation throws.
			printProfilingStatistic(startTime, errorOut);
			unregisterProfiler();
		}
	}

	private void printProfilingStatistic(long startTime, Writer out) throws IOException {
		final long totalDuration = System.currentTimeMillis() - startTime;

		out.append("remote calls\n");
		out.append("<table border='1'b>\n");
		out.append("<tr><th>name</th><th>total time</th><th>count</th><th>min</th><th>max</th><th>average</th></tr>\n");
		// Only remote-call sums go into this total; template times are listed separately and not
		// added. Rows come sorted by descending total because Duration.compareTo reverses the
		// order.
		long remoteTime = 0;
		Collection<Duration> values = _profiler.getDurations();
		for (Duration d : values) {
			if(d.type == DurationType.REMOTE_CALL) {
				remoteTime += d.sum;
				printDuration(d, out);
			}
		}
		out.append("</table>\n");
		out.append("total duration  = ").append(Long.toString(totalDuration)).append("ms\n");
		out.append("remote duration = ").append(Long.toString(remoteTime)).append("ms\n");

		out.append("\ntemplate calls\n");
		out.append("<table border='1'b>\n");
		out.append("<tr><th>name</th><th>total time</th><th>count</th><th>min</th><th>max</th><th>average</th></tr>\n");
		for (Duration d : values) {
			if(d.type == DurationType.TEMPLATE_CALL) {
				printDuration(d, out);
			}
		}
		out.append("</table>\n");
	}

	private void printDuration(Duration d, Writer out) throws IOException {
		// The long division truncates before scaling back, keeping two decimals: sum 10 over count
		// 3 gives 1000 / 3 = 333, then 3.33. count is at least 1, because each Duration is
		// measured right after it is created.
		final double average = (double) (d.sum * 100 / d.count) / 100;
		out.append("<tr><td>").append(d.key)
				.append("</td><td>").append(String.valueOf(d.sum))
				.append("</td><td>").append(String.valueOf(d.count))
				.append("</td><td>").append(String.valueOf(d.min))
				.append("</td><td>").append(String.valueOf(d.max))
				.append("</td><td>").append(String.valueOf(average))
				.append("</td></tr>\n");
	}

	private void registerProfiler() {
		// A Profiler is created even when the connection offers no IoStatistic; in that case only
		// template timings from print are collected.
		_profiler = new Profiler();
		IoStatistic ioStatistic = getIoStatistic();
		if (ioStatistic != null) {
			// Capture mode plus the trace listener make remote manager calls arrive at
			// Profiler.managerCalled.
			ioStatistic.setCaptureCallMode(true);
			ioStatistic.addTraceListener(_profiler);
		}
	}

	private void unregisterProfiler() {
		IoStatistic ioStatistic = getIoStatistic();
		if (ioStatistic != null) {
			ioStatistic.setCaptureCallMode(false);
			ioStatistic.removeTraceListener(_profiler);
		}
		_profiler = null;
	}

	private IoStatistic getIoStatistic() {
		Connection connection = getConnection();
		if(connection instanceof IoStatistic.IoStatisticProvider) {
			return ((IoStatistic.IoStatisticProvider) connection).getIoStatistic();
		}
		else {
			return null;
		}
	}

	private void _calculate(final OutputStream out, final Writer errorOut, final Map<String, ?> params, final boolean webedit) throws IOException {
		// The request parameters become visible to templates as the variable "#params" before any
		// content is generated.
		getContext().setVariableValue("#params", params);
		setErrorOut(errorOut);
		try {
			setForceSectionInclude("1".equals(params.get("forceSectionInclude")));
			final Object showLog = params.get("showLog");
			final boolean useProjectName = "1".equals(params.get("useProjectName"));
			_templateInspection = "1".equals(params.get("templateInspection"));
			// Only the presence of "noEvent" matters; its value is ignored.
			_suppressEvent = params.containsKey("noEvent");
			init(showLog, useProjectName, webedit);

			if (_doLog) {
				processGomDeprecationCheck();
			}

			ContentProducer contentProducer = getNode();
			if (_pagestorePreview) {
				// The search for the first Content2Section is recursive; when one exists, its
				// parameters replace the page's own, and the first page (index 0) is used
				// regardless of request parameters.
				final Content2Section csSection = getPage().getChildren(Content2Section.class, true).getFirst();
				if (csSection != null) {
					setMultiPageParams(csSection.getMultiPageParams(getLanguage()));
					setPageParams(getMultiPageParams().getPageParams(0));
				}
				else {
					final MultiPageParams multiPageParams = getPage().getMultiPageParams(getLanguage(), getTemplateSet());
					setMultiPageParams(multiPageParams);
					setPageParams(multiPageParams.getPageParams(params));
				}
			}
			else {
				final MultiPageParams multiPageParams = contentProducer.getMultiPageParams(getLanguage(), getTemplateSet());
				setMultiPageParams(multiPageParams);
				setPageParams(multiPageParams.getPageParams(params));
			}

			final ContentProcessor contentProcessor = getContentProcessor();
			// The node branch runs when a node is set; a pagestore preview without a node takes
			// the page branch below.
			if (contentProducer != null) {
				Logging.logInfo("generating '" + contentProducer.getName() + "' (id=" + contentProducer.getId() + ", " + getTemplateSet().getUid() + ", " + getLanguage().getAbbreviation()
					+ "), content processor " + contentProcessor, LOGGER);

				pushContext("SITE-STORE");
				addSitestoreVariablesToContext(contentProducer);

				contentProcessor.init(this, out);
				if (_templateInspection) {
					// In template inspection mode the processor's writer is wrapped so this
					// context can take part in the written output.
					setOut(new PreviewWriter(contentProcessor.getWriter(), this));
				}
				else {
					setOut(contentProcessor.getWriter());
				}

				final boolean isPageRef = contentProducer instanceof PageRef;
				if (isPageRef) {
					pushContext("PAGE_REF", contentProducer);
				}
				pushContext("PAGE");
				try {
					contentProducer.createContent(this, getPageParams());
				}
				catch (ParsingError p) {
					// Only with EmptyContentProcessor is the stack trace written into the preview
					// output itself; errors are always logged, with line and column for parsing
					// errors.
					if (contentProcessor instanceof EmptyContentProcessor) {
						getOut().append(StringUtil.stackTraceToStringWithVersionInfo(p));
					}
					logError(p.getLine(), p.getColumn(), p.toString(), p);
				}
				catch (RuntimeException r) {
					if (contentProcessor instanceof EmptyContentProcessor) {
						getOut().append(StringUtil.stackTraceToStringWithVersionInfo(r));
					}
					logError(r.toString(), r);
				}
				finally {
					// The writer is closed even after an error; only the PAGE_REF context pushed
					// above is popped here.
					getOut().close();
					if (isPageRef) {
						popContext();
					}
				}
			}
			else if (getPage() != null) {
				Logging.logInfo("generating '" + getPage().getUid() + "' (id=" + getPage().getId() + ", " + getTemplateSet().getUid() + ", " + getLanguage().getAbbreviation()
						+ "), content processor " + contentProcessor, LOGGER);
				// is this page referenced by a node?
				final PageRef pageRef = findPageRefNode(getPage());
				// Node choice falls back in order: a PageRef that shows this page, then the
				// sitestore start node, then the first content producer found anywhere in the
				// sitestore, and if none exists the node stays unset with a warning.
				if (pageRef != null) {
					setNode(pageRef);
				}
				else {
					Logging.logWarning("page is not referenced in sitestore", LOGGER);

					// insert a previewNode to get a non-null node context
					final SiteStoreRoot root = (SiteStoreRoot) getUserService().getStore(Store.Type.SITESTORE, isRelease());
					final StartNode startNode = root.findStartNode();
					if (startNode instanceof ContentProducer) {
						setNode((ContentProducer) startNode);
					}
					else {
						if (startNode == null) {
							Logging.logWarning("sitestore root has no start page", LOGGER);
						}
						else {
							Logging.logWarning("start node is no content producer: " + startNode.getClass(), LOGGER);
						}
						final ContentProducer anyContentProducer = root.getChildren(ContentProducer.class, true).getFirst();
						if (anyContentProducer != null) {
							setNode(anyContentProducer);
						}
						else {
							Logging.logWarning("no content producer in sitestore", LOGGER);
						}
					}
				}
				addSitestoreVariablesToContext(getNode());
				contentProcessor.init(this, out);
				if (_templateInspection) {
					setOut(new PreviewWriter(contentProcessor.getWriter(), this));
				}
				else {
					setOut(contentProcessor.getWriter());
				}

				final Page page = getPage();
				pushContext("PAGE", page);

				try {
					addDataToContext(page);
					// The page template is evaluated directly against the current template set;
					// runtime failures are logged and do not propagate.
					getEvaluator().print(getPage().getTemplate().getTemplateDocument(getTemplateSet()));
				}
				catch (RuntimeException r) {
					Logging.logError(r.toString(), r, LOGGER);
				}
				finally {
					getOut().close();
				}
			}
		}
		finally {
			// Cleanup runs even when init or generation throws; a finish failure is logged rather
			// than thrown, so the URL creator is still cleaned up.
			final ContentProcessor contentProcessor = detachContentProcessor();
			if (contentProcessor != null) {
				try {
					contentProcessor.finish();
				}
				catch (IOException ex) {
					Logging.logError("content processor (" + contentProcessor + ") failure - " + ex, ex, PreviewProduction.class);
				}
			}

			final de.galbevo.firstspirit.access.UrlCreator urlCreator = getUrlCreator();
			if (urlCreator != null) {
				urlCreator.cleanUp();
			}
		}
	}

	final void init(final Object showLog, final boolean useProjectName, final boolean webedit) throws IOException {
		// For example, showLog "txt" enables logging but leaves _error2html false, so messages are
		// written unescaped.
		_doLog = "1".equals(showLog) || "txt".equals(showLog);
		_error2html = "1".equals(showLog);
		if (webedit) {
			addEnv(new BaseContext.Env[]{BaseContext.Env.WEBEDIT});
		}
		final boolean useExtendedPreviewUrlCreator = getContentProcessor().needsPrivilegedAccessToMediafiles();

		String contextName = _contextName;
		// Without a configured context name, the servlet URL alone is used and must already end
		// with '/'. A given name such as "ctx" becomes "ctx/" followed by the servlet URL
		// requested in its relative form (last argument true).
		if (contextName == null) {
			contextName = AccessImplUtil.getPreviewServletUrl(getUserService(), useExtendedPreviewUrlCreator, webedit, false);
			assert contextName.endsWith("/") : "illegal context name for preview (must end with '/'): '" + contextName + '\'';
		}
		else {
			if (!contextName.endsWith("/")) {
				contextName += '/';
			}
			contextName += AccessImplUtil.getPreviewServletUrl(getUserService(), useExtendedPreviewUrlCreator, webedit, true);
		}

		// The extended creator is chosen whenever the content processor needs privileged access to
		// media files, the same flag passed to the servlet URL lookup.
		if (useExtendedPreviewUrlCreator) {
			_previewUrlCreator = new ExtendedPreviewUrlCreator(contextName);
		}
		else {
			_previewUrlCreator = new PreviewUrlCreator(contextName);
		}
		_previewUrlCreator.setUseProjectName(useProjectName);
		_previewUrlCreator.setSuppressEvent(_suppressEvent);
		setUrlCreator(_previewUrlCreator);
		applyPreviewSettings();
	}

	/**
	 * A preview always evaluates the form rules (the generation of a site may switch that off).
	 */
	private void applyPreviewSettings() {
		setPreviewRulesEvaluation(true);
	}

	@ApiDoc(comment = "", since = "4.0.0")
	public boolean isPageStorePreview() {
		return _pagestorePreview;
	}

	@Override
	protected void _log(final LogLevel logType, final String message, final Throwable throwable) {
		// A null message is replaced by the throwable's text, and the throwable itself is passed
		// on only in debug mode.
		if (_doLog || collectLogs()) {
			super._log(logType, message == null && throwable != null ? throwable.toString() : message, getDebugMode() ? throwable : null);
		}
		// Counting happens regardless of the forwarding test above; levels other than WARN, ERROR
		// and FATAL are not counted.
		switch (logType) {
		case WARN:
			_warningCounter++;
			break;
		case ERROR:
		case FATAL:
			_errorCounter++;
			break;
		}
	}

	public int getErrorCounter() {
		return _errorCounter;
	}

	public int getWarningCounter() {
		return _warningCounter;
	}

	@Override
	public void setOut(final Writer out) {
		super.setOut(out);
		// Cached filter writers belong to the previous output, so the cache is cleared and rebuilt
		// on demand.
		_tag2writer = null;
	}

	@Override
	public void addLogText(final LogLevel logLevel, final String source, final String message, final String[] stackTrace) {
		super.addLogText(logLevel, source, message, stackTrace);

		// TRACE entries still reach the superclass but are never echoed to the error writer.
		if (logLevel == LogLevel.TRACE) {
			return;
		}

		final PrintWriter out = getErrorOut();
		out.print(StringUtil.getDateString());
		out.print(' ');
		out.print(logLevel.getLogName());
		out.print(" (");
		out.print(source);
		out.print("): ");

		if (_error2html) {
			out.print(PATTERN_GREATER.matcher(message).replaceAll("&lt;"));
		}
		else {
			out.print(message);
		}

		out.print('\n');

		// Stack trace lines are written only in debug mode, each on its own line and never
		// escaped.
		if (getDebugMode() && stackTrace != null) {
			for (final String line : stackTrace) {
				out.write(line);
				out.write('\n');
			}
		}
	}

	private PageRef findPageRefNode(final Page page) {
		// Returns the first matching PageRef among the incoming references, or null when none
		// shows the page.
		for (final ReferenceEntry ref : page.getIncomingReferences()) {
			if (ref.getReferencedObject() instanceof PageRef) {
				final PageRef pageRef = (PageRef) ref.getReferencedObject();
				// The referenced object must be a PageRef whose own page is this same page,
				// compared by equality.
				if (pageRef != null && page.equals(pageRef.getPage())) {
					return pageRef;
				}
			}
		}
		return null;
	}

	@Override
	public boolean isPreview() {
		return true;
	}

	public boolean isTemplateInspection() {
		return _templateInspection;
	}

	@Override
	protected final Writer getFilterWriter(final String tagName) throws IOException {
		Writer result = null;
		// On the first call the map is created and lookup is skipped; each later miss asks the
		// superclass and stores the result under the tag name.
		if (_tag2writer == null) {
			_tag2writer = new HashMap<String, Writer>();
		}
		else {
			result = _tag2writer.get(tagName);
		}
		if (result == null) {
			result = super.getFilterWriter(tagName);
			_tag2writer.put(tagName, result);
		}
		return result;
	}

	@ApiDoc(comment = "the node for which the preview was requested", since = "4.0.0")
	public StoreElement getPreviewNode() {
		// For a pagestore preview this is the page even when a node was later chosen for context.
		if (_pagestorePreview) {
			return getPage();
		}
		return getNode();
	}

	/**
	 * @param showWebeditButtons ignored
	 * @deprecated has no effect
	 */
	@SuppressWarnings("UnusedParameters")
	@Deprecated
	public void setShowWebeditButtons(final boolean showWebeditButtons) {
	}

	public void stopGenerate() throws IOException {}

	@Override
	public String getBasePath() {
		return _dir.getPath();
	}

	@ApiDoc(comment = "the actual generated reference", since = "4.0.0")
	public Reference<?> getRef() {
		ContentProducer node = getNode();
		// The previewed page wins when no node is set or the node is a PageRef showing another
		// page, such as the start-node fallback chosen in _calculate.
		if (node == null || node instanceof PageRef && _previewPage != null && !_previewPage.equals(((PageRef) node).getPage())) {
			node = _previewPage;
		}
		return new ContentProducerReference(this, node, getPageParams());
	}

	@Override
	public FileHandle getFileHandle(String path) throws IOException {
		// The file system is created on first use and rooted at the directory passed to the
		// constructor.
		if (_fileSystem == null) {
			_fileSystem = new FileFileSystem(_dir);
		}
		return _fileSystem.obtain(path);
	}

	protected UrlCreator createUrlCreator(final UserService remoteUserService, final RemoteProjectConfiguration remoteProjectConfiguration) {
		final PreviewAgent previewAgent = UserServiceDelegatingSpecialistsBroker.from(remoteUserService).requireSpecialist(PreviewAgent.TYPE);
		// The remote preview servlet URL is the agent's base URL with "/preview" appended; the
		// remote creator is derived from the one built in init.
		final String servletUrl = previewAgent.getPreviewBaseUrl(true) + "/preview";
		return _previewUrlCreator.createRemoteUrlCreator(servletUrl);
	}

	public Page getLanguageSpecificPage(final Page page) {
		// The page is returned unchanged; a missing translation only produces a warning.
		if (!page.isTranslated(getLanguage())) {
			logWarning("page not translated (id=" + page.getId() + ')');
		}
		return page;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void print(final Printable printable) throws IOException {
		// Only template documents are timed, and only while profiling; the time is recorded in
		// finally so failing templates still count, but a null info skips recording.
		if (_profiler != null && printable instanceof TemplateDocument) {
			long startTime = System.currentTimeMillis();
			try {
				super.print(printable);
			} finally {
				long duration = System.currentTimeMillis() - startTime;
				String info = printable.getInfo();
				if (info != null) {
					_profiler.insertTemplateDuration(info, duration);
				}
			}
		} else {
			super.print(printable);
		}
	}

	private static enum DurationType {
		REMOTE_CALL,
		TEMPLATE_CALL;
	}

	private static class Duration implements Comparable<Duration> {
		final String key;
		final DurationType type;

		int count;
		long sum;
		long max;
		/**
		 * Starting at Long.MAX_VALUE lets the first measurement set the minimum; max starts at 0,
		 * which is fine for non-negative times.
		 */
		long min = Long.MAX_VALUE;

		Duration(String key, DurationType type) {
			this.key = key;
			this.type = type;
		}

		void addMeasuring(long time) {
			count++;
			sum += time;
			max = Math.max(max, time);
			min = Math.min(min, time);
		}

		@Override
		public int compareTo(final Duration o) {
			// Arguments are swapped so sorting yields the largest total time first.
			return Long.compare(o.sum, sum);
		}
	}

	private static class Profiler implements IoStatistic.TraceListener {
		private final Map<String, Duration> _durations = new HashMap<>();
		/**
		 * The thread that creates the profiler is the one running the preview; remote calls
		 * reported from other threads are ignored.
		 */
		private final Thread _thread = Thread.currentThread();

		void insertTemplateDuration(String info, long time) {
			addDuration(info, DurationType.TEMPLATE_CALL, time);
		}

		List<Duration> getDurations() {
			ArrayList<Duration> durations = new ArrayList<>(_durations.values());
			Collections.sort(durations);
			return durations;
		}

		@Override
		public void managerCalled(final String managerName, final String methodName, final Object[] args, final Object result, final long duration) {
			if(Thread.currentThread() == _thread) {
				// Remote calls are keyed as "manager.method", so repeated calls to the same method
				// accumulate in one Duration.
				addDuration(managerName + '.' + methodName, DurationType.REMOTE_CALL, duration);
			}
		}

		private void addDuration(String info, DurationType type, long time) {
			Duration duration = _durations.get(info);
			// The type is fixed when a key is first seen; a later measurement under the same key
			// with another type is added to the existing entry and keeps the first type.
			if (duration == null) {
				duration = new Duration(info, type);
				_durations.put(info, duration);
			}
			duration.addMeasuring(time);
		}
	}
}
